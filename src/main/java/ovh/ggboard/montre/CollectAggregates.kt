/*
 * Turns Health Connect daily aggregates into per-day JSON fields. A set of metrics is built, with
 * each one added only when HealthReader.can approves its record type. One request then covers
 * every calendar day from first to today. Each returned bucket is written, metric by metric, into
 * the day object that collectDay picks from out. Metrics that were not requested, or that have no
 * value in a bucket, leave their key unset for that day.
 */
package ovh.ggboard.montre

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.json.JSONObject
import java.time.LocalDate
import java.time.Period
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Agrégats journaliers via aggregateGroupByPeriod : pas, calories actives / totales,
 * distance, min/moy/max cardiaque et fréquence au repos. Chaque métrique n'est
 * demandée que si la permission correspondante a été accordée.
 */
internal suspend fun collectAggregates(
    granted: Set<String>,
    client: HealthConnectClient,
    first: LocalDate,
    today: LocalDate,
    out: LinkedHashMap<String, JSONObject>,
) {
    // A LinkedHashSet keeps insertion order and absorbs repeats. The heart-rate block adds three
    // metrics at once.
    val metrics = LinkedHashSet<AggregateMetric<*>>()
    if (HealthReader.can(granted, StepsRecord::class)) metrics += StepsRecord.COUNT_TOTAL
    if (HealthReader.can(granted, ActiveCaloriesBurnedRecord::class)) metrics += ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
    if (HealthReader.can(granted, TotalCaloriesBurnedRecord::class)) metrics += TotalCaloriesBurnedRecord.ENERGY_TOTAL
    if (HealthReader.can(granted, DistanceRecord::class)) metrics += DistanceRecord.DISTANCE_TOTAL
    if (HealthReader.can(granted, HeartRateRecord::class)) {
        metrics += HeartRateRecord.BPM_AVG
        metrics += HeartRateRecord.BPM_MIN
        metrics += HeartRateRecord.BPM_MAX
    }
    if (HealthReader.can(granted, RestingHeartRateRecord::class)) metrics += RestingHeartRateRecord.BPM_AVG
    // With nothing permitted, the function returns before any client call and out is left
    // untouched.
    if (metrics.isEmpty()) return

    // The range runs from midnight of first to midnight after today, in local date-time, and
    // Period.ofDays(1) splits it into calendar days. For example, first set two days before today
    // gives three one-day buckets.
    val agg = client.aggregateGroupByPeriod(
        AggregateGroupByPeriodRequest(
            metrics,
            TimeRangeFilter.between(first.atStartOfDay(), today.plusDays(1).atStartOfDay()),
            Period.ofDays(1),
        )
    )
    for (bucket in agg) {
        // The bucket's local start time names the day, so each day key comes from where its bucket
        // begins.
        val day = bucket.startTime.toLocalDate()
        val dj = HealthReader.collectDay(out, day)
        // Every read is null-safe, so a metric that is missing from the bucket adds no key rather
        // than a null or zero.
        bucket.result[StepsRecord.COUNT_TOTAL]?.let { dj.put("steps", it) }
        // Math.round on a Double yields a Long, so 412.6 kcal is stored as 413.
        bucket.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { dj.put("kcal", Math.round(it.inKilocalories)) }
        bucket.result[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let { dj.put("kcalTotal", Math.round(it.inKilocalories)) }
        // Distance is stored in whole meters, so 5234.4 m is stored as 5234.
        bucket.result[DistanceRecord.DISTANCE_TOTAL]?.let { dj.put("dist", Math.round(it.inMeters)) }
        bucket.result[HeartRateRecord.BPM_AVG]?.let { dj.put("hrAvg", it) }
        bucket.result[HeartRateRecord.BPM_MIN]?.let { dj.put("hrMin", it) }
        bucket.result[HeartRateRecord.BPM_MAX]?.let { dj.put("hrMax", it) }
        bucket.result[RestingHeartRateRecord.BPM_AVG]?.let { dj.put("rhr", it) }
    }
}
