/*
 * Draws an animated landscape on an Android Canvas for a time t in seconds. The calendar helpers
 * choose the season, the holiday and the moon phase. drawEverest paints the mountain and returns
 * its route as x, y pairs, the layout that along() walks and that sky reads from Ctx.route. sky
 * and front paint the upper layer and the foreground from one immutable Ctx, and each ends with
 * scene. scene uses hashNoise to pick the same weighted sprite for the current 65 s slot in both
 * calls, and only the matching layer draws it. All randomness is hashed, so a given t always gives
 * the same picture.
 */
package ovh.ggboard.montre

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/** Moteur d'ambiance : ciel, relief et apparitions, dessinés sur Canvas/Paint. */
object CielVie {

    // ── Calendrier ────────────────────────────────────────────────
    fun season(cal: Calendar): String {
        // Adding 1 to Calendar.MONTH gives 1-based months. Winter runs from month 12 to the 15th
        // of month 3, spring to the 20th of month 6, summer to the 22nd of month 9, and autumn to
        // the end of month 11. The branches rely on this order, because month 3 would also match
        // the spring range.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        return when {
            m == 12 || m <= 2 || (m == 3 && d <= 15) -> "hiver"
            m in 3..5 || (m == 6 && d < 21) -> "printemps"
            m in 6..8 || (m == 9 && d < 23) -> "ete"
            else -> "automne"
        }
    }

    /**
     * Computes the Gregorian Easter Sunday of year y with integer arithmetic only and returns
     * (month, day), with a 1-based day. Every step relies on truncating integer division. For
     * example, a year that gives h + l - 7·mm + 114 = 123 yields month 123/31 = 3 and day 123%31 +
     * 1 = 31.
     */
    private fun easter(y: Int): Pair<Int, Int> {
        val a = y % 19; val b = y / 100; val c = y % 100
        val d = b / 4; val e = b % 4; val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4; val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val mm = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * mm + 114) / 31
        val day = (h + l - 7 * mm + 114) % 31 + 1
        return month to day
    }

    /**
     * Returns the holiday key that sky and front compare against, or null. Branches are tested in
     * order and the first match wins. New Year covers day 31 of month 12 from 18 h plus all of day
     * 1 of month 1. The 14 July key also covers day 15 before 2 h. The Easter key matches the
     * computed Sunday and the day after it in the same month.
     */
    fun fete(cal: Calendar): String? {
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val hh = cal.get(Calendar.HOUR_OF_DAY)
        val (em, ed) = easter(cal.get(Calendar.YEAR))
        return when {
            (m == 12 && d in 20..26) -> "noel"
            (m == 12 && d == 31 && hh >= 18) || (m == 1 && d == 1) -> "nouvelan"
            m == 10 && d == 31 -> "halloween"
            (m == 7 && d == 14) || (m == 7 && d == 15 && hh < 2) -> "14juillet"
            m == 2 && d == 14 -> "valentin"
            m == 6 && d == 21 -> "musique"
            m == em && (d == ed || d == ed + 1) -> "paques"
            else -> null
        }
    }

    // Phase lunaire 0=nouvelle, 0.5=pleine
    fun moonPhase(cal: Calendar): Double {
        // p counts lunar cycles since the reference new moon and keeps only the fraction, so 14.77
        // days after the reference gives about 0.5.
        val ref = 947182440000L   // 2000-01-06 18:14 UTC
        val cycle = 29.530588853
        var p = ((cal.timeInMillis - ref) / 86400000.0 / cycle) % 1.0
        // Kotlin's % keeps the sign of the dividend, so instants before the reference give a
        // negative fraction; adding 1 shifts it back into [0, 1).
        if (p < 0) p += 1.0
        return p
    }

    /**
     * Builds the lit shape of a moon of radius r at (x, y), or returns null within 0.035 of new
     * moon. First it takes a half disc: Canvas angles run clockwise from +x, so starting at -90°
     * and sweeping 180° gives the right half when waxing. An ellipse of half-width k = r·|cos
     * 2π·ph| then either cuts a crescent out of that half or widens it. At ph = 0.25, k is 0 and a
     * half disc remains. At ph = 0.1, k ≈ 0.81r and a thin crescent remains. At ph = 0.5, k = r
     * and the union is the full disc.
     */
    fun moonPath(x: Float, y: Float, r: Float, ph: Double): Path? {
        if (ph < 0.035 || ph > 0.965) return null
        val waxing = ph < 0.5
        val k = (r * abs(cos(2 * PI * ph))).toFloat()
        val p = Path()
        p.addArc(RectF(x - r, y - r, x + r, y + r), if (waxing) -90f else 90f, 180f)
        p.close()
        val ell = Path()
        ell.addOval(RectF(x - k, y - r, x + k, y + r), Path.Direction.CW)
        // Between 0.25 and 0.75 the phase is gibbous: the ellipse bulges into the dark half, so it
        // must be added rather than subtracted.
        val both = (ph in 0.25..0.75)
        p.op(ell, if (both) Path.Op.UNION else Path.Op.DIFFERENCE)
        return p
    }

    // ── Crêtes Everest (proportions de W et H) ────────────────────
    private val RIDGE_X = floatArrayOf(0.22f, 0.36f, 0.46f, 0.54f, 0.60f, 0.66f, 0.71f, 0.78f, 0.88f, 1.02f)
    /**
     * RIDGE_X and RIDGE_Y pair up index by index. x is a fraction of the width, and the height
     * above the baseline is a fraction of H. Index 5 (x 0.66, height 0.365) is the summit, which
     * the shading and the last camp rely on. The last x of 1.02 lies past the right edge, so the
     * slope runs off screen. Both arrays must keep the same length.
     */
    private val RIDGE_Y = floatArrayOf(0.00f, 0.16f, 0.22f, 0.265f, 0.31f, 0.365f, 0.305f, 0.275f, 0.185f, 0.070f)
    /**
     * Interpolates the ridge height linearly at width fraction xf, and returns 0 outside the ridge
     * span. Example: xf = 0.63 lies halfway between 0.60 (height 0.31) and 0.66 (height 0.365), so
     * t = 0.5 and the result is 0.3375. The final return is reached only for NaN, since every
     * other value is caught by the bounds checks or the loop.
     */
    fun evH(xf: Float): Float {
        if (xf <= RIDGE_X[0]) return 0f
        if (xf >= RIDGE_X[RIDGE_X.size - 1]) return 0f
        for (i in 1 until RIDGE_X.size) {
            if (xf <= RIDGE_X[i]) {
                val t = (xf - RIDGE_X[i - 1]) / (RIDGE_X[i] - RIDGE_X[i - 1])
                return RIDGE_Y[i - 1] + (RIDGE_Y[i] - RIDGE_Y[i - 1]) * t
            }
        }
        return 0f
    }

    /**
     * True when (x, y) lies inside the mountain outline or less than 3 px above it, since y grows
     * downward. Where evH is 0, any point lower than baseline − 3 px counts as behind.
     */
    fun behindEverest(x: Float, y: Float, W: Float, H: Float, baseline: Float): Boolean {
        val h = evH(x / W)
        return y > baseline - h * H - 3f
    }

    /** Dessine l'Everest + camps. Retourne les points de la polyligne
     *  d'ascension (en px) pour cheminer la figurine. */
    fun drawEverest(cv: Canvas, W: Float, H: Float, baseline: Float, u: Float,
                    base: Int, lit: Int, snow: Int, night: Boolean,
                    camps: FloatArray, prog: Float?): FloatArray {
        // Silhouette pleine
        val path = Path()
        // The outline starts on the baseline under the first ridge point, follows every ridge
        // point, and drops to the baseline at the right edge. close() then returns along the
        // baseline.
        path.moveTo(RIDGE_X[0] * W, baseline)
        for (i in RIDGE_X.indices) path.lineTo(RIDGE_X[i] * W, baseline - RIDGE_Y[i] * H)
        path.lineTo(W, baseline); path.close()
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = base }
        cv.drawPath(path, fill)

        // With the canvas clipped to the silhouette, the snow, the shade and the ridge line can be
        // drawn as oversized shapes and only show on the mountain. The restore() further down must
        // pair with this save().
        cv.save(); cv.clipPath(path)
        // Neige irrégulière (pas d'escalier net)
        val snowTop = Path()
        // The snow shape runs from the top edge of the canvas down to a jagged lower line, walked
        // from right to left. Inside the clip, only the part of the mountain above that line turns
        // white.
        snowTop.moveTo(0f, 0f); snowTop.lineTo(W, 0f)
        var x = W
        var idx = 0
        while (x > 0f) {
            val n = hashNoise(idx, 7)
            // About 28 % of the vertices (hash above 0.72) rise into an upper band at 0.225–0.245
            // of H, and the rest sit at 0.262–0.290. Keying hashNoise on idx keeps this ragged
            // edge identical on every frame.
            val yy = if (hashNoise(idx, 8) > 0.72f) 0.225f + n * 0.020f else 0.262f + n * 0.028f
            snowTop.lineTo(x, baseline - yy * H)
            // Each step moves left by 5u to 14u, so the number of vertices depends on W and u. The
            // loop ends once x reaches 0 or less.
            x -= (5 + 9 * hashNoise(idx, 9)) * u
            idx++
        }
        // Closing at x = 0 with height 0.27 joins the jagged line back to the top-left corner.
        snowTop.lineTo(0f, baseline - 0.27f * H); snowTop.close()
        val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = snow }
        cv.drawPath(snowTop, sp)
        // Ombre sur la face est
        val shade = Path()
        // The shade starts at the summit (ridge index 5), runs down the east face to the baseline,
        // then fills everything to its right up to the top. The 1.05 W overshoots the edge, so the
        // clip leaves no gap.
        val faceX = RIDGE_X[5] * W; val faceY = baseline - RIDGE_Y[5] * H
        shade.moveTo(faceX, faceY)
        shade.lineTo(0.705f * W, baseline - 0.200f * H)
        shade.lineTo(0.740f * W, baseline)
        shade.lineTo(1.05f * W, baseline); shade.lineTo(1.05f * W, 0f)
        shade.lineTo(faceX, 0f); shade.close()
        // A low-alpha dark blue darkens whatever colour is underneath instead of replacing it.
        val shp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 20) }
        cv.drawPath(shade, shp)
        // Arête voie standard (trait éclairé brillant)
        val ridge = Path()
        ridge.moveTo(RIDGE_X[1] * W, baseline - RIDGE_Y[1] * H)
        // Indices 1 to 5 trace the western ridge, from its first rise up to the summit.
        for (id in 2..5) ridge.lineTo(RIDGE_X[id] * W, baseline - RIDGE_Y[id] * H)
        val rp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lit; alpha = 110; style = Paint.Style.STROKE
            strokeWidth = 1.2f * u
        }
        cv.drawPath(ridge, rp)
        cv.restore()

        // Camps (repères fixes sur la voie → positions aussi pour le chemin)
        val campXf = floatArrayOf(0.47f, 0.50f, 0.53f, 0.555f, 0.58f, 0.605f, 0.63f, 0.660f)
        // campXf gives each camp's x as a width fraction. campLift is how far the camp sits below
        // the ridge line, as a fraction of H, because it is subtracted from evH before scaling.
        // The last camp is at the summit x with no offset, so the route ends exactly on the peak.
        // The two arrays must have the same length.
        val campLift = floatArrayOf(0.022f, 0.030f, 0.020f, 0.030f, 0.020f, 0.026f, 0.014f, 0.000f)
        // campPts stores x, y pairs back to back. Both the dashed line and along() read this
        // layout, and it is also the return value.
        val campPts = FloatArray(campXf.size * 2)
        for (i in campXf.indices) {
            campPts[i * 2] = campXf[i] * W
            campPts[i * 2 + 1] = baseline - (evH(campXf[i]) - campLift[i]) * H
        }
        // Polyligne COMPLÈTE (base → camp 1 → … → sommet)
        val way = Path()
        way.moveTo(campPts[0], campPts[1])
        for (i in 2 until campPts.size step 2) way.lineTo(campPts[i], campPts[i + 1])
        val wp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The dashed route is a light stroke at night and a dark one by day.
            color = if (night) Color.argb(120, 230, 236, 255) else Color.argb(140, 60, 60, 80)
            style = Paint.Style.STROKE; strokeWidth = 1.1f * u
            pathEffect = DashPathEffect(floatArrayOf(2.5f * u, 3f * u), 0f)
        }
        cv.drawPath(way, wp)
        // Each entry of camps is an arc-length fraction along the route, placed through along(). A
        // camp turns orange once prog reaches its fraction. A null prog counts as 0, so then only
        // camps at fraction 0 are orange.
        for (cf in camps) {
            val (cx, cy) = along(campPts, cf)
            val r = 4f * u
            val tri = Path()
            tri.moveTo(cx - r, cy + 1f * u); tri.lineTo(cx, cy - 4.5f * u)
            tri.lineTo(cx + r, cy + 1f * u); tri.close()
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if ((prog ?: 0f) >= cf) Color.parseColor("#ffb060")
                else CielCalc.mix(lit, base, 0.4)
            }
            cv.drawPath(tri, tp)
        }
        return campPts
    }

    // Point à f∈[0..1] sur une polyligne (x0,y0,x1,y1…) par longueur d'arc
    fun along(r: FloatArray, f: Float): Pair<Float, Float> {
        // Returns the point at fraction f of the total length of polyline r (x0, y0, x1, y1, …),
        // with f clamped to [0, 1]. Example: the points (0,0), (3,4), (3,10) form segments of 5
        // and 6, total 11. f = 0.5 gives d = 5.5; the first segment leaves 0.5, so t = 0.5/6 on
        // the second segment and the result is (3, 4.5).
        var total = 0f
        for (i in 2 until r.size step 2) total += hypot(r[i] - r[i - 2], r[i + 1] - r[i - 1])
        var d = f.coerceIn(0f, 1f) * total
        for (i in 2 until r.size step 2) {
            val seg = hypot(r[i] - r[i - 2], r[i + 1] - r[i - 1])
            // Testing for the last segment catches float rounding that leaves d slightly above its
            // length, so the end point is still returned.
            if (d <= seg || i == r.size - 2) {
                // A zero-length segment would divide by zero, so its start point is used instead.
                val t = if (seg > 0f) (d / seg).coerceIn(0f, 1f) else 0f
                return r[i - 2] + (r[i] - r[i - 2]) * t to r[i - 1] + (r[i + 1] - r[i - 1]) * t
            }
            d -= seg
        }
        // Reached when r holds a single x, y pair, where there is no segment to walk.
        return r[r.size - 2] to r[r.size - 1]
    }

    // ── Hash déterministe ─────────────────────────────────────────
    internal fun hashNoise(n: Int, k: Int): Float {
        // Returns a pseudo-random fraction between 0 and 1: the fractional part of a scaled sine
        // of n and k. The same (n, k) always gives the same value, which keeps hashed positions,
        // colours and sprite picks stable from frame to frame. Callers pass different k values to
        // get independent draws for one n.
        val x = sin(n * 12.9898 + k * 78.233) * 43758.5453
        return (x - floor(x)).toFloat()
    }

    /**
     * Keeps the RGB of c and sets its alpha from a, clamped to [0, 1]. For example, a = 0.5 gives
     * alpha 127, and a negative fade value gives full transparency.
     */
    internal fun col(c: Int, a: Float): Int =
        Color.argb((255 * a.coerceIn(0f, 1f)).toInt(), Color.red(c), Color.green(c), Color.blue(c))

    // ── Ciel animé : aurore, filantes, feux d'artifice, randonneur ──
    // "choices" = sélection d'apparitions (ciel vs relief), appelée par [scene].
    fun sky(cv: Canvas, c: Ctx, t: Float) {
        // Paints the sky layer for time t: the aurora, a recurring shooting star, holiday
        // fireworks, the climber on Ctx.route, and finally the sky sprites. Ctx gives the canvas
        // size W and H, the baseline B and the unit u that every size is multiplied by. Because y
        // grows downward, heights are subtracted from the baseline.
        val W = c.W; val H = c.H; val u = c.u

        // Aurore boréale (nuit)
        if (c.aurora && c.night) for (band in 0..1) {
            // Each band is sampled at 25 points across the width. Its top edge waves with two
            // sines moving at different speeds, and its thickness th varies between 30u and 110u.
            val seg = 24
            val xs = FloatArray(seg + 1); val ys = FloatArray(seg + 1); val th = FloatArray(seg + 1)
            for (i in 0..seg) {
                val f = i / seg.toFloat()
                xs[i] = f; ys[i] = (0.08f + band * 0.07f) * H +
                        22 * u * sin(5.5f * f + t * 0.35f + band * 2) +
                        8 * u * sin(13f * f - t * 0.6f)
                th[i] = 70 * u + 40 * u * sin(7f * f + t * 0.5f + band)
            }
            val p = Path()
            p.moveTo(0f, ys[0]); for (i in 1..seg) p.lineTo(xs[i] * W, ys[i])
            // Walking the bottom edge back from right to left joins the top and bottom into one
            // closed ribbon.
            for (i in seg downTo 0) p.lineTo(xs[i] * W, ys[i] + th[i])
            p.close()
            // strength swings between 0.3 and 0.8, and the second band is dimmed to 70 %. It
            // scales the peak alphas of the gradient below.
            val strength = (0.55f + 0.25f * sin(t * 0.7f + band * 1.3f)) * (if (band == 0) 1f else 0.7f)
            val bp = Paint(Paint.ANTI_ALIAS_FLAG)
            // The gradient is vertical and fixed in screen space, from 0.05 H down over 170u. It
            // fades from transparent violet through green back to transparent, so both bands share
            // it at whatever height they wave.
            bp.shader = LinearGradient(0f, H * 0.05f, 0f, H * 0.05f + 170 * u, intArrayOf(
                Color.argb(0, 160, 90, 255),
                Color.argb((80 * strength).toInt(), 150, 110, 255),
                Color.argb((150 * strength).toInt(), 90, 255, 170),
                Color.argb(0, 90, 255, 170)), floatArrayOf(0f, 0.35f, 0.8f, 1f), Shader.TileMode.CLAMP)
            cv.drawPath(p, bp)
            bp.shader = null
        }
        // (t % 25) / 1.4 exceeds 1 except during the first 1.4 s of every 25 s, so shootingStar
        // returns early most of the time and shows one star per period. The fixed n = 7 repeats
        // the same trajectory each time.
        if (c.pr && c.night) shootingStar(cv, c, (t % 25f) / 1.4f, 7)

        // Feux d'artifice (nuit de la Saint-Sylvestre / 14 juillet)
        val firework = (c.fete == "nouvelan" && c.night) ||
                (c.fete == "14juillet" && (c.hour >= 21.5f || c.hour < 1.5f))
        // Three burst slots share a 3.2 s period, offset by 1.1 s each. n counts the bursts of a
        // slot and seeds their position and colour, and f is the phase within the period. The last
        // 20 % of each period is skipped as a pause.
        if (firework) {
            val period = 3.2f
            for (slot in 0 until 3) {
                val ph = t + slot * 1.1f
                val n = (ph / period).toInt()
                val f = (ph % period) / period
                if (f > 0.8f) continue
                val bx = W * (0.15f + hashNoise(n, slot) * 0.7f)
                val by = H * (0.12f + hashNoise(n, slot + 5) * 0.22f)
                val pal = if (c.fete == "14juillet") intArrayOf(Color.parseColor("#3d6bff"), Color.WHITE, Color.parseColor("#ff3b4a"))
                else intArrayOf(Color.parseColor("#ffd27a"), Color.parseColor("#ff7ad9"), Color.parseColor("#7ad7ff"), Color.parseColor("#b6ff7a"))
                // The index is clamped because a hash value that rounds up to 1 would otherwise
                // point past the end of the palette.
                val pcol = pal[(hashNoise(n, slot + 9) * pal.size).toInt().coerceIn(0, pal.size - 1)]
                // Over the visible 80 % of the period, the radius grows from 10u to 48u while the
                // alpha falls from 1 to 0. For f = 0.4 the radius is 29u and the alpha is 0.5.
                val radius = (10 * u + 38 * u * (f / 0.8f))
                val fp = Paint(Paint.ANTI_ALIAS_FLAG)
                fp.color = col(pcol, 1f - f / 0.8f)
                fp.strokeCap = Paint.Cap.ROUND; fp.strokeWidth = 1.6f * u
                for (i in 0 until 14) {
                    // The 14 rays are spaced evenly and share one hashed rotation per burst. Each
                    // ray spans 70 % to 100 % of the radius and sinks by f²·14u, like falling
                    // sparks.
                    val ang = (i * PI.toFloat() * 2 / 14 + hashNoise(n, 3))
                    val ca = cos(ang); val sa = sin(ang)
                    val grav = f * f * 14 * u
                    cv.drawLine(bx + ca * radius * 0.7f, by + sa * radius * 0.7f + grav,
                        bx + ca * radius, by + sa * radius + grav, fp)
                }
            }
        }

        // Randonneur sur la voie d'ascension
        val route = c.route
        val evProg = c.evProg
        if (route != null && evProg != null) {
            // The summit marker uses the last x, y pair of route: a 13u pole with an orange
            // pennant whose tip flutters with sin(t·3).
            if (c.summit) {
                // jalon sommet
                val sx = route[route.size - 2]; val sy = route[route.size - 1]
                val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.fig; strokeWidth = 1.2f * u }
                cv.drawLine(sx, sy, sx, sy - 13 * u, pp)
                pp.color = Color.parseColor("#ff8a3d")
                val flag = Path(); flag.moveTo(sx, sy - 13 * u)
                flag.lineTo(sx + 9 * u + sin(t * 3) * 1.5f * u, sy - 10.5f * u); flag.lineTo(sx, sy - 8 * u); flag.close()
                cv.drawPath(flag, pp)
            }
            // evProg is the climber's arc-length fraction along route, turned into pixels by
            // along().
            val (hx, hy) = along(route, evProg)
            // halo autour du randonneur
            val gp = Paint(Paint.ANTI_ALIAS_FLAG)
            // The halo is centred 4u above the feet with a 12u radius. It fades to transparent at
            // its edge and is warmer at night.
            gp.shader = RadialGradient(hx, hy - 4 * u, 12 * u,
                if (c.night) Color.argb(70, 255, 240, 200) else Color.argb(80, 255, 255, 255),
                Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
            cv.drawCircle(hx, hy - 4 * u, 12 * u, gp)
            gp.shader = null
            // Everything below is drawn in a local frame scaled 1.6×, with the feet at the origin
            // and negative y pointing up. All figure coordinates depend on this transform until
            // restore().
            cv.save(); cv.translate(hx, hy); cv.scale(1.6f, 1.6f)
            // veste : vert ≥ 7 h de sommeil, orange ≥ 6 h, rouge en dessous
            val sleepH = c.sleepH
            val wearCol = Color.parseColor(when {
                // A null sleepH gets its own orange, distinct from the colour of the 6–7 h band.
                sleepH == null -> "#ff8a3d"
                sleepH >= 7f -> "#3fcf86"
                sleepH >= 6f -> "#ffa23a"
                else -> "#ff4a4a"
            })
            // When t is exactly 0 the climber is frozen mid-stride with no bob, so a still frame
            // still shows the legs apart.
            val stride = if (t == 0f) 0.4f else sin(t * 3.2f)
            val bob = if (t == 0f) 0f else abs(cos(t * 3.2f)) * 0.35f * u
            val op = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
            if (c.night) {
                // faisceau de la lampe frontale
                op.shader = RadialGradient(4.5f * u, -8.5f * u, 16 * u, Color.argb(95, 255, 244, 200),
                    Color.argb(0, 255, 244, 200), Shader.TileMode.CLAMP)
                // The headlamp beam is a triangle ahead of the head, filled with a radial gradient
                // centred near the lamp so it fades with distance. The shader is cleared before
                // the solid parts are drawn.
                val glow = Path(); glow.moveTo(1.6f * u, -8.6f * u)
                glow.lineTo(17 * u, -12.5f * u); glow.lineTo(17 * u, -2.5f * u); glow.close()
                cv.drawPath(glow, op)
                op.shader = null
            }
            // jambes
            op.color = Color.parseColor("#2b3142"); op.strokeWidth = 1.5f * u
            // The hip rises with bob, and the two feet swing in opposite directions by up to 1.5u.
            val hip = -3.6f * u - bob
            val footA = stride * 1.5f * u
            val footB = -stride * 1.5f * u
            cv.drawLine(0f, hip, footA, 0f, op)
            cv.drawLine(0f, hip, footB, 0f, op)
            // chaussures
            op.color = Color.parseColor("#14161f"); op.strokeWidth = 1.7f * u
            cv.drawLine(footA, 0f, footA + 0.9f * u, 0f, op)
            cv.drawLine(footB, 0f, footB + 0.9f * u, 0f, op)
            // drawLine always strokes with strokeWidth whatever the style. Switching to FILL here
            // therefore only affects the rounded rectangles, arcs and circles that follow.
            op.style = Paint.Style.FILL
            // sac
            op.color = Color.parseColor("#3b4157")
            cv.drawRoundRect(RectF(-3.4f * u, -8.6f * u - bob, -0.6f * u, -4.4f * u - bob), 0.8f * u, 0.8f * u, op)
            op.color = Color.parseColor("#c9c2b0")
            cv.drawRoundRect(RectF(-3.2f * u, -9.6f * u - bob, -0.8f * u, -8.5f * u - bob), 0.5f * u, 0.5f * u, op)
            // veste
            op.color = wearCol
            cv.drawRoundRect(RectF(-1.5f * u, -8.8f * u - bob, 1.9f * u, -3.3f * u - bob), 1.4f * u, 1.4f * u, op)
            // Two faint dark lines across the jacket act as seams. The paint is set back to FILL
            // right after them.
            op.color = Color.argb(70, 0, 0, 0); op.strokeWidth = 0.35f * u; op.style = Paint.Style.STROKE
            cv.drawLine(-1.3f * u, -7f * u - bob, 1.8f * u, -7f * u - bob, op)
            cv.drawLine(-1.3f * u, -5.2f * u - bob, 1.8f * u, -5.2f * u - bob, op)
            op.style = Paint.Style.FILL
            // bras + bâton
            val handY = -4.6f * u - bob
            op.color = wearCol; op.strokeWidth = 1.2f * u
            op.style = Paint.Style.STROKE
            // The hand moves with stride, so the arm and the pole swing together with the legs.
            val handX = 3.4f * u + stride * 0.6f * u
            cv.drawLine(1.2f * u, -7.6f * u - bob, handX, handY, op)
            op.color = Color.parseColor("#d9dde6"); op.strokeWidth = 0.55f * u
            cv.drawLine(handX, handY - 1.6f * u, handX + 0.7f * u, handY + 3.2f * u, op)
            cv.drawLine(handX - 1.1f * u, handY - 1.7f * u, handX + 1.1f * u, handY - 1.4f * u, op)
            op.style = Paint.Style.FILL
            // tête + bonnet
            op.color = Color.parseColor("#f2c9a2"); cv.drawCircle(0.4f * u, -10f * u - bob, 1.25f * u, op)
            op.color = Color.parseColor("#e23c3c")
            cv.drawArc(RectF(-0.9f * u, -11.5f * u - bob, 1.7f * u, -9f * u - bob), 180f, 180f, true, op)
            cv.drawCircle(0.4f * u, -11.5f * u - bob, 0.45f * u, op)
            if (c.night) {
                // At night the lamp alpha pulses between 150 and 250.
                val li = (200 + 50 * sin(t * 2)).toInt().coerceIn(0, 255)
                op.color = Color.argb(li, 255, 248, 214)
                cv.drawCircle(1.5f * u, -10.1f * u - bob, 0.55f * u, op)
            }
            cv.restore()
        }
        // Sky sprites are drawn last, so they appear over the aurora, the fireworks and the
        // climber.
        scene(cv, c, t, layer = 1)
    }

    /**
     * Draws a meteor at progress q and draws nothing when q is outside [0, 1]. n seeds the start
     * point in the upper sky. The head travels 0.35 W right and 0.1225 W down. The tail is 60u
     * long at mid-flight and shrinks to 24u at both ends.
     */
    private fun shootingStar(cv: Canvas, c: Ctx, q: Float, n: Int) {
        if (q < 0 || q > 1) return
        val W = c.W; val H = c.H; val u = c.u
        val x0 = W * (0.15f + hashNoise(n, 1) * 0.5f)
        val y0 = H * (0.06f + hashNoise(n, 2) * 0.12f)
        val dx = W * 0.35f; val dy = W * 0.35f * 0.35f
        val hx = x0 + dx * q; val hy = y0 + dy * q
        val tail = 60 * u * (1 - abs(q - 0.5f) * 1.2f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND; strokeWidth = 1.8f * u
            shader = LinearGradient(hx, hy, hx - tail, hy - tail * 0.35f,
                Color.argb(255, 255, 255, 255), Color.argb(0, 200, 220, 255), Shader.TileMode.CLAMP)
        }
        cv.drawLine(hx, hy, hx - tail, hy - tail * 0.35f, p)
        p.shader = null; p.color = Color.WHITE
        cv.drawCircle(hx, hy, 1.6f * u, p)
    }

    // ── Premier plan : sapins, neige, cheminée, fêtes ──
    fun front(cv: Canvas, c: Ctx, t: Float, ripples: List<FloatArray>) {
        // Paints the foreground for time t: fire smoke, seasonal snow or flowers, holiday
        // decorations, ground sprites through scene(layer = 0), and then ripples. Each ripples
        // entry holds x, y and a start time on the same clock as t.
        val W = c.W; val baseline = c.B; val u = c.u

        // Fumée du feu
        if (c.fire > 0.02f && t > 0) {
            for (i in 0 until 8) {
                val f = ((t * 0.09f) + i / 8f) % 1f
                val sx = c.fireX + sin(t * 0.7f + i * 1.7f) * 5 * u * f + f * 14 * u
                val sy = baseline - 14 * u - f * 64 * u
                val r = (4f + f * 10f) * u
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.shader = RadialGradient(sx, sy, r, col(c.fig, 0.09f * (if (f < 0.1f) f / 0.1f else 1f) * (1 - f)),
                    col(c.fig, 0f), Shader.TileMode.CLAMP)
                cv.drawCircle(sx, sy, r, p); p.shader = null
            }
        }

        // firs holds (x, scale) pairs, and every fir detail is placed at multiples of scale·u
        // above the baseline. Christmas, the owl and the perched bird read the first pair, and the
        // perched bird also reads the second.
        val firs = c.firs
        // Neige des sapins (hiver)
        if (c.season == "hiver") {
            val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(225, 245, 248, 255) }
            for (i in firs.indices step 2) {
                val px = firs[i]; val tk = firs[i + 1]
                for (tier in 0 until 3) {
                    // Each fir gets three snow caps. They step up 9 scaled units per tier and have
                    // a notched lower edge.
                    val ty = baseline - (4 + tier * 9) * tk * u - 15 * tk * u
                    val sn = Path()
                    sn.moveTo(px, ty); sn.lineTo(px - 4.2f * tk * u, ty + 6 * tk * u)
                    sn.lineTo(px - 1.5f * tk * u, ty + 5 * tk * u); sn.lineTo(px, ty + 7 * tk * u)
                    sn.lineTo(px + 1.5f * tk * u, ty + 5 * tk * u); sn.lineTo(px + 4.2f * tk * u, ty + 6 * tk * u); sn.close()
                    cv.drawPath(sn, sp)
                }
            }
            sp.color = Color.argb(150, 245, 248, 255)
            // A thin translucent strip along the baseline shows snow on the ground.
            cv.drawRect(0f, baseline - 1.6f * u, W, baseline + 0.6f * u, sp)
        }
        if (c.season == "printemps") {
            for (i in 0 until 14) {
                // Fourteen flowers are hashed across 2 %–32 % of the width and cycle through three
                // colours.
                val ex = W * (0.02f + hashNoise(i, 40) * 0.30f)
                val pals = intArrayOf(Color.parseColor("#ffd1e8"), Color.parseColor("#fff3a6"), Color.parseColor("#c9b8ff"))
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(pals[i % 3], 0.9f) }
                cv.drawCircle(ex, baseline - 1.3f * u, 1.3f * u, p)
            }
        }

        // Événements
        when (c.fete) {
            "noel" -> {
                // k keeps counting across all firs, so the four bulb colours cycle and each light
                // gets its own twinkle phase. The alpha stays between 0.1 and 1.
                var k = 0
                for (i in firs.indices step 2) {
                    val px = firs[i]; val tk = firs[i + 1]
                    for (tier in 0 until 3) for (side in intArrayOf(-1, 1)) {
                        val li = baseline - (4 + tier * 9) * tk * u
                        // Lights sit on both sides of each tier, pulled inward 2.6 scaled units
                        // per tier so that higher tiers are narrower.
                        val lx = px + side * (11 - tier * 2.6f) * tk * u * 0.7f
                        k++
                        val el = Paint(Paint.ANTI_ALIAS_FLAG)
                        el.color = col(intArrayOf(Color.parseColor("#ff4b4b"), Color.parseColor("#ffd23f"),
                            Color.parseColor("#4bd1ff"), Color.parseColor("#7dff7a"))[k % 4],
                            0.55f + 0.45f * sin(t * 2.5f + k * 1.3f))
                        cv.drawCircle(lx, li - 2 * u, u * 1.3f, el)
                    }
                }
                // Only the first fir gets the star, placed just above its top at 37 scaled units.
                val sx = firs[0]; val tk0 = firs[1]
                val stp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ffe27a") }
                cv.drawPath(star(sx, baseline - 37 * tk0 * u - 2 * u, 4.2f * u, 1.8f * u), stp)
            }
            "halloween" -> {
                // The pumpkin sits 34u left of the fire. Its eyes and mouth share one flickering
                // alpha between 0.4 and 1.
                val px = c.fireX - 34 * u; val by = baseline - 4.5f * u
                val p = Paint(Paint.ANTI_ALIAS_FLAG)
                p.color = Color.parseColor("#ff8a2a")
                cv.drawOval(px - 6 * u, by - 4.5f * u, px + 6 * u, by + 4.5f * u, p)
                p.color = Color.parseColor("#3d6b2a"); cv.drawRect(px - 0.8f * u, by - 7 * u, px + 0.8f * u, by - 4 * u, p)
                p.color = col(Color.parseColor("#fff1a0"), 0.7f + 0.3f * sin(t * 9)); val ey = 2.2f * u
                cv.drawCircle(px - ey, by - 1 * u, 1.1f * u, p); cv.drawCircle(px + ey, by - 1 * u, 1.1f * u, p)
                cv.drawRect(px - 2.5f * u, by + 1.5f * u, px + 2.5f * u, by + 2.3f * u, p)
            }
            "valentin" -> {
                for (i in 0 until 3) {
                    // Three hearts rise 80u above the fire on a staggered loop of about 6.7 s,
                    // growing as they fade. On a still frame only the first heart is drawn.
                    val f = ((t * 0.15f) + i / 3f) % 1f
                    if (t == 0f && i > 0) continue
                    val hx = c.fireX + sin(f * 9 + i) * 6 * u
                    val hy = baseline - 22 * u - f * 80 * u
                    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(Color.parseColor("#ff6b9a"), 1f - f) }
                    val hr = (3f + 2f * f) * u
                    cv.drawPath(heart(hx, hy, hr), p)
                }
            }
            "paques" -> for (i in 0 until 5) {
                // Five eggs are placed 5.5 % of the width apart near the left edge, one colour
                // each.
                val ex = W * (0.05f + i * 0.055f) + 6 * u
                val pals = intArrayOf(Color.parseColor("#ff9ec7"), Color.parseColor("#9ee7ff"), Color.parseColor("#fff19e"),
                    Color.parseColor("#b9ff9e"), Color.parseColor("#d6b3ff"))
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pals[i] }
                cv.drawOval(ex - 2.3f * u, baseline - 6 * u, ex + 2.3f * u, baseline, p)
            }
            "musique" -> {
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 13 * u; textAlign = Paint.Align.CENTER }
                for (i in 0 until 3) {
                    // Notes rise on a loop of about 5.6 s from a point 33u right of the fire. They
                    // alternate the two glyphs and fade as they climb.
                    val f = ((t * 0.18f) + i / 3f) % 1f
                    p.color = col(c.fig, 0.9f * (1 - f))
                    cv.drawText(if (i % 2 == 0) "♪" else "♫",
                        c.fireX + 33 * u + sin(f * 7 + i) * 8 * u, baseline - 22 * u - f * 70 * u, p)
                }
            }
        }

        // Apparitions du premier plan
        scene(cv, c, t, layer = 0)

        // Ronds sur l'eau
        for (r in ripples) {
            // A ripple lasts 1.8 s from its start time and is skipped outside that span. Three
            // rings trail each other by 0.16. Each ring grows from 5u to 51u while its alpha falls
            // from 0.55, flattened to 32 % height so it lies on the water. At f = 0.5, the first
            // ring has radius 28u and alpha 0.275.
            val f = (t - r[2]) / 1.8f
            if (f < 0 || f > 1) continue
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.3f * u }
            for (c2 in 0 until 3) {
                val fc = f - c2 * 0.16f
                if (fc <= 0) continue
                val rad = (5 + 46 * fc) * u
                p.color = col(c.fig, 0.55f * (1 - fc)); cv.drawOval(r[0] - rad, r[1] - rad * 0.32f, r[0] + rad, r[1] + rad * 0.32f, p)
            }
            p.style = Paint.Style.FILL
        }
    }

    /**
     * Builds a five-pointed star from ten vertices, 36° apart, starting straight up. The vertices
     * alternate between outer radius R and inner radius r.
     */
    private fun star(x: Float, y: Float, R: Float, r: Float): Path {
        val p = Path()
        for (i in 0 until 10) {
            val a = -PI / 2 + i * PI / 5
            val rr = if (i % 2 == 0) R else r
            if (i == 0) p.moveTo(x + cos(a).toFloat() * rr, y + sin(a).toFloat() * rr)
            else p.lineTo(x + cos(a).toFloat() * rr, y + sin(a).toFloat() * rr)
        }
        p.close(); return p
    }

    /**
     * Two mirrored cubic curves run from the bottom tip, 0.9 s below (x, y), up to a notch 0.45 s
     * above it, giving a heart sized by s.
     */
    private fun heart(x: Float, y: Float, s: Float): Path {
        val p = Path(); p.moveTo(x, y + 0.9f * s)
        p.cubicTo(x - 1.6f * s, y - 0.2f * s, x - 0.7f * s, y - 1.3f * s, x, y - 0.45f * s)
        p.cubicTo(x + 0.7f * s, y - 1.3f * s, x + 1.6f * s, y - 0.2f * s, x, y + 0.9f * s)
        p.close(); return p
    }

    // ── Apparitions ──
    private class Sprite(val kind: String, val duration: Float, val weight: Float, val skyLayer: Boolean)

    /**
     * Builds the weighted menu of sprites for the current context. Each Sprite holds a kind key
     * for draw, a duration in seconds, a weight for the pick, and whether it belongs to the sky
     * layer. The fish, the plane and the lake monster are always added, so the list is never empty
     * and its first entry is always the fish, which scene uses as the default pick.
     */
    private fun choices(c: Ctx): List<Sprite> {
        val night = c.night
        /**
         * evening means before 9.5 h or after 16.5 h, so it also covers night hours. Combined with
         * !night, it selects the daylight ends of the day.
         */
        val evening = c.hour < 9.5f || c.hour > 16.5f
        val list = mutableListOf<Sprite>()
        // eau
        list.add(Sprite("poisson", 3.2f, 10f, false))
        // jour
        if (!night) {
            list.add(Sprite("oiseau", 12f, 8f, skyLayer = true))
            list.add(Sprite("perche", 15f, 5f, skyLayer = false))
        }
        if (!night && c.season != "hiver")
            list.add(Sprite("canards", 26f, 4f, skyLayer = false))
        // soir / nuit
        if ((c.night || evening) && c.season != "hiver")
            /**
             * On Halloween the bat weight rises from 6 to 24.
             */
            list.add(Sprite("chauvesouris", 8f, if (c.fete == "halloween") 24f else 6f, skyLayer = true))
        // vie nocturne
        if (c.night) list.add(Sprite("chouette", 11f, 5f, skyLayer = false))
        if (c.night && c.season == "ete")
            list.add(Sprite("lucioles", 22f, 9f, skyLayer = false))
        if (!night && evening) list.add(Sprite("chevreuil", 22f, 4f, skyLayer = false))
        // ciel
        list.add(Sprite("avion", 20f, 5f, skyLayer = true))
        if (c.night && c.clear) {
            list.add(Sprite("satellite", 20f, 2f, skyLayer = true))
            list.add(Sprite("filante", 1.4f, 0.8f, skyLayer = true))
        }
        if (!night && c.clear && c.season != "hiver")
            list.add(Sprite("montgolfiere", 28f, 1.2f, skyLayer = true))
        // terre
        if (night || evening) list.add(Sprite("renard", 22f, 1.5f, skyLayer = false))
        if (!night && c.season == "automne")
            list.add(Sprite("feuilles", 10f, 6f, skyLayer = false))
        if (!night && (c.season == "printemps" || c.season == "ete"))
            list.add(Sprite("papillon", 11f, 5f, skyLayer = false))
        if (!night && c.season == "hiver")
            list.add(Sprite("skieur", 10f, 3f, skyLayer = true))
        list.add(Sprite("nessie", 12f, 0.25f, skyLayer = false))
        if (c.night) list.add(Sprite("ovni", 7f, 0.20f, skyLayer = true))
        return list
    }

    /**
     * Draws at most one sprite per 65 s slot, and nothing at all when t ≤ 0. The slot's hash
     * values are the same in sky's call (layer 1) and front's call (layer 0), so both calls make
     * the same pick. Only the call whose layer matches the sprite draws it.
     */
    private fun scene(cv: Canvas, c: Ctx, t: Float, layer: Int) {
        if (t <= 0) return
        val CYCLE = 65f
        val slot = (t / CYCLE).toInt()
        if (hashNoise(slot, 1) > 0.86f) return   // ~14 % du temps : calme, le décor vit seul
        val list = choices(c)
        var total = 0.0; for (s in list) total += s.weight
        // acc starts as a hashed fraction of the total weight, and each sprite's weight is
        // subtracted until acc falls inside one. Example: if acc = 12, the fish (weight 10) fails,
        // acc becomes 2, and the second sprite is chosen if its weight exceeds 2.
        var pick = list[0]; var acc = hashNoise(slot, 2) * total.toFloat()
        for (s in list) { if (acc < s.weight) { pick = s; break }; acc -= s.weight }
        if (pick.skyLayer != (layer == 1)) return   // couche : ciel ou relief
        // The start falls 0–20 s into the slot. No duration exceeds 28 s, so every sprite ends by
        // 48 s, before the next slot begins at 65 s.
        val start = slot * CYCLE + hashNoise(slot, 3) * 20
        val q = t - start
        if (q < 0 || q > pick.duration) return
        // draw receives the normalised progress q in [0, 1], the elapsed seconds for oscillations,
        // and the slot index as its seed.
        draw(cv, c, pick.kind, q / pick.duration, q, slot)
    }

    /**
     * Draws one sprite of kind k. r1, r2 and dir are hashed from slot n, so they stay fixed for
     * the whole appearance and give each visit its own height, spot and direction. q drives the
     * travel, lt drives flapping and blinking, and an unknown kind draws nothing.
     */
    private fun draw(cv: Canvas, c: Ctx, k: String, q: Float, lt: Float, n: Int) {
        val W = c.W; val H = c.H; val baseline = c.B; val u = c.u
        val r1 = hashNoise(n, 11); val r2 = hashNoise(n, 12)
        val dir = if (hashNoise(n, 13) > 0.5f) 1f else -1f
        fun lerp(a: Float, b: Float, v: Float) = a + (b - a) * v
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        when (k) {
            "oiseau" -> {
                // Birds, bats and planes cross from 20u outside one edge to 20u past the other, in
                // direction dir.
                val bx = lerp(if (dir > 0) -20f * u else W + 20f * u, if (dir > 0) W + 20f * u else -20f * u, q)
                val by = baseline - H * (0.32f + r1 * 0.20f) + 6 * u * sin(q * 12)
                val flap = sin(lt * 9f)
                bird(cv, bx, by, 5.5f * u, flap, if (c.night) c.fig else Color.argb(220, 40, 34, 52))
            }
            // perche : arrive en vol, se pose sur un sapin, repart
            "perche" -> {
                // The bird perches on the top of the second fir and later leaves toward the upper
                // left, off screen.
                val x0 = c.firs[2]; val y0 = baseline - 37 * c.firs[3] * u - 1.5f * u
                val x1 = -20f * u; val y1 = baseline - H * 0.45f
                val breathe: Float
                val bxp: Float; val byp: Float
                if (q < 0.30f) {
                    val f = q / 0.30f
                    // For the first 30 % it glides in from 0.55 W. Squaring f for y keeps it high
                    // and makes it drop late onto the perch.
                    bxp = lerp(W * 0.55f, x0, f); byp = lerp(baseline - H * 0.35f, y0, f * f)
                    breathe = sin(lt * 10f)
                } else if (q < 0.78f) { bxp = x0; byp = y0; breathe = 2f }
                else { val f = (q - 0.78f) / 0.22f; bxp = lerp(x0, x1, f); byp = lerp(y0, y1, f); breathe = sin(lt * 10f) }
                // breathe doubles as a mode flag. The perched phase sets it to 2, which sin never
                // reaches, so any value above 1.5 means perched and anything else is a wing value
                // passed to bird().
                if (breathe > 1.5f) { // posé : corps, tête, queue
                    val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.dark }
                    cv.drawOval(bxp - 3 * u, byp - 4.5f * u, bxp + 3 * u, byp + 0.5f * u, fp)
                    cv.drawCircle(bxp + 1.6f * u, byp - 5 * u, 1.8f * u, fp)
                    val tail = Path(); tail.moveTo(bxp - 2 * u, byp); tail.lineTo(bxp - 5 * u, byp + 3 * u)
                    tail.lineTo(bxp - 1 * u, byp + 1 * u); tail.close(); cv.drawPath(tail, fp)
                } else { // en vol
                    bird(cv, bxp, byp, 5 * u, breathe, c.dark)
                }
            }
            "feuilles" -> {
                for (i in 0 until 7) {
                    // Each of the 7 leaves starts 0.06 later than the previous one and falls over
                    // about 71 % of the duration. It drops 48u, drifts 20u right, sways and spins
                    // 540°, fading out over the last 20 % of its own fall; at f = 0.9 the alpha is
                    // 0.5.
                    val f = (q * 1.4f) - i * 0.06f
                    if (f < 0 || f > 1) continue
                    val fx = (0.04f + hashNoise(n, 20 + i) * 0.26f) * W + sin(f * 8 + i) * 10 * u + f * 20 * u
                    val fy = baseline - 50 * u + f * 48 * u
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = col(intArrayOf(Color.parseColor("#e8833a"), Color.parseColor("#c9572a"), Color.parseColor("#f2b33d"))[i % 3],
                            1f - maxOf(0f, f - 0.8f) * 5f)
                    }
                    cv.save(); cv.translate(fx, fy); cv.rotate(f * 540 + i * 40)
                    cv.drawOval(-2.6f * u, -1.3f * u, 2.6f * u, 1.3f * u, lp); cv.restore()
                }
            }
            // canards : nagent en file sur le lac
            "canards" -> {
                // The ducks swim left to right at a hashed depth below the baseline. The leader is
                // full size, followed by three ducklings at 62 % scale, 13u apart.
                val gy = baseline + c.lakeH * (0.12f + r1 * 0.10f)
                val cx = lerp(-40f * u, W + 40f * u, q)
                for (k in 0..3) {
                    val x = cx - k * 13 * u; val scale = if (k == 0) 1f else 0.62f
                    val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.fig; style = Paint.Style.FILL }
                    val bob = sin(lt * 2.5f + k) * 0.6f * u
                    cv.drawOval(x - 6 * scale * u, gy - 3 * scale * u + bob, x + 5 * scale * u, gy + 1 * scale * u + bob, fp)
                    cv.drawCircle(x + 4.5f * scale * u, gy - 4.5f * scale * u + bob, 2.2f * scale * u, fp)
                    fp.color = Color.parseColor("#ffb347")
                    val beak = Path()
                    beak.moveTo(x + 6.4f * scale * u, gy - 4.8f * scale * u + bob)
                    beak.lineTo(x + 9 * scale * u, gy - 4.2f * scale * u + bob)
                    beak.lineTo(x + 6.4f * scale * u, gy - 3.6f * scale * u + bob); beak.close()
                    cv.drawPath(beak, fp)
                    fp.color = col(c.fig, 0.35f); fp.strokeWidth = 1f * u
                    // A faint line behind each duck draws its wake.
                    cv.drawLine(x - 7 * scale * u, gy + 1.5f * u, x - 13 * scale * u, gy + 2.5f * u, fp)
                }
            }
            // chevreuil : arrive, broute, repart
            "chevreuil" -> {
                // The deer walks in from the right to a hashed stop at 40–50 % of the width during
                // the first 38 %. It grazes until 72 %, lowering its head along a half sine, then
                // walks back out to the right.
                val stop = (0.4f + r1 * 0.1f) * W
                val sx: Float; val head: Float; val walking: Boolean
                if (q < 0.38f) {
                    sx = lerp(W + 25 * u, stop, q / 0.38f); head = 0f; walking = true
                } else if (q < 0.72f) {
                    sx = stop; head = maxOf(0f, sin((q - 0.38f) / 0.34f * PI.toFloat())); walking = false
                } else {
                    sx = lerp(stop, W + 25 * u, (q - 0.72f) / 0.28f); head = 0f; walking = true
                }
                // heading is -1 while the deer comes in and grazes, and 1 once it turns to leave.
                // The legs stay still while it grazes.
                deer(cv, sx, baseline, u, if (walking) sin(lt * 6f) else 0f, head,
                    heading = if (q >= 0.72f) 1f else -1f, bodyCol = c.dark)
            }
            // renard : arrive près du feu puis s'assoit
            "renard" -> {
                // The fox walks in from the left during the first half and then sits 44u left of
                // the fire. It fades out over the last 10 %.
                val fade = if (q > 0.9f) (1 - q) / 0.1f else 1f
                val sit = q >= 0.5f
                val fx = if (q < 0.5f) lerp(-20 * u, c.fireX - 44 * u, q / 0.5f) else c.fireX - 44 * u
                fox(cv, fx, baseline, u, if (sit) 0f else sin(lt * 9f), sit, fade)
            }
            // skieur sur la pente de l'Everest
            "skieur" -> {
                // The skier is drawn only when route is set. It goes from 0.645 W to 0.5 W and
                // follows evH, so it stays on the slope 0.006 H below the ridge line, with powder
                // puffs behind it.
                if (c.route != null) {
                    val sx = lerp(0.645f * W, W * 0.5f, q)
                    val sy = baseline - (evH(sx / W) - 0.006f) * H
                    p.color = Color.parseColor("#ff4b4b")
                    cv.drawCircle(sx, sy - 2.5f * u, 1.2f * u, p)
                    // poudreuse soulevée
                    p.color = Color.argb(160, 255, 255, 255)
                    cv.drawCircle(sx + 3 * u, sy + 0.5f * u, 1.6f * u, p)
                    cv.drawCircle(sx + 5.5f * u, sy + 1 * u, 1.1f * u, p)
                }
            }
            // papillon (printemps/été)
            "papillon" -> {
                // The butterfly loops around a point 32u right of the fire and 30u above the
                // baseline. flap scales the wing width between 0 and 4u, and the slot parity picks
                // yellow or blue.
                val gx = c.fireX + 32 * u + sin(lt * 0.9f) * 34 * u
                val gy = baseline - 30 * u + sin(lt * 1.7f) * 12 * u
                val flap = abs(sin(lt * 14f))
                val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor(if (n % 2 == 0) "#ffd23f" else "#9ad7ff")
                }
                cv.drawOval(gx - 4 * u * flap, gy - 3 * u, gx, gy + 1 * u, bp)
                cv.drawOval(gx, gy - 3 * u, gx + 4 * u * flap, gy + 1 * u, bp)
                bp.color = Color.argb(220, 40, 30, 30)
                cv.drawRect(gx - 0.4f * u, gy - 3 * u, gx + 0.4f * u, gy + 1.5f * u, bp)
            }
            // chauves-souris (soir/nuit, hors hiver)
            "chauvesouris" -> {
                val bx = lerp(if (dir > 0) -20f * u else W + 20f * u, if (dir > 0) W + 20f * u else -20f * u, q)
                // Two sines at different speeds give the bat an irregular flight path.
                val by = baseline - H * (0.35f + r1 * 0.15f) + 14 * u * sin(q * 23f) + 22 * u * sin(q * 7f)
                val flap = sin(lt * 22f)
                val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(235, 14, 10, 20) }
                val s = 4.5f * u
                val body = Path()
                // Only the wing tips move with flap. The closed path outlines both wings around a
                // small notched head.
                body.moveTo(bx - 2.4f * s, by - flap * s)
                body.quadTo(bx - 1.2f * s, by - 0.2f * s, bx - 0.6f * s, by + 0.2f * s)
                body.lineTo(bx, by - 0.3f * s)
                body.lineTo(bx + 0.6f * s, by + 0.2f * s)
                body.quadTo(bx + 1.2f * s, by - 0.2f * s, bx + 2.4f * s, by - flap * s)
                body.quadTo(bx + 1.3f * s, by + 0.6f * s, bx, by + 0.6f * s)
                body.quadTo(bx - 1.3f * s, by + 0.6f * s, bx - 2.4f * s, by - flap * s)
                body.close()
                cv.drawPath(body, bp)
            }
            // chouette (nuit) : yeux qui clignent dans le sapin
            "chouette" -> {
                // The owl's eyes glow in the first fir at 20 scaled units. They blink for 0.15 s
                // every 3.1 s and fade in and out over the first and last 15 % of the appearance.
                val px = c.firs[0]; val py = baseline - 20 * c.firs[1] * u
                val blink = (lt % 3.1f) < 0.15f
                val op = if (q < 0.15f) q / 0.15f else if (q > 0.85f) (1 - q) / 0.15f else 1f
                val cp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(Color.parseColor("#ffe27a"), op) }
                if (blink) { cp.strokeWidth = 1f * u; cv.drawLine(px - 3.6f * u, py, px - 1.2f * u, py, cp); cv.drawLine(px + 1.2f * u, py, px + 3.6f * u, py, cp) }
                else { cv.drawCircle(px - 2.4f * u, py, 1.4f * u, cp); cv.drawCircle(px + 2.4f * u, py, 1.4f * u, cp) }
            }
            // lucioles (nuit d'été, rives)
            "lucioles" -> {
                val op = if (q < 0.12f) q / 0.12f else if (q > 0.88f) (1 - q) / 0.12f else 1f
                for (i in 0 until 16) {
                    // Sixteen fireflies are hashed over 2 %–42 % of the width and 4u–50u above the
                    // baseline. Each one drifts and pulses at its own hashed rate under a shared
                    // 12 % fade envelope. Negative pulse values are clamped, so glow stays within
                    // [0, 1].
                    val fx = (0.02f + hashNoise(n, 30 + i) * 0.40f) * W + sin(lt * 0.5f + i) * 9 * u
                    val fy = baseline - (4 + hashNoise(n, 60 + i) * 46f) * u + cos(lt * 0.4f + i * 2) * 6 * u
                    val glow = maxOf(0f, (0.5f + 0.5f * sin(lt * (1.5f + hashNoise(n, 90 + i) * 2) + i * 3)) * op)
                    val gp = Paint(Paint.ANTI_ALIAS_FLAG)
                    gp.shader = RadialGradient(fx, fy, 6 * u, Color.argb((120 * glow).toInt(), 220, 255, 120),
                        Color.argb(0, 220, 255, 120), Shader.TileMode.CLAMP)
                    cv.drawCircle(fx, fy, 6 * u, gp); gp.shader = null
                    gp.color = col(Color.parseColor("#f2ffa8"), glow)
                    cv.drawCircle(fx, fy, 1.1f * u, gp)
                }
            }
            // monstre du lac (très rare)
            "nessie" -> {
                // The monster crosses from 0.2 W to 0.8 W with three humps trailing 11u apart
                // behind a curved neck and head. It fades in and out over the first and last 15 %.
                val nx = lerp(W * 0.2f, W * 0.8f, q)
                val ny = baseline + c.lakeH * (0.22f + r1 * 0.10f)
                val op = if (q < 0.15f) q / 0.15f else if (q > 0.85f) (1 - q) / 0.15f else 1f
                val np = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(c.dark, op) }
                repeat(3) { i ->
                    val bx = nx - i * 11f * u
                    cv.drawArc(RectF(bx - 4.5f * u, ny - 5 * u, bx + 4.5f * u, ny + 4 * u), 180f, 180f, true, np)
                }
                np.strokeWidth = 2.6f * u; np.style = Paint.Style.STROKE
                val path = Path()
                path.moveTo(nx + 6 * u, ny)
                path.quadTo(nx + 10 * u, ny - 14 * u, nx + 15 * u, ny - 13 * u)
                cv.drawPath(path, np); np.style = Paint.Style.FILL
                cv.drawCircle(nx + 15.5f * u, ny - 13 * u, 2.4f * u, np)
            }
            "filante" -> { shootingStar(cv, c, q, n) }
            "poisson" -> {
                // The fish jumps from a hashed spot on the lake. During the first 45 % it follows
                // a half-sine arc 18u high and 26u wide, turning from -50° to +50°, mirrored by
                // dir.
                val px = W * (0.15f + r1 * 0.70f); val pyW = baseline + c.lakeH * (0.15f + r2 * 0.35f)
                val leap = q < 0.45f
                if (leap) {
                    val f = q / 0.45f
                    val arc = sin(f * PI.toFloat()) * 18 * u
                    cv.save(); cv.translate(px + (f - 0.5f) * 26 * u * dir, pyW - arc)
                    cv.rotate((-50f + f * 100f) * (if (dir > 0) 1 else -1))
                    val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c.fig }
                    cv.drawOval(-5 * u, -1.8f * u, 5 * u, 1.8f * u, bp)
                    val tail = Path(); tail.moveTo(-4.5f * u * dir, 0f); tail.lineTo(-8 * u * dir, -2.5f * u)
                    tail.lineTo(-8 * u * dir, 2.5f * u); tail.close(); cv.drawPath(tail, bp)
                    cv.restore()
                }
                // ronds dans l'eau au départ et à l'arrivée du saut
                val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.2f * u }
                // Splash rings start at take-off (q = 0) and at landing (q = 0.42), and each lasts
                // 0.55 of q. Within each pair the second ring lags by 0.2, and both fade from
                // alpha 0.5.
                for ((sx, start) in listOf(px - 13 * u * dir to 0f, px + 13 * u * dir to 0.42f)) {
                    val f = (q - start) / 0.55f
                    if (f <= 0 || f > 1) continue
                    for (w2 in 0..1) {
                        val r = 3 * u + 22 * u * maxOf(0f, f - w2 * 0.2f)
                        fp.color = col(c.fig, (1 - f) * 0.5f)
                        cv.drawOval(sx - r, pyW - r * 0.3f, sx + r, pyW + r * 0.3f, fp)
                    }
                }
            }
            // OVNI (nuit)
            "ovni" -> {
                // The UFO hovers at a hashed x between 0.62 and 0.72 of the width. After 80 % of
                // its time it speeds off to the right, covering a full width by the end.
                val ox = (0.62f + r1 * 0.1f) * W + (if (q > 0.8f) (q - 0.8f) * 5 * W else 0f)
                val oy = H * 0.20f + sin(lt * 3f) * 3f * u
                // faisceau
                if (q in 0.20f..0.75f) {
                    val bp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = LinearGradient(ox, oy, ox, baseline, Color.argb(90, 180, 255, 200),
                            Color.argb(0, 180, 255, 200), Shader.TileMode.CLAMP)
                    }
                    val cone = Path(); cone.moveTo(ox - 3 * u, oy); cone.lineTo(ox + 3 * u, oy)
                    cone.lineTo(ox + 26 * u, baseline - H * 0.2f); cone.lineTo(ox - 26 * u, baseline - H * 0.2f); cone.close()
                    cv.drawPath(cone, bp); bp.shader = null
                }
                val hp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 200, 210, 230) }
                cv.drawOval(ox - 9 * u, oy - 2 * u, ox + 9 * u, oy + 2 * u, hp)
                hp.color = Color.argb(200, 160, 255, 210)
                cv.drawArc(RectF(ox - 4 * u, oy - 5 * u, ox + 4 * u, oy + 1 * u), 180f, 180f, true, hp)
                for (i in 0..2) {   // feux clignotants
                    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // (lt·4) steps every quarter second, so the three lights are lit in turn,
                        // one at a time.
                        color = if (((lt * 4f).toInt() + i) % 3 == 0) Color.parseColor("#ffd23f") else Color.argb(120, 255, 255, 255)
                    }
                    cv.drawCircle(ox - 5 * u + i * 5 * u, oy + 0.5f * u, 0.8f * u, lp)
                }
            }
            "avion" -> {
                val x = lerp(if (dir > 0) -20f * u else W + 20f * u, if (dir > 0) W + 20f * u else -20f * u, q)
                val y = H * (0.07f + r1 * 0.1f) + 10 * u * q
                if (c.night) {
                    // clignotant
                    val blink = lt % 1.2f < 0.12f
                    val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (blink) Color.WHITE else Color.argb(90, 255, 255, 255) }
                    cv.drawCircle(x, y, 1.3f * u, pp)
                    pp.color = col(Color.parseColor("#ff4b4b"), if ((lt % 1.2f) in 0.5f..0.62f) 1f else 0.35f)
                    cv.drawCircle(x - 4 * u * dir, y, 1.1f * u, pp)
                } else {
                    val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.argb(200, 255, 255, 255); strokeWidth = 1.6f * u
                        // By day a 90u contrail fades out behind the plane, on the side opposite
                        // its direction.
                        shader = LinearGradient(x, y, x - 90 * u * dir, y - 9 * u, Color.argb(170, 255, 255, 255),
                            Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP)
                    }
                    cv.drawLine(x, y, x - 90 * u * dir, y - 9 * u, tp); tp.shader = null
                    val fp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(230, 245, 245, 250) }
                    cv.drawOval(x - 3 * u, y - 1 * u, x + 3 * u, y + 1 * u, fp)
                }
            }
            "satellite" -> {
                val x = lerp(W * 0.1f, W * 0.9f, q); val y = H * (0.06f + q * 0.14f)
                // The satellite crosses diagonally and is brightest mid-pass. Its alpha is 200 at
                // q = 0.5 and 40 at both ends.
                val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb((200 * (1 - abs(q - 0.5f) * 1.6f).coerceAtLeast(0f)).toInt(), 255, 255, 255) }
                cv.drawCircle(x, y, 1.1f * u, sp)
            }
            // montgolfière (jour clair, hors hiver)
            "montgolfiere" -> {
                // The balloon drifts left to right at a hashed height with a slow bob, drawn with
                // draw's shared paint p.
                val bx = lerp(-30 * u, W + 30 * u, q)
                val by = baseline - H * (0.48f + r1 * 0.08f) + sin(lt * 0.5f) * 5 * u
                p.color = Color.parseColor("#ff6a4a")
                cv.drawCircle(bx, by, 11 * u, p)
                p.color = Color.parseColor("#ffd23f")
                cv.drawRect(bx - 3.5f * u, by - 11 * u, bx + 3.5f * u, by + 8 * u, p)
                p.color = Color.parseColor("#ff6a4a")
                val skirt = Path()
                skirt.moveTo(bx - 9 * u, by + 6 * u)
                skirt.lineTo(bx - 2.5f * u, by + 14 * u)
                skirt.lineTo(bx + 2.5f * u, by + 14 * u)
                skirt.lineTo(bx + 9 * u, by + 6 * u); skirt.close()
                cv.drawPath(skirt, p)
                // nacelle + cordes
                p.color = Color.parseColor("#6b4a2a")
                cv.drawRect(bx - 2.5f * u, by + 15 * u, bx + 2.5f * u, by + 19 * u, p)
                p.strokeWidth = 0.7f * u
                cv.drawLine(bx - 2.5f * u, by + 14 * u, bx - 2.5f * u, by + 15.5f * u, p)
                cv.drawLine(bx + 2.5f * u, by + 14 * u, bx + 2.5f * u, by + 15.5f * u, p)
            }
        }
    }

    /**
     * Draws a bird as a stroked V of two quadratic wings with half-span s. flap is clamped to [-1,
     * 1] and raises or lowers both wing tips by up to 0.6 s, while the body point stays at (x, y).
     */
    private fun bird(cv: Canvas, x: Float, y: Float, s: Float, flap: Float, colr: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colr; style = Paint.Style.STROKE; strokeWidth = 0.28f * s; strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val f = flap.coerceIn(-1f, 1f) * s * 0.6f
        val path = Path()
        path.moveTo(x - s, y - f)
        path.quadTo(x - s * 0.45f, y - s * 0.5f - f * 0.3f, x, y)
        path.quadTo(x + s * 0.45f, y - s * 0.5f - f * 0.3f, x + s, y - f)
        cv.drawPath(path, p); p.style = Paint.Style.FILL
    }

    /**
     * Draws a deer standing on ground line y. The legs swing by step in two opposite pairs. head
     * goes from 0 (up) to 1, lowering the head 11u to graze. heading of 1 or -1 mirrors the neck,
     * head and antlers to face right or left.
     */
    private fun deer(cv: Canvas, x: Float, y: Float, u: Float, step: Float, head: Float,
                     heading: Float, bodyCol: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bodyCol; style = Paint.Style.FILL }
        // corps
        val bodyY = y - 11 * u
        cv.drawOval(x - 7 * u, bodyY - 3.2f * u, x + 7 * u, bodyY + 3.2f * u, p)
        // pattes
        p.strokeWidth = 1.4f * u; p.strokeCap = Paint.Cap.ROUND
        for ((ox, s) in listOf(-5f to 0f, -3f to 1f, 4f to 1f, 6f to 0f)) {
            val dx = x + ox * u; val swing = if (s == 0f) step else -step
            cv.drawLine(dx, bodyY + 2 * u, dx + 2f * swing * u, y, p)
        }
        // cou + tête, qui se baisse pour brouter
        val nx = x + 6 * u * heading
        val hx = nx + 3.5f * u * heading; val hy = bodyY - 9 * u + head * 11 * u
        p.strokeWidth = 2.2f * u
        cv.drawLine(nx, bodyY - 1 * u, hx, hy + 1.5f * u, p)
        cv.drawOval(hx - 2.2f * u, hy - 1.6f * u, hx + 2.2f * u, hy + 1.6f * u, p)
        // bois
        p.strokeWidth = 0.9f * u
        cv.drawLine(hx - 0.8f * u * heading, hy - 1.2f * u, hx - 2.5f * u * heading, hy - 5.5f * u, p)
        cv.drawLine(hx - 1.8f * u * heading, hy - 3.6f * u, hx - 0.2f * u * heading, hy - 5.5f * u, p)
    }

    /**
     * Draws a fox on ground line y. It is either walking right, with legs swinging by step, or
     * sitting. a is the opacity in [0, 1] applied to both of its colours.
     */
    private fun fox(cv: Canvas, x: Float, y: Float, u: Float, step: Float, sit: Boolean, a: Float) {
        val orange = Color.argb((255 * a).toInt(), 232, 120, 58)
        val cream = Color.argb((255 * a).toInt(), 250, 240, 230)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; strokeCap = Paint.Cap.ROUND }
        if (!sit) {
            val bodyY = y - 6.5f * u
            p.color = orange
            cv.drawOval(x - 6 * u, bodyY - 2.6f * u, x + 6 * u, bodyY + 2.4f * u, p)
            // pattes
            p.strokeWidth = 1.3f * u
            for ((ox, s) in listOf(-4f to 0f, -2f to 1f, 3f to 1f, 5f to 0f)) {
                val dx = x + ox * u; val swing = if (s == 0f) step else -step
                cv.drawLine(dx, bodyY + 1.5f * u, dx + 1.6f * swing * u, y, p)
            }
            // queue touffue
            val tail = Path(); tail.moveTo(x - 5.5f * u, bodyY - 0.5f * u)
            tail.quadTo(x - 12 * u, bodyY - 3 * u, x - 14 * u, bodyY + 1 * u)
            tail.quadTo(x - 10 * u, bodyY + 1.5f * u, x - 5.5f * u, bodyY + 1 * u); tail.close()
            cv.drawPath(tail, p); p.color = cream; cv.drawCircle(x - 13.6f * u, bodyY + 0.4f * u, 1.1f * u, p)
            // tête
            p.color = orange
            val snout = Path(); snout.moveTo(x + 5 * u, bodyY - 2 * u); snout.lineTo(x + 10 * u, bodyY - 3 * u)
            snout.lineTo(x + 11.5f * u, bodyY - 0.8f * u); snout.lineTo(x + 6 * u, bodyY + 0.6f * u); snout.close()
            cv.drawPath(snout, p)
            // oreille
            val ears = Path(); ears.moveTo(x + 6.5f * u, bodyY - 2.6f * u); ears.lineTo(x + 7.3f * u, bodyY - 5.6f * u); ears.lineTo(x + 8.6f * u, bodyY - 2.9f * u); ears.close()
            cv.drawPath(ears, p)
        } else { // assis
            p.color = orange
            cv.drawOval(x - 4 * u, y - 10 * u, x + 4 * u, y, p)
            cv.drawCircle(x + 1 * u, y - 11.5f * u, 3.2f * u, p)
            // oreilles
            val ear = Path(); ear.moveTo(x - 0.8f * u, y - 13.5f * u); ear.lineTo(x - 0.2f * u, y - 17 * u)
            ear.lineTo(x + 1.6f * u, y - 14 * u); ear.close(); cv.drawPath(ear, p)
            val ear2 = Path(); ear2.moveTo(x + 1.8f * u, y - 14 * u); ear2.lineTo(x + 3.4f * u, y - 16.8f * u)
            ear2.lineTo(x + 4 * u, y - 13 * u); ear2.close(); cv.drawPath(ear2, p)
            val tail = Path(); tail.moveTo(x - 3 * u, y - 1 * u); tail.quadTo(x - 13 * u, y - 2 * u, x - 9 * u, y - 7 * u)
            tail.quadTo(x - 8 * u, y - 2.5f * u, x - 2 * u, y - 2.5f * u); tail.close(); cv.drawPath(tail, p)
            p.color = cream; cv.drawCircle(x - 9.5f * u, y - 6.5f * u, 1.1f * u, p)
            cv.drawOval(x + 2.2f * u, y - 11 * u, x + 5 * u, y - 9.4f * u, p)   // museau
        }
    }

    // ── Contexte de rendu (immuable) ───────────
    class Ctx(
        val W: Float, val H: Float, val B: Float, val u: Float,
        val lakeH: Float, val night: Boolean, val clear: Boolean, val hour: Float,
        val season: String, val fete: String?, val firs: FloatArray,
        val fireX: Float, val fire: Float, val shore: Int, val dark: Int,
        val fig: Int, val aurora: Boolean, val pr: Boolean,
        val route: FloatArray?, val evProg: Float?, val camps: FloatArray,
        val summit: Boolean, val sleepH: Float? = null
    )
}
