/*
 * Seeds the Health Connect stub with sleep, weight and oxygen records, runs HealthReader.collect
 * over three days and checks the per-date JSON under "days", plus the "sleepDebug" line naming the
 * kept sleep source. Seed strings give each time as a day offset from today and a clock time, so
 * "-1 23:00" is yesterday at 23:00.
 */
package ovh.ggboard.montre

import androidx.health.connect.client.HealthConnectClient
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ovh.ggboard.montre.stubs.HealthStub

@RunWith(RobolectricTestRunner::class)
class HealthReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * HealthStub.evening() returns a time zone that tearDown sets back as the default after each
     * test.
     */
    private val zone = HealthStub.evening()

    @After fun tearDown() = TimeZone.setDefault(zone)

    private fun seed(vararg r: String) = HealthStub.seed(app, JSONObject("""{"records":[${r.joinToString(",")}]}"""))
    private fun sleep(origin: String, start: String, end: String) =
        """{"type":"sleep","origin":"$origin","start":"$start","end":"$end"}"""
    /**
     * The last argument asks for three days, which is why only today and the two days before it
     * can appear in the output.
     */
    private fun collect() = runBlocking { HealthReader.collect(HealthConnectClient.getOrCreate(app), HealthReader.READ, 3) }
    /**
     * Gives null when that date has no entry; keys are ISO dates, d days before today.
     */
    private fun day(out: JSONObject, d: Long) = out.getJSONObject("days").optJSONObject(LocalDate.now().minusDays(d).toString())

    @Test fun sleepKeepsOneSourceDropsOverlapsAndCountsForTheWakeDate() {
        seed(sleep("com.a", "-1 23:00", "0 07:00"), sleep("com.a", "0 06:00", "0 09:20"), sleep("com.a", "-1 21:50", "-1 23:35"),
            sleep("com.a", "0 13:00", "0 13:14"), sleep("com.a", "-2 20:00", "-2 23:30"), sleep("com.a", "-3 22:00", "-2 06:00"),
            sleep("com.a", "-4 23:00", "-3 07:00"), sleep("com.b", "-1 22:00", "0 07:30"))
        // Today's kept com.a sessions add up as 480 min (23:00-07:00) plus 200 min (06:00-09:20) =
        // 680; the 21:50 session is not added, since the start stays 23:00.
        var out = collect()
        // com.a has the longest total; 06:00-09:20 overlaps the night by 30 %, 21:50-23:35 by 33 %,
        // and 14 minutes are too short.
        assertEquals("""{"min":680,"start":"23:00","end":"09:20","awake":0}""", day(out, 0).getJSONObject("sleep").toString())
        // Ending at 23:30, a session belongs to the next day; one waking before the window is left out.
        assertEquals(210, day(out, 1).getJSONObject("sleep").getInt("min"))
        // 22:00 on day -3 to 06:00 on day -2 is 480 min, counted for its wake date, two days back.
        assertEquals(480, day(out, 2).getJSONObject("sleep").getInt("min"))
        assertEquals(3, out.getJSONObject("days").length())
        // The debug line names the kept source by the last part of its package, so com.a shows as
        // a.
        assertTrue(out.getString("sleepDebug").endsWith("→ gardé : a"))
        seed(sleep("com.sec.android.app.shealth", "0 01:00", "0 05:00"))
        out = collect()
        assertEquals(240, day(out, 0).getJSONObject("sleep").getInt("min"))
        assertEquals(null, day(out, 1))
        assertTrue(out.getString("sleepDebug").endsWith("→ gardé : shealth"))
    }

    @Test fun bodyKeepsTheLatestOfTheDayAndSpo2TheAverage() {
        seed("""{"type":"weight","time":"-1 07:00","kg":80.04}""", """{"type":"weight","time":"-1 21:00","kg":79.46}""",
            """{"type":"weight","time":"-1 12:00","kg":81}""", """{"type":"oxygenSaturation","time":"-1 03:00","percent":96}""",
            """{"type":"oxygenSaturation","time":"-1 05:00","percent":99}""", """{"type":"oxygenSaturation","time":"-2 04:00","percent":95}""")
        val out = collect()
        // Weights are seeded out of time order and the 21:00 reading is kept, 79.46 written as
        // 79.5; the spo2 readings 96 and 99 average 97.5, written as 98.
        assertEquals("""{"kg":79.5,"spo2":98}""", day(out, 1).toString())
        assertEquals(95.0, day(out, 2).getDouble("spo2"), 0.0)
        assertFalse(day(out, 2).has("kg"))
    }
}
