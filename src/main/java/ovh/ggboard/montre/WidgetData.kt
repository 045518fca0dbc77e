/*
 * Keeps a JSON payload cached in shared preferences and refreshes it from the configured server.
 * It then reprices the rows of its "invest" object with live CoinGecko quotes. refresh drives the
 * path: read the cache, fetch the server copy, pass invest to livePrices, which calls applyPrices,
 * then save. The payload is changed in place, so rows, total and ch24Pct move together.
 */
package ovh.ggboard.montre

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetch du widget.json + parse + cache + rafraîchissement des prix LIVE
 *  (CoinGecko, direct depuis l'app). */
object WidgetData {

    private const val PREF = "ggwidget"

    /**
     * Returns null when nothing is stored or the stored text is not valid JSON.
     */
    fun cached(ctx: Context): JSONObject? = try {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("data", null)
            ?.let { JSONObject(it) }
    } catch (_: Throwable) { null }

    fun save(ctx: Context, j: JSONObject) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("data", j.toString()).apply()
    }

    /** GET blocking (à appeler hors main/sur thread worker). Null si raté. */
    fun get(url: String, key: String?): String? {
        // Any failure, such as a bad URL, a network error or a non-200 status, gives null, so
        // callers keep their older data.
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15_000
                c.readTimeout = 20_000
                // The key header is sent only for the server call; the CoinGecko call passes null.
                if (key != null) c.setRequestProperty("X-GG-Key", key)
                if (c.responseCode != 200) null
                else c.inputStream.bufferedReader().readText()
            } finally {
                c.disconnect()
            }
        } catch (_: Throwable) { null }
    }

    /** Rafraîchit widget.json + prix live. Retourne le payload (ou le cache). */
    suspend fun refresh(ctx: Context): JSONObject? = withContext(Dispatchers.IO) {
        val s = Prefs(ctx)
        var data = cached(ctx)
        // Without a key, the cache is returned as is and no request is made.
        if (s.key.isBlank()) return@withContext data
        val widgetUrl = s.url.substringBefore("/api/") + "/api/store.php?name=widget"
        get(widgetUrl, s.key)?.let {
            // An unparseable reply leaves the cached payload in place.
            runCatching { data = JSONObject(it) }
        }
        // This is null only when there is no cache and the fetch failed.
        val d = data ?: return@withContext null
        d.optJSONObject("invest")?.let { livePrices(it) }
        d.put("fetched", System.currentTimeMillis())
        save(ctx, d)
        d
    }

    /** Prix live CoinGecko (QTY × prix) + % 24h pondéré → recalcule invest en place. */
    fun livePrices(inv: JSONObject) {
        val rows = inv.optJSONArray("rows") ?: return
        // Blank and literal "null" ids are skipped, and distinct queries each coin only once.
        val ids = (0 until rows.length()).mapNotNull {
            rows.optJSONObject(it)?.optString("cg")?.takeIf { s -> s.isNotBlank() && s != "null" }
        }.distinct()
        if (ids.isEmpty()) return
        val cur = inv.optString("currency", "EUR").lowercase()
        val body = get(
            "https://api.coingecko.com/api/v3/simple/price?ids=" + ids.joinToString(",") +
                "&vs_currencies=" + cur + "&include_24hr_change=true",
            null
        ) ?: return
        val px = runCatching { JSONObject(body) }.getOrNull() ?: return
        applyPrices(inv, px, cur)
        // liveTs is set only after a price reply parsed.
        inv.put("liveTs", System.currentTimeMillis())
    }

    /** Réapplique des prix (json cg → {cur, cur_24h_change}) sur rows + total + ch24Pct. */
    fun applyPrices(inv: JSONObject, px: JSONObject, cur: String) {
        val rows = inv.optJSONArray("rows") ?: return
        // old and total hold the previous and new values of repriced rows only, so other rows keep
        // their share of the total: 1000 with a row going from 200 to 250 gives 1050.
        var old = 0.0
        var total = 0.0
        var prev = 0.0
        var invested = 0.0
        for (i in 0 until rows.length()) {
            val r = rows.optJSONObject(i) ?: continue
            val cg = r.optString("cg")
            val qty = r.optDouble("qty", Double.NaN)
            val p = if (cg.isNotBlank() && cg != "null") px.optJSONObject(cg) else null
            // Rows without a qty or a quote in this currency keep their stored value.
            if (p != null && !qty.isNaN() && p.has(cur)) {
                old += r.optDouble("value", 0.0)
                val v = qty * p.getDouble(cur)
                r.put("value", Math.round(v * 100) / 100.0)
                total += v
                if (p.has("${cur}_24h_change"))
                    r.put("change", Math.round(p.getDouble("${cur}_24h_change") * 10) / 10.0)
            }
            val v = r.optDouble("value", 0.0)
            val c = r.optDouble("change", Double.NaN)
            if (!c.isNaN() && v > 0) {
                invested += v
                // This rebuilds yesterday's value: value 110 with change 10 gives 100.
                prev += v / (1 + c / 100)
            }
        }
        inv.put("total", Math.round(inv.optDouble("total", 0.0) - old + total))
        // With invested 220 and prev 200 this gives 10.0; it is skipped when prev is 0.
        if (prev > 0) inv.put("ch24Pct", Math.round((invested - prev) / prev * 1000) / 10.0)
    }
}
