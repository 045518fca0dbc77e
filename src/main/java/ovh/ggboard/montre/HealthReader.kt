/*
 * Reads a fixed list of Health Connect record types for the last N local calendar days and folds
 * them into one JSON object keyed by ISO date. collect works out the day window in the device
 * zone, then runs each section in turn. Every section writes into the shared byDay map through
 * collectDay and records any exception as a short string in errors instead of aborting. Record
 * reads go through collectRead, which skips types without a granted read permission and follows
 * page tokens to the end. Per-day values are either the latest sample or the mean, rounded by
 * round, and only days holding at least one value reach the output.
 */
package ovh.ggboard.montre

import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.pow
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collecte les données Health Connect → JSON v1. Tout est best-effort : chaque section
 * est lue dans son propre try/catch (une erreur est notée dans "errors" sans avorter
 * le reste).
 */
object HealthReader {

    // Types lus.
    private val TYPES: List<KClass<out Record>> = listOf(
        StepsRecord::class,
        SleepSessionRecord::class,
        HeartRateRecord::class,
        RestingHeartRateRecord::class,
        HeartRateVariabilityRmssdRecord::class,
        ActiveCaloriesBurnedRecord::class,
        TotalCaloriesBurnedRecord::class,
        DistanceRecord::class,
        ExerciseSessionRecord::class,
        WeightRecord::class,
        BodyFatRecord::class,
        LeanBodyMassRecord::class,
        BasalMetabolicRateRecord::class,
        Vo2MaxRecord::class,
        OxygenSaturationRecord::class,
    )

    /** Permissions de lecture cibles (une par type). */
    val READ: Set<String> = TYPES.map { HealthPermission.getReadPermission(it) }.toSet()
    /**
     * These two strings are not tied to any record type, so can never checks them; they widen ALL,
     * the set of permissions to request, and the settings screen shows whether each is granted.
     */
    const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
    const val HISTORY = "android.permission.health.READ_HEALTH_DATA_HISTORY"
    /** Permissions de lecture + arrière-plan + historique. */
    val ALL: Set<String> = READ + BACKGROUND + HISTORY

    /**
     * A type counts as readable only when its exact read-permission string is in granted;
     * collectRead relies on this to return nothing instead of calling the client.
     */
    internal fun can(granted: Set<String>, t: KClass<out Record>) =
        HealthPermission.getReadPermission(t) in granted

    /** Construit le payload JSON v1 sur les [days] derniers jours (fuseau de l'appareil). */
    suspend fun collect(
        client: HealthConnectClient,
        granted: Set<String>,
        days: Int,
    ): JSONObject {
        // All day bucketing uses this one zone, so dates in the payload are local calendar days;
        // for example, days = 7 with today the 10th gives from = the 4th, seven inclusive days.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val from = today.minusDays((days - 1).toLong())
        // Keyed by LocalDate.toString() (yyyy-MM-dd) and shared by every section through
        // collectDay; insertion order does not matter because keys are sorted at output.
        val byDay = LinkedHashMap<String, JSONObject>()
        val errors = JSONArray()
        // Filled only through the callback passed to collectSleep, and emitted only when
        // non-empty.
        var sleepDebug = ""

        // Each error entry is "label: ExceptionClass message", cut to 160 characters; a failing
        // section leaves whatever it already wrote in byDay and the later sections still run.
        suspend fun safe(label: String, block: suspend () -> Unit) {
            try { block() } catch (e: Exception) {
                errors.put("$label: ${e.javaClass.simpleName} ${e.message.orEmpty()}".take(160))
            }
        }

        // ---- TOTAUX / JOUR ----
        safe("totaux") {
            collectAggregates(granted, client, from, today, byDay)
        }

        // ---- SOMMEIL ----
        val startInstant = from.atStartOfDay(zone).toInstant()
        // Start of the day after today, so the window covers today in full; using atStartOfDay
        // keeps the bounds on local midnights.
        val endInstant = today.plusDays(1).atStartOfDay(zone).toInstant()
        safe("sommeil") {
            // The lambda lets collectSleep set the local var sleepDebug, which is read back when
            // the output is built.
            collectSleep(startInstant, { sleepDebug = it }, from, today, granted, client, endInstant, zone, byDay)
        }

        // ---- SÉANCES ----
        safe("seances") { collectExerciseSessions(granted, startInstant, client, endInstant, zone, byDay) }

        // ---- HEURES ----
        safe("heures") { collectHourlySummaries(granted, today, days, client, zone, endInstant, byDay) }

        // ---- COMPOSITION / RÉCUP (dernier ou moyenne par jour) ----
        collectLastOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, WeightRecord::class, "kg", { it.time }, { it.weight.inKilograms }, 1)
        // These calls need no safe wrapper: each one catches its own errors through collectSafe,
        // using the JSON key as the error label. The last argument sets the decimals kept, for
        // example 1 for kilograms and 0 for kcal/day.
        collectLastOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, BodyFatRecord::class, "fat", { it.time }, { it.percentage.value }, 1)
        collectLastOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, LeanBodyMassRecord::class, "lean", { it.time }, { it.mass.inKilograms }, 1)
        collectLastOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, BasalMetabolicRateRecord::class, "bmr", { it.time }, { it.basalMetabolicRate.inKilocaloriesPerDay }, 0)
        collectLastOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, Vo2MaxRecord::class, "vo2", { it.time }, { it.vo2MillilitersPerMinuteKilogram }, 1)
        // SpO2 and HRV are averaged over all samples of the day, whereas the body-composition
        // values above keep only the latest sample.
        collectAvgOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, OxygenSaturationRecord::class, "spo2", { it.time }, { it.percentage.value }, 0)
        collectAvgOfDay(granted, client, startInstant, endInstant, zone, byDay, errors, HeartRateVariabilityRmssdRecord::class, "hrv", { it.time }, { it.heartRateVariabilityMillis }, 0)

        // ---- JSON de sortie ----
        val daysObj = JSONObject()
        // ISO date strings sort lexically in date order. Days whose object stayed empty are
        // dropped, and the lookup cannot miss because the key comes from the map's own key set.
        for (d in byDay.keys.sorted()) if (byDay[d]!!.length() > 0) daysObj.put(d, byDay[d])
        val out = JSONObject()
        out.put("v", 1)
        out.put("app", "2.19")
        out.put("device", Build.MANUFACTURER + " " + Build.MODEL)
        out.put("tz", zone.id)
        // Epoch milliseconds at build time; "range" below holds the inclusive first and last dates
        // as ISO strings.
        out.put("at", System.currentTimeMillis())
        out.put("range", JSONArray().put(from.toString()).put(today.toString()))
        out.put("days", daysObj)
        // Capped at 400 characters to bound the payload size.
        if (sleepDebug.isNotEmpty()) out.put("sleepDebug", sleepDebug.take(400))
        if (errors.length() > 0) out.put("errors", errors)
        return out
    }

    /**
     * Creates an empty object for a day on first access. A day only appears in the output once
     * some collector has put a value into it.
     */
    internal fun collectDay(byDay: LinkedHashMap<String, JSONObject>, d: LocalDate): JSONObject =
        byDay.getOrPut(d.toString()) { JSONObject() }

    // ---------- primitives génériques ----------
    private suspend fun collectSafe(errors: JSONArray, label: String, block: suspend () -> Unit) {
        // Same message format and 160-character cap as the local safe in collect, so both kinds of
        // error entry look alike.
        try { block() } catch (e: Exception) {
            errors.put("$label: ${e.javaClass.simpleName} ${e.message.orEmpty()}".take(160))
        }
    }

    /**
     * The filter uses start, which defaults to from; when klass lacks permission, no request is
     * sent and an empty list comes back.
     */
    internal suspend fun <T : Record> collectRead(
        granted: Set<String>,
        client: HealthConnectClient,
        from: Instant,
        to: Instant,
        klass: KClass<T>,
        start: Instant = from,
    ): List<T> {
        if (!can(granted, klass)) return emptyList()
        val out = ArrayList<T>()
        var token: String? = null
        // Lecture paginée jusqu'à épuisement du pageToken.
        do {
            val req = ReadRecordsRequest(
                recordType = klass,
                timeRangeFilter = TimeRangeFilter.between(start, to),
                pageToken = token,
            )
            val page = client.readRecords(req)
            out.addAll(page.records)
            // A null or empty token ends the loop; every page is accumulated in memory before
            // returning.
            token = page.pageToken
        } while (!token.isNullOrEmpty())
        return out
    }

    /**
     * Converts to wall-clock time in the zone; callers take toLocalDate() to pick the day bucket.
     */
    internal fun collectLocal(zone: ZoneId, instant: Instant): LocalDateTime =
        LocalDateTime.ofInstant(instant, zone)

    /** Garde l'échantillon le plus tardif du jour (poids, masse grasse…). */
    private suspend fun <T : Record> collectLastOfDay(
        granted: Set<String>,
        client: HealthConnectClient,
        from: Instant,
        to: Instant,
        zone: ZoneId,
        byDay: LinkedHashMap<String, JSONObject>,
        errors: JSONArray,
        klass: KClass<T>,
        key: String,
        timeOf: (T) -> Instant,
        valueOf: (T) -> Double,
        decimals: Int,
    ) = collectSafe(errors, key) {
        val recs = collectRead(granted, client, from, to, klass)
        val latest = LinkedHashMap<LocalDate, T>()
        for (r in recs) {
            val d = collectLocal(zone, timeOf(r)).toLocalDate()
            val cur = latest[d]
            // Replaces only on a strictly later time, so of two samples with equal times the first
            // one read is kept; weights at 07:00 and 21:00 on one day keep the 21:00 one.
            if (cur == null || timeOf(r) > timeOf(cur)) latest[d] = r
        }
        // Overwrites any earlier value under the same key in that day's object.
        for ((d, r) in latest) collectDay(byDay, d).put(key, round(valueOf(r), decimals))
    }

    /** Moyenne arithmétique des échantillons du jour (SpO2 %, VFC ms). */
    private suspend fun <T : Record> collectAvgOfDay(
        granted: Set<String>,
        client: HealthConnectClient,
        from: Instant,
        to: Instant,
        zone: ZoneId,
        byDay: LinkedHashMap<String, JSONObject>,
        errors: JSONArray,
        klass: KClass<T>,
        key: String,
        timeOf: (T) -> Instant,
        valueOf: (T) -> Double,
        decimals: Int,
    ) = collectSafe(errors, key) {
        val recs = collectRead(granted, client, from, to, klass)
        // A day's entry is created only when a sample is added, so its count is at least 1 by the
        // time it is divided.
        val acc = LinkedHashMap<LocalDate, DoubleArray>() // [sum, count]
        for (r in recs) {
            val d = collectLocal(zone, timeOf(r)).toLocalDate()
            val a = acc.getOrPut(d) { doubleArrayOf(0.0, 0.0) }
            a[0] += valueOf(r); a[1] += 1.0
        }
        // For example, samples of 97.0, 98.0 and 96.5 give 291.5 / 3 = 97.17, which becomes 97.0
        // with 0 decimals.
        for ((d, a) in acc) collectDay(byDay, d).put(key, round(a[0] / a[1], decimals))
    }

    private fun round(v: Double, decimals: Int): Double {
        val p = 10.0.pow(decimals)
        // Scales, rounds to the nearest whole number and scales back: 72.46 with 1 decimal gives
        // 724.6, then 725, then 72.5. Math.round takes halves upward, so 0.5 becomes 1.
        return Math.round(v * p) / p
    }

    /**
     * 24-hour, zero-padded pattern, e.g. 07:05.
     */
    internal val HM = DateTimeFormatter.ofPattern("HH:mm")

    /** Libellés d'activité (codes inconnus → « Exercice »). */
    fun exerciseName(t: Int): String = when (t) {
        // Some labels are shared by several codes (8/9, 56/57, 73/74, and 70 with 81); any code
        // not listed falls back to "Exercice".
        8, 9 -> "Vélo"
        13 -> "Poids du corps"
        25 -> "Elliptique"
        54 -> "Rameur"
        56, 57 -> "Course"
        70 -> "Musculation"
        71 -> "Étirements"
        73, 74 -> "Natation"
        79 -> "Marche"
        81 -> "Musculation"
        83 -> "Yoga"
        36 -> "HIIT"
        37 -> "Randonnée"
        else -> "Exercice"
    }
}
