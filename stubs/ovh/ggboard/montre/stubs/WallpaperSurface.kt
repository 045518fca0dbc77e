/*
 * Stands in for the system's wallpaper surface: the compositor gives a live wallpaper's engine a
 * Surface to draw on; under Robolectric it has none, so lockCanvas returns null. attach hands the
 * engine a Surface backed by a Bitmap (set by reflection where the system would set it), and
 * allows drawing, so what the engine draws lands in that Bitmap.
 */
package ovh.ggboard.montre.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.service.wallpaper.WallpaperService
import android.view.Surface
import com.android.internal.view.BaseSurfaceHolder

object WallpaperSurface {

    /** La surface que le compositeur donne au moteur : ce qu'il y dessine arrive dans [bmp]. */
    private class Screen(val bmp: Bitmap) : Surface() {
        override fun lockCanvas(inOutDirty: Rect?) = Canvas(bmp)
        override fun lockHardwareCanvas() = Canvas(bmp)
        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }

    /** Attache au moteur [e] une surface de [w]×[h] pixels ; rend l'image où il dessine. */
    fun attach(e: WallpaperService.Engine, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        BaseSurfaceHolder::class.java.getDeclaredField("mSurface").apply { isAccessible = true }.set(e.surfaceHolder, Screen(bmp))
        WallpaperService.Engine::class.java.getDeclaredField("mDrawingAllowed").apply { isAccessible = true }.setBoolean(e, true)
        return bmp
    }
}
