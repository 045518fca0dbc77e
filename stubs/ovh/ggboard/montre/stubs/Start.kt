/*
 * The start of the app here, where Robolectric is the phone: starts the stand-ins (the site,
 * CoinGecko and Open-Meteo, Health Connect seeded from stubs/data), points the settings at the
 * local site, does the host's start-up part (androidx.startup, hence WorkManager), then runs the
 * entry points asked for, each created by the host's own calls:
 *  -Dnotif="pkg|titre|texte;…"  notifications posted to the running BankNotifs listener first;
 *  -Dwidget=<hauteur dp>        GGWidget placed through AppWidgetManager, its ⟳ tapped, the real
 *                               WorkManager left to run WidgetWorker, texts printed, target/widget.png;
 *  -Dwallpaper=1                CielWallpaper's engine created, shown, its lake tapped, target/wallpaper.png;
 *  the screen (unless only -Dwidget/-Dwallpaper): the real MainActivity, the buttons named in
 *  -Dclick (comma separated, in order) clicked, then the screen's texts, the notifications the app
 *  posted and what the site received printed, and target/start.png written.
 * Run: mvn -B -q test -Dtest=Start [-Dclick="Synchroniser maintenant"] [-Dwidget=450] [-Dwallpaper=1] [-Dnotif=…]
 */
package ovh.ggboard.montre.stubs

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import ovh.ggboard.montre.BankNotifs
import ovh.ggboard.montre.CielMeteo
import ovh.ggboard.montre.CielWallpaper
import ovh.ggboard.montre.GGWidget
import ovh.ggboard.montre.MainActivity
import ovh.ggboard.montre.R
import ovh.ggboard.montre.WidgetData

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ApkFileShadow::class, ApkFileShadow.NotIncFs::class, ApkFileShadow.RealSigners::class])
class Start {

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: MainActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun png(name: String, bmp: Bitmap) {
        val out = File("target/$name")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== image : ${out.absolutePath}")
    }

    /** Imprime les écrans que l'appli ouvre ; une demande d'autorisation, la personne l'accepte. */
    private fun opened(a: MainActivity) {
        while (true) {
            val i = shadowOf(a).nextStartedActivity ?: return
            println("== ouvre : ${i.action} ${i.dataString ?: i.component?.className ?: ""}")
            // Dans l'écran des sources inconnues, la personne autorise GG Board à installer.
            if (i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
            val names = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: continue
            shadowOf(a.application).grantPermissions(*names)
            shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
            ShadowLooper.idleMainLooper()
            println("== autorisé : ${names.joinToString()}")
        }
    }

    /** Fait tourner la boucle principale jusqu'à [done] (30 s au plus). */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
    }

    /** Poste chaque « paquet|titre|texte » à l'écouteur BankNotifs lancé, comme le système. */
    private fun notifs(app: Application, specs: String) {
        val svc = Robolectric.setupService(BankNotifs::class.java)
        // L'écouteur ne reçoit rien tant que l'utilisateur ne l'a pas autorisé : il l'a fait.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, BankNotifs::class.java).flattenToString())
        for ((i, spec) in specs.split(';').filter { it.isNotBlank() }.withIndex()) {
            val (pkg, title, text) = (spec.split('|', limit = 3) + listOf("", "")).map { it.trim() }
            val n = Notification.Builder(app, "paiements").setContentTitle(title).setContentText(text).build()
            svc.onNotificationPosted(StatusBarNotification(pkg, pkg, i + 1, null, 10_200, 0, n, Process.myUserHandle(), null, n.`when`))
            println("== notification de $pkg : $title · $text")
        }
    }

    /** Pose le widget, touche ⟳ et laisse WorkManager lancer WidgetWorker ; imprime ce qu'il montre. */
    private fun widget(app: Application, dp: Int) {
        // Le téléphone est en ligne : le réseau par défaut de Robolectric n'a ni INTERNET ni VALIDATED,
        // et WorkManager (SDK 26+) garde alors en attente le travail qui demande le réseau.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val mgr = AppWidgetManager.getInstance(app)
        val id = shadowOf(mgr).createWidget(GGWidget::class.java, R.layout.widget)   // onUpdate
        mgr.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, dp) })
        println("== widget posé (${dp} dp), clic sur ⟳")
        shadowOf(mgr).getViewFor(id).findViewById<View>(R.id.w_refresh).performClick()   // diffusion ACTION_REFRESH
        val wm = WorkManager.getInstance(app)
        fun work() = wm.getWorkInfosForUniqueWork("ggwidget-refresh").get()
        waitFor { work().isNotEmpty() && work().all { it.state.isFinished } }
        println("== WidgetWorker : " + work().joinToString { it.state.toString() })
        val v = shadowOf(mgr).getViewFor(id)
        // Le lanceur montre le widget dans sa fenêtre (une vue détachée garde sa barre de progression en attente).
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(v)
        fun shown(x: View) = generateSequence(x) { it.parent as? View }.all { it.visibility == View.VISIBLE }
        println("== widget")
        views(v).filterIsInstance<TextView>().filter { shown(it) && it.text.isNotBlank() }.forEach { println(it.text) }
        val d = app.resources.displayMetrics
        val w = d.widthPixels; val h = (dp * d.density).toInt()
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        png("widget.png", bmp)
    }

    /** Crée le moteur du fond d'écran comme le système, l'affiche, touche le lac. */
    private fun wallpaper(app: Application) {
        val e = Robolectric.setupService(CielWallpaper::class.java).onCreateEngine()
        val d = app.resources.displayMetrics
        val bmp = WallpaperSurface.attach(e, d.widthPixels, d.heightPixels)
        e.onCreate(e.surfaceHolder)
        e.onSurfaceChanged(e.surfaceHolder, PixelFormat.RGBA_8888, d.widthPixels, d.heightPixels)
        e.onVisibilityChanged(true)
        waitFor { WidgetData.cached(app) != null && CielMeteo.cached(app) != null }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("== fond d'écran : météo ${CielMeteo.cached(app)}, touche sur le lac")
        e.onCommand(WallpaperManager.COMMAND_TAP, d.widthPixels / 2, d.heightPixels * 19 / 20, 0, null, false)
        png("wallpaper.png", bmp)
        e.onVisibilityChanged(false); e.onDestroy()
    }

    /** Laisse tourner la boucle principale jusqu'à ce que l'écran ne bouge plus (15 s au plus). */
    private fun settle(a: MainActivity) {
        var last = texts(a); var stableSince = System.currentTimeMillis()
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until && System.currentTimeMillis() - stableSince < 1_500) {
            Thread.sleep(50); ShadowLooper.idleMainLooper()
            val now = texts(a)
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
        }
    }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        NetRoute.install()
        HealthStub.evening()   // un soir du fuseau du téléphone : la journée seedée est complète
        HealthStub.seed(app)
        HealthStub.grantAll(app)
        SiteStub().use { site ->
            site.point(app)
            site.apk = GZIPInputStream(File("stubs/data/apk/gg-montre.apk.gz").inputStream()).readBytes()   // l'APK que nomme version.json
            // L'appli installée est signée par la clé « gg » (Robolectric n'en déclare aucune).
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = SigningInfo(
                SigningDetails(arrayOf(Signature(File("stubs/data/apk/gg.der").readBytes())), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3))
            app.contentResolver.acquireContentProviderClient("ovh.ggboard.montre.androidx-startup")?.close()
            System.getProperty("notif")?.let { notifs(app, it) }
            System.getProperty("widget")?.let { widget(app, it.toInt()) }
            System.getProperty("wallpaper")?.let { wallpaper(app) }
            if (System.getProperty("click") == null && (System.getProperty("widget") ?: System.getProperty("wallpaper")) != null) return
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(a); opened(a)
            for (label in System.getProperty("click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val b = views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.startsWith(label) }
                if (b == null) { println("== pas de bouton « $label »"); continue }
                println("== clic : ${b.text}")
                val toasts = ShadowToast.shownToastCount()
                b.performClick(); settle(a)
                if (ShadowToast.shownToastCount() > toasts) println("== toast : ${ShadowToast.getTextOfLatestToast()}")
                opened(a)
            }
            println("== écran")
            texts(a).filter { it.isNotBlank() }.forEach { println(it) }
            println("== le site a reçu : ${site.health.size} envoi(s) santé, ${site.bank.size} envoi(s) banque")
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            if (posted.isEmpty()) println("== aucune notification postée")
            for (n in posted) {
                val to = n.contentIntent?.let { shadowOf(it).savedIntent }?.let { it.dataString ?: it.component?.className }
                println("== notification : ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · " +
                    "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} → ${to ?: "rien"}")
            }
            shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_LOCK)?.let {
                println("== écran de verrouillage : image ${it.width}×${it.height} posée")
            }
            site.health.lastOrNull()?.let { println(it.toString(1).take(3000)) }

            val scroll = views(a.window.decorView).filterIsInstance<ScrollView>().first()
            val content = scroll.getChildAt(0)
            val w = scroll.width.coerceAtLeast(320)
            content.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            content.layout(0, 0, w, content.measuredHeight)
            val bmp = Bitmap.createBitmap(w, content.measuredHeight, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            scroll.background?.let { it.setBounds(0, 0, w, bmp.height); it.draw(c) }
            content.draw(c)
            png("start.png", bmp)
        }
    }
}
