/*
 * Renders one still frame of the sky at the current time, sized to the full display, and sets it
 * as the lock-screen wallpaper. update checks the preference and, on API 34 or later, whether the
 * app already owns the lock wallpaper. It then measures the screen, builds a scene from cached
 * widget and weather data, draws it into a bitmap and hands it to WallpaperManager. Any exception
 * along the way returns false.
 */
package ovh.ggboard.montre

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Calendar

/**
 * Pose comme fond d'écran verrouillé une frame statique du ciel
 * (CielDraw.frame) pour l'heure courante, via WallpaperManager.
 *
 * Best-effort : toute erreur renvoie false ; le bitmap plein écran est
 * recyclé tout de suite après la pose. Sur Android 14+, si le fond
 * verrouillé est déjà celui de l'app, la frame statique n'est pas posée.
 */
object CielLock {

    /** `force` = action explicite : ignore le toggle. */
    fun update(ctx: Context, force: Boolean = false): Boolean {
        // Leaves the wallpaper alone when the preference is off, unless force is set.
        if (!Prefs(ctx).cielLock && !force) return false
        // Android 14+ : si le fond verrouillé appartient déjà à l'app, on n'y touche pas.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                val wm = WallpaperManager.getInstance(ctx)
                // A null WallpaperInfo means the lock screen holds a static image rather than a
                // live wallpaper, so the frame is set.
                if (wm.getWallpaperInfo(WallpaperManager.FLAG_LOCK)?.packageName == ctx.packageName)
                    return false
            } catch (e: Throwable) { /* info indisponible → on tente quand même */ }
        }
        return try {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val w: Int
            val h: Int
            // Both branches measure the whole display rather than the current window.
            if (Build.VERSION.SDK_INT >= 30) {
                val r = wm.maximumWindowMetrics.bounds
                w = r.width(); h = r.height()
            } else {
                val m = DisplayMetrics()
                @Suppress("DEPRECATION") wm.defaultDisplay.getRealMetrics(m)
                w = m.widthPixels; h = m.heightPixels
            }
            // Bitmap.createBitmap would throw on a zero size, so this returns early instead.
            if (w <= 0 || h <= 0) return false

            val widget = WidgetData.cached(ctx)
            val meteo = CielMeteo.cached(ctx)
            val scene = CielDraw.scene(w, h, widget, meteo,
                Calendar.getInstance(), ctx.resources.displayMetrics.density)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            CielDraw.frame(Canvas(bmp), scene, 0f)
            scene.recycle() // la scène seulement ; bmp est recyclé après la pose

            // FLAG_LOCK limits the change to the lock screen, and the true argument is the
            // allowBackup flag.
            WallpaperManager.getInstance(ctx).setBitmap(
                bmp, null, true, WallpaperManager.FLAG_LOCK
            )
            bmp.recycle()
            true
        } catch (e: Throwable) {
            false
        }
    }
}
