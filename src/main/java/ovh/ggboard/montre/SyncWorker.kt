/*
 * Runs one background pass for WorkManager. Sync.run's outcome decides the job result. Widgets and
 * reminders are refreshed after it whatever that outcome was.
 */
package ovh.ggboard.montre

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Travail de fond planifié : synchronise, rafraîchit les widgets puis
 * vérifie les rappels.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val r = Sync.run(applicationContext)
        // Widgets rafraîchis après chaque synchro, même en cas d'échec.
        runCatching { GGWidget.refreshAll(applicationContext) }
        // Rappels basés sur les notes juste synchronisées.
        runCatching { Reminders.check(applicationContext) }
        // Une IllegalStateException n'est pas rejouée : on termine sans réessayer.
        return if (r.isSuccess || r.exceptionOrNull() is IllegalStateException) {
            // Failures from widgets or reminders are swallowed by runCatching, so only the sync
            // result picks success or retry here.
            Result.success()
        } else {
            Result.retry() // autre échec → on retentera plus tard
        }
    }
}
