/*
 * Reads recent Health Connect data, sends it as JSON to the site's endpoint and records the
 * outcome in Prefs. schedule registers SyncWorker as a single periodic WorkManager job. run does
 * one pass: it checks the key, Health Connect availability and the granted permissions, collects a
 * window of days through HealthReader, and sends the payload with post. On HTTP 200 it writes a
 * summary for today and starts the follow-up tasks. Every outcome is written to lastMsg, while
 * lastOk is set only on success, and lastOk decides how many days the next pass reads.
 */
package ovh.ggboard.montre

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Synchro Health Connect → POST JSON vers api/health.php

object Sync {

    /**
     * Work name for the unique periodic job. Enqueueing again under this name with UPDATE updates
     * the existing job instead of adding a second one.
     */
    private const val WORK = "ggmontre-synchro"

    /** Planifie la synchro périodique (~toutes les 15 min, exigence minimum d'Android). */
    fun schedule(ctx: Context) {
        // The job runs only when a network is connected. Retries requested by the worker back off
        // exponentially from 5 minutes.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /** Une synchro complète : lecture Health Connect → POST → alertes. */
    suspend fun run(ctx: Context, days: Int? = null): Result<String> = withContext(Dispatchers.IO) {
        val prefs = Prefs(ctx)
        // Set before any check, so attempts that fail early are still recorded.
        prefs.lastTry = System.currentTimeMillis()

        // Failures from check, network errors and the status-code branches below all become a
        // failed Result whose message is shown to the user.
        val result: Result<String> = runCatching {
            check(prefs.key.isNotBlank()) {
                "Clé secrète manquante : ouvre les réglages de GG Board et colle ta clé."
            }
            check(HealthConnectClient.getSdkStatus(ctx) == HealthConnectClient.SDK_AVAILABLE) {
                "Health Connect n'est pas disponible sur ce téléphone."
            }

            val client = HealthConnectClient.getOrCreate(ctx)
            val granted = client.permissionController.getGrantedPermissions()
            // One granted read permission is enough to proceed. collect receives the actual
            // granted set.
            check(granted.any { it in HealthReader.READ }) {
                "Aucune autorisation Health Connect : ouvre les réglages de GG Board et appuie sur « Autoriser »."
            }

            // Jours à relire : 30 à la 1ʳᵉ synchro, 3 ensuite
            val daysWindow = days ?: if (prefs.lastOk == 0L) 30 else 3
            // A days argument overrides the default window. Otherwise lastOk of 0 (no success yet)
            // gives 30 days, and any earlier success gives 3.
            val payload = HealthReader.collect(client, granted, daysWindow)

            // ── POST JSON vers le PHP
            val (code, responseText) = post(prefs.url, prefs.key, payload.toString())

            when (code) {
                200 -> {
                    val daysObj = payload.getJSONObject("days")
                    // LocalDate prints as yyyy-MM-dd to match the day keys. If today is absent,
                    // the value is null and summary returns the "nothing yet" text.
                    val today = daysObj.optJSONObject(LocalDate.now().toString())
                    prefs.lastSummary = summary(today) +
                        (payload.optString("sleepDebug").takeIf { it.isNotEmpty() }
                            ?.let { "\nSommeil lu (36 h) : $it" }.orEmpty())
                    // Each follow-up has its own runCatching, so one failure neither skips the
                    // later ones nor fails the sync.
                    runCatching { Reminders.watchNews(ctx, prefs, today) }
                    runCatching { Updater.notifyIfNew(ctx, prefs) }   // MàJ auto : nouvelle version ?
                    runCatching {
                        if (prefs.cielLock) { CielMeteo.refresh(ctx); WidgetData.refresh(ctx); CielLock.update(ctx) } // météo + widgets
                    }
                    runCatching { BankNotifs.flush(ctx) }    // vide la file des notifs bancaires
                    // For example, 3 entries give "3 jours envoyés" and 1 gives "1 jour envoyé".
                    val n = daysObj.length()
                    "$n jour${if (n > 1) "s" else ""} envoyé${if (n > 1) "s" else ""}"
                }
                401 -> throw IllegalStateException(
                    "Clé refusée par le site (vérifie la clé, la même que pour la synchro de GG Board).")
                404 -> throw IllegalStateException(
                    "Le site ne trouve pas api/health.php : envoie la dernière version du site sur OVH.")
                else -> throw IllegalStateException("Le site a répondu $code ${responseText.take(80)}")
            }
        }

        result.onSuccess {
            prefs.lastOk = System.currentTimeMillis()
            prefs.lastMsg = it
        }.onFailure {
            // Falls back to the exception class name when there is no message.
            prefs.lastMsg = it.message ?: it.javaClass.simpleName
        }
        result
    }

    private fun summary(today: JSONObject?): String {
        if (today == null) return "Rien pour aujourd'hui pour l'instant."
        val parts = mutableListOf<String>()
        if (today.has("steps")) parts += "${today.getLong("steps")} pas"
        today.optJSONObject("sleep")?.let {
            // Minutes become hours plus zero-padded minutes, e.g. 425 gives "nuit 7 h 05".
            val m = it.getInt("min"); parts += "nuit ${m / 60} h ${"%02d".format(m % 60)}"
        }
        if (today.has("rhr")) parts += "FC repos ${today.getLong("rhr")}"
        if (today.has("kcal")) parts += "${today.getLong("kcal")} kcal actives"
        if (today.has("kg")) parts += "${today.getDouble("kg")} kg"
        if (today.has("fat")) parts += "graisse ${today.getDouble("fat")} %"
        today.optJSONArray("ex")?.let {
            if (it.length() > 0) parts += "${it.length()} séance${if (it.length() > 1) "s" else ""}"
        }
        // Parts are joined with " · ". An empty list gives the same text as a missing day.
        return if (parts.isEmpty()) "Rien pour aujourd'hui pour l'instant."
        else "Aujourd'hui : " + parts.joinToString(" · ")
    }

    /**
     * Returns the status code and response body. Exceptions from opening or writing propagate to
     * run's runCatching.
     */
    private fun post(urlStr: String, key: String, body: String): Pair<Int, String> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 30_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-GG-Key", key)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Codes of 400 and above are read from errorStream, which can be null. A null stream
            // or a read error yields an empty string.
            val text = runCatching {
                (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText()
            }.getOrElse { "" }.orEmpty()
            code to text
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect()
        }
    }
}
