/*
 * Runs Sync against a local SiteStub and the seeded Health Connect stub, both through the
 * activity's buttons and WorkManager and directly through Sync.run and SyncWorker.doWork. setUp
 * swaps in the evening time zone, a test WorkManager and the stub's address; tearDown closes the
 * stub and restores the zone. Tests read back what the stub received in site.health, the statuses
 * shown on screen, and the message of each failure in the order Sync meets them.
 */
package ovh.ggboard.montre

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.ggboard.montre.stubs.HealthStub
import ovh.ggboard.montre.stubs.SiteStub

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh stub per test instance, closed in tearDown.
     */
    private val site = SiteStub()
    private lateinit var zone: TimeZone

    @Before fun setUp() {
        zone = HealthStub.evening()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        site.point(app)
    }

    @After fun tearDown() { site.close(); TimeZone.setDefault(zone) }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun click(a: Activity, label: String) =
        views(a.window.decorView).first { it is Button && it.text == label }.performClick()

    private fun waitFor(done: () -> Boolean) {
        // Up to 600 rounds of 25 ms, about 15 s, idling the main looper each round so posted UI
        // updates run.
        for (i in 0 until 600) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(25) }
        throw AssertionError("délai dépassé")
    }

    /**
     * Folds the Result into one string, the success value or the failure's message, so each test
     * compares a single text.
     */
    private fun sync() = runBlocking { Sync.run(app) }.let { it.getOrNull() ?: it.exceptionOrNull()!!.message!! }

    @Test fun syncNowPostsTheSeededDays() {
        HealthStub.seed(app); HealthStub.grantAll(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(a, "Synchroniser maintenant")
        // The sync runs in the background; waiting on the status text keeps the assertions after
        // the upload.
        waitFor { texts(a).any { it.startsWith("✓ Dernier envoi réussi") } }
        assertTrue(texts(a).any { it.contains("3 jours envoyés\nAujourd'hui : 8100 pas · nuit 7 h 35 · FC repos 55 · " +
            "456 kcal actives · 78.9 kg · graisse 18.8 % · 1 séance\nSommeil lu (36 h) : ") })
        val days = site.health.single().getJSONObject("days")
        val today = LocalDate.now()
        // Every one of the three days sent must carry all ten keys.
        for (d in 0L..2L) for (k in listOf("steps", "kcal", "kcalTotal", "dist", "hrAvg", "hrMin", "hrMax", "rhr", "sleep", "hours"))
            assertTrue("$d $k", days.getJSONObject(today.minusDays(d).toString()).has(k))
        val t = days.getJSONObject(today.toString())
        // 455 min is 7 h 35, the night shown in the status line.
        assertEquals(455, t.getJSONObject("sleep").getInt("min"))
        // Index 18 of the hourly steps array holds 4800 of the day's 8100 steps.
        assertEquals(4800, t.getJSONObject("hours").getJSONArray("steps").getInt(18))
        assertEquals("Marche au lac", t.getJSONArray("ex").getJSONObject(0).getString("title"))
        assertEquals(63.6, t.getDouble("lean"), 0.0)
        assertEquals(78.6, days.getJSONObject(today.minusDays(2).toString()).getDouble("kg"), 0.0)
    }

    @Test fun syncWorkerRunsThroughWorkManager() {
        HealthStub.seed(app); HealthStub.grantAll(app)
        Sync.schedule(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ggmontre-synchro").get().single().id
        // The test driver marks the constraints and the period as met, which lets the periodic
        // work run now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(id); setPeriodDelayMet(id) }
        // lastOk is set by a successful run, so it marks the worker's end.
        waitFor { Prefs(app).lastOk > 0 }
        assertEquals(8100, site.health.single().getJSONObject("days").getJSONObject(LocalDate.now().toString()).getInt("steps"))
    }

    @Test fun permissionDialogResultShowsTheGrants() {
        // Notifications already allowed: Android runs one permission request at a time.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(texts(a).any { it.startsWith("0 données autorisées sur 15") })
        // Grants perms in the stub before delivering the dialog result, where 0 and -1 are the
        // PackageManager codes for granted and denied.
        fun answer(perms: Collection<String>) {
            click(a, "Autoriser l'accès à mes données santé")
            val req = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", req.action)
            val names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertEquals(HealthReader.ALL, names.toSet())
            HealthStub.grant(app, perms)
            shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, names.map { if (it in perms) 0 else -1 }.toIntArray()))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The first six READ names leave out background reading, so the status warns about it.
        answer(HealthReader.READ.take(6))
        assertTrue(texts(a).contains("6 données autorisées sur 15\n⚠ Lecture en arrière-plan pas encore autorisée : " +
            "sans elle, la synchro ne marche que quand l'appli est ouverte"))
        answer(HealthReader.ALL)
        assertTrue(texts(a).contains("✓ Toutes les données autorisées (15)\n✓ Lecture en arrière-plan autorisée\n✓ Historique autorisé"))
    }

    @Test fun failuresGiveTheirMessages() {
        HealthStub.available = false
        // Failures come in this order: availability, permissions, key, then the site's answers.
        assertEquals("Health Connect n'est pas disponible sur ce téléphone.", sync())
        HealthStub.available = true
        assertEquals("Aucune autorisation Health Connect : ouvre les réglages de GG Board et appuie sur « Autoriser ».", sync())
        HealthStub.grantAll(app)
        // A key of one space counts as missing.
        Prefs(app).key = " "
        assertEquals("Clé secrète manquante : ouvre les réglages de GG Board et colle ta clé.", sync())
        Prefs(app).key = "autre-cle"
        assertEquals("Clé refusée par le site (vérifie la clé, la même que pour la synchro de GG Board).", sync())
        // Pointing at the stub again brings back an accepted key, so only the wrong path fails.
        site.point(app); Prefs(app).url = site.url + "/vieux/api/health.php"
        assertEquals("Le site ne trouve pas api/health.php : envoie la dernière version du site sur OVH.", sync())
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Length 0 in sendResponseHeaders means a chunked body of any size; the message joins the
        // status code and the body text.
        down.createContext("/") { it.sendResponseHeaders(503, 0); it.responseBody.use { b -> b.write("maintenance".toByteArray()) } }
        down.start()
        Prefs(app).url = "http://127.0.0.1:${down.address.port}/api/health.php"
        assertEquals("Le site a répondu 503 maintenance", sync())
        // None of these failed runs sets lastOk.
        assertEquals(0L, Prefs(app).lastOk)
        down.stop(0)
    }

    @Test fun dayWindowIsThirtyFirstThenThree() {
        HealthStub.grantAll(app)
        sync(); sync()
        val today = LocalDate.now()
        // The first run's range starts 29 days back and the second's 2 days back, so the first
        // sends 30 days counting today and the next 3.
        assertEquals(listOf(today.minusDays(29), today.minusDays(2)), site.health.map { LocalDate.parse(it.getJSONArray("range").getString(0)) })
    }

    @Test fun workerRetriesOnlyWhatTheSyncDidNotRefuse() {
        HealthStub.grantAll(app)
        fun work() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), work())
        Prefs(app).key = "autre-cle"
        // A refused key still ends in success, so WorkManager won't run it again.
        assertEquals(ListenableWorker.Result.success(), work())
        Prefs(app).url = "http://127.0.0.1:1/api/health.php"
        // Nothing listens on port 1; that failure to connect is the case that returns retry.
        assertEquals(ListenableWorker.Result.retry(), work())
    }
}
