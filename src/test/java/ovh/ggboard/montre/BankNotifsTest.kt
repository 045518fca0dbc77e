/*
 * Tests of the bank listener (BankNotifs) created by Robolectric: notifications posted to the
 * running service, the settings screen's bank text and send button against the site stand-in,
 * the reading of Revolut's and LCL's forms, and flush's error branches.
 */
package ovh.ggboard.montre

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ovh.ggboard.montre.stubs.SiteStub

/**
 * Each test gets a fresh Robolectric application, so the Prefs file starts at its defaults (queue
 * "[]", count 0) and the counts asserted below add up only the notifications posted within the
 * same test.
 */
@RunWith(RobolectricTestRunner::class)
class BankNotifsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val site = SiteStub()
    /**
     * The listener service is built and created once per test instance, and the tests call
     * onNotificationPosted on it directly rather than through a system binding.
     */
    private val svc = Robolectric.buildService(BankNotifs::class.java).create().get()
    /**
     * The two package names whose notifications the tests expect to be queued; the
     * com.example.bank case shows that the package, not the title, decides.
     */
    private val revolut = "com.revolut.revolut"
    private val lcl = "fr.lcl.android.customerarea"

    @Before fun setUp() {
        // Sets up WorkManager's test instance, which runs enqueued work synchronously, so any
        // WorkManager call made by the code under test finds an initialized instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // point runs before each test, and tests that change the key or url call it again to get
        // back to settings the site accepts.
        site.point(app)
    }

    @After fun tearDown() = site.close()

    /** Poste une notification au service ; rend l'élément qu'il a mis en file, ou null. */
    private fun post(pkg: String, title: String?, text: String?, big: String? = null): JSONObject? {
        // The queue length before posting is the baseline: an element is returned only when the
        // queue grew, so an ignored notification yields null even when earlier ones are queued.
        val before = JSONArray(prefs.bankQueue).length()
        val n = Notification().apply {
            `when` = 1_741_790_000_000    // l'heure du paiement, lue par le service
            extras.putCharSequence(Notification.EXTRA_TITLE, title)
            extras.putCharSequence(Notification.EXTRA_TEXT, text)
            if (big != null) extras.putCharSequence(Notification.EXTRA_BIG_TEXT, big)
        }
        // The same package goes in as both package and op package, with notification id 7, no tag,
        // and the post time copied from the notification's when.
        svc.onNotificationPosted(StatusBarNotification(pkg, pkg, 7, null, 10_200, 0, n, Process.myUserHandle(), null, n.`when`))
        val q = JSONArray(prefs.bankQueue)
        return if (q.length() > before) q.getJSONObject(q.length() - 1) else null
    }

    /**
     * Flattens the view tree depth-first, parent before children, so the screen's texts and
     * buttons can be searched without knowing the layout.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * single fails if no text, or more than one, contains the phrase, so every reading also checks
     * that the screen shows exactly one bank status block.
     */
    private fun bankText(a: MainActivity) = views(a.window.decorView).filterIsInstance<TextView>()
        .map { it.text.toString() }.single { it.contains("Lecture des notifications") }

    /** Appuie sur « Envoyer maintenant ce qui attend » et attend le toast de l'envoi fait sur IO. */
    private fun send(a: MainActivity): String {
        // The toast count before the click marks the toast this send must add; the loop idles the
        // main looper up to 400 times with 25 ms pauses, about ten seconds, for the send started
        // on IO to post its toast.
        val shown = ShadowToast.shownToastCount()
        views(a.window.decorView).filterIsInstance<Button>().single { it.text == "Envoyer maintenant ce qui attend" }.performClick()
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (ShadowToast.shownToastCount() > shown) return ShadowToast.getTextOfLatestToast()
            Thread.sleep(25)
        }
        fail("aucun toast après l'envoi"); return ""
    }

    /**
     * The screen is read before the listener is allowed; the secure setting naming this listener's
     * component is then written, and the text read after resume expects it to count as allowed.
     */
    @Test fun listenerQueuesOnlyRevolutAndLclPaymentsAndScreenShowsThem() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("⚠ Lecture des notifications pas encore autorisée\n0 notification bancaire lue depuis l'installation",
            bankText(screen.get()))

        // The user allows the listener in the system settings.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, BankNotifs::class.java).flattenToString())
        post(revolut, "Revolut", "Paiement de 12,50 € chez Carrefour")
        post(lcl, "LCL", "Paiement carte de 23,40 € chez BOULANGERIE PAUL le 12/03")
        // The same money wording from a chat app is not queued, since only the two bank packages
        // are read.
        post("com.example.chat", "Léa", "Je te dois 15,00 € chez Paul")
        // A bank notification with no amount is not queued either, so the count ends at 2 out of
        // four posts.
        post(revolut, "Revolut", "Ton relevé de mars est prêt")

        assertEquals(2, prefs.bankCount)
        assertEquals(listOf("Carrefour" to 1_741_790_000_000, "BOULANGERIE PAUL" to 1_741_790_000_000), JSONArray(prefs.bankQueue)
            .let { q -> (0 until q.length()).map { q.getJSONObject(it).let { i -> i.getString("merchant") to i.getLong("time") } } })
        // Pause and resume come before the second reading, which is expected to show the new
        // count, the last payment and the two waiting items.
        screen.pause().resume()
        assertEquals("✓ Lecture des notifications bancaires active\n2 notifications bancaires lues depuis l'installation" +
            "\nDernière : LCL · 23,40 € · BOULANGERIE PAUL\n2 en attente d'envoi", bankText(screen.get()))
    }

    @Test fun sendButtonSendsTheQueueOrKeepsItOnWrongKey() {
        post(revolut, "Revolut", "Vous avez payé 8,90 € à SNCF")
        post(lcl, "LCL", "Paiement de 4,20 € chez Boulangerie")
        // The key is changed after the two posts and before the screen opens, so the first send is
        // rejected by the site.
        prefs.key = "mauvaise-cle"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Clé refusée par le site (vérifie la clé, la même que pour la synchro de GG Board).", send(a))
        // On refusal the queue keeps both items and the site records no bank upload.
        assertEquals(2, JSONArray(prefs.bankQueue).length())
        assertEquals(true, bankText(a).endsWith("\n2 en attente d'envoi"))
        assertEquals(0, site.bank.size)

        // The site is pointed at again before the second send, which is then expected to upload
        // both items in one request, in posting order, and leave the queue at "[]".
        site.point(app)
        assertEquals("Envoyé", send(a))
        val got = JSONArray(site.bank.single())
        assertEquals(listOf("Revolut" to "SNCF", "LCL" to "Boulangerie"),
            (0 until got.length()).map { got.getJSONObject(it).let { i -> i.getString("bank") to i.getString("merchant") } })
        assertEquals("[]", prefs.bankQueue)
        assertEquals(true, bankText(a).endsWith("Dernière : LCL · 4,20 € · Boulangerie"))
    }

    @Test fun readsEachBanksPaymentFormsAndNothingElse() {
        // Maps the queued element to (amount, merchant), or null when the post added nothing.
        fun read(pkg: String, title: String?, text: String?, big: String? = null) =
            post(pkg, title, text, big)?.let { it.getDouble("amount") to it.getString("merchant") }

        // Revolut: merchant after the amount, in the title, or the amount alone in the title.
        assertEquals(12.5 to "Carrefour", read(revolut, "Revolut", "Paiement de 12,50 € chez Carrefour"))
        // The thousands separator is a narrow no-break space and the euro sign follows a no-break
        // space, so the amount must still read as 1234.56.
        assertEquals(1234.56 to "SNCF", read(revolut, "Revolut", "Vous avez payé 1\u202F234,56\u00A0€ à SNCF."))
        assertEquals(8.9 to "Monoprix", read(revolut, "Monoprix", "Paiement de 8,90 €"))
        assertEquals(23.4 to "Boulangerie", read(revolut, "−23,40 €", "Boulangerie"))
        assertEquals(3.5 to "Uber", read(revolut, "Revolut", "€3.50 · Uber"))
        // LCL: "chez X le 12/03 à 14h32", "EUR : X", the merchant before the amount in the big text.
        assertEquals(23.4 to "BOULANGERIE PAUL", read(lcl, "LCL", "Paiement carte de 23,40 € chez BOULANGERIE PAUL le 12/03 à 14h32"))
        assertEquals(45.0 to "AMAZON.FR", read(lcl, "LCL", "Votre carte a été débitée de 45,00 EUR : AMAZON.FR"))
        assertEquals(7.2 to "Fnac", read(lcl, "LCL", "Nouvelle opération", "Fnac · −7,20 €"))
        // A withdrawal has an amount but no merchant: it is still queued, with an empty merchant.
        assertEquals(60.0 to "", read(lcl, "LCL", "Retrait de 60 € au distributeur"))
        // No amount, or another app (even with a payment's wording): nothing queued.
        assertNull(read(lcl, "LCL", "Votre relevé de mars est disponible"))
        assertNull(read(revolut, "Revolut", "Le 12/03 à 14h32, connexion depuis un nouvel appareil"))
        // A third-party package with the bank's title and wording is ignored, so acceptance rests
        // on the package name.
        assertNull(read("com.example.bank", "Revolut", "Paiement de 12,50 € chez Carrefour"))
        // Nine posts above returned an element and three returned null; the counter matches the
        // nine queued ones.
        assertEquals(9, prefs.bankCount)
    }

    @Test fun flushKeepsTheQueueOnEachError() {
        assertNull(BankNotifs.flush(app))    // rien n'attend : aucune requête
        assertEquals(0, site.hits.size)
        post(revolut, "Revolut", "Paiement de 12,50 € chez Carrefour")

        // An empty key fails before any request: the two hits checked at the end come from the
        // wrong-key call and the 404 call.
        prefs.key = ""
        assertEquals("Clé secrète manquante : ouvre les réglages de GG Board et colle ta clé.", BankNotifs.flush(app))
        prefs.key = "mauvaise-cle"
        assertEquals("Clé refusée par le site (vérifie la clé, la même que pour la synchro de GG Board).", BankNotifs.flush(app))
        site.point(app)
        // The bank address follows the health url's folder: with this url the request goes to
        // /ancien/api/bank.php, which the site answers with 404.
        prefs.url = site.url + "/ancien/api/health.php"
        assertEquals("Le site a répondu 404 : les paiements restent en attente.", BankNotifs.flush(app))
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and the call fails to connect.
        prefs.url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/api/health.php"
        assertEquals(true, BankNotifs.flush(app)!!.startsWith("Site injoignable ("))

        assertEquals(listOf("POST /api/bank.php", "POST /ancien/api/bank.php"), site.hits)
        // After every error the single posted payment is still waiting and the site has received
        // none.
        assertEquals(1, JSONArray(prefs.bankQueue).length())
        assertEquals(0, site.bank.size)
    }
}
