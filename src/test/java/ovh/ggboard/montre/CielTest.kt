/*
 * Checks the live sky wallpaper against the drawing code: frames drawn by the wallpaper engine on
 * an attached surface must match CielDraw's frame built from the same widget and weather caches,
 * for day and night, clear and rain, taps, lake ripples and the peek legend. Every test starts
 * with the widget cache loaded from stubs/data/widget.json. Weather comes from a JSON file whose
 * path goes through the gg.weather property, with the time zone shifted so the local hour is the
 * one asked for. Other tests cover the 30-minute weather cache, the lock-screen switch, the live
 * wallpaper picker, and the sun, palette, season, holiday and moon calculations, and images are
 * also written as PNG under target/ciel.
 */
package ovh.ggboard.montre

import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.service.wallpaper.WallpaperService
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import org.robolectric.RuntimeEnvironment
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ovh.ggboard.montre.stubs.NetRoute
import ovh.ggboard.montre.stubs.SiteStub
import ovh.ggboard.montre.stubs.WallpaperSurface

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-hdpi")
class CielTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The default zone is saved because weather changes it; tearDown puts it back and clears
     * gg.weather.
     */
    private val tz = TimeZone.getDefault()
    private val W = 540; private val H = 1170

    @Before fun setUp() { NetRoute.install(); WidgetData.save(app, JSONObject(File("stubs/data/widget.json").readText())) }
    @After fun tearDown() { TimeZone.setDefault(tz); System.clearProperty("gg.weather") }

    /** Heure locale [hour] (par le fuseau), soleil 7 h–19 h et code [code] servis par NetRoute, cache vidé. */
    private fun weather(hour: Int, code: Int, fetch: Boolean = true) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Worked example: hour 11 with UTC at 3 gives floorMod(20, 24) − 12 = 8, so GMT+08:00;
        // hour 23 with UTC at 20 gives 3, so GMT+03:00. Offsets stay within −12 to +11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(hour - utc + 12, 24) - 12)))
        val f = File.createTempFile("meteo", ".json").apply { deleteOnExit() }
        f.writeText("""{"current":{"temperature_2m":9.5,"weather_code":$code},"daily":{"sunrise":"07:00","sunset":"19:00"}}""")
        System.setProperty("gg.weather", f.path)
        // The ggciel file is cleared so a weather entry from an earlier call is not kept as cache,
        // since refresh keeps a cache under 30 minutes old.
        app.getSharedPreferences("ggciel", 0).edit().clear().commit()
        // refresh is expected to report a fetch here; with fetch false the weather cache stays
        // empty.
        if (fetch) assertTrue(CielMeteo.refresh(app))
        // Les images comparées doivent venir de la même minute.
        while (Calendar.getInstance().get(Calendar.SECOND) > 48) Thread.sleep(200)
    }

    /** Le moteur que crée le service, avec sa surface, comme l'attache le système. */
    private fun engine(anim: Boolean, peek: Boolean = false): Pair<WallpaperService.Engine, Bitmap> {
        // Both switches are written before the service is created, so the engine starts with them.
        Prefs(app).cielAnim = anim; Prefs(app).cielPeek = peek
        val e = Robolectric.setupService(CielWallpaper::class.java).onCreateEngine()
        // The bitmap returned by attach is what the tests read and compare after the engine draws
        // on the surface.
        val bmp = WallpaperSurface.attach(e, W, H)
        // onCreate then onSurfaceChanged at W × H, in the order the system attaches an engine.
        e.onCreate(e.surfaceHolder); e.onSurfaceChanged(e.surfaceHolder, PixelFormat.RGBA_8888, W, H)
        return e to bmp
    }

    /**
     * Built from the same two caches, the current time and the display density, so expected frames
     * can be compared pixel for pixel with the engine's.
     */
    private fun scene() = CielDraw.scene(W, H, WidgetData.cached(app), CielMeteo.cached(app), Calendar.getInstance(), app.resources.displayMetrics.density)

    /** L'image attendue, tirée par CielDraw des mêmes caches. */
    private fun expected(t: Float, keys: String?, ripples: List<FloatArray> = emptyList()): Bitmap {
        val s = scene()
        return Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).also { CielDraw.frame(Canvas(it), s, t, keys, ripples); s.recycle() }
    }

    private fun png(name: String, b: Bitmap) {
        File("target/ciel").mkdirs()
        File("target/ciel/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Polls every 20 ms for up to 10 s while running the main looper; it returns silently on
     * timeout, so callers assert after it.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test fun engineDrawsDayAndNightClearAndRainyAnimatedAndStill() {
        val top = mutableMapOf<String, Int>()
        for ((name, hour, code) in listOf(Triple("jour-clair-fixe", 11, 0), Triple("jour-pluie-anime", 11, 61),
                Triple("nuit-claire-animee", 23, 0), Triple("nuit-pluie-fixe", 23, 61))) {
            weather(hour, code)
            // The animated cases are those whose name contains "anim": day rain and clear night.
            val anim = name.contains("anim")
            val (e, bmp) = engine(anim)
            e.onVisibilityChanged(true)
            // Two seconds of looper time let an animated engine draw later frames, which then
            // differ from the t = 0 frame.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            e.onVisibilityChanged(false)
            png(name, bmp)
            // Fixe : exactement la scène de CielDraw à t = 0 ; animée : elle a bougé.
            assertEquals(name, !anim, bmp.sameAs(expected(0f, null)))
            // Samples the sky near the top centre of each frame for the colour checks after the
            // loop.
            top[name] = bmp.getPixel(W / 2, 4)
            e.onDestroy()
        }
        val day = top["jour-clair-fixe"]!!; val night = top["nuit-claire-animee"]!!; val rain = top["jour-pluie-anime"]!!
        // Clear day's blue must exceed clear night's by more than 40.
        assertTrue(Color.blue(day) > Color.blue(night) + 40)
        // Rain must be less blue over red than the clear day.
        assertTrue(Color.blue(rain) - Color.red(rain) < Color.blue(day) - Color.red(day))
    }

    @Test fun tapsShowTheirLegendAndALakeTapRipples() {
        weather(11, 0)
        val (e, bmp) = engine(anim = false)
        val s = scene()
        // Taps are placed from the scene's own geometry: the lake point sits 60 times s.u below
        // the baseline s.b, in the middle of the width.
        val lake = floatArrayOf(W / 2f, s.b + 60 * s.u)
        for ((xy, keys) in listOf(lake to "budget invest forme", floatArrayOf(s.fireX, s.b - 10 * s.u) to "protéines séances",
                floatArrayOf(s.hiker!!, s.b - 10 * s.u) to "pas", floatArrayOf(W * 0.62f, s.b - H * 0.3f) to "Everest",
                floatArrayOf(W * 0.2f, H * 0.08f) to "trophée")) {
            Thread.sleep(550)   // anti-rebond du moteur
            e.onCommand(WallpaperManager.COMMAND_TAP, xy[0].toInt(), xy[1].toInt(), 0, null, false)
            // Each tap must show exactly the legend keys paired with it, with nothing else moving,
            // since the engine is still.
            assertTrue(keys, bmp.sameAs(expected(0f, keys)))
            // Named from the keys' first word with é replaced, so "protéines séances" gives
            // touche-proteines.
            png("touche-" + keys.substringBefore(' ').replace("é", "e"), bmp)
        }
        // Animé : une touche sur le lac lance une onde, visible 0,6 s plus tard.
        Prefs(app).cielAnim = true
        Thread.sleep(550)
        // The switch to animation was made on the running engine, without recreating it.
        e.onCommand(WallpaperManager.COMMAND_TAP, lake[0].toInt(), lake[1].toInt(), 0, null, false)
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        e.onSurfaceRedrawNeeded(e.surfaceHolder)
        // The expected ripple uses the tapped point as whole pixels, since onCommand takes ints,
        // with 0f as its third value.
        val wave = listOf(floatArrayOf(lake[0].toInt().toFloat(), lake[1].toInt().toFloat(), 0f))
        png("onde", bmp)
        assertTrue(bmp.sameAs(expected(0.6f, "budget invest forme", wave)))
        // The same frame without the wave must differ, so the ripple is really drawn.
        assertFalse(bmp.sameAs(expected(0.6f, "budget invest forme")))
        s.recycle()
    }

    @Test fun peekShowsTheFiguresThreeSecondsOnReturn() {
        weather(11, 0)
        val (e, bmp) = engine(anim = false, peek = true)
        e.onVisibilityChanged(true)
        png("apercu", bmp)
        // On becoming visible with peek on, the frame shows the legend for note, budget, invest
        // and protein.
        assertTrue(bmp.sameAs(expected(0f, "note budget invest protéines")))
        // Both wall time and looper time move 3.1 s, past the three seconds, after which the plain
        // scene must return.
        Thread.sleep(3100); ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS)
        assertTrue(bmp.sameAs(expected(0f, null)))
    }

    @Test fun refreshLoopUpdatesWeatherAndData() = SiteStub().use { site ->
        site.point(app)
        // The widget cache is emptied and weather is not fetched, so both caches must be filled by
        // the engine's own refresh.
        app.getSharedPreferences("ggwidget", 0).edit().clear().commit()
        weather(11, 61, fetch = false)
        val (e, bmp) = engine(anim = false)
        e.onVisibilityChanged(true)
        // Done when both caches exist and the frame matches the scene drawn from them.
        waitFor { WidgetData.cached(app) != null && CielMeteo.cached(app) != null && bmp.sameAs(expected(0f, null)) }
        assertEquals(61, CielMeteo.cached(app)!!.getInt("code"))
        // The site must have received a GET on /api/store.php during the loop.
        assertTrue(site.hits.any { it.startsWith("GET /api/store.php") })
        assertTrue(bmp.sameAs(expected(0f, null)))
        png("apres-rafraichissement", bmp)
    }

    @Test fun lockSwitchSetsAStillFrameAndToasts() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // With the lock switch off by default, update does nothing and returns false.
        assertFalse(CielLock.update(app))   // interrupteur coupé : rien
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Turning the switch on from the settings screen must set a lock-screen bitmap of the
        // surface size and show the toast.
        views(a.window.decorView).filterIsInstance<Switch>().first { it.text.startsWith("Aussi sur l'écran de verrouillage") }.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Écran de verrouillage mis à jour", ShadowToast.getTextOfLatestToast())
        val b = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK)!!
        assertEquals(W to H, b.width to b.height)
        png("verrouillage", expected(0f, null))   // la même image, CielLock recycle la sienne une fois posée
    }

    @Test fun chooseWallpaperOpensTheLivePickerOnCielWallpaper() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        views(a.window.decorView).filterIsInstance<Button>().first { it.text == "Choisir ce fond d'écran" }.performClick()
        val i = shadowOf(a).nextStartedActivity
        // The picker intent must name CielWallpaper as the live wallpaper component.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, i.action)
        assertEquals(ComponentName(app, CielWallpaper::class.java),
            i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))
    }

    @Test fun meteoRefreshStoresWeatherAndKeepsItThirtyMinutes() {
        weather(11, 61)
        val m = CielMeteo.cached(app)!!
        assertEquals(61, m.getInt("code")); assertEquals(9.5, m.getDouble("t"), 0.0)
        assertEquals("07:00" to "19:00", m.getString("rise") to m.getString("set"))
        // Writes a new weather file with code 3 without fetching; since the cache was cleared, the
        // old entry is put back as a fresh one.
        weather(11, 3, fetch = false)
        app.getSharedPreferences("ggciel", 0).edit().putString("meteo", m.toString()).commit()
        assertFalse(CielMeteo.refresh(app))                       // moins de 30 min : cache gardé
        assertEquals(61, CielMeteo.cached(app)!!.getInt("code"))
        // Backdating ts to 31 minutes ago makes the cache stale, so refresh fetches the new code
        // 3.
        app.getSharedPreferences("ggciel", 0).edit().putString("meteo", m.put("ts", System.currentTimeMillis() - 31 * 60_000L).toString()).commit()
        assertTrue(CielMeteo.refresh(app))
        assertEquals(3, CielMeteo.cached(app)!!.getInt("code"))
        // hm : « HH:mm » exact seulement.
        assertEquals(7.5, CielMeteo.hm("07:30")!!, 1e-9)
        assertEquals(23 + 59 / 60.0, CielMeteo.hm("23:59")!!, 1e-9)
        // No leading zero, seconds, an empty string and null all give null.
        for (bad in listOf("7:30", "07:30:00", "", null)) assertNull(bad, CielMeteo.hm(bad))
    }

    /**
     * clear() zeroes seconds and milliseconds; months are given from 1 and shifted to Calendar's
     * 0-based months; noon in Paris by default.
     */
    private fun cal(y: Int, mo: Int, d: Int, h: Int = 12, mi: Int = 0, zone: String = "Europe/Paris") =
        Calendar.getInstance(TimeZone.getTimeZone(zone)).apply { clear(); set(y, mo - 1, d, h, mi) }

    @Test fun sunTimesPalettesAndWeatherKinds() {
        val summer = CielCalc.sunTimes(cal(2026, 6, 21))
        // Rise and set are compared within 0.1 hour and the top elevation within 0.3.
        assertEquals(5.72, summer.rise, 0.1); assertEquals(21.47, summer.set, 0.1); assertEquals(67.0, summer.maxElev, 0.3)
        val winter = CielCalc.sunTimes(cal(2026, 12, 21))
        assertEquals(8.2, winter.rise, 0.1); assertEquals(16.85, winter.set, 0.1); assertEquals(20.2, winter.maxElev, 0.3)
        // Clés de palette (lever 7 h, coucher 19 h) : haut du ciel de chaque palette de référence.
        for ((h, sky) in listOf(7 * 60 to "#1c1838", 13 * 60 to "#0d2a5c", 17 * 60 + 48 to "#1e3050", 19 * 60 to "#1b1430", 23 * 60 to "#070914")) {
            val st = CielCalc.state(cal(2026, 3, 1, h / 60, h % 60), null, 7.0, 19.0)
            assertEquals("$h", Color.parseColor(sky), st.pal.sky[0])
        }
        // With rise 7 and set 19, 13 h is halfway through the day, so f is 0.5, the sun full and
        // no moon.
        val noon = CielCalc.state(cal(2026, 3, 1, 13), null, 7.0, 19.0)
        assertEquals(0.5, noon.f, 1e-9); assertFalse(noon.night); assertEquals(1.0, noon.sunO, 0.0); assertNull(noon.moonX)
        // 1 h is six hours into the twelve-hour night from 19 h to 7 h, so the moon sits at 0.2 +
        // 0.6 × 0.5 = 0.5, with stars at full.
        val night = CielCalc.state(cal(2026, 3, 1, 1), null, 7.0, 19.0)
        assertTrue(night.night); assertNull(night.sunX); assertEquals(0.2 + 0.6 * 0.5, night.moonX!!, 1e-9); assertEquals(1.0, night.stars, 0.0)
        // Voile de pluie : plus de soleil, étoiles à 15 %, lune pâlie.
        assertEquals(0.0, CielCalc.state(cal(2026, 3, 1, 13), 61, 7.0, 19.0).sunO, 0.0)
        val rainy = CielCalc.state(cal(2026, 3, 1, 1), 61, 7.0, 19.0)
        assertEquals(0.15, rainy.stars, 1e-9); assertEquals(0.25, rainy.moonO, 0.0)
        // Weather codes mapped to kinds, null counting as clear.
        val kinds = mapOf(null to "clair", 0 to "clair", 2 to "eclaircies", 3 to "couvert", 48 to "couvert", 61 to "pluie",
            67 to "pluie", 71 to "neige", 77 to "neige", 80 to "pluie", 85 to "neige", 95 to "pluie")
        for ((code, k) in kinds) assertEquals("$code", k, CielCalc.kind(code))
    }

    @Test fun seasonsHolidaysAndMoonPhase() {
        // Each season is checked on both sides of its change.
        val seasons = listOf(cal(2026, 3, 15) to "hiver", cal(2026, 3, 16) to "printemps", cal(2026, 6, 20) to "printemps",
            cal(2026, 6, 21) to "ete", cal(2026, 9, 22) to "ete", cal(2026, 9, 23) to "automne", cal(2026, 11, 30) to "automne",
            cal(2026, 12, 1) to "hiver", cal(2027, 2, 28) to "hiver")
        for ((c, s) in seasons) assertEquals(c.time.toString(), s, CielVie.season(c))
        // Holiday windows are checked at their edges, hours included: the last day of the year
        // counts from 18 h but not at 17 h, and the day after the July holiday still counts at 1 h
        // but not at 2 h.
        val fetes = listOf(cal(2026, 4, 5) to "paques", cal(2026, 4, 6) to "paques", cal(2026, 4, 7) to null,
            cal(2025, 4, 20) to "paques", cal(2027, 3, 28) to "paques", cal(2026, 12, 20) to "noel", cal(2026, 12, 26) to "noel",
            cal(2026, 12, 27) to null, cal(2026, 12, 31, 17) to null, cal(2026, 12, 31, 18) to "nouvelan", cal(2027, 1, 1, 9) to "nouvelan",
            cal(2026, 10, 31) to "halloween", cal(2026, 7, 14) to "14juillet", cal(2026, 7, 15, 1) to "14juillet",
            cal(2026, 7, 15, 2) to null, cal(2026, 2, 14) to "valentin", cal(2026, 6, 21) to "musique")
        for ((c, f) in fetes) assertEquals(c.time.toString(), f, CielVie.fete(c))
        // Nouvelle lune de référence, pleines lunes connues (avant et après elle).
        val newMoon = CielVie.moonPhase(cal(2000, 1, 6, 18, 14, "UTC"))
        assertTrue(newMoon < 0.001 || newMoon > 0.999)
        assertEquals(0.5, CielVie.moonPhase(cal(2024, 1, 25, 17, 54, "UTC")), 0.02)
        assertEquals(0.5, CielVie.moonPhase(cal(1999, 12, 22, 17, 31, "UTC")), 0.02)
        // A phase of 0.01 yields no moon shape to draw.
        assertNull(CielVie.moonPath(0f, 0f, 10f, 0.01))
    }
}
