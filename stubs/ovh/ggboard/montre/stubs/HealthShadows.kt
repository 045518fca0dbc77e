/*
 * Stand-in for Health Connect, the system service (android.health.connect.HealthConnectManager),
 * under Robolectric. Three shadows, registered for the whole suite in robolectric.properties:
 * the manager itself, which keeps the platform records of the running Application (HealthStub's
 * store) and answers insertRecords, readRecords (sorted, paged with a token) and the three
 * aggregate calls with sums pro-rated by overlap and min/avg/max of the samples; SdkExtensions,
 * at extension level 13 as on an Android 15 phone (the background-read feature needs it). The
 * third, for ServiceManager, is HealthServiceManagerShadow.java.
 */
package ovh.ggboard.montre.stubs

import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import android.os.ext.SdkExtensions
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Le gestionnaire Health Connect : garde les enregistrements et calcule les agrégats. */
@Implements(value = HealthConnectManager::class, minSdk = 34)
class HealthConnectManagerShadow {

    @Implementation
    protected fun insertRecords(records: List<Record>, executor: Executor,
                                callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) =
        answer(executor, callback) {
            // Le service attribue un identifiant à chaque enregistrement reçu.
            records.forEach { it.metadata.id = UUID.randomUUID().toString() }
            HealthStub.records().addAll(records)
            InsertRecordsResponse(records)
        }

    @Implementation
    protected fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                           callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) =
        answer(executor, callback) {
            val r = request as? ReadRecordsRequestUsingFilters<T>
                ?: throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "lecture par id")
            val origins = r.dataOrigins.map { it.packageName }.toSet()
            // Le jeton de page porte le rang du premier enregistrement de la page suivante et le
            // sens du tri (une demande avec jeton n'a pas de sens à elle).
            val from = if (r.pageToken < 0) 0 else (r.pageToken / 2).toInt()
            val asc = if (r.pageToken < 0) r.isAscending else r.pageToken % 2 == 0L
            // Un enregistrement répond s'il commence (ou a lieu) dans [début, fin) du filtre.
            val all = HealthStub.records().filter { rec ->
                r.recordType.isInstance(rec) && (origins.isEmpty() || rec.metadata.dataOrigin.packageName in origins) &&
                    window(r.timeRangeFilter, offset(rec)).let { (s, e) -> start(rec) >= s && start(rec) < e }
            }.sortedBy { start(it) }.let { if (asc) it else it.reversed() }
            val page = all.drop(from).take(r.pageSize)
            val next = from + page.size
            @Suppress("UNCHECKED_CAST")
            ReadRecordsResponse(page as List<T>, if (next < all.size) next * 2L + (if (asc) 0 else 1) else -1L)
        }

    @Implementation
    protected fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor,
                                callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) =
        answer(executor, callback) {
            AggregateRecordsResponse<T>(results(request) { window(request.timeRangeFilter, offset(it)) })
        }

    @Implementation
    protected fun <T> aggregateGroupByDuration(
        request: AggregateRecordsRequest<T>, duration: Duration, executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException>,
    ) = answer(executor, callback) {
        val (from, to) = window(request.timeRangeFilter, ZoneId.systemDefault().rules.getOffset(Instant.now()))
        // Tranches [s, s + durée) ; seules celles qui contiennent des données sont rendues.
        generateSequence(from) { it + duration }.takeWhile { it < to }.mapNotNull { s ->
            val e = minOf(s + duration, to)
            results(request) { s to e }.takeIf { it.isNotEmpty() }?.let { AggregateRecordsGroupedByDurationResponse<T>(s, e, it) }
        }.toList()
    }

    @Implementation
    protected fun <T> aggregateGroupByPeriod(
        request: AggregateRecordsRequest<T>, period: Period, executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
    ) = answer(executor, callback) {
        val f = request.timeRangeFilter as? LocalTimeRangeFilter
            ?: throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "période sans heure locale")
        // Tranches en heure locale ; chaque enregistrement y est placé avec son propre décalage.
        generateSequence(f.startTime) { it + period }.takeWhile { it < f.endTime }.map { s ->
            val e = minOf(s + period, f.endTime)
            AggregateRecordsGroupedByPeriodResponse<T>(s, e, results(request) { s.toInstant(offset(it)) to e.toInstant(offset(it)) })
        }.toList()
    }

    private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, block: () -> R) {
        // Tout échec passe par onError, sinon l'appelant attendrait sans fin.
        val out = runCatching(block)
        executor.execute {
            out.fold({ callback.onResult(it) }, {
                callback.onError(it as? HealthConnectException
                    ?: HealthConnectException(HealthConnectException.ERROR_INTERNAL, it.toString()))
            })
        }
    }

    /** Un résultat par type demandé qui a des données, clé = identifiant du type. */
    private fun results(request: AggregateRecordsRequest<*>, win: (Record) -> Pair<Instant, Instant>): Map<Int, AggregateResult<*>> {
        val origins = request.dataOriginsFilters.map { it.packageName }.toSet()
        val recs = HealthStub.records().filter { origins.isEmpty() || it.metadata.dataOrigin.packageName in origins }
        val out = LinkedHashMap<Int, AggregateResult<*>>()
        for (t in request.aggregationTypes) compute(t, recs, win)?.let { out[t.aggregationTypeIdentifier] = it }
        return out
    }

    private fun compute(t: AggregationType<*>, recs: List<Record>, win: (Record) -> Pair<Instant, Instant>): AggregateResult<*>? {
        val used = ArrayList<Record>()
        val value: Double
        if (t.aggregateOperationType == AggregationType.SUM) {
            // Somme au prorata de la part de chaque enregistrement qui tombe dans la fenêtre.
            var sum = 0.0
            for (r in recs) {
                val v = summed(t, r) ?: continue
                val (ws, we) = win(r)
                val s = start(r); val e = end(r)
                val part = if (e == s) (if (s >= ws && s < we) 1.0 else 0.0)
                    else maxOf(0L, Duration.between(maxOf(s, ws), minOf(e, we)).toMillis()).toDouble() / Duration.between(s, e).toMillis()
                if (part > 0) { sum += v * part; used += r }
            }
            value = sum
        } else {
            // Minimum, moyenne ou maximum des échantillons pris dans la fenêtre.
            val values = ArrayList<Long>()
            for (r in recs) {
                val samples = samples(t, r) ?: continue
                val (ws, we) = win(r)
                val inside = samples.filter { (time, _) -> time >= ws && time < we }
                if (inside.isNotEmpty()) { values += inside.map { it.second }; used += r }
            }
            if (values.isEmpty()) return null
            value = when (t.aggregateOperationType) {
                AggregationType.MIN -> values.min().toDouble()
                AggregationType.MAX -> values.max().toDouble()
                else -> values.average()
            }
        }
        if (used.isEmpty()) return null
        val result: Any = when (t.aggregateResultClass) {
            Energy::class.java -> Energy.fromCalories(value)
            Length::class.java -> Length.fromMeters(value)
            else -> Math.round(value)
        }
        return AggregateResult(result).setZoneOffset(offset(used.first()))
            .setDataOrigins(used.map { it.metadata.dataOrigin.packageName }.distinct())
    }

    private fun summed(t: AggregationType<*>, r: Record): Double? = when {
        t == StepsRecord.STEPS_COUNT_TOTAL && r is StepsRecord -> r.count.toDouble()
        t == ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL && r is ActiveCaloriesBurnedRecord -> r.energy.inCalories
        t == TotalCaloriesBurnedRecord.ENERGY_TOTAL && r is TotalCaloriesBurnedRecord -> r.energy.inCalories
        t == DistanceRecord.DISTANCE_TOTAL && r is DistanceRecord -> r.distance.inMeters
        t.aggregateOperationType == AggregationType.SUM && t.applicableRecordTypeIds.contains(r.recordType) ->
            throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "agrégat $t")
        else -> null
    }

    private fun samples(t: AggregationType<*>, r: Record): List<Pair<Instant, Long>>? = when {
        r is HeartRateRecord && t in listOf(HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MAX) ->
            r.samples.map { it.time to it.beatsPerMinute }
        r is RestingHeartRateRecord && t in listOf(RestingHeartRateRecord.BPM_MIN, RestingHeartRateRecord.BPM_AVG, RestingHeartRateRecord.BPM_MAX) ->
            listOf(r.time to r.beatsPerMinute)
        t.applicableRecordTypeIds.contains(r.recordType) ->
            throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "agrégat $t")
        else -> null
    }

    private fun start(r: Record): Instant = if (r is IntervalRecord) r.startTime else (r as InstantRecord).time
    private fun end(r: Record): Instant = if (r is IntervalRecord) r.endTime else start(r)
    private fun offset(r: Record): ZoneOffset = if (r is IntervalRecord) r.startZoneOffset else (r as InstantRecord).zoneOffset

    /** Bornes d'un filtre en instants ; une heure locale se lit avec le décalage donné. */
    private fun window(f: TimeRangeFilter, off: ZoneOffset): Pair<Instant, Instant> = when (f) {
        is TimeInstantRangeFilter -> (f.startTime ?: Instant.MIN) to (f.endTime ?: Instant.MAX)
        is LocalTimeRangeFilter -> (f.startTime?.toInstant(off) ?: Instant.MIN) to (f.endTime?.toInstant(off) ?: Instant.MAX)
        else -> throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "filtre $f")
    }
}

/** Niveau des extensions du SDK, celui d'un téléphone sous Android 15. */
@Implements(value = SdkExtensions::class, minSdk = 30)
class HealthSdkExtensionsShadow {
    companion object {
        @JvmStatic @Implementation
        fun getExtensionVersion(extension: Int): Int = 13
    }
}
