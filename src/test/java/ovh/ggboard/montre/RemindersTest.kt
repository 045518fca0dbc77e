// The coach's notifications: the moments, the Saturday review, "le paf", the settings-screen preview.
package ovh.ggboard.montre

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.view.View
import android.view.ViewGroup
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.ggboard.montre.stubs.SiteStub

/**
 * Each test sets the clock through at() and the cached widget data through widget(), calls
 * Reminders and reads notifications by id: 1 morning, 2 session, 3 evening, 4 weekly review, 5
 * watch news, 6 the settings notice and 9 the preview.
 */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use reads the current NotificationManager and its shadow.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    private val site = "https://gg.example/"

    @Before fun setUp() {
        // Granted before each test; the last test shows that without it nothing is posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The tap target expected below is this address without its api/health.php part.
        Prefs(app).url = site + "api/health.php"
    }

    /** Tuesday 6 May 2025 at [h] h [m] (or another day of May). */
    private fun at(h: Int, m: Int = 0, day: Int = 6) = Calendar.getInstance().apply { set(2025, Calendar.MAY, day, h, m, 0) }

    /** Widget data as the site sends it. */
    private fun json(got: Int = 20, done: Boolean = false, week: Int = 2, soir: Boolean = false) =
        JSONObject("""{"protein":{"got":$got,"target":140},"kcal":{"got":900,"target":2300},
            "meals":{"pdj":true,"midi":false,"soir":$soir},"session":{"name":"Pecs-dos","done":$done,"week":$week,"target":4},
            "days":[{"on":true},{"on":true},{"on":false},{"on":true},{"on":false},{"on":false},{"on":false}],
            "scores":{"global":{"s":71}},"watch":{"steps":4200}}""")

    /** That data cached as fetched at [now]. */
    private fun widget(now: Calendar, got: Int = 20, done: Boolean = false, week: Int = 2, soir: Boolean = false) =
        WidgetData.save(app, json(got, done, week, soir).put("fetched", now.timeInMillis))

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /**
     * The PendingIntent's saved intent shows where a tap would lead.
     */
    private fun tap(n: Notification): Intent = shadowOf(n.contentIntent).savedIntent

    @Test fun morningProteinPostsWithTheSiteAsTapTarget() {
        val now = at(9, 30)
        widget(now)
        Reminders.check(app, now)
        val n = nm.getNotification(1)
        assertEquals("🦊 Protéines", title(n))
        // 60 g is the 120 g still missing (140 - 20) split between lunch and dinner.
        assertEquals("Protéines : 20 / 140 g. Vise 60 g à midi et autant au dîner.", text(n))
        assertEquals(Intent.ACTION_VIEW, tap(n).action)
        assertEquals(site, tap(n).dataString)
    }

    @Test fun momentWindowsAndOncePerDay() {
        widget(at(9))
        Reminders.check(app, at(7, 59))                 // avant la fenêtre du matin
        Reminders.check(app, at(12, 30))                // entre deux moments
        assertEquals(0, nm.size())
        // 11:45 falls inside the morning window, so the data fetched at 9:00 produces the morning
        // message.
        Reminders.check(app, at(11, 45))
        assertEquals("Protéines : 20 / 140 g. Vise 60 g à midi et autant au dîner.", text(nm.getNotification(1)))
        manager.cancelAll()
        widget(at(11, 50), got = 10)
        Reminders.check(app, at(11, 50))                // même moment, même jour : une fois
        // The morning moment is already used for the day, so new data with got = 10 still posts
        // nothing.
        assertEquals(0, nm.size())

        widget(at(17), got = 90)
        Reminders.check(app, at(17))
        assertEquals("🦊 Séance", title(nm.getNotification(2)))
        assertEquals("Séance du jour : Pecs-dos. 2 / 4 cette semaine : celle-ci compte.", text(nm.getNotification(2)))
        Reminders.check(app, at(21, 10))
        assertEquals("🦊 Repas · Protéines", title(nm.getNotification(3)))
        // Lunch and dinner are missing from the meals flags and 140 - 90 = 50 g gives the protein
        // line; both reasons share one notification with a joined title.
        assertEquals("Pas encore noté : midi, dîner.\nIl manque 50 g de protéines (90 / 140 g).", text(nm.getNotification(3)))
        manager.cancelAll()
        Reminders.check(app, at(18, 45))                // déjà posté
        assertEquals(0, nm.size())

        widget(at(9, day = 7))                          // le lendemain, le matin repart
        Reminders.check(app, at(9, day = 7))
        assertEquals(1, nm.size())
        manager.cancelAll()
        Reminders.check(app, at(23, 0, day = 7))        // après la fenêtre du soir
        // Day 7's evening message never fired, yet 23:00 is past its window, so the missed moment
        // is not caught up.
        assertEquals(0, nm.size())
    }

    @Test fun saturdayReviewAndSundayCatchUp() {
        widget(at(18, day = 10))                        // samedi 10 mai
        Reminders.check(app, at(17, 0, day = 10))
        assertNull(nm.getNotification(4))
        // 17:00 was too early; 18:05 is within the Saturday review window.
        Reminders.check(app, at(18, 5, day = 10))
        val n = nm.getNotification(4)
        assertEquals("🦊 Bilan de la semaine", title(n))
        // 3 / 7 counts the entries with on = true in the seven-day array; 2 / 4 and 71 come from
        // session.week, session.target and scores.global.s.
        assertEquals("Séances : 2 / 4 cette semaine.\nJours cochés : 3 / 7.\nScore global : 71.", text(n))
        manager.cancelAll()
        widget(at(8, day = 11))
        Reminders.check(app, at(8, day = 11))           // déjà fait samedi
        assertNull(nm.getNotification(4))

        widget(at(8, day = 18))                         // dimanche 18 : samedi 17 manqué
        Reminders.check(app, at(10, 0, day = 18))
        // A missed Saturday is caught up only in a Sunday morning window that 10:00 falls outside,
        // while 8:00 is inside.
        assertNull(nm.getNotification(4))
        Reminders.check(app, at(8, day = 18))
        assertEquals("🦊 Bilan de la semaine", title(nm.getNotification(4)))
    }

    @Test fun watchNewsAnnouncesEachSessionOnce() {
        val now = at(19)
        val day = JSONObject("""{"steps":9000,"ex":[{"start":"07:10","min":35,"type":79,"name":"Marche"}]}""")
        widget(now)
        WidgetData.save(app, WidgetData.cached(app)!!.put("trophy", "Semaine parfaite"))
        // watchNews takes the day's watch summary directly; the cached widget's trophy is added as
        // a second line.
        Reminders.watchNews(app, Prefs(app), day, now)
        assertEquals("🚶 Marche de 35 min à 07:10\n🏆 Trophée : Semaine parfaite", text(nm.getNotification(5)))
        manager.cancelAll()
        day.getJSONArray("ex").put(JSONObject("""{"start":"18:00","min":52,"type":70,"name":"Musculation","kcal":310,"hrAvg":121}"""))
        // Only the newly added Musculation session is announced, since the 07:10 walk was already
        // told; the emoji follows the type number.
        Reminders.watchNews(app, Prefs(app), day, now)
        assertEquals("💪 Musculation vue par la montre à 18:00 : 52 min, 310 kcal, pouls moyen 121", text(nm.getNotification(5)))
        assertEquals(site, tap(nm.getNotification(5)).dataString)
        manager.cancelAll()
        // Same sessions a third time: nothing new, nothing posted.
        Reminders.watchNews(app, Prefs(app), day, now)
        assertEquals(0, nm.size())
        // La séance vue par la montre vaut séance faite pour le moment de 17 h.
        widget(at(17, day = 6))
        Reminders.check(app, at(17, day = 6))
        assertEquals(0, nm.size())
    }

    @Test fun previewButtonPostsTheCoachMessage() = SiteStub().use { site ->
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // point(app) makes the stub the configured site, which is why the tap target is its url
        // plus a slash.
        site.point(app)
        site.widget = json()                            // rien en cache : le coach lit le site
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun find(v: View): Button? = if (v is Button && v.text == "Recevoir le message maintenant") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(a.window.decorView)!!.performClick()
        // The message is built off the main thread; this polls up to 200 times, 10 ms apart,
        // idling the main looper until a notification appears.
        for (i in 0 until 200) { shadowOf(Looper.getMainLooper()).idle(); if (nm.size() > 0) break; Thread.sleep(10) }
        val n = nm.getNotification(9)
        // preview returns a pair whose first part is the message text, the same text the button
        // posts.
        assertEquals(Reminders.preview(app).first, text(n))
        assertEquals(site.url + "/", tap(n).dataString)
    }

    @Test fun settingsNoticeSwitchesAndNothingToSay() {
        // An address ending in __settings__ turns the tap into an explicit intent for MainActivity
        // instead of a web page.
        Reminders.notify(app, 6, "GG Board 2.20 est prête", "Nouvelle version.", "https://gg.example/__settings__")
        assertEquals(MainActivity::class.java.name, tap(nm.getNotification(6)).component!!.className)
        manager.cancelAll()

        widget(at(9), got = 130, done = true, soir = true)   // protéines presque là, séance faite
        // With 130 of 140 g, the session done and dinner noted, neither 9:00 nor 17:00 has
        // anything to say.
        for (h in listOf(9, 17)) Reminders.check(app, at(h))
        // Week 4 of a target of 4, with all three meals noted, leaves the evening silent too.
        widget(at(21), got = 130, soir = true, week = 4)     // objectif de la semaine atteint
        WidgetData.save(app, WidgetData.cached(app)!!.put("meals", JSONObject("""{"pdj":true,"midi":true,"soir":true}""")))
        Reminders.check(app, at(17)); Reminders.check(app, at(21))
        assertEquals(0, nm.size())
        // An empty preview is a null message with an empty list.
        assertEquals(null to emptyList<String>(), Reminders.preview(app, at(21)))

        widget(at(9, day = 5))                               // données de la veille : rien
        // Data fetched on day 5 is not used for a check on day 6.
        Reminders.check(app, at(9))
        // Each switch silences its own path: remindFox the daily moments, remindBilan the Saturday
        // review, notifyWatch the watch news.
        Prefs(app).remindFox = false; Prefs(app).remindBilan = false; Prefs(app).notifyWatch = false
        widget(at(9))
        Reminders.check(app, at(9)); Reminders.check(app, at(18, day = 10))
        Reminders.watchNews(app, Prefs(app), JSONObject("""{"ex":[{"start":"08:00","min":30,"type":79}]}"""), at(9))
        assertEquals(0, nm.size())
        Prefs(app).remindFox = true
        // Turning remindFox back on does not help once the notification permission is denied.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Reminders.check(app, at(9))
        assertEquals(0, nm.size())
    }
}
