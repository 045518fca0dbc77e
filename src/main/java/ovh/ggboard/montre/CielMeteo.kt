/*
 * Fetches the current weather code, temperature and today's sunrise and sunset from the Open-Meteo
 * forecast API, reduces them to a small JSON record stamped with fetch time and day of year, and
 * stores it in shared preferences. cached reads that record back, refresh rewrites it at most
 * every 30 minutes, and hm turns the stored "HH:mm" strings into fractional hours.
 */
package ovh.ggboard.montre

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONObject

/** Météo Open-Meteo (sans clé) : code WMO + temp + lever/coucher du soleil.
 *  Cachée ~30 min en prefs `ggciel`. */
object CielMeteo {
    private const val PREF = "ggciel"

    /**
     * Returns null when nothing is stored or the stored text fails to parse.
     */
    fun cached(ctx: Context): JSONObject? = runCatching {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("meteo", null) ?: return null
        JSONObject(raw)
    }.getOrNull()

    /** Rafraîchit si le cache a +30 min. Réseau bloquant → appeler depuis un worker. true si rafraîchi ok. */
    fun refresh(ctx: Context): Boolean {
        val c = cached(ctx)
        // A record without "ts" reads as 0, so it always counts as stale.
        if (c != null && System.currentTimeMillis() - c.optLong("ts") < 30 * 60_000L) return false
        val body = runCatching {
            val conn = (URL("https://api.open-meteo.com/v1/forecast?latitude=46.389&longitude=6.541" +
                "&current=temperature_2m,weather_code&daily=sunrise,sunset&timezone=Europe%2FParis&forecast_days=1")
                .openConnection() as HttpURLConnection)
            try {
                conn.connectTimeout = 12000; conn.readTimeout = 15000
                // A non-200 status gives null, so refresh returns false and leaves the old cache
                // untouched.
                if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().readText()
            } finally { conn.disconnect() }
        }.getOrNull() ?: return false
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return false
        val cur = j.optJSONObject("current") ?: return false
        val daily = j.optJSONObject("daily")
        val out = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("code", cur.optInt("weather_code", 0))
            .put("t", cur.optDouble("temperature_2m", 0.0))
            .put("rise", daily?.optJSONArray("sunrise")?.optString(0)?.takeLast(5) ?: "")
            .put("set", daily?.optJSONArray("sunset")?.optString(0)?.takeLast(5) ?: "")
            .put("day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("meteo", out.toString()).apply()
        return true
    }

    fun hm(s: String?): Double? {
        // Only an exact two-digit "HH:mm" matches: "07:30" gives 7 + 30/60 = 7.5, and anything
        // else gives null.
        val m = Regex("^(\\d\\d):(\\d\\d)$").find(s ?: "") ?: return null
        return m.groupValues[1].toInt() + m.groupValues[2].toInt() / 60.0
    }
}
