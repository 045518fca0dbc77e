// SKELETON (to be written): signatures as the callers use them.
package ovh.ggboard.montre

import android.content.Context
import org.json.JSONObject

object Reminders {
    fun preview(ctx: Context): Pair<String?, List<String>> = null to emptyList()
    fun notifyFox(ctx: Context, labels: List<String>, msg: String?, url: String, id: Int) {}
    fun check(ctx: Context) {}
    fun watchNews(ctx: Context, prefs: Prefs, today: JSONObject?) {}
    fun notify(ctx: Context, id: Int, title: String, text: String, url: String) {}
}
