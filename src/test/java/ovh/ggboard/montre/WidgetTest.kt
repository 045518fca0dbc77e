/*
 * Robolectric tests of the home-screen widget GGWidget. Each test saves widget JSON into the
 * WidgetData cache (or leaves it empty), places a widget through the AppWidgetManager shadow and
 * reads the resulting views. WorkManager is set up for tests with a SynchronousExecutor, and the
 * unique work ggwidget-refresh is released by meeting its constraints through the test driver.
 * SiteStub serves the widget JSON and logs requests; the gg.prices system property changes where
 * prices come from and is cleared after every test. The last two tests call WidgetData.applyPrices
 * and WidgetData.refresh directly to check repricing and cache fallback.
 */
package ovh.ggboard.montre

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.ggboard.montre.stubs.NetRoute
import ovh.ggboard.montre.stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mgr = AppWidgetManager.getInstance(app)
    private lateinit var site: SiteStub

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        NetRoute.install()
        site = SiteStub().also { it.point(app) }
    }

    /**
     * Clears gg.prices, which the cache-fallback test sets, so an unavailable price source does
     * not carry into later tests.
     */
    @After fun tearDown() { site.close(); System.clearProperty("gg.prices") }

    /** Pose le widget (onUpdate) puis lui donne sa hauteur (onAppWidgetOptionsChanged). */
    private fun place(dp: Int): Int = shadowOf(mgr).createWidget(GGWidget::class.java, R.layout.widget).also {
        // The max height in dp picks the widget's tier: heightTiersShowBlocksAndRows maps 100,
        // 200, 350 and 450 to what each shows.
        mgr.updateAppWidgetOptions(it, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dp) })
    }

    /**
     * Reads the widget's current view from the shadow; tests fetch it again after a refresh rather
     * than reuse an older one.
     */
    private fun view(id: Int) = shadowOf(mgr).getViewFor(id)
    /**
     * Collapses runs of whitespace, no-break space U+00A0 and narrow no-break space U+202F into
     * one space, so grouped numbers such as 1 850 compare equal whatever separator French
     * formatting uses.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString().replace(Regex("[\\s\u00a0\u202f]+"), " ")
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val rowIds = intArrayOf(R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4,
        R.id.w_row5, R.id.w_row6, R.id.w_row7, R.id.w_row8)
    /**
     * Rows sit inside the investment block, so they count as zero while it is hidden, whatever
     * their own visibility. At most the eight ids in rowIds are counted.
     */
    private fun View.rows() = if (!shown(R.id.w_invest)) 0 else rowIds.count { shown(it) }
    /**
     * Lists every WorkInfo of the unique refresh work, cancelled and finished entries included.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ggwidget-refresh").get()

    @Test fun placedWidgetShowsCachedDataAndQueuesRefresh() {
        // Fills the cache first, so the widget draws from it as soon as it is placed.
        WidgetData.save(app, site.widget!!)
        val v = view(place(450))
        assertEquals("Sèche · semaine 3", v.text(R.id.w_phase))
        assertEquals("Protéines 96 / 140 g", v.text(R.id.w_prot))
        assertEquals("1 850 / 2 300 kcal", v.text(R.id.w_kcal))
        assertEquals("✓", v.text(R.id.w_d1))
        assertEquals("💪 Pecs-dos · 3/5 cette semaine", v.text(R.id.w_session))
        assertEquals("15 900 €", v.text(R.id.w_inv_total))
        assertEquals("Bitcoin 2 900 € +1,2 %", listOf(R.id.w_r1n, R.id.w_r1v, R.id.w_r1c).joinToString(" ") { v.text(it) })
        // Placing the widget leaves exactly one refresh request waiting in the unique work.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
    }

    @Test fun refreshButtonRunsWorkerAndPricesFromCoinGecko() {
        WidgetData.save(app, site.widget!!)
        // The site now differs from the cache only in phase, so seeing Prise de masse after the
        // click proves the worker fetched from the site.
        site.widget = JSONObject(site.widget.toString()).put("phase", "Prise de masse")
        val id = place(450)
        // Cancelling the work queued by placement leaves the button's request as the only ENQUEUED
        // entry.
        WorkManager.getInstance(app).cancelAllWork().result.get()
        view(id).findViewById<View>(R.id.w_refresh).performClick()
        shadowOf(Looper.getMainLooper()).idle()          // remise de la diffusion ⟳ à GGWidget
        val job = work().single { it.state == WorkInfo.State.ENQUEUED }
        // Meeting the constraints releases the job. The loop then polls up to 200 times at 25 ms,
        // about five seconds, until the job reaches a finished state.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(job.id)
        repeat(200) { if (!work().single { it.id == job.id }.state.isFinished) Thread.sleep(25) }
        assertEquals(WorkInfo.State.SUCCEEDED, work().single { it.id == job.id }.state)
        val v = view(id)
        assertEquals("Prise de masse", v.text(R.id.w_phase))
        // Fetched prices replace cached values: Bitcoin goes from 2 900 € to 3 050 € and the total
        // from 15 900 € to 16 380 €, stamped as current.
        assertEquals("Bitcoin 3 050 € +2,5 %", listOf(R.id.w_r1n, R.id.w_r1v, R.id.w_r1c).joinToString(" ") { v.text(it) })
        assertEquals("Cardano 630 € −3,0 %", listOf(R.id.w_r6n, R.id.w_r6v, R.id.w_r6c).joinToString(" ") { v.text(it) })
        assertEquals("16 380 € +0,7 % sur 24 h cours à l'instant",
            listOf(R.id.w_inv_total, R.id.w_inv_ch, R.id.w_inv_ts).joinToString(" ") { v.text(it) })
    }

    @Test fun tapTargetsOpenSitePages() {
        WidgetData.save(app, site.widget!!)
        val v = view(place(450))
        // Each tappable area opens the site URL plus its page through an ACTION_VIEW intent.
        for ((target, page) in listOf(R.id.w_root to "/", R.id.w_forme to "/forme/", R.id.w_invest to "/invest/")) {
            v.findViewById<View>(target).performClick()
            val i = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to site.url + page, i.action to i.dataString)
        }
    }

    @Test fun heightTiersShowBlocksAndRows() {
        WidgetData.save(app, site.widget!!)
        val blocks = intArrayOf(R.id.w_forme, R.id.w_week, R.id.w_details, R.id.w_tip, R.id.w_invest)
        // Places a new widget per height and records which blocks are visible and how many
        // investment rows show.
        val seen = listOf(100, 200, 350, 450).map { dp ->
            view(place(dp)).let { v -> blocks.map { v.shown(it) } to v.rows() }
        }
        // 100 dp shows only the gauges block; 200 dp adds every other block but no rows; 350 dp
        // shows four rows and 450 dp six.
        assertEquals(listOf(
            listOf(true, false, false, false, false) to 0,
            listOf(true, true, true, true, true) to 0,
            listOf(true, true, true, true, true) to 4,
            listOf(true, true, true, true, true) to 6), seen)
        // Au-delà de six lignes, le plus grand palier s'arrête à huit.
        val d = JSONObject(site.widget.toString())
        repeat(3) { d.getJSONObject("invest").getJSONArray("rows").put(JSONObject("""{"name":"X","value":1}""")) }
        WidgetData.save(app, d)
        // Eight is also the number of row views in rowIds, so rows() cannot report more.
        assertEquals(8, view(place(450)).rows())
    }

    @Test fun noCachedDataShowsSetupMessage() {
        // An empty key gives the setup prompt and hides both the gauges and investment blocks.
        Prefs(app).key = ""
        val v = view(place(450))
        assertEquals("Ouvre GG Board et mets ta clé", v.text(R.id.w_phase))
        assertEquals(listOf(false, false), listOf(v.shown(R.id.w_forme), v.shown(R.id.w_invest)))
        Prefs(app).key = site.key
        // With a key but nothing cached, a new widget instead asks to open the app once.
        val id = place(450)
        assertEquals("Ouvre GG Board une fois pour remplir le widget", view(id).text(R.id.w_phase))
        // Les données arrivent : le bloc des jauges masqué revient.
        runBlocking { GGWidget.refreshAll(app) }
        assertTrue(view(id).shown(R.id.w_forme))
    }

    @Test fun applyPricesRepricesRowsTotalAndWeightedChange() {
        // The rows cover a priced coin with qty, an empty cg, a coin priced only in another
        // currency and a cg missing from the prices.
        val inv = JSONObject("""{"total":1100,"rows":[
            {"cg":"a","qty":2,"value":200,"change":1},
            {"cg":"","value":800,"change":0},
            {"cg":"c","qty":1,"value":50},
            {"cg":"null","value":50}]}""")
        // Prices are looked up by cg in the currency passed last, eur here; c has only usd, so its
        // row keeps its value.
        WidgetData.applyPrices(inv, JSONObject("""{"a":{"eur":125,"eur_24h_change":25},"c":{"usd":9}}"""), "eur")
        val rows = inv.getJSONArray("rows")
        // Row a becomes 2 × 125 = 250 and takes 25 as its change; the other rows keep their
        // values, giving a total of 250 + 800 + 50 + 50 = 1150.
        assertEquals(listOf(250.0, 800.0, 50.0, 50.0), (0 until 4).map { rows.getJSONObject(it).getDouble("value") })
        assertEquals(25.0, rows.getJSONObject(0).getDouble("change"), 0.0)
        // Row a's value a day earlier is 250 / 1.25 = 200, the base of the weighted change checked
        // next.
        assertEquals(1150L, inv.getLong("total"))
        // Hier : 200 + 800 = 1000 ; aujourd'hui 1050 → +5 %, les lignes sans variation à part.
        assertEquals(5.0, inv.getDouble("ch24Pct"), 0.0)
    }

    @Test fun refreshKeepsCacheWithoutKeyOrOnFailedFetch() = runBlocking {
        val cached = site.widget!!
        site.widget = JSONObject(cached.toString()).put("phase", "Prise de masse")
        // Sans cache et site refusant : rien.
        Prefs(app).key = "mauvaise"
        // With no cache and a key the site rejects, refresh returns null.
        assertNull(WidgetData.refresh(app))
        WidgetData.save(app, cached)
        site.hits.clear()
        Prefs(app).key = ""
        // With an empty key, refresh returns the cache unchanged and sends no request, as the
        // empty hit log shows.
        assertEquals(cached.toString(), WidgetData.refresh(app).toString())
        assertEquals(emptyList<String>(), site.hits)
        // Mauvaise clé : 401, le cache reste (les prix, eux, sont repris).
        Prefs(app).key = "mauvaise"
        // The site's phase is Prise de masse, so reading Sèche · semaine 3 shows the cached widget
        // was kept after the 401.
        assertEquals("Sèche · semaine 3", WidgetData.refresh(app)!!.getString("phase"))
        // CoinGecko en panne : les lignes gardent leur valeur, pas d'horodatage des cours.
        System.setProperty("gg.prices", "stubs/data/absent.json")
        // The cache is saved again so the first row starts from its cached 2 900 €.
        WidgetData.save(app, cached)
        val inv = WidgetData.refresh(app)!!.getJSONObject("invest")
        assertEquals(2900.0, inv.getJSONArray("rows").getJSONObject(0).getDouble("value"), 0.0)
        assertEquals(false, inv.has("liveTs"))
    }
}
