/*
 * Builds one "sleep" object per wake-up date from Health Connect sleep sessions. Sessions are read
 * over a window that starts early, and a single writing package is kept when several exist. The
 * kept sessions are walked longest first. Each one is tied to a wake date, and it is dropped if it
 * is short, out of range or mostly overlapping earlier picks. Otherwise its stage minutes and its
 * bedtime bounds are merged for that date. sleepDebug receives a text trace of everything read.
 * dayAcc and dayBed are always filled together for the same date, which the final loop relies on.
 */
package ovh.ggboard.montre

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.LinkedHashMap

/**
 * Sommeil : une session est rattachée au jour de son RÉVEIL (heure locale + 6 h),
 * et on ne compte que les nuits dont le réveil tombe dans la fenêtre. Filtre :
 * sessions trop courtes rejetées + doublons qui se chevauchent à plus de 30 %.
 * Si plusieurs sources ont écrit du sommeil, on n'en garde qu'UNE :
 * la montre (shealth) si présente, sinon la source au total le plus long.
 */
internal suspend fun collectSleep(
    from: Instant,
    sleepDebug: (String) -> Unit,
    first: LocalDate,
    today: LocalDate,
    granted: Set<String>,
    client: HealthConnectClient,
    to: Instant,
    zone: ZoneId,
    out: LinkedHashMap<String, JSONObject>,
) {
    // Somme des phases par date : index 0=🌙 (dormi) 1=deep 2=rem 3=light 4=éveil.
    val dayAcc = LinkedHashMap<LocalDate, IntArray>()
    // Holds the earliest local start and the latest local end seen so far for each wake date.
    val dayBed = LinkedHashMap<LocalDate, Pair<LocalDateTime, LocalDateTime>>()
    // Holds the raw intervals of every session accepted so far, across all dates, for the overlap
    // test.
    val accepted = ArrayList<Pair<Instant, Instant>>()

    // Les sessions commencent souvent la veille au soir : on sonde 36 h
    // derrière la fenêtre pour ne pas les rater, on recadre par RÉVEIL ensuite.
    val sessions = HealthReader.collectRead(granted, client, from, to, SleepSessionRecord::class, from.minusSeconds(36 * 3600L))
    // Groups the sessions by the package that wrote them, and the map size decides whether a
    // source must be chosen.
    val bySrc = sessions.groupBy { it.metadata.dataOrigin.packageName }
    // Plusieurs sources : la montre (shealth) fait foi si elle est là ;
    // sinon la source au total le plus long.
    val preferred = if (bySrc.size > 1) {
        "com.sec.android.app.shealth".takeIf { it in bySrc } ?: run {
            // Sums each session's whole minutes. This runs only when the hard-coded package is
            // absent.
            fun minutes(l: List<SleepSessionRecord>) = l.sumOf {
                Duration.between(it.startTime, it.endTime).toMinutes()
            }
            // With more than one entry in bySrc, maxByOrNull has a winner. On a tie, the first
            // source reaching the maximum wins.
            bySrc.maxByOrNull { minutes(it.value) }?.key
        }
    } else null
    // Trace : toutes les sessions lues, triées par début, puis la source gardée.
    sleepDebug(sessions.sortedBy { it.startTime }.joinToString(" ; ") { r ->
        "${HealthReader.collectLocal(zone, r.startTime).format(HealthReader.HM)}-" +
        "${HealthReader.collectLocal(zone, r.endTime).format(HealthReader.HM)} " +
        "${r.metadata.dataOrigin.packageName.substringAfterLast('.')} ${r.stages.size} phases"
    } + (if (preferred != null) " → gardé : ${preferred.substringAfterLast('.')}" else ""))
    // The !! holds because preferred is either checked with `in` or is the top key of bySrc
    // itself.
    val kept = if (preferred != null) bySrc[preferred]!! else sessions

    // Les plus longues d'abord : une grosse session gagne le chevauchement
    // contre une sieste parasite.
    kept.sortedByDescending { Duration.between(it.startTime, it.endTime).toMinutes() }.forEach { s ->
        val sEndLocal = HealthReader.collectLocal(zone, s.endTime)
        // Adding 6 h moves late-evening ends to the next date. An end at 23:30 counts for the next
        // day, while one at 07:00 stays on the same day.
        val wake = sEndLocal.plusHours(6).toLocalDate()
        if (wake.isBefore(first) || wake.isAfter(today)) return@forEach
        // Minutes are truncated, so 14 min 59 s counts as 14 and is dropped.
        val total = Duration.between(s.startTime, s.endTime).toMinutes().toInt()
        // Sessions de moins de 15 min ignorées.
        if (total < 15) return@forEach
        // Une session chevauchant plus de 30 % de sa durée des sessions déjà
        // acceptées est un doublon : on garde la première.
        val overlap = accepted.sumOf { (bs, be) ->
            val os = maxOf(bs, s.startTime)
            // Measures the intersection with each accepted interval, and a negative or empty
            // intersection adds 0.
            val oe = minOf(be, s.endTime)
            if (oe > os) Duration.between(os, oe).toMinutes() else 0L
        }
        // Example: a 60-minute session overlapping accepted ones by 20 minutes exceeds 18 and is
        // skipped.
        if (overlap > total * 0.3) return@forEach
        accepted.add(s.startTime to s.endTime)
        // A zeroed array is created for the date's first session. Later sessions for the same date
        // add to it.
        val acc = dayAcc.getOrPut(wake) { IntArray(5) }
        var awake = 0
        s.stages.forEach { st ->
            val d = Duration.between(st.startTime, st.endTime).toMinutes().toInt()
            // Stage types that are not listed add to no bucket, yet they still count toward slept
            // minutes through total minus awake.
            when (st.stage) {
                SleepSessionRecord.STAGE_TYPE_AWAKE,
                SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> { acc[4] += d; awake += d }
                SleepSessionRecord.STAGE_TYPE_SLEEPING, SleepSessionRecord.STAGE_TYPE_LIGHT -> acc[3] += d
                SleepSessionRecord.STAGE_TYPE_DEEP -> acc[1] += d
                SleepSessionRecord.STAGE_TYPE_REM -> acc[2] += d
            }
        }
        // Temps dormi = durée de la session moins l'éveil.
        acc[0] += total - awake
        // Bornes de la nuit : coucher le plus tôt, réveil le plus tard.
        val bed = dayBed[wake]
        var sStart = HealthReader.collectLocal(zone, s.startTime)
        var sEnd = sEndLocal
        if (bed != null) {
            // Both tests only widen the stored bounds, never narrow them.
            if (sStart >= bed.first) sStart = bed.first
            if (sEnd <= bed.second) sEnd = bed.second
        }
        dayBed[wake] = sStart to sEnd
    }
    for ((d, a) in dayAcc) {
        val dj = HealthReader.collectDay(out, d)
        // The !! holds because every date added to dayAcc was also stored in dayBed during the
        // same pass.
        val b = dayBed[d]!!
        dj.put("sleep", JSONObject().apply {
            put("min", a[0])
            put("start", b.first.format(HealthReader.HM))
            put("end", b.second.format(HealthReader.HM))
            // Phases détaillées seulement si la source en a fourni.
            if (a[1] + a[2] + a[3] > 0) {
                put("deep", a[1]); put("rem", a[2]); put("light", a[3])
            }
            put("awake", a[4])
        })
    }
}
