/*
 * Works out, from a Calendar and a fixed reference position, how the sky scene should look at a
 * given moment. sunTimes gives sunrise, sunset and noon elevation. state turns the clock time into
 * a day fraction f, which is 0 at sunrise and 1 at sunset. It then blends reference palettes along
 * KEYS, darkens them with a weather veil chosen by kind, and places the sun and moon discs. All
 * colour interpolation goes through mix and blend, one RGB channel at a time.
 */
package ovh.ggboard.montre

import android.graphics.Color
import java.util.Calendar
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Calculs célestes : lever/coucher solaire (algo NOAA), palettes du ciel
 * et position des astres. Tout est calculé localement.
 */
internal object CielCalc {

    /** Position de référence (degrés). */
    const val LAT = 46.389
    const val LON = 6.541

    /**
     * Lever/coucher solaire (heures décimales locales) + élévation max du
     * midi (degrés). Algo NOAA (eqTime / déclinaison / angle horaire).
     * Le fuseau du calendrier est pris tel quel.
     */
    fun sunTimes(cal: Calendar): Sun {
        val d = Math.PI / 180.0
        val n = cal.get(Calendar.DAY_OF_YEAR)
        // Fractional year in radians, taken at mid-day of the day of year, so day 1 gives 2π/365 ×
        // 0.5.
        val g = 2 * Math.PI / 365 * (n - 1 + 0.5)
        // Equation of time in minutes: how far solar noon drifts from clock noon on this day.
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) -
                0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) -
                0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
                0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        // Cosine of the sunrise hour angle; the clamp keeps acos defined, giving 0° or 180° when
        // the sun never rises or never sets.
        val cosHa = (cos(90.833 * d) / (cos(LAT * d) * cos(decl)) -
                tan(LAT * d) * tan(decl)).coerceIn(-1.0, 1.0)
        val haDeg = acos(cosHa) / d
        // Total UTC offset in minutes, e.g. UTC+1 with summer time gives (3600000 + 3600000) /
        // 60000 = 120.
        val tz = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000.0
        // Solar noon in local minutes: 720 is 12:00 and each degree of longitude shifts it 4
        // minutes, so with eqTime 0 and tz 120 this gives about 813.8, i.e. 13.56 h.
        val noon = 720.0 - 4 * LON - eqTime + tz
        // Rise and set sit 4 minutes per degree of hour angle either side of noon, converted to
        // decimal hours.
        return Sun((noon - 4 * haDeg) / 60, (noon + 4 * haDeg) / 60,
            decl / d + 43.611)
    }
    // maxElev : élévation solaire à midi (43.611 + déclinaison, soit 90 − lat + décl).

    data class Sun(val rise: Double, val set: Double, val maxElev: Double)

    /** Palette d'un instant : ciel 3 bandes, masses 2 couches, astre, fond. */
    class Pal(
        val sky: IntArray,     // haut → bas du ciel : 3 couleurs
        val far: IntArray,     // 2 silhouettes d'horizon
        val rim: Int,          // liseré lumineux du disque
        val glow: Int,         // halo du disque
        val bg: Int,           // fond opaque
    )

    private fun parseHex(s: String) = Color.parseColor(s)

    private fun pal(
        skyTop: String, skyMid: String, skyLow: String,
        farA: String, farB: String,
        rim: String, glow: String, bg: String,
    ) = Pal(
        intArrayOf(parseHex(skyTop), parseHex(skyMid), parseHex(skyLow)),
        intArrayOf(parseHex(farA), parseHex(farB)),
        parseHex(rim), parseHex(glow), parseHex(bg),
    )

    /**
     * t is clamped so the result always lies between a and b; Color.rgb makes the result opaque,
     * e.g. red 0 and 200 at t 0.25 give 50.
     */
    fun mix(a: Int, b: Int, t0: Double): Int {
        val t = t0.coerceIn(0.0, 1.0)
        fun ch(x: Int, y: Int) = (x + (y - x) * t).roundToInt()
        return Color.rgb(
            ch(Color.red(a), Color.red(b)),
            ch(Color.green(a), Color.green(b)),
            ch(Color.blue(a), Color.blue(b)),
        )
    }

    /**
     * Assumes both palettes have 3 sky and 2 far colours, as built by pal.
     */
    private fun blend(a: Pal, b: Pal, t: Double) = Pal(
        IntArray(3) { mix(a.sky[it], b.sky[it], t) },
        IntArray(2) { mix(a.far[it], b.far[it], t) },
        mix(a.rim, b.rim, t), mix(a.glow, b.glow, t), mix(a.bg, b.bg, t),
    )

    // Palettes de référence (moments de la journée, puis voiles météo).
    private val NUIT = pal("#070914", "#101a3a", "#1e2c5c", "#1a2548", "#141c38", "#8fa6e8", "#8fa6e8", "#0c0e1c")
    private val AUBE = pal("#1c1838", "#7a3a6e", "#ffa870", "#5d2c62", "#391c44", "#ffb07a", "#ff9a6a", "#140f1a")
    private val JOUR = pal("#0d2a5c", "#1d5aa6", "#5fa8e6", "#2a5c94", "#1b3f6c", "#9fd0ff", "#bfe0ff", "#0d1524")
    private val DORE = pal("#1e3050", "#7a6a7a", "#ffc878", "#7a5a4a", "#4a3530", "#ffc978", "#ffc060", "#15120f")
    private val COUCHANT = pal("#1b1430", "#7a2c66", "#ffa85c", "#55275e", "#34193f", "#ffb35c", "#ffc56b", "#120e18")
    private val GRIS = pal("#252c36", "#46525f", "#6d7a86", "#3d4954", "#2a333c", "#aab6c0", "#aab6c0", "#111418")
    private val PLUIE = pal("#161d27", "#2b3947", "#4a5b6a", "#2f3d4a", "#232e39", "#8fa3b3", "#8fa3b3", "#0e1319")
    private val NEIGE = pal("#2a3140", "#5a6577", "#9aa6b5", "#7c8898", "#56616f", "#ffffff", "#ffffff", "#12151c")

    /**
     * Ordered by f; JOUR appears twice so the plain day palette holds from 0.13 to 0.76.
     */
    private val KEYS = listOf(
        -0.09 to NUIT, 0.0 to AUBE, 0.13 to JOUR, 0.76 to JOUR,
        0.90 to DORE, 1.0 to COUCHANT, 1.08 to NUIT,
    )

    /** Famille de météo (codes WMO). */
    fun kind(code: Int?): String {
        // No code and code 0 both count as clear sky.
        if (code == null || code == 0) return "clair"
        // Thresholds are checked in ascending order, e.g. 3 gives couvert, 61 pluie, 71 neige, 95
        // pluie.
        return when {
            code <= 2 -> "eclaircies"
            code <= 48 -> "couvert"
            code <= 67 -> "pluie"
            code <= 77 -> "neige"
            code <= 82 -> "pluie"
            code <= 86 -> "neige"
            else -> "pluie" // 87-99 : averses / orage
        }
    }

    /**
     * sunX and moonX are null when that disc is hidden; sunO and moonO are opacities from 0 to 1.
     */
    class State(
        val pal: Pal, val f: Double, val night: Boolean,
        val light: Double, val kind: String,
        val sunX: Double?, val sunY: Double, val sunO: Double, val sunLow: Boolean,
        val moonX: Double?, val moonY: Double, val moonO: Double,
        val stars: Double,
    )

    /** Instantané complet du ciel pour une heure (+ code météo éventuel). */
    fun state(cal: Calendar, code: Int?, rise0: Double?, set0: Double?): State {
        /**
         * Decimal local hour, e.g. 13:30 gives 13.5.
         */
        val h = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
        val sun = sunTimes(cal)
        val rise = rise0 ?: sun.rise
        val set = set0 ?: sun.set
        /**
         * With rise 7 and set 19, 13.0 gives f = 0.5 and 19.96 gives 1.08.
         */
        val f = (h - rise) / (set - rise)

        /**
         * Outside the first and last keys the sky is pure NUIT.
         */
        var pal = when {
            f <= KEYS.first().first -> NUIT
            f >= KEYS.last().first -> NUIT
            else -> {
                var i = 0
                // Finds the pair of keys around f, e.g. f 0.5 stops at i 2, blending JOUR with
                // JOUR; the bound keeps i + 1 a valid index.
                while (i < KEYS.size - 2 && f > KEYS[i + 1].first) i++
                blend(KEYS[i].second, KEYS[i + 1].second, (f - KEYS[i].first) / (KEYS[i + 1].first - KEYS[i].first))
            }
        }

        /**
         * Night starts slightly after set and ends slightly before rise, so dusk blending overlaps
         * the moon's arrival.
         */
        val night = f < -0.04 || f > 1.04
        /**
         * Ramps from 0 at f −0.09 to 1 at f 0.11, and back down from f 0.88 to 0 at f 1.08; e.g. f
         * 0 gives 0.45.
         */
        val light = (minOf(0.09 + f, 1.08 - f) / 0.20).coerceIn(0.0, 1.0)

        // Teinte météo : les bandes tirent vers le voile de temps, plus sombre quand la lumière baisse.
        val kindV = kind(code)
        val weather = when (kindV) {
            "pluie" -> PLUIE
            "neige" -> NEIGE
            "couvert" -> GRIS
            else -> null
        }
        if (weather != null) {
            val dark = parseHex("#07090f")
            // Veil colours run from near-black in darkness (t 0.28) to the full weather colours in
            // daylight (t 1.0), then make up 82% of the result.
            val t = 0.28 + 0.72 * light
            pal = blend(pal, Pal(
                IntArray(3) { mix(dark, weather.sky[it], t) },
                IntArray(2) { mix(dark, weather.far[it], t) },
                weather.rim, weather.rim, weather.bg,
            ), 0.82)
        }

        // Disque : arc du lever au coucher (monte haut si l'arc solaire est
        // grand).
        /**
         * A noon elevation of 66° or more gives a full-height arc; 30° gives 0.45.
         */
        val arcH = (sun.maxElev / 66).coerceIn(0.42, 1.0)
        val onSun = f > -0.03 && f < 1.03
        val ph = f.coerceIn(0.0, 1.0)
        /**
         * sunY is 1 at both ends of the arc and 1 − arcH at mid-day.
         */
        val sunY = 1.0 - sin(Math.PI * ph) * arcH
        val sunO = when (kindV) {
            "clair" -> 1.0
            "eclaircies" -> 1.0
            "couvert" -> 0.30
            "pluie" -> 0.0
            "neige" -> 0.0
            else -> 1.0
        }

        // Lune : apparaît la nuit ; nightT = fraction de nuit écoulée.
        var nh = h
        var nightT = 0.0
        if (night) {
            // Early-morning hours are moved past midnight so the night runs continuously from set
            // to the next rise.
            if (nh < rise) nh += 24.0
            // With rise 7 and set 19, 02:00 becomes 26 and gives nightT 7/12 ≈ 0.58, so moonX ≈
            // 0.55.
            nightT = (nh - set) / (24 + rise - set)
        }
        val moonX = if (night) 0.20 + 0.60 * nightT else null
        val moonY = 0.20 - sin(Math.PI * nightT) * 0.080
        val moonO = if (weather != null) 0.25 else 1.0

        /**
         * Stars fade out once light reaches 0.625 and drop to 15% under any weather veil.
         */
        val stars = (1.0 - 1.6 * light).coerceIn(0.0, 1.0) * (if (weather != null) 0.15 else 1.0)

        return State(
            pal, f, night, light, kindV,
            if (onSun) 0.10 + 0.80 * ph else null, sunY, sunO, (f < 0.12 || f > 0.88),
            moonX, moonY, moonO, stars,
        )
    }
}
