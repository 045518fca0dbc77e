/*
 * Fills 24-slot hourly arrays of steps, average heart rate and maximum heart rate for each of the
 * last days up to to. The metrics asked for depend on the permissions in granted. A single request
 * sliced into one-hour buckets returns the data, and each bucket is placed by its local date and
 * clock hour. Each day's arrays go under "hours" in its object in out, with JSON null for hours
 * that have no value.
 */
package ovh.ggboard.montre

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Hourly steps and heart rate (average and maximum) of the last days, at most
 *  7, read with one [AggregateGroupByDurationRequest] and stored as 24-slot
 *  arrays under each day's "hours". */
internal suspend fun collectHourlySummaries(
    granted: Set<String>,
    today: LocalDate,
    days: Int,
    client: HealthConnectClient,
    zone: ZoneId,
    to: Instant,
    out: LinkedHashMap<String, JSONObject>,
) {
    // one JSON array per slot row, empty hours as JSON null
    fun arr(values: Array<Any?>): JSONArray {
        val array = JSONArray()
        for (value in values) array.put(value ?: JSONObject.NULL)
        return array
    }

    // Only metrics whose records are granted are requested, and metrics that are not requested
    // come back as null in every bucket.
    val hourlyMetrics = mutableSetOf<AggregateMetric<*>>()
    if (HealthReader.can(granted, StepsRecord::class)) hourlyMetrics += StepsRecord.COUNT_TOTAL
    if (HealthReader.can(granted, HeartRateRecord::class)) {
        hourlyMetrics += HeartRateRecord.BPM_AVG
        hourlyMetrics += HeartRateRecord.BPM_MAX
    }
    // With neither permission there is nothing to request, and out is left unchanged.
    if (hourlyMetrics.isEmpty()) return
    // arrays indexed [metric][hour], metric: 0 = steps, 1 = hr avg, 2 = hr max
    val hours = LinkedHashMap<LocalDate, Array<Array<Any?>>>()
    // days is capped at 7, so with days = 3 and today the 10th, hourFrom is local midnight of the
    // 8th; days = 30 still reaches back only six days.
    val hourFrom = today.minusDays((minOf(days, 7) - 1).toLong()).atStartOfDay(zone).toInstant()
    val buckets = client.aggregateGroupByDuration(AggregateGroupByDurationRequest(
        metrics = hourlyMetrics,
        timeRangeFilter = TimeRangeFilter.between(hourFrom, to),
        timeRangeSlicer = Duration.ofHours(1)
    ))
    for (bucket in buckets) {
        val hour = HealthReader.collectLocal(zone, bucket.startTime)
        // Each date gets three rows of 24 nulls on its first bucket.
        val slots = hours.getOrPut(hour.toLocalDate()) { Array(3) { arrayOfNulls<Any>(24) } }
        val h = hour.hour
        // A missing result leaves its slot null, which arr later writes as JSON null.
        bucket.result[StepsRecord.COUNT_TOTAL]?.let { slots[0][h] = it }
        bucket.result[HeartRateRecord.BPM_AVG]?.let { slots[1][h] = it }
        bucket.result[HeartRateRecord.BPM_MAX]?.let { slots[2][h] = it }
    }
    // Only dates that received at least one bucket get an "hours" object.
    for ((day, slots) in hours) {
        HealthReader.collectDay(out, day).put("hours", JSONObject().apply {
            put("steps", arr(slots[0])); put("hr", arr(slots[1]))
            put("hrMax", arr(slots[2]))
        })
    }
}
