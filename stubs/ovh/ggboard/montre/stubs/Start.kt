/*
 * The start of the app here, where Robolectric is the phone: starts the stand-ins (the site,
 * CoinGecko and Open-Meteo, Health Connect seeded from stubs/data), points the settings at the
 * local site, does the host's start-up part (androidx.startup, hence WorkManager), creates the
 * real MainActivity, clicks the buttons named in -Dclick (comma separated, in order), then prints
 * the screen's texts and what the site received, and writes target/start.png.
 * Run: mvn -B -q test -Dtest=Start [-Dclick="Synchroniser maintenant"]
 */
package ovh.ggboard.montre.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ovh.ggboard.montre.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: MainActivity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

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
            app.contentResolver.acquireContentProviderClient("ovh.ggboard.montre.androidx-startup")?.close()
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle(a)
            for (label in System.getProperty("click", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                val b = views(a.window.decorView).filterIsInstance<Button>().firstOrNull { it.text.startsWith(label) }
                if (b == null) { println("== pas de bouton « $label »"); continue }
                println("== clic : ${b.text}")
                b.performClick(); settle(a)
                ShadowToast.getTextOfLatestToast()?.let { println("== toast : $it") }
            }
            println("== écran")
            texts(a).filter { it.isNotBlank() }.forEach { println(it) }
            println("== le site a reçu : ${site.health.size} envoi(s) santé, ${site.bank.size} envoi(s) banque")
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
            val out = File("target/start.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== image : ${out.absolutePath}")
        }
    }
}
