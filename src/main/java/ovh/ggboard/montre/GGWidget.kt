/*
 * Drives a home-screen widget whose content comes from a JSON snapshot: render turns one snapshot
 * into a RemoteViews, picking background, visible blocks and row count from the launcher-reported
 * height and the clock. Score rings are painted into bitmaps by gauge, because a widget cannot
 * host custom views. onUpdate and size changes redraw at once from WidgetData.cached, and onUpdate
 * plus the refresh button both queue the same unique WorkManager job. refreshAll fetches new data
 * once through WidgetData.refresh and redraws every placed instance with it.
 */
package ovh.ggboard.montre

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.core.graphics.toColorInt
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.text.NumberFormat
import java.time.LocalTime
import java.util.Locale
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

class GGWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Every instance is drawn from the cached snapshot before any network work, so the widget
        // shows something right away; a null snapshot becomes a setup message in render.
        ids.forEach { render(ctx, mgr, it, WidgetData.cached(ctx)) }
        enqueue(ctx)            // un seul job réseau, quel que soit le nombre de widgets
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        // Only a redraw: no network job is queued on resize, the new height just picks another
        // tier.
        render(ctx, mgr, id, WidgetData.cached(ctx))   // le palier de taille a peut-être changé
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The base class still dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; the custom refresh action is handled in addition.
        super.onReceive(ctx, intent)
        if (intent.action == ACTION_REFRESH) enqueue(ctx)
    }

    companion object {
        const val ACTION_REFRESH = "ovh.ggboard.montre.WIDGET_REFRESH"
        /**
         * Whole-number formatter with French grouping; with zero fraction digits 1234.6 is printed
         * rounded to 1 235. A new one each time: NumberFormat isn't thread-safe, and render runs
         * on the main thread and in the worker at once.
         */
        private val nf get() = NumberFormat.getInstance(Locale.FRANCE).apply { maximumFractionDigits = 0 }

        /**
         * Signed percentage with one decimal and a French comma, using a true minus sign: -2.36
         * gives "−2,4 %", and 0.0 counts as positive and gives "+0,0 %".
         */
        private fun pct(v: Double) = (if (v >= 0) "+" else "\u2212") +
                String.format(Locale.FRANCE, "%.1f", abs(v)) + " %"

        /**
         * Minutes elapsed are truncated then bucketed: under 1, under 60, under 1440 (one day)
         * shown in hours, else days; 125 minutes ago reads "il y a 2 h". A future timestamp gives
         * negative minutes and lands in "à l'instant".
         */
        private fun ago(ms: Long): String {
            val min = ((System.currentTimeMillis() - ms) / 60_000).toInt()
            return when {
                // Checked first so a zero timestamp, which optLong yields for a missing key, shows
                // a dash instead of a huge day count.
                ms <= 0 -> "—"
                min < 1 -> "à l'instant"
                min < 60 -> "il y a $min min"
                min < 1440 -> "il y a ${min / 60} h"
                else -> "il y a ${min / 1440} j"
            }
        }

        /** Demande un rafraîchissement réseau (dédupliqué). Peut être appelée depuis un BroadcastReceiver. */
        fun enqueue(ctx: Context) {
            // REPLACE under a fixed name means a new request supersedes any pending one, so many
            // widgets or repeated taps leave one job; the network constraint holds it until a
            // connection exists.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "ggwidget-refresh", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(WidgetWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            )
        }

        /**
         * All placed instances of this provider; an empty array means no widget is on any home
         * screen.
         */
        fun ids(ctx: Context): IntArray =
            AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, GGWidget::class.java))

        /**
         * Returns before fetching when nothing is placed; otherwise one refresh result is shared
         * by every instance.
         */
        suspend fun refreshAll(ctx: Context) {
            val ids = ids(ctx)
            if (ids.isEmpty()) return
            val d = WidgetData.refresh(ctx)
            val mgr = AppWidgetManager.getInstance(ctx)
            ids.forEach { render(ctx, mgr, it, d) }
        }

        /**
         * The site root is the configured URL cut before "/api/" with trailing slashes trimmed,
         * then "/" and the tab are appended: "base/api/v1" with "forme/" gives "base/forme/". A
         * URL without "/api/" is kept whole. Each click target passes its own request code.
         */
        private fun open(ctx: Context, tab: String, req: Int): PendingIntent =
            PendingIntent.getActivity(
                ctx, req,
                Intent(Intent.ACTION_VIEW, Uri.parse(Prefs(ctx).url.substringBefore("/api/").trimEnd('/') + "/$tab"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // ---------- Rendu visuel d'une jauge ----------
        // Les RemoteViews sont pauvres : pas de vue personnalisée dans un widget.
        // Donc on peint l'anneau nous-mêmes dans un bitmap.
        fun gauge(ctx: Context, score: Int?, dp: Int): Bitmap {
            // Converts dp to pixels with a 24 px floor; 62 dp at density 2.75 gives 170 px. The
            // bitmap is square, side px.
            val px = (dp * ctx.resources.displayMetrics.density).toInt().coerceAtLeast(24)
            val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val stroke = px * 0.11f
            // Inset by half the stroke plus 1 px so the thick stroke stays inside the bitmap
            // edges.
            val arc = RectF(stroke / 2 + 1, stroke / 2 + 1, px - stroke / 2 - 1, px - stroke / 2 - 1)
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = stroke; color = Color.argb(60, 255, 255, 255)
            }
            // Faint full-circle track drawn first, so a null or low score still shows the ring
            // outline.
            c.drawArc(arc, 0f, 360f, false, bg)
            if (score != null) {
                // Three colour bands: 75 and above, 55 to 74, and below 55.
                val col = when {
                    score >= 75 -> "#2FBF7F"; score >= 55 -> "#F0A13B"; else -> "#FF7A59"
                }.toColorInt()
                val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = stroke; color = col; strokeCap = Paint.Cap.ROUND
                }
                // Starts at -90° (12 o'clock) and sweeps clockwise in proportion: a score of 80
                // sweeps 288°. The sweep is clamped to 0–100 while the centre text shows the raw
                // value.
                c.drawArc(arc, -90f, 360f * score.coerceIn(0, 100) / 100f, false, fg)
            }
            val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = px * 0.36f
                typeface = Typeface.DEFAULT_BOLD
            }
            // ascent is negative, so subtracting half of descent+ascent moves the baseline down to
            // centre the glyphs on the midpoint; a null score prints a dash.
            c.drawText(score?.toString() ?: "–", px / 2f, px / 2f - (txt.descent() + txt.ascent()) / 2f, txt)
            return bmp
        }

        fun render(ctx: Context, mgr: AppWidgetManager, id: Int, d: JSONObject?) {
            val v = RemoteViews(ctx.packageName, R.layout.widget)

            // ---- Taille réelle du widget (dp), donnée par le launcher ----
            // 0 = moins de 130 dp de haut, 1 = moins de 300 dp, 2 = au-delà.
            val height = mgr.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
            // Without a reported height the default 180 puts the widget in tier 1 with zero
            // portfolio rows; 350 dp gives tier 2 and four rows, 430 and up eight.
            val tier = when { height < 130 -> 0; height < 300 -> 1; else -> 2 }
            // Nombre de lignes du portefeuille affichées : 0, 4 ou 8 selon la hauteur.
            val maxRows = when { height < 300 -> 0; height < 430 -> 4; else -> 8 }

            v.setOnClickPendingIntent(R.id.w_root, open(ctx, "", 1))          // fond = page d'accueil

            // Fond : choix manuel (« hero »), sinon selon l'heure.
            val h = LocalTime.now().hour
            // A null snapshot or missing key falls to "auto", the clock-based choice.
            val variant = d?.optString("hero", "auto") ?: "auto"

            v.setInt(R.id.w_root, "setBackgroundResource",
                when (variant) {   // Un choix manuel prime sur l'heure
                    "orange" -> R.drawable.wbg_orange
                    "lac"    -> R.drawable.wbg_lac
                    "gg26"   -> R.drawable.wbg_gg26
                    "sapin"  -> R.drawable.wbg_sapin
                    "graphite" -> R.drawable.wbg_graphite
                    "prune"  -> R.drawable.wbg_prune
                    else -> when {                              // "auto" : selon l'heure
                        // Order matters: hours 22 to 5 are caught first, then 6–9, 18–21, and
                        // 10–17 remain.
                        h !in 6..21 -> R.drawable.wbg_nuit
                        h < 10 -> R.drawable.wbg_matin
                        h >= 18 -> R.drawable.wbg_prune
                        else -> R.drawable.wbg_sapin
                    }
                }
            )

            v.setOnClickPendingIntent(R.id.w_forme, open(ctx, "forme/", 2))
            v.setOnClickPendingIntent(R.id.w_invest, open(ctx, "invest/", 3))
            // ⟳ : relance le rafraîchissement réseau.
            v.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(
                ctx, 4, Intent(ctx, GGWidget::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // Background and click handlers are already set above, so even the setup prompt is
            // tappable; the prompt wording depends on whether a key is stored.
            if (d == null) {
                v.setTextViewText(R.id.w_phase,
                    if (Prefs(ctx).key.isBlank()) "Ouvre GG Board et mets ta clé"
                    else "Ouvre GG Board une fois pour remplir le widget")
                listOf(R.id.w_forme, R.id.w_invest).forEach { v.setViewVisibility(it, View.GONE) }
                mgr.updateAppWidget(id, v)
                return
            }

            v.setViewVisibility(R.id.w_forme, View.VISIBLE)   // masqué par le message d'accueil
            v.setTextViewText(R.id.w_phase, d.optString("phase", ""))
            v.setTextViewText(R.id.w_time, "maj " + ago(d.optLong("at")))

            val sc = d.optJSONObject("scores")
            // Null when the score object or its "s" key is absent, so the ring shows a dash
            // instead of a misleading 0.
            fun s(k: String) = sc?.optJSONObject(k)?.takeIf { it.has("s") }?.optInt("s")
            v.setImageViewBitmap(R.id.w_g_global, gauge(ctx, s("global"), 62))
            v.setImageViewBitmap(R.id.w_g_effort, gauge(ctx, s("effort"), 42))
            v.setImageViewBitmap(R.id.w_g_forme, gauge(ctx, s("forme"), 42))
            // optString returns "" for a missing "w", which ifBlank turns into the "en attente"
            // fallback.
            v.setTextViewText(R.id.w_global_w, sc?.optJSONObject("global")?.optString("w")?.ifBlank { null } ?: "en attente")

            // Missing protein data reads as 0 of a default 120 g target.
            val p = d.optJSONObject("protein"); val got = p?.optInt("got") ?: 0; val tgt = p?.optInt("target", 120) ?: 120
            v.setTextViewText(R.id.w_prot, "Protéines $got / $tgt g")
            val kc = d.optJSONObject("kcal")
            // The kcal line stays empty unless a positive target exists, avoiding a "0 / 0"
            // display.
            v.setTextViewText(R.id.w_kcal, if (kc != null && kc.optInt("target") > 0)
                "${nf.format(kc.optInt("got"))} / ${nf.format(kc.optInt("target"))} kcal" else "")
            // Progress is capped at the target, so 150 of 120 shows a full bar.
            v.setProgressBar(R.id.w_prot_bar, tgt, got.coerceAtMost(tgt), false)

            // ---- Les sept pastilles (taille 1+) ----
            val days = d.optJSONArray("days")
            val dots = intArrayOf(R.id.w_d1, R.id.w_d2, R.id.w_d3, R.id.w_d4, R.id.w_d5, R.id.w_d6, R.id.w_d7)
            // The dots are still filled below even when the row is hidden, keeping the views
            // consistent for the next resize.
            v.setViewVisibility(R.id.w_week, if (tier >= 1 && days != null) View.VISIBLE else View.GONE)
            // Dot i reads day i. "on" wins over "today"; a missing day falls back to the fixed
            // weekday initial.
            dots.forEachIndexed { i, dot ->
                val o = days?.optJSONObject(i)
                // Coché = ✓ (dot_on) ; aujourd'hui = dot_today ; sinon initiale du jour (dot_off).
                v.setTextViewText(dot, if (o?.optBoolean("on") == true) "✓" else o?.optString("l") ?: "LMMJVSD"[i].toString())
                v.setInt(dot, "setBackgroundResource", when {
                    o?.optBoolean("on") == true -> R.drawable.dot_on
                    o?.optBoolean("today") == true -> R.drawable.dot_today
                    else -> R.drawable.dot_off
                })
            }

            val m = d.optJSONObject("meals")
            // Each meal gets a check when its flag is true, an empty circle otherwise, including
            // when meals is absent.
            fun mm(k: String, l: String) = (if (m?.optBoolean(k) == true) "✓ " else "○ ") + l
            v.setTextViewText(R.id.w_meals, listOf(mm("pdj", "petit-déj"), mm("midi", "midi"), mm("soir", "dîner")).joinToString("   "))

            val se = d.optJSONObject("session")
            // Session line: check when done, else the flexed arm, then the week count over a
            // target that defaults to 5.
            v.setTextViewText(R.id.w_session,
                if (se == null) "" else (if (se.optBoolean("done")) "✓ " else "💪 ") + se.optString("name") +
                        "  ·  " + se.optInt("week") + "/" + se.optInt("target", 5) + " cette semaine")

            // Montre : sommeil, pouls au repos, pas (chacun omis s'il manque).
            val w = d.optJSONObject("watch")
            // Each watch item is dropped when missing: sleep also rejects the text "null", which
            // org.json's optString returns for a JSON null; a resting rate of 0 is omitted, but
            // steps are tested for presence so 0 steps still shows.
            v.setTextViewText(R.id.w_watch, if (w == null) "" else
                listOf(w.optString("sleep").takeIf { it.isNotBlank() && it != "null" }?.let { "😴 $it" },
                       w.optInt("rhr").takeIf { it > 0 }?.let { "❤️ $it" },
                       if (w.has("steps") && !w.isNull("steps")) "👟 " + nf.format(w.optInt("steps")) else null)
                    .filterNotNull().joinToString("   "))

            // Détails et conseil : masqués au plus petit palier.
            v.setViewVisibility(R.id.w_details, if (tier >= 1) View.VISIBLE else View.GONE)
            val tip = d.optString("tip", ""); v.setTextViewText(R.id.w_tip, tip)
            // Same "null" guard as the watch sleep text, since a JSON null tip arrives as that
            // string.
            v.setViewVisibility(R.id.w_tip, if (tier >= 1 && tip.isNotBlank() && tip != "null") View.VISIBLE else View.GONE)

            val inv = d.optJSONObject("invest")
            // The portfolio block needs both data and at least tier 1.
            if (inv == null || tier == 0) v.setViewVisibility(R.id.w_invest, View.GONE)
            else {
                v.setViewVisibility(R.id.w_invest, View.VISIBLE)
                val hide = inv.optBoolean("hide")
                // EUR gets the euro sign; any other currency code is appended as text.
                val cur =  if (inv.optString("currency", "EUR") == "EUR") " €" else " " + inv.optString("currency")
                val green = "#8FF0C4".toColorInt(); val red = "#FFB39C".toColorInt()

                // hide masks amounts only; the percentage changes stay visible.
                v.setTextViewText(R.id.w_inv_total, if (hide) "•••" else nf.format(inv.optDouble("total")) + cur)
                val ch = inv.optDouble("ch24Pct", Double.NaN)
                v.setTextViewText(R.id.w_inv_ch, if (ch.isNaN()) "" else pct(ch) + " sur 24 h")
                // A missing change (NaN) is coloured as positive.
                v.setTextColor(R.id.w_inv_ch, if (ch.isNaN() || ch >= 0) green else red)
                // Horodatage des cours : liveTs, sinon pricesTs.
                v.setTextViewText(R.id.w_inv_ts,
                    "cours " + ago(inv.optLong("liveTs", inv.optLong("pricesTs", 0L))))

                val ids = intArrayOf(R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4,
                                     R.id.w_row5, R.id.w_row6, R.id.w_row7, R.id.w_row8)
                val nm = intArrayOf(R.id.w_r1n, R.id.w_r2n, R.id.w_r3n, R.id.w_r4n,
                                    R.id.w_r5n, R.id.w_r6n, R.id.w_r7n, R.id.w_r8n)
                val vl = intArrayOf(R.id.w_r1v, R.id.w_r2v, R.id.w_r3v, R.id.w_r4v,
                                    R.id.w_r5v, R.id.w_r6v, R.id.w_r7v, R.id.w_r8v)
                val cg = intArrayOf(R.id.w_r1c, R.id.w_r2c, R.id.w_r3c, R.id.w_r4c,
                                    R.id.w_r5c, R.id.w_r6c, R.id.w_r7c, R.id.w_r8c)
                val rows = inv.optJSONArray("rows")
                // All eight slots are always visited so rows beyond the tier's count or missing
                // from the data are hidden; with maxRows 4 and six rows, only the first four show.
                for (i in 0 until 8) {
                    val r = rows?.optJSONObject(i)
                    if (i < maxRows && r != null) {            // au plus « maxRows » lignes affichées
                        val c = r.optDouble("change", Double.NaN)
                        v.setViewVisibility(ids[i], View.VISIBLE)
                        v.setTextViewText(nm[i], r.optString("name"))
                        v.setTextViewText(vl[i], if (hide) "•••" else nf.format(r.optDouble("value")) + cur)
                        v.setTextViewText(cg[i], if (c.isNaN()) "" else pct(c))
                        v.setTextColor(cg[i], if (c.isNaN() || c >= 0) green else red)
                    } else v.setViewVisibility(ids[i], View.GONE)
                }
            }
            // One push per instance at the end, so every setting above reaches the launcher
            // together.
            mgr.updateAppWidget(id, v)
        }
    }
}
