/*
 * Robolectric tests of the in-app updater and the update notice. Each test points the app at a
 * SiteStub server, sets or reads its version JSON, APK bytes and request log, then drives
 * MainActivity's update button or Sync.run. It then checks the status texts, the launched intent
 * and the posted notifications. setUp gives the installed package a signer, and the update path
 * compares each downloaded APK's package and signature against it. The update helper does the
 * shared driving: it clicks, pumps the main looper and returns once the status text leaves the
 * downloading state.
 */
package ovh.ggboard.montre

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ovh.ggboard.montre.stubs.ApkFileShadow
import ovh.ggboard.montre.stubs.HealthStub
import ovh.ggboard.montre.stubs.SiteStub
import java.io.File
import java.util.zip.GZIPInputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ApkFileShadow::class, ApkFileShadow.NotIncFs::class, ApkFileShadow.RealSigners::class])
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var site: SiteStub

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        site = SiteStub().also { it.point(app) }
        // L'appli installée est signée par la clé « gg » (Robolectric n'en déclare aucune).
        val sig = Signature(File("stubs/data/apk/gg.der").readBytes())
        // Writes into the shadow's live PackageInfo, so every later lookup in the test sees this
        // v3 signer until a test replaces it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(SigningDetails(arrayOf(sig), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3))
    }

    /**
     * Closes the server after each test so the next setUp starts with a fresh SiteStub.
     */
    @After fun tearDown() = site.close()

    /**
     * Fixtures are kept gzip-compressed; this returns the raw APK bytes that SiteStub then serves.
     */
    private fun apk(name: String) = GZIPInputStream(File("stubs/data/apk/$name.apk.gz").inputStream()).readBytes()

    /**
     * Flattens the view tree depth-first with each parent before its children, so list order
     * follows layout order; update relies on this to find the status just after its label.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Appuie sur « Mettre à jour l'appli » ; rend les textes d'état qui suivent et la dernière activité lancée. */
    private fun MainActivity.update(): Pair<List<String>, Intent?> {
        // Drains activities started earlier, so the intent returned below comes from this click
        // only.
        while (shadowOf(this).nextStartedActivity != null) Unit
        val tv = views(window.decorView).filterIsInstance<TextView>()
        // The status is the first TextView after the one reading Synchro; if that label were
        // missing, indexOfFirst gives -1 and this would pick the first TextView.
        val status = tv[tv.indexOfFirst { "${it.text}" == "Synchro" } + 1]
        // Écouté avant le clic : une réponse rapide du site peut faire avancer le texte dans le clic même.
        val seen = mutableListOf<String>()
        // The searching text is skipped, so seen holds only the download line and the final
        // outcome.
        val w = status.doAfterTextChanged { if ("$it" != "Recherche d'une nouvelle version…") seen += "$it" }
        views(window.decorView).filterIsInstance<Button>().single { it.text.startsWith("Mettre à jour l'appli") }.performClick()
        // Up to 1000 rounds of idling the main looper with a 10 ms pause, about ten seconds, let
        // background work post its texts. The loop ends once the latest text no longer starts with
        // Téléchargement; an empty list keeps it waiting.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (seen.lastOrNull()?.startsWith("Téléchargement") == false) {
                // Detaching the watcher stops a later call on the same activity from adding texts
                // to this list.
                status.removeTextChangedListener(w)
                return seen to shadowOf(this).nextStartedActivity
            }
            Thread.sleep(10)
        }
        throw AssertionError("pas de fin : $seen")
    }

    @Test fun updateButtonDownloadsAndOpensInstaller() {
        site.apk = apk("gg-montre")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Installation depuis GG Board pas encore permise : l'écran des sources inconnues d'abord.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val (first, settings) = a.update()
        assertEquals("Téléchargement de la 2.20…", first[0])
        // The settings intent names this package through a package: URI, so the user can allow
        // installs from it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:ovh.ggboard.montre", settings?.action to settings?.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With permission granted, the same button downloads again and opens the system installer
        // on the cached APK through a content URI.
        val (texts, install) = a.update()
        assertEquals(listOf("Téléchargement de la 2.20…", "Installateur ouvert : appuie sur « Installer »."), texts)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("content://ovh.ggboard.montre.photos/apk/gg-montre-220.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // substringBefore strips a trailing ?t= parameter from each logged request, so the check
        // sees the version fetch followed by the APK fetch tagged with version code 220.
        assertEquals(listOf("GET /montre/version.json", "GET /montre/gg-montre.apk?v=220"), site.hits.takeLast(2).map { it.substringBefore("?t=") })
    }

    @Test fun syncPostsTheNoticeOncePerVersion() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        HealthStub.grantAll(app)
        val nm = app.getSystemService(NotificationManager::class.java)
        // Runs one sync, fails the test on an error result, and returns only notifications whose
        // title starts with the app name, ignoring any others.
        fun sync() = runBlocking { Sync.run(app) }.getOrThrow().let {
            shadowOf(nm).allNotifications.filter { "${it.extras.getString("android.title")}".startsWith("GG Board") }
        }
        val n = sync().single()
        assertEquals("GG Board 2.20 est prête", n.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        nm.cancelAll()
        // The 2.20 notice was already posted once, so a second sync posts nothing even though the
        // first notice was cancelled.
        assertEquals(0, sync().size)
        // Raising the site's version to 221 makes the next sync post a fresh notice.
        site.version.put("versionCode", 221).put("versionName", "2.21")
        assertEquals("GG Board 2.21 est prête", sync().single().extras.getString("android.title"))
    }

    @Test fun baseIsTheSiteRoot() {
        val p = Prefs(app)
        for ((url, base) in listOf("https://s.fr/api/health.php" to "https://s.fr", "https://s.fr/app/api/v1" to "https://s.fr/app",
                "https://s.fr/app//" to "https://s.fr/app", "https://s.fr//api/health.php" to "https://s.fr")) {
            p.url = url
            assertEquals(base, Updater.base(p))
        }
    }

    @Test fun onlyAHigherCodeIsAnUpdate() {
        // 219 gives the up-to-date message while 220 yields an Info, so the installed version code
        // here is 219.
        site.version.put("versionCode", 219)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Tu as déjà la dernière version."), a.update().first)
        // JSONObject.put with null removes versionCode, so a version file without any code must
        // also yield no update.
        for (v in listOf(218, null)) {
            site.version.put("versionCode", v)
            assertEquals(null, runBlocking { Updater.check(app, Prefs(app)) })
        }
        site.version.put("versionCode", 220)
        // The Info carries the site's code, its name, the APK URL tagged with ?v=220 and the
        // release notes.
        assertEquals(Updater.Info(220, "2.20", site.url + "/montre/gg-montre.apk?v=220", "Le widget se met à jour plus vite."),
            runBlocking { Updater.check(app, Prefs(app)) })
    }

    @Test fun smallOrForeignApkIsRefused() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val refused = "APK refusé : paquet ou signature différents de l'appli installée."
        // Each case sets what the site serves for the APK, paired with the final status expected
        // after the download line.
        val cases = listOf(
            apk("gg-montre").copyOf(500_000) to "Fichier APK incomplet (488 Ko).",
            ByteArray(1_200_000) to refused,          // pas un APK
            apk("autre-appli") to refused,            // autre paquet, même clé
            apk("autre-cle") to refused,              // même paquet, autre clé
            null to "Le site a répondu 404 pour l'APK.")
        // A truncated download of 500 000 bytes is reported as 488 Ko (500 000 / 1024 ≈ 488.3). By
        // contrast, 1 200 000 zero bytes get past the size check and fail only on package and
        // signature.
        for ((bytes, msg) in cases) {
            site.apk = bytes
            assertEquals(listOf("Téléchargement de la 2.20…", msg), a.update().first)
        }
        // Sans signataire connu pour l'appli installée, même le bon APK est refusé (et effacé).
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = null
        site.apk = apk("gg-montre")
        assertEquals(refused, a.update().first.last())
        // No file is left in the download folder after the refusals, including those from the
        // earlier cases.
        assertEquals(0, File(app.cacheDir, "apk").list()!!.size)
    }
}
