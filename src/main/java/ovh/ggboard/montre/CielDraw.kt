/*
 * Builds and paints the live wallpaper's scene. scene() joins the clock, the cached weather
 * (CielCalc.state) and the calendar (CielVie.season, fete, moonPhase) with the site's widget data,
 * paints the still layers once into a bitmap (sky, sun or moon, stars, the Everest with its route,
 * the ridge of the week, the lake at the month's budget level, firs, tent, log) and keeps the
 * CielVie.Ctx that sky and front read. frame() draws that bitmap, then the moving layers (clouds,
 * weather, reflections, boat and buoy, fire, hiker, birds, mist), CielVie.sky and front, and the
 * legend of the keys asked.
 */
package ovh.ggboard.montre

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scène du fond d'écran « Ciel » : couches fixes pré-rendues dans un bitmap,
 * couches animées et légende dessinées à chaque image.
 */
object CielDraw {

    /**
     * Une scène prête à dessiner. [u] = 1 dp en px, [b] = ligne d'horizon (haut du lac),
     * [hiker] = x du randonneur (null sans nombre de pas), [birds] = trophée du jour.
     */
    class Scene internal constructor(
        val w: Int, val h: Int, val u: Float, val b: Float, val fireX: Float, val hiker: Float?,
        val hikerX0: Float, val vie: CielVie.Ctx, val birds: Boolean, val built: Long, val fps: Int,
        internal val bg: Bitmap, internal val st: CielCalc.State, internal val waterY: Float,
        internal val boatX: Float?, internal val goal: Boolean, internal val low: Boolean,
        internal val legend: Map<String, String>,
    ) {
        /** Libère le bitmap du fond (la scène ne doit plus être dessinée ensuite). */
        fun recycle() { if (!bg.isRecycled) bg.recycle() }
    }

    /**
     * A custom getter, so every use builds a new French-locale NumberFormat with no fraction
     * digits; for example 1234.56 is shown as 1 235 with the French grouping separator.
     */
    private val nf get() = NumberFormat.getInstance(Locale.FRANCE).apply { maximumFractionDigits = 0 }

    /**
     * Float front for CielCalc.mix, which takes a Double fraction, so the drawing code can pass
     * Float fractions directly.
     */
    private fun mix(a: Int, b: Int, t: Float) = CielCalc.mix(a, b, t.toDouble())

    /** Camps de la voie (fractions de la montée) : camp de base puis camps 1 à 4. */
    private val CAMPS = floatArrayOf(0f, 0.22f, 0.45f, 0.68f, 0.86f)

    /**
     * Construit la scène pour [cal] : météo (code, lever/coucher du jour) prise dans [meteo]
     * si elle date de moins de 6 h, données du site dans [widget] (null = décor seul).
     */
    fun scene(w: Int, h: Int, widget: JSONObject?, meteo: JSONObject?, cal: Calendar, density: Float): Scene {
        // The unit u never drops below 0.5 px. The horizon b sits at 64 % of the height and the
        // lake fills the rest; for example h = 2000 gives b = 1280 and lakeH = 720.
        val W = w.toFloat(); val H = h.toFloat()
        val u = density.coerceAtLeast(0.5f)
        val b = H * 0.64f
        val lakeH = H - b
        // The weather is fresh only if its ts is under 21 600 000 ms old. A missing ts reads as 0,
        // so it counts as stale; fresh also guarantees meteo is non-null for the !! below.
        val fresh = meteo != null && System.currentTimeMillis() - meteo.optLong("ts") < 6 * 3600_000L
        // Sunrise and sunset are passed only when the cached day of year matches cal. When the
        // code is stale or missing, null goes to CielCalc.state.
        val today = meteo?.optInt("day") == cal.get(Calendar.DAY_OF_YEAR)
        val code = if (fresh && meteo!!.has("code")) meteo.optInt("code") else null
        val st = CielCalc.state(cal, code,
            if (today) CielMeteo.hm(meteo?.optString("rise")) else null,
            if (today) CielMeteo.hm(meteo?.optString("set")) else null)
        val pal = st.pal
        // Hour as a fraction, so 14:30 gives 14.5.
        val hour = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60f

        // ── Données du site (champs absents = élément absent ou neutre)
        val d = widget
        val prot = d?.optJSONObject("protein")
        val protGot = prot?.optInt("got"); val protTgt = prot?.optInt("target", 120) ?: 120
        // Flame size is protein got over target, with the target defaulting to 120 and its divisor
        // kept at least 1. The result is clamped to 0.05..1.3, so any logged value shows a small
        // fire: 90/120 gives 0.75 and 200/120 gives 1.3. The fire is 0 without protein data.
        val fire = if (protGot == null) 0f else (protGot.toFloat() / protTgt.coerceAtLeast(1)).coerceIn(0.05f, 1.3f)
        val se = d?.optJSONObject("session")
        val watch = d?.optJSONObject("watch")
        // Steps count only when the key is present and not JSON null; otherwise the hiker and its
        // legend are left out. The goal defaults to 10000 and is at least 1.
        val steps = watch?.takeIf { it.has("steps") && !it.isNull("steps") }?.optInt("steps")
        val stepsGoal = watch?.optInt("stepsGoal", 10000)?.coerceAtLeast(1) ?: 10000
        val budget = d?.optJSONObject("budget")
        val month = budget?.optDouble("month", 0.0) ?: 0.0
        val left = budget?.optDouble("left", Double.NaN) ?: Double.NaN
        // Lake level is left over month, clamped to 0..1. For example 600 left of 1500 gives 0.4,
        // and a negative left gives 0. The level stays full (1) without a positive month or a
        // known left.
        val level = if (month > 0 && !left.isNaN()) (left / month).toFloat().coerceIn(0f, 1f) else 1f
        val inv = d?.optJSONObject("invest")
        val ch24 = inv?.optDouble("ch24Pct", Double.NaN)?.takeIf { !it.isNaN() }
        val ev = d?.optJSONObject("everest")
        val evM = ev?.optDouble("m", Double.NaN)?.takeIf { !it.isNaN() }
        // The Everest goal falls back to 8849.0 when missing or not positive. Progress is m over
        // goal, clamped to 0..1, so 4424.5 of 8849 gives 0.5.
        val evGoal = ev?.optDouble("goal", 8849.0)?.takeIf { it > 0 } ?: 8849.0
        val evProg = evM?.let { (it / evGoal).toFloat().coerceIn(0f, 1f) }
        // optString returns an empty string for a missing key and the text "null" for a JSON null,
        // so both mean no trophy.
        val trophy = d?.optString("trophy")?.takeIf { it.isNotBlank() && it != "null" }
        val sc = d?.optJSONObject("scores")
        // A score is read only when its sub-object has an "s" field, so "forme" and "global" are
        // null otherwise.
        fun score(k: String) = sc?.optJSONObject(k)?.takeIf { it.has("s") }?.optInt("s")
        val forme = score("forme"); val note = score("global")
        // Sleep in hours: "7h30" gives 7 + 30/60 = 7.5, and "8 h" gives 8 because the empty
        // minutes group becomes 0.
        val sleepH = watch?.optString("sleep")?.let { Regex("(\\d+)\\s*h\\s*(\\d*)").find(it) }
            ?.let { it.groupValues[1].toFloat() + (it.groupValues[2].toFloatOrNull() ?: 0f) / 60f }
        val days = d?.optJSONArray("days")

        // ── Disposition
        val fireX = W * 0.56f
        // The hiker walks from 40 dp to the log, which sits 84 dp left of the fire, in proportion
        // to steps over goal. With W = 1000 and u = 2.5, it walks from 100 to 350, so 5000 of
        // 10000 steps puts it at 225.
        val hikerX0 = 40 * u
        val logX = fireX - 84 * u
        val hiker = steps?.let { hikerX0 + (logX - hikerX0) * (it.toFloat() / stepsGoal).coerceIn(0f, 1f) }
        // Pairs of x position and size scale, read two at a time for the firs below and also
        // handed to CielVie.Ctx.
        val firs = floatArrayOf(W * 0.05f, 1.35f, W * 0.13f, 1.05f, W * 0.82f, 1.2f)
        // The waterline falls by up to 10 % of the lake height as the budget empties. With lakeH =
        // 720 and level 0.4, it sits 0.6 × 0.1 × 720 = 43.2 px below b.
        val waterY = b + (1 - level) * 0.10f * lakeH
        val light = st.light.toFloat()
        val night = st.night
        val fig = mix(pal.rim, Color.WHITE, 0.5f)
        val dark = mix(pal.far[1], Color.BLACK, 0.55f)
        // The shore is mixed more toward the sand colour as light grows, then darkened by 10 %.
        val shore = mix(mix(pal.far[1], Color.parseColor("#c8b48a"), 0.25f + 0.45f * light), Color.BLACK, 0.1f)

        // ── Couches fixes
        val bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Every layer drawn on cv until the Scene is returned is baked once into bg; frame only
        // blits it.
        val cv = Canvas(bg)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The paint colour is set to opaque black because the paint's alpha scales the shader. The
        // three stops require pal.sky to hold exactly three colours. The shader is cleared after
        // each use because p is reused.
        p.color = Color.BLACK; p.shader = LinearGradient(0f, 0f, 0f, b, pal.sky, floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
        cv.drawRect(0f, 0f, W, b, p); p.shader = null
        // The 110 stars are skipped when st.stars is at most 0.02. hashNoise channels 0–3 give
        // each star its x, y, brightness and radius, and y stays at least 0.12 H above the
        // horizon.
        if (st.stars > 0.02) for (i in 0 until 110) {
            p.color = CielVie.col(Color.WHITE, st.stars.toFloat() * (0.25f + 0.75f * CielVie.hashNoise(i, 2)))
            cv.drawCircle(CielVie.hashNoise(i, 0) * W, CielVie.hashNoise(i, 1) * (b - H * 0.12f), (0.5f + CielVie.hashNoise(i, 3)) * u, p)
        }
        val sx = st.sunX?.let { (it * W).toFloat() }
        // sunY 1 puts the sun on the horizon and 0 puts it at 0.08 H. With b = 1280, H = 2000 and
        // sunY 0.5, sy = 1280 − 0.5 × 1120 = 720.
        val sy = (b - (1 - st.sunY.toFloat()) * (b - H * 0.08f))
        if (sx != null && st.sunO > 0) {
            // A low sun is drawn larger, 19 dp instead of 15, with a halo five radii wide that
            // fades to transparent.
            val r = (if (st.sunLow) 19 else 15) * u
            p.color = Color.BLACK; p.shader = RadialGradient(sx, sy, r * 5, CielVie.col(pal.glow, 0.55f * st.sunO.toFloat()),
                CielVie.col(pal.glow, 0f), Shader.TileMode.CLAMP)
            cv.drawCircle(sx, sy, r * 5, p); p.shader = null
            p.color = CielVie.col(mix(pal.rim, Color.WHITE, 0.6f), st.sunO.toFloat()); cv.drawCircle(sx, sy, r, p)
        }
        val mx = st.moonX?.let { (it * W).toFloat() }
        // The moon's y is a plain fraction of the full height, unlike the sun's mapping between
        // the horizon and the top margin.
        val my = st.moonY.toFloat() * H
        if (mx != null) {
            val r = 13 * u; val mo = st.moonO.toFloat()
            p.color = Color.BLACK
            p.shader = RadialGradient(mx, my, r * 4, CielVie.col(pal.rim, 0.25f * mo), CielVie.col(pal.rim, 0f), Shader.TileMode.CLAMP)
            cv.drawCircle(mx, my, r * 4, p); p.shader = null
            p.color = CielVie.col(pal.sky[0], 0.6f * mo); cv.drawCircle(mx, my, r, p)
            // When moonPath returns null, only the dim disc and its halo stay on the bitmap.
            CielVie.moonPath(mx, my, r, CielVie.moonPhase(cal))?.let {
                p.color = CielVie.col(Color.parseColor("#f4f1e2"), mo); cv.drawPath(it, p)
            }
        }
        // The snow is tinted more toward the far range colour as light drops.
        val snow = mix(Color.WHITE, pal.far[0], 0.25f + 0.45f * (1 - light))
        // The route drawn here is stored in Ctx so CielVie can place things on it later.
        val route = CielVie.drawEverest(cv, W, H, b, u, pal.far[0], pal.rim, snow, night, CAMPS, evProg)
        weekRidge(cv, W, H, b, u, days, mix(pal.far[1], Color.BLACK, 0.2f), pal.rim)
        // Lac : laisse de crue au niveau plein, rive découverte quand le budget baisse.
        p.color = Color.BLACK; p.shader = LinearGradient(0f, b, 0f, H, mix(pal.sky[2], pal.far[1], 0.45f),
            mix(pal.bg, pal.far[1], 0.3f), Shader.TileMode.CLAMP)
        cv.drawRect(0f, b, W, H, p); p.shader = null
        // The bare shore is drawn only when the water has dropped more than 1 dp. Two thin lines
        // mark the full-water line at b and the current waterline.
        if (waterY > b + u) {
            p.color = shore; cv.drawRect(0f, b, W, waterY, p)
            p.color = CielVie.col(fig, 0.35f); cv.drawRect(0f, b, W, b + 0.8f * u, p)
            p.color = CielVie.col(fig, 0.25f); cv.drawRect(0f, waterY, W, waterY + 0.8f * u, p)
        }
        // A dark strip from 2 dp above to 1.5 dp below b hides the seam between the ridge and the
        // lake; the firs stand on it.
        p.color = dark; cv.drawRect(0f, b - 2 * u, W, b + 1.5f * u, p)
        for (i in firs.indices step 2) fir(cv, firs[i], b, firs[i + 1] * u, dark)
        // Rondin, tente et lanternes (séances de la semaine).
        p.color = mix(Color.parseColor("#6b4a2a"), dark, 0.4f)
        // The log is 18 dp wide and 4 dp tall, centred on logX, where the hiker stops.
        cv.drawRoundRect(RectF(logX - 9 * u, b - 4 * u, logX + 9 * u, b), 2 * u, 2 * u, p)
        val tx = fireX + 42 * u
        // The tent is 34 dp wide and 24 dp tall, centred 42 dp right of the fire, with a dark 8 ×
        // 12 dp door triangle.
        val tent = Path().apply { moveTo(tx - 17 * u, b); lineTo(tx, b - 24 * u); lineTo(tx + 17 * u, b); close() }
        p.color = mix(Color.parseColor("#c2703d"), dark, 0.25f + 0.5f * (1 - light)); cv.drawPath(tent, p)
        p.color = dark; cv.drawPath(Path().apply { moveTo(tx - 4 * u, b); lineTo(tx, b - 12 * u); lineTo(tx + 4 * u, b); close() }, p)
        if (se != null) {
            // Lanterns number the weekly target (default 5, clamped to 1..7), of which the
            // sessions done, clamped to 0..n, are lit with a glow. Each one sits 5 dp further
            // right and 2.4 dp lower: i = 0 at tx + 4 dp, b − 20 dp, and i = 6 at tx + 34 dp, b −
            // 5.6 dp.
            val n = se.optInt("target", 5).coerceIn(1, 7); val on = se.optInt("week").coerceIn(0, n)
            for (i in 0 until n) {
                val lx = tx + (4 + i * 5) * u; val ly = b - (23 - i * 2.4f) * u + 3 * u
                if (i < on) {
                    p.color = Color.BLACK
                    p.shader = RadialGradient(lx, ly, 6 * u, Color.argb(150, 255, 200, 90), Color.argb(0, 255, 200, 90),
                        Shader.TileMode.CLAMP)
                    cv.drawCircle(lx, ly, 6 * u, p); p.shader = null
                }
                p.color = if (i < on) Color.parseColor("#ffd27a") else CielVie.col(fig, 0.35f)
                cv.drawCircle(lx, ly, 1.5f * u, p)
            }
        }

        // Only the kinds "clair" and "eclaircies" count as a clear sky for CielVie.
        val clear = st.kind == "clair" || st.kind == "eclaircies"
        // An aurora is requested when the global score is at least 85 (a missing score counts as
        // 0). The summit is reached only when progress is 1.
        val vie = CielVie.Ctx(W, H, b, u, lakeH, night, clear, hour, CielVie.season(cal), CielVie.fete(cal),
            firs, fireX, fire, shore, dark, fig, aurora = (note ?: 0) >= 85, pr = trophy != null,
            route = route, evProg = evProg, camps = CAMPS, summit = (evProg ?: 0f) >= 1f, sleepH = sleepH)

        // Légendes : une ligne par clé, absente sans la donnée.
        val lg = mutableMapOf<String, String>()
        // Example: note 78, w "bien" and 3 days with on true give "Note du jour : 78 · bien" and
        // "Semaine : 3 jours cochés". The legend splits them at \n.
        note?.let { n ->
            val w1 = sc?.optJSONObject("global")?.optString("w")?.takeIf { it.isNotBlank() && it != "null" }
            lg["note"] = "Note du jour : $n" + (w1?.let { " · $it" } ?: "") +
                (days?.let { a -> "\nSemaine : " + (0 until a.length()).count { a.optJSONObject(it)?.optBoolean("on") == true } +
                    " jours cochés" } ?: "")
        }
        // The budget line appears under the same condition that lets the lake level move.
        if (month > 0 && !left.isNaN()) lg["budget"] = "Budget du mois : reste ${nf.format(left)} € sur ${nf.format(month)} €"
        // "hide" masks the total. A negative change is written with the U+2212 minus and one
        // decimal, so −2.04 gives "−2,0 % sur 24 h".
        if (inv != null) lg["invest"] = "Investissements : " +
            (if (inv.optBoolean("hide")) "•••" else nf.format(inv.optDouble("total", 0.0)) + " €") +
            (ch24?.let { " · " + (if (it >= 0) "+" else "−") + String.format(Locale.FRANCE, "%.1f", abs(it)) + " % sur 24 h" } ?: "")
        // The mist threshold of 55 is the same one that sets the low flag passed to Scene.
        forme?.let { lg["forme"] = "Forme du jour : $it" + if (it < 55) " (brume sur le lac)" else "" }
        protGot?.let { lg["protéines"] = "Protéines : $it / $protTgt g" }
        se?.let { lg["séances"] = "Séances : ${it.optInt("week")} / ${it.optInt("target", 5)} cette semaine" }
        // A check mark is appended once steps reach the goal, the same test that seats the hiker.
        steps?.let { lg["pas"] = "Pas : ${nf.format(it)} / ${nf.format(stepsGoal)}" + if (it >= stepsGoal) " ✓" else "" }
        evM?.let { lg["Everest"] = "Everest : ${nf.format(it)} m sur ${nf.format(evGoal)} m" }
        trophy?.let { lg["trophée"] = "Trophée du jour : $it" }

        // Rain and snow ask for 16 fps, anything else 12. boatX is the 24 h change divided by 4,
        // clamped to ±1, times 0.32 W from the centre: +2 % gives 0.66 W, and ±4 % or more pins
        // the boat at 0.82 W or 0.18 W.
        return Scene(w, h, u, b, fireX, hiker, hikerX0, vie, trophy != null, System.currentTimeMillis(),
            if (st.kind == "pluie" || st.kind == "neige") 16 else 12,
            bg, st, waterY, ch24?.let { W * 0.5f + (it / 4).toFloat().coerceIn(-1f, 1f) * W * 0.32f },
            steps != null && steps >= stepsGoal, forme != null && forme < 55, lg)
    }

    /** Crête de la semaine : 7 sommets, aujourd'hui à droite, éclairé ; plus hauts les jours cochés. */
    private fun weekRidge(cv: Canvas, W: Float, H: Float, b: Float, u: Float, days: JSONArray?, col: Int, rim: Int) {
        // ti is the last day flagged today and defaults to 6. The peaks read entries ti − 6 to ti,
        // so today is always peak 6. An index outside the array gives null and so a low peak.
        var ti = 6
        if (days != null) for (i in 0 until days.length()) if (days.optJSONObject(i)?.optBoolean("today") == true) ti = i
        val tops = FloatArray(7) { k ->
            val o = days?.optJSONObject(ti - 6 + k)
            // A checked day rises to 7.5 % of the height above b, any other day to 4.2 %.
            b - H * (if (o?.optBoolean("on") == true) 0.075f else 0.042f)
        }
        val path = Path(); path.moveTo(0f, b); path.lineTo(0f, b - H * 0.02f)
        for (k in 0 until 7) {
            // Peaks are centred at (k + 0.5)/7 of the width with a half-base of W/28. Feet of
            // neighbouring peaks are W/14 apart, joined at 2.2 % of H above the horizon.
            val x = (k + 0.5f) / 7f * W
            path.lineTo(x - W / 28f, b - H * 0.022f); path.lineTo(x, tops[k]); path.lineTo(x + W / 28f, b - H * 0.022f)
        }
        path.lineTo(W, b - H * 0.02f); path.lineTo(W, b); path.close()
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col }
        cv.drawPath(path, p)
        // The outline is stroked at 30 % rim over the fill, then the style returns to FILL for the
        // lit flank.
        p.style = Paint.Style.STROKE; p.strokeWidth = 1f * u; p.color = CielVie.col(rim, 0.3f)
        cv.drawPath(path, p); p.style = Paint.Style.FILL
        // Sommet du jour : flanc éclairé et liseré.
        val x = 6.5f / 7f * W
        p.color = CielVie.col(rim, 0.55f)
        cv.drawPath(Path().apply { moveTo(x, tops[6]); lineTo(x - W / 28f, b - H * 0.022f); lineTo(x, b - H * 0.022f); close() }, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * u; p.color = rim
        cv.drawPath(Path().apply { moveTo(x - W / 28f, b - H * 0.022f); lineTo(x, tops[6]); lineTo(x + W / 28f, b - H * 0.022f) }, p)
    }

    /** Sapin à 3 étages (mêmes hauteurs que la neige et les guirlandes de CielVie). */
    private fun fir(cv: Canvas, x: Float, b: Float, k: Float, col: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col }
        // All sizes scale with k (scale × u). The trunk is 2.4k wide and 5k tall. The tiers start
        // at b − 4k, b − 13k and b − 22k, with half-widths 11k, 8.4k and 5.8k, each 15k tall, so
        // the tip is at b − 37k.
        cv.drawRect(x - 1.2f * k, b - 5 * k, x + 1.2f * k, b, p)
        for (tier in 0 until 3) {
            val y = b - (4 + tier * 9) * k; val hw = (11 - tier * 2.6f) * k
            cv.drawPath(Path().apply { moveTo(x - hw, y); lineTo(x, y - 15 * k); lineTo(x + hw, y); close() }, p)
        }
    }

    /** Une image : fond, couches animées (t > 0), CielVie.sky/front, puis la légende [keys]. */
    fun frame(canvas: Canvas, scene: Scene, t: Float, keys: String? = null, ripples: List<FloatArray> = emptyList()) {
        val s = scene; val c = s.vie; val st = s.st
        val W = c.W; val H = c.H; val b = c.B; val u = c.u
        // Nothing is drawn once Scene.recycle has freed the bitmap.
        if (s.bg.isRecycled) return
        canvas.drawBitmap(s.bg, 0f, 0f, null)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val kind = st.kind

        // Nuages : fixes en image fixe, dérivent avec l'animation.
        val clouds = when (kind) { "clair" -> 0; "eclaircies" -> 3; else -> 6 }
        for (i in 0 until clouds) {
            val span = W + 240 * u
            val x = (CielVie.hashNoise(i, 20) * span + t * (4 + 6 * CielVie.hashNoise(i, 21)) * u) % span - 120 * u
            val y = H * (0.05f + 0.3f * CielVie.hashNoise(i, 22)); val r = (22 + 18 * CielVie.hashNoise(i, 23)) * u
            p.color = CielVie.col(mix(st.pal.far[0], Color.WHITE, 0.15f + 0.5f * st.light.toFloat()), 0.55f)
            canvas.drawOval(x - r * 1.8f, y - r * 0.5f, x + r * 1.8f, y + r * 0.5f, p)
            canvas.drawOval(x - r, y - r * 0.9f, x + r * 0.9f, y + r * 0.3f, p)
        }
        // Étoiles qui scintillent, cachées derrière l'Everest.
        if (t > 0 && st.stars > 0.3) for (i in 0 until 24) {
            val x = CielVie.hashNoise(i, 30) * W; val y = CielVie.hashNoise(i, 31) * (b - H * 0.05f)
            if (CielVie.behindEverest(x, y, W, H, b)) continue
            p.color = CielVie.col(Color.WHITE, st.stars.toFloat() * (0.5f + 0.5f * sin(t * (1 + CielVie.hashNoise(i, 32) * 2) + i)))
            canvas.drawCircle(x, y, 1.3f * u, p)
        }
        CielVie.sky(canvas, c, t)

        // Reflets de l'astre et miroitement du lac.
        if (t > 0) {
            // The sun is reflected when its opacity exceeds 0.2, otherwise the moon. The glints
            // count as lit only if that body is not behind the Everest.
            val ax = st.sunX?.takeIf { st.sunO > 0.2 }?.let { (it * W).toFloat() } ?: st.moonX?.let { (it * W).toFloat() }
            val ay = if (st.sunX != null) b - (1 - st.sunY.toFloat()) * (b - H * 0.08f) else st.moonY.toFloat() * H
            val lit = ax != null && !CielVie.behindEverest(ax, ay, W, H, b)
            p.strokeWidth = 1.1f * u; p.strokeCap = Paint.Cap.ROUND
            for (i in 0 until 26) {
                // The first 14 strokes cluster under the body, spreading wider with i and limited
                // to the upper 60 % of the water. The other 12 are scattered across the lake at a
                // lower alpha of 0.18.
                val x = if (lit && i < 14) ax!! + (CielVie.hashNoise(i, 40) - 0.5f) * 30 * u * (1 + i / 5f) else CielVie.hashNoise(i, 41) * W
                val y = s.waterY + 6 * u + CielVie.hashNoise(i, 42) * (H - s.waterY) * (if (i < 14) 0.6f else 1f)
                val a = (0.5f + 0.5f * sin(t * 1.7f + i * 2.1f)) * (if (lit && i < 14) 0.6f else 0.18f)
                p.color = CielVie.col(if (lit && i < 14) st.pal.rim else c.fig, a)
                val l = (4 + 8 * CielVie.hashNoise(i, 43)) * u
                canvas.drawLine(x - l + sin(t + i) * 3 * u, y, x + l + sin(t + i) * 3 * u, y, p)
            }
        }
        // Barque des investissements, de part et d'autre de la bouée (0 %), tracée ensuite par-dessus.
        s.boatX?.let { bx ->
            val by = s.waterY + c.lakeH * 0.30f + sin(t * 1.3f) * 0.8f * u
            p.color = Color.parseColor("#7a4e2c")
            canvas.drawPath(Path().apply {
                moveTo(bx - 16 * u, by - 4 * u); lineTo(bx + 16 * u, by - 4 * u)
                lineTo(bx + 11 * u, by + 2 * u); lineTo(bx - 11 * u, by + 2 * u); close()
            }, p)
            p.color = c.dark; p.strokeWidth = 1.2f * u
            canvas.drawLine(bx, by - 4 * u, bx, by - 26 * u, p)
            p.color = CielVie.col(c.fig, 0.9f)
            canvas.drawPath(Path().apply {
                moveTo(bx + 1 * u, by - 25 * u); lineTo(bx + 13 * u, by - 7 * u); lineTo(bx + 1 * u, by - 7 * u); close()
            }, p)
        }
        // The buoy always sits at mid-width, whether a boat is shown or not.
        val buoyY = s.waterY + c.lakeH * 0.30f
        p.color = Color.parseColor("#e2483c"); canvas.drawCircle(W * 0.5f, buoyY - 2 * u, 3 * u, p)
        p.color = Color.WHITE; canvas.drawRect(W * 0.5f - 3 * u, buoyY - 2.6f * u, W * 0.5f + 3 * u, buoyY - 1.4f * u, p)
        // Feu des protéines : flammes à la mesure de l'objectif atteint.
        if (c.fire > 0f) {
            // fl flickers between 0.88 and 1.12. The glow radius is 30 + 40f dp, with alpha 110 at
            // night and 50 by day.
            val f = c.fire; val fl = if (t > 0) 1f + 0.12f * sin(t * 11) else 1f
            p.color = Color.BLACK
            p.shader = RadialGradient(c.fireX, b - 6 * u, (30 + 40 * f) * u, Color.argb(if (c.night) 110 else 50, 255, 150, 60),
                Color.argb(0, 255, 150, 60), Shader.TileMode.CLAMP)
            canvas.drawCircle(c.fireX, b - 6 * u, (30 + 40 * f) * u, p); p.shader = null
            p.color = Color.parseColor("#4a3020"); p.strokeWidth = 2.2f * u; p.strokeCap = Paint.Cap.ROUND
            canvas.drawLine(c.fireX - 8 * u, b, c.fireX + 8 * u, b - 3 * u, p)
            canvas.drawLine(c.fireX + 8 * u, b, c.fireX - 8 * u, b - 3 * u, p)
            for ((i, col) in listOf("#ff6a2a", "#ffb347", "#fff1a0").withIndex()) {
                // Each inner flame is 30 % smaller. The middle one scales by fl and the others by
                // 2 − fl, so they pulse in opposite phase. At f = 1, the outer flame is 22 dp tall
                // and 8 dp half-wide.
                val fh = (6 + 16 * f) * u * (1 - i * 0.3f) * (if (i == 1) fl else 2 - fl)
                val fw = (4 + 4 * f) * u * (1 - i * 0.3f)
                p.color = Color.parseColor(col)
                canvas.drawPath(Path().apply {
                    moveTo(c.fireX - fw, b - 2 * u)
                    quadTo(c.fireX - fw * 0.8f, b - 2 * u - fh * 0.6f, c.fireX + sin(t * 5 + i) * fw * 0.3f, b - 2 * u - fh)
                    quadTo(c.fireX + fw * 0.8f, b - 2 * u - fh * 0.6f, c.fireX + fw, b - 2 * u); close()
                }, p)
            }
        }
        // Randonneur des pas : marche vers le rondin, assis dessus une fois l'objectif atteint.
        s.hiker?.let { hx -> hiker(canvas, hx, b, u, t, s.goal) }
        // Oiseaux du trophée.
        if (s.birds && !c.night) {
            // While animating, the flock crosses from −0.15 W to 1.15 W as (0.025t + 0.3) mod 1.3
            // runs. In a still image it stays at 0.3 W.
            val x0 = if (t > 0) ((t * 0.025f + 0.3f) % 1.3f - 0.15f) * W else W * 0.3f
            val y0 = b - H * 0.54f
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.4f * u; p.color = c.dark
            for (i in 0 until 5) {
                // Bird 2 leads. The others trail 14 dp back per place and 9 dp up or down, forming
                // a V.
                val bx = x0 - abs(i - 2) * 14 * u; val by = y0 + (i - 2) * 9 * u
                val fl = (if (t > 0) sin(t * 8 + i) else 0.5f) * 2.5f * u
                canvas.drawPath(Path().apply {
                    moveTo(bx - 7 * u, by - fl); quadTo(bx - 3 * u, by - 4 * u, bx, by)
                    quadTo(bx + 3 * u, by - 4 * u, bx + 7 * u, by - fl)
                }, p)
            }
            p.style = Paint.Style.FILL
        }
        // Brume du lac : forme du jour basse.
        if (s.low) for (i in 0 until 3) {
            // Three bands 22 dp apart sway by ±30 dp. The rectangle overhangs 40 dp on each side,
            // so the sway never uncovers an edge. Null positions spread the three colours evenly.
            val y = s.waterY + (4 + i * 22) * u
            val dx = sin(t * 0.15f + i * 2) * 30 * u
            p.color = Color.BLACK
            p.shader = LinearGradient(0f, y - 14 * u, 0f, y + 14 * u, intArrayOf(CielVie.col(c.fig, 0f), CielVie.col(c.fig, 0.28f), CielVie.col(c.fig, 0f)),
                null, Shader.TileMode.CLAMP)
            canvas.drawRect(dx - 40 * u, y - 14 * u, W + 40 * u + dx, y + 14 * u, p); p.shader = null
        }
        // Pluie et neige (animation seulement).
        if (t > 0 && kind == "pluie") {
            p.color = Color.argb(110, 200, 215, 235); p.strokeWidth = 1f * u
            for (i in 0 until 140) {
                // Streaks wrap modulo W and H, falling fast with a slight drift.
                val x = (CielVie.hashNoise(i, 50) * W + t * 40 * u) % W
                val y = (CielVie.hashNoise(i, 51) * H + t * (420 + 200 * CielVie.hashNoise(i, 52)) * u) % H
                canvas.drawLine(x, y, x - 3 * u, y + 14 * u, p)
            }
        }
        if (t > 0 && kind == "neige") {
            p.color = Color.argb(220, 255, 255, 255)
            for (i in 0 until 110) {
                // Adding W before % keeps x positive when the sway is negative, since Kotlin's %
                // keeps the dividend's sign.
                val x = (CielVie.hashNoise(i, 55) * W + sin(t * 0.8f + i) * 12 * u + W) % W
                val y = (CielVie.hashNoise(i, 56) * H + t * (22 + 20 * CielVie.hashNoise(i, 57)) * u) % H
                canvas.drawCircle(x, y, (1 + 1.5f * CielVie.hashNoise(i, 58)) * u, p)
            }
        }
        // The front layer is drawn after all the lake layers and receives the ripples, before the
        // legend.
        CielVie.front(canvas, c, t, ripples)
        keys?.let { legend(canvas, s, it) }
    }

    private fun hiker(cv: Canvas, x: Float, b: Float, u: Float, t: Float, seated: Boolean) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
        // The legs swing with sin(4t) while walking. They are fixed at 0.4 in a still image and
        // unused when seated.
        val step = if (t > 0 && !seated) sin(t * 4) else 0.4f
        val hip = if (seated) b - 5 * u else b - 8 * u
        p.color = Color.parseColor("#2b3142"); p.strokeWidth = 2.2f * u
        // Seated, the thigh goes 5 dp forward and the shin drops to the ground. Walking, the two
        // legs mirror each other around the hip.
        if (seated) { cv.drawLine(x, hip, x + 5 * u, hip, p); cv.drawLine(x + 5 * u, hip, x + 5 * u, b, p) }
        else { cv.drawLine(x, hip, x + step * 3 * u, b, p); cv.drawLine(x, hip, x - step * 3 * u, b, p) }
        p.color = Color.parseColor("#3b4157")
        // The pack is drawn left of the body and before it, so the body overlaps it. The cap is
        // the top half of an oval above the head.
        cv.drawRoundRect(RectF(x - 5 * u, hip - 11 * u, x - 1.5f * u, hip - 3 * u), u, u, p)
        p.color = Color.parseColor("#ff8a3d")
        cv.drawRoundRect(RectF(x - 2.5f * u, hip - 11 * u, x + 2.5f * u, hip), 1.5f * u, 1.5f * u, p)
        p.color = Color.parseColor("#f2c9a2"); cv.drawCircle(x + 0.3f * u, hip - 13.5f * u, 2.2f * u, p)
        p.color = Color.parseColor("#e23c3c")
        cv.drawArc(RectF(x - 2 * u, hip - 16 * u, x + 2.6f * u, hip - 12.5f * u), 180f, 180f, true, p)
    }

    /** Légende : une ligne par clé connue, dans un cartouche en haut de l'écran. */
    private fun legend(cv: Canvas, s: Scene, keys: String) {
        val u = s.u
        // Keys are space-separated; unknown or missing keys are skipped. An entry holding \n gives
        // several lines, and with no line at all a single prompt is shown.
        val lines = keys.split(' ').mapNotNull { s.legend[it] }.flatMap { it.split('\n') }
            .ifEmpty { listOf("Pas encore de données : ouvre GG Board") }
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 15 * u }
        // Texte réduit pour que la plus longue ligne tienne dans la largeur.
        val room = s.w - 40 * u
        // The text is scaled so the widest line fits w − 40 dp: a 900 px line with 800 px of room
        // scales it by 0.889. wMax is then measured again at the new size.
        if (lines.maxOf { tp.measureText(it) } > room) tp.textSize *= room / lines.maxOf { tp.measureText(it) }
        val wMax = lines.maxOf { tp.measureText(it) }
        // The box starts at 16 % of the height with 12 dp of side padding. Baselines sit 0.78 of a
        // line height into each 1.4-size line.
        val lh = tp.textSize * 1.4f; val top = s.h * 0.16f
        val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(165, 8, 10, 20) }
        cv.drawRoundRect(RectF((s.w - wMax) / 2 - 12 * u, top, (s.w + wMax) / 2 + 12 * u, top + lines.size * lh + 12 * u),
            10 * u, 10 * u, bp)
        lines.forEachIndexed { i, l -> cv.drawText(l, (s.w - wMax) / 2, top + 6 * u + (i + 0.78f) * lh, tp) }
    }
}
