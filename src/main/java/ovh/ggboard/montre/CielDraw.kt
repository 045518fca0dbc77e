// SKELETON (to be written): the scene of the live wallpaper.
package ovh.ggboard.montre

import android.graphics.Canvas
import java.util.Calendar
import org.json.JSONObject

object CielDraw {
    class Scene(val w: Int, val h: Int, val u: Float, val b: Float, val fireX: Float, val hiker: Any?,
                val hikerX0: Float, val vie: CielVie.Ctx, val birds: Boolean, val built: Long, val fps: Int) {
        fun recycle() {}
    }
    fun scene(w: Int, h: Int, widget: JSONObject?, meteo: JSONObject?, cal: Calendar, density: Float): Scene = TODO()
    fun frame(canvas: Canvas, scene: Scene, t: Float, keys: String? = null, ripples: List<FloatArray> = emptyList()) {}
}
