/*
 * The coach's notifications. check posts, each at most once a day, three moments computed at that
 * moment from the site's widget data, fetched then through WidgetData.refresh (its cache when the
 * site can't be reached), and from today's synced health day:
 * before noon the protein to aim for, about 17 h the session when it still counts for the week,
 * before bed the meals and protein still missing; plus the Saturday review with its Sunday
 * 7 h-10 h catch-up. Nothing useful to say means no notification. preview gives the message of
 * the current moment for the settings screen's button. watchNews keeps today's synced day and
 * announces each new walk, watch session or trophy once. notify posts on the app's one channel; a
 * url ending in "/__settings__" opens the settings screen instead of the site.
 */
package ovh.ggboard.montre

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Le coach : trois moments par jour, le bilan du samedi et « le paf » après la synchro. */
object Reminders {

    private const val CHANNEL = "coach"
    private const val PREF = "ggcoach"
    /** Code d'activité Health Connect de la marche (EXERCISE_TYPE_WALKING). */
    private const val WALK = 79
    /** En dessous de cet écart (g), les protéines ne valent pas un message. */
    private const val FAR = 20

    /** Un moment : heures [from, to[ où check le poste, id de sa notification. */
    private enum class Moment(val from: Int, val to: Int, val id: Int) {
        MATIN(8, 12, 1), SEANCE(17, 19, 2), SOIR(21, 23, 3)
    }

    /** Message du moment courant (avant midi, puis la séance jusqu'à 19 h, puis le soir) : (texte ou null, libellés). */
    fun preview(ctx: Context, now: Calendar = Calendar.getInstance()): Pair<String?, List<String>> {
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = if (h < 12) Moment.MATIN else if (h < 19) Moment.SEANCE else Moment.SOIR
        return message(m, data(ctx, now), today(ctx, now))
    }

    /** Poste le message du coach (titre fait des libellés) ; rien si msg est null. true si posté. */
    fun notifyFox(ctx: Context, labels: List<String>, msg: String?, url: String, id: Int): Boolean =
        msg != null && notify(ctx, id, "🦊 " + labels.joinToString(" · ").ifEmpty { "Le coach" }, msg, url)

    /** Après chaque synchro de fond : le moment de l'heure et le bilan, chacun une fois. */
    fun check(ctx: Context, now: Calendar = Calendar.getInstance()) {
        val prefs = Prefs(ctx)
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val date = date(now)
        val h = now.get(Calendar.HOUR_OF_DAY)
        val root = Updater.base(prefs) + "/"
        val data by lazy { data(ctx, now) }
        if (prefs.remindFox) Moment.entries.firstOrNull { h >= it.from && h < it.to }?.let { m ->
            if (sp.getString(m.name, "") != date) {
                val (msg, labels) = message(m, data, today(ctx, now))
                if (notifyFox(ctx, labels, msg, root, m.id)) sp.edit().putString(m.name, date).apply()
            }
        }
        if (!prefs.remindBilan) return
        // Le bilan est rangé sous la date du samedi : dès 18 h ce jour-là, sinon dimanche 7 h - 10 h.
        val dow = now.get(Calendar.DAY_OF_WEEK)
        val saturday = when {
            dow == Calendar.SATURDAY && h >= 18 -> date
            dow == Calendar.SUNDAY && h in 7..9 -> date((now.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) })
            else -> return
        }
        if (sp.getString("bilan", "") == saturday) return
        val d = data ?: return
        val se = d.optJSONObject("session")
        val days = d.optJSONArray("days")
        val lines = mutableListOf<String>()
        if (se != null) lines += "Séances : ${se.optInt("week")} / ${se.optInt("target", 5)} cette semaine."
        if (days != null) lines += "Jours cochés : ${(0 until days.length()).count { days.optJSONObject(it)?.optBoolean("on") == true }} / ${days.length()}."
        d.optJSONObject("scores")?.optJSONObject("global")?.takeIf { it.has("s") }
            ?.let { lines += "Score global : ${it.optInt("s")}." }
        if (lines.isNotEmpty() && notifyFox(ctx, listOf("Bilan de la semaine"), lines.joinToString("\n"), root, 4))
            sp.edit().putString("bilan", saturday).apply()
    }

    /**
     * Après une synchro réussie : garde le jour synchronisé (pour les moments) et, si « le paf »
     * est activé, annonce une fois chaque marche, séance vue par la montre et trophée du jour.
     */
    fun watchNews(ctx: Context, prefs: Prefs, today: JSONObject?, now: Calendar = Calendar.getInstance()) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val date = date(now)
        if (today != null) sp.edit().putString("day", today.toString()).putString("dayDate", date).apply()
        if (!prefs.notifyWatch) return
        // Seules les annonces du jour sont gardées : la clé commence par la date.
        val seen = sp.getStringSet("news", emptySet())!!.filter { it.startsWith(date) }.toMutableSet()
        val lines = mutableListOf<String>()
        val ex = today?.optJSONArray("ex")
        for (i in 0 until (ex?.length() ?: 0)) {
            val e = ex!!.optJSONObject(i) ?: continue
            val start = e.optString("start")
            if (!seen.add("$date ex $start ${e.optInt("type")}")) continue
            lines += if (e.optInt("type") == WALK) "🚶 Marche de ${e.optInt("min")} min à $start"
            else "💪 ${e.optString("name")} vue par la montre à $start : ${e.optInt("min")} min" +
                (if (e.has("kcal")) ", ${e.optInt("kcal")} kcal" else "") +
                (if (e.has("hrAvg")) ", pouls moyen ${e.optInt("hrAvg")}" else "")
        }
        data(ctx, now)?.optString("trophy")?.takeIf { it.isNotBlank() && it != "null" }?.let {
            if (seen.add("$date trophée $it")) lines += "🏆 Trophée : $it"
        }
        if (lines.isNotEmpty() && notify(ctx, 5, "Bien joué !", lines.joinToString("\n"), Updater.base(prefs) + "/"))
            sp.edit().putStringSet("news", seen).apply()
    }

    /**
     * Poste une notification qui ouvre [url] ; une url finissant par "/__settings__" ouvre les
     * réglages de l'appli. Rien sans la permission de notifier (Android 13+). true si posté.
     */
    fun notify(ctx: Context, id: Int, title: String, text: String, url: String): Boolean {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "GG Board", NotificationManager.IMPORTANCE_DEFAULT))
        val open = if (url.endsWith("/__settings__")) Intent(ctx, MainActivity::class.java)
                   else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val pi = PendingIntent.getActivity(ctx, id, open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(id, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title).setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi).setAutoCancel(true).build())
        return true
    }

    /** Texte et libellés d'un moment ; (null, vide) quand il n'y a rien d'utile à dire. */
    private fun message(m: Moment, d: JSONObject?, day: JSONObject?): Pair<String?, List<String>> {
        d ?: return null to emptyList()
        val lines = mutableListOf<String>()
        val labels = mutableListOf<String>()
        val p = d.optJSONObject("protein")
        val got = p?.optInt("got") ?: 0
        val left = (p?.optInt("target") ?: 0) - got
        val meals = d.optJSONObject("meals")
        when (m) {
            Moment.MATIN -> if (p != null && left >= FAR) {
                // Ce qui reste se répartit sur le midi et le dîner pas encore notés.
                val n = listOf("midi", "soir").count { meals?.optBoolean(it) != true }.coerceAtLeast(1)
                labels += "Protéines"
                lines += "Protéines : $got / ${got + left} g. Vise ${(left + n - 1) / n} g" +
                    (if (n > 1) " à midi et autant au dîner." else " au prochain repas.")
            }
            Moment.SEANCE -> {
                val se = d.optJSONObject("session")
                // Une séance de la montre aujourd'hui (hors marche) vaut séance faite.
                val ex = day?.optJSONArray("ex")
                val seen = ex != null && (0 until ex.length()).any { ex.optJSONObject(it)?.optInt("type") != WALK }
                val week = se?.optInt("week") ?: 0
                val target = se?.optInt("target", 5) ?: 0
                if (se != null && !se.optBoolean("done") && !seen && week < target) {
                    labels += "Séance"
                    lines += "Séance du jour : ${se.optString("name").ifBlank { "à faire" }}. " +
                        "$week / $target cette semaine : celle-ci compte."
                }
            }
            Moment.SOIR -> {
                val missing = if (meals == null) emptyList()
                    else listOf("pdj" to "petit-déj", "midi" to "midi", "soir" to "dîner")
                        .filter { !meals.optBoolean(it.first) }.map { it.second }
                if (missing.isNotEmpty()) { labels += "Repas"; lines += "Pas encore noté : ${missing.joinToString(", ")}." }
                if (p != null && left >= FAR) { labels += "Protéines"; lines += "Il manque $left g de protéines ($got / ${got + left} g)." }
            }
        }
        return (if (lines.isEmpty()) null else lines.joinToString("\n")) to labels
    }

    /** Données du widget rapportées du site à l'instant (le cache s'il ne répond pas), seulement si elles sont d'aujourd'hui. */
    private fun data(ctx: Context, now: Calendar): JSONObject? =
        runBlocking { WidgetData.refresh(ctx) }?.takeIf { it.has("fetched") && date(now.clone() as Calendar, it.optLong("fetched")) == date(now) }

    /** Le jour synchronisé gardé par watchNews, s'il est d'aujourd'hui. */
    private fun today(ctx: Context, now: Calendar): JSONObject? {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (sp.getString("dayDate", "") != date(now)) return null
        return runCatching { JSONObject(sp.getString("day", null)!!) }.getOrNull()
    }

    /** yyyy-MM-dd du calendrier (ou de [ms] dans son fuseau). */
    private fun date(c: Calendar, ms: Long? = null): String {
        if (ms != null) c.timeInMillis = ms
        return "%tF".format(c)
    }
}
