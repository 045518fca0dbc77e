/*
 * Builds one JSON entry per exercise session read between from and to, holding its local start
 * time, length, type, name and optional title. When the matching permission is in granted, it adds
 * calorie and heart-rate totals aggregated over that session's own time span. Entries are grouped
 * by local start date and then stored under "ex" in each day's object in out.
 */
package ovh.ggboard.montre

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Exercise sessions of the time range with consumed calories and average and
 *  maximum heart rate, attached to the day of their start. */
internal suspend fun collectExerciseSessions(
    granted: Set<String>,
    from: Instant,
    client: HealthConnectClient,
    to: Instant,
    zone: ZoneId,
    out: LinkedHashMap<String, JSONObject>,
) {
    // A LinkedHashMap keeps days in the order their first session is read, so HealthReader.collectDay is
    // called in that order.
    val byDay = LinkedHashMap<LocalDate, JSONArray>()
    for (session in HealthReader.collectRead(granted, client, from, to,
        ExerciseSessionRecord::class)) {
        val start = HealthReader.collectLocal(zone, session.startTime)
        val entry = JSONObject()
        entry.put("start", start.format(HealthReader.HM))
        // toMinutes truncates, so a session from 10:00:00 to 10:29:59 gives 29.
        entry.put("min", Duration.between(session.startTime, session.endTime).toMinutes())
        entry.put("type", session.exerciseType)
        entry.put("name", HealthReader.exerciseName(session.exerciseType))
        // Blank titles are skipped, and longer ones are cut to 60 characters.
        session.title?.takeIf { it.isNotBlank() }?.let { entry.put("title", it.take(60)) }
        if (HealthReader.can(granted, ActiveCaloriesBurnedRecord::class)) {
            // A failing aggregate call becomes null here, so the session only lacks "kcal" and the
            // rest of the loop goes on; 152.6 kcal is stored as 153.
            runCatching {
                client.aggregate(AggregateRequest(
                    setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL),
                    TimeRangeFilter.between(session.startTime, session.endTime)
                ))[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]
            }.getOrNull()?.let { kcal -> entry.put("kcal", Math.round(kcal.inKilocalories)) }
        }
        if (HealthReader.can(granted, HeartRateRecord::class)) {
            // Both heart-rate metrics come from one request, and each is stored only if it is
            // present in the result.
            runCatching {
                client.aggregate(AggregateRequest(
                    setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX),
                    TimeRangeFilter.between(session.startTime, session.endTime)))
            }.getOrNull()?.let { hrm ->
                hrm[HeartRateRecord.BPM_AVG]?.let { entry.put("hrAvg", it) }
                hrm[HeartRateRecord.BPM_MAX]?.let { entry.put("hrMax", it) }
            }
        }
        // A session from 23:50 to 00:30 is filed under the earlier date, because only its start is
        // used.
        byDay.getOrPut(start.toLocalDate()) { JSONArray() }.put(entry)
    }
    for ((day, sessions) in byDay) HealthReader.collectDay(out, day).put("ex", sessions)
}
