/*
 * Builds MainActivity under Robolectric and drives it through its buttons, checking the work it
 * enqueues, the activities it starts, the saved preferences, the clipboard and the toasts. Helpers
 * walk the whole view tree from the window's decor view to find buttons by label prefix and to
 * collect every TextView text. Each click is followed by idling the main looper, so posted work
 * has run before the assertions. A separate test resolves the Health Connect rationale intent and
 * opens the privacy screen it lands on.
 */
package ovh.ggboard.montre

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.health.connect.client.HealthConnectClient
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Gives WorkManager a synchronous test setup before MainActivity enqueues work on opening.
     */
    @Before fun setUp() { WorkManagerTestInitHelper.initializeTestWorkManager(app) }

    /**
     * Depth-first list of a view and all its descendants, the root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.click(prefix: String) {
        // first throws if no button's label starts with the prefix, so a renamed button fails the
        // test here.
        views(window.decorView).filterIsInstance<Button>().first { it.text.startsWith(prefix) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun MainActivity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun screenOpensSchedulesSyncAndShowsItsTexts() {
        val a = open()
        // Opening the screen alone enqueues the unique work; no click is needed.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ggmontre-synchro").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        val t = a.texts()
        assertTrue(t.contains("Aucun envoi pour l'instant."))
        assertTrue(t.any { it.startsWith("⚠ Lecture des notifications pas encore autorisée\n0 notification bancaire lue") })
        assertTrue(t.any { it.startsWith("0 données autorisées sur 15") })
        // Android 13+ : la permission de notifier est demandée.
        val ask = shadowOf(a).nextStartedActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
        assertTrue(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains("android.permission.POST_NOTIFICATIONS"))
    }

    @Test fun healthConnectAndBatteryButtonsStartTheirScreens() {
        val a = open()
        a.click("Ouvrir Health Connect")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.click("Ouvrir les réglages de batterie")
        val i = shadowOf(a).nextStartedActivity
        // The battery button opens the app's own details page, passed as a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals(Uri.parse("package:ovh.ggboard.montre"), i.data)
    }

    @Test fun saveStoresAddressAndKeyThenSyncs() {
        val a = open()
        // Le clavier reçoit un champ de texte (une adresse web) pour l'adresse du site.
        val info = EditorInfo().also { views(a.window.decorView).filterIsInstance<EditText>().first().onCreateInputConnection(it) }
        // Masking keeps only the class and variation bits, so other input flags on the field don't
        // affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, info.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION))
        a.click("Enregistrer")
        val p = Prefs(app)
        // Nothing was typed, so the stored address is the text the field starts with, and the key
        // stays empty.
        assertEquals("https://monsite.example/api/health.php", p.url)
        assertEquals("", p.key)
        assertEquals("Enregistré", ShadowToast.getTextOfLatestToast())
        // La synchro lancée échoue faute de clé, et le dit.
        val until = System.currentTimeMillis() + 10_000
        // The sync runs off the main thread, so this polls every 20 ms for up to 10 s, idling the
        // main looper each time, until a message is stored.
        while (p.lastMsg.isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertTrue(p.lastMsg.startsWith("Clé secrète manquante"))
        // Saving also enqueues exactly one unique widget refresh work.
        val w = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ggwidget-refresh").get()
        assertEquals(1, w.size)
    }

    @Test fun copyAppListAndGoodLock() {
        val launcher = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.meteo"; name = "com.example.meteo.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.meteo" }
                nonLocalizedLabel = "Météo"
            }
        }
        // Registers one launcher activity so the app list has a known entry, formatted as label |
        // package/activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher)
        val a = open()
        a.click("Copier la liste de mes applis")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("Mes applis ("))
        assertTrue(clip, clip.contains("Météo | com.example.meteo/com.example.meteo.Main"))

        a.click("Ouvrir Good Lock")
        assertEquals("samsungapps://ProductDetail/com.samsung.android.goodlock", shadowOf(a).nextStartedActivity.dataString)
        // Sans Galaxy Store pour l'ouvrir, un conseil s'affiche.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so this second click takes the fallback that shows a toast.
        a.click("Ouvrir Good Lock")
        assertEquals("Cherche « Good Lock » dans le Galaxy Store", ShadowToast.getTextOfLatestToast())
    }

    @Test fun privacyNoticeOpensFromHealthConnectRationale() {
        val i = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        // The intent is limited to the app's own package, so resolution goes through its own
        // manifest.
        val ri = app.packageManager.resolveActivity(i, 0)!!
        assertEquals(PrivacyActivity::class.java.name, ri.activityInfo.name)
        val a = Robolectric.buildActivity(PrivacyActivity::class.java, i.setComponent(ComponentName(app, ri.activityInfo.name))).setup().get()
        // joinToString puts ", " between texts, so startsWith checks the first TextView.
        val t = views(a.window.decorView).filterIsInstance<TextView>().joinToString { it.text }
        assertTrue(t.startsWith("GG Board — utilisation de tes données"))
    }
}
