/*
 * Stand-in for Health Connect's data and grants (with the shadows of HealthShadows.kt): holds the
 * records of the running Application, seeds them from a data file (stubs/data/health.json) through
 * the real androidx client, grants the app's health permissions as the Health Connect dialog would,
 * says whether Health Connect is present on the phone, and can set the phone's clock zone to late
 * evening so that all of today's records lie in the past.
 */
package ovh.ggboard.montre.stubs

import android.app.Application
import android.health.connect.datatypes.Record
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Collections
import java.util.TimeZone
import java.util.WeakHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ovh.ggboard.montre.HealthReader

/** Health Connect pour les essais : enregistrements, autorisations, présence. */
object HealthStub {
    private class Store {
        val records: MutableList<Record> = Collections.synchronizedList(ArrayList())
        var available = true
    }

    // Une réserve par Application : chaque essai Robolectric a la sienne, vide et « présente ».
    private val stores = WeakHashMap<Application, Store>()
    private fun store(app: Application = RuntimeEnvironment.getApplication()) =
        synchronized(stores) { stores.getOrPut(app) { Store() } }

    /** Les enregistrements (plateforme) tenus pour l'Application en cours. */
    internal fun records(): MutableList<Record> = store().records

    /** false = Health Connect absent du téléphone (à régler avant le premier appel de l'appli). */
    var available: Boolean
        get() = store().available
        set(v) { store().available = v }

    /** Écrit dans Health Connect, par le vrai client, les enregistrements décrits par [file]. */
    fun seed(app: Application, file: File = File("stubs/data/health.json")) = seed(app, JSONObject(file.readText()))

    /**
     * Même chose depuis un objet JSON : {"origin": paquet par défaut, "records": [...]} ; chaque
     * enregistrement a un "type", une "origin" facultative et des heures "J HH:mm" où J est le
     * décalage en jours par rapport à aujourd'hui (-1 = hier). Ceux qui finiraient dans le futur
     * sont laissés de côté, comme Health Connect les refuse.
     */
    fun seed(app: Application, json: JSONObject) {
        val list = json.getJSONArray("records").let { a -> (0 until a.length()).mapNotNull { record(a.getJSONObject(it), json.optString("origin")) } }
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(list) }
    }

    /** Accorde toutes les autorisations que l'appli demande (HealthReader.ALL). */
    fun grantAll(app: Application) = grant(app, HealthReader.ALL)

    /** Accorde [perms] comme le ferait la fenêtre d'autorisation de Health Connect. */
    fun grant(app: Application, perms: Collection<String>) {
        for (p in perms) app.packageManager.grantRuntimePermission(app.packageName, p, Process.myUserHandle())
        shadowOf(app).grantPermissions(*perms.toTypedArray())
    }

    /** Oublie tous les enregistrements tenus pour [app]. */
    fun clear(app: Application) = store(app).records.clear()

    /**
     * Met le téléphone sur un fuseau où il est entre 22 h et 23 h, pour que toute la journée
     * décrite par les données soit passée ; rend le fuseau d'avant, à remettre ensuite.
     */
    fun evening(): TimeZone {
        val before = TimeZone.getDefault()
        val h = 22 - LocalTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(if (h > 14) h - 24 else h)))
        return before
    }

    private fun time(s: String): Instant {
        val (day, hm) = s.trim().split(" ")
        return LocalDate.now().plusDays(day.toLong()).atTime(LocalTime.parse(hm)).atZone(ZoneId.systemDefault()).toInstant()
    }

    private fun off(t: Instant) = ZoneId.systemDefault().rules.getOffset(t)

    private fun record(o: JSONObject, origin: String): androidx.health.connect.client.records.Record? {
        val meta = Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, "", DataOrigin(o.optString("origin", origin)),
            Instant.now(), null, 0, null)
        val t = if (o.has("time")) time(o.getString("time")) else time(o.getString("start"))
        val e = if (o.has("end")) time(o.getString("end")) else t
        if (e.isAfter(Instant.now())) return null
        fun pairs(key: String) = o.optJSONArray(key) ?: JSONArray()
        return when (val type = o.getString("type")) {
            "steps" -> StepsRecord(t, off(t), e, off(e), o.getLong("count"), meta)
            "activeCalories" -> ActiveCaloriesBurnedRecord(t, off(t), e, off(e), Energy.kilocalories(o.getDouble("kcal")), meta)
            "totalCalories" -> TotalCaloriesBurnedRecord(t, off(t), e, off(e), Energy.kilocalories(o.getDouble("kcal")), meta)
            "distance" -> DistanceRecord(t, off(t), e, off(e), Length.meters(o.getDouble("m")), meta)
            "heartRate" -> HeartRateRecord(t, off(t), e, off(e), pairs("samples").let { a ->
                (0 until a.length()).map { HeartRateRecord.Sample(time(a.getJSONArray(it).getString(0)), a.getJSONArray(it).getLong(1)) }
            }, meta)
            "restingHeartRate" -> RestingHeartRateRecord(t, off(t), o.getLong("bpm"), meta)
            "sleep" -> SleepSessionRecord(t, off(t), e, off(e), meta, null, null, pairs("stages").let { a ->
                (0 until a.length()).map { i ->
                    val st = a.getJSONArray(i)
                    SleepSessionRecord.Stage(time(st.getString(0)), time(st.getString(1)), SleepSessionRecord.STAGE_TYPE_STRING_TO_INT_MAP.getValue(st.getString(2)))
                }
            })
            "exercise" -> ExerciseSessionRecord(t, off(t), e, off(e), meta, o.getInt("exerciseType"),
                title = o.optString("title").ifEmpty { null }, exerciseRoute = null)
            "weight" -> WeightRecord(t, off(t), Mass.kilograms(o.getDouble("kg")), meta)
            "bodyFat" -> BodyFatRecord(t, off(t), Percentage(o.getDouble("percent")), meta)
            "leanBodyMass" -> LeanBodyMassRecord(t, off(t), Mass.kilograms(o.getDouble("kg")), meta)
            "basalMetabolicRate" -> BasalMetabolicRateRecord(t, off(t), Power.kilocaloriesPerDay(o.getDouble("kcalPerDay")), meta)
            "vo2Max" -> Vo2MaxRecord(t, off(t), meta, o.getDouble("value"), Vo2MaxRecord.MEASUREMENT_METHOD_OTHER)
            "oxygenSaturation" -> OxygenSaturationRecord(t, off(t), Percentage(o.getDouble("percent")), meta)
            "heartRateVariability" -> HeartRateVariabilityRmssdRecord(t, off(t), o.getDouble("ms"), meta)
            else -> throw IllegalArgumentException("type inconnu : $type")
        }
    }
}
