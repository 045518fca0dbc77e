/*
 * Background job that calls GGWidget.refreshAll with the application context and always reports
 * success.
 */
package ovh.ggboard.montre

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Worker WorkManager : rafraîchit data + prix live et republe les widgets. */
class WidgetWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        GGWidget.refreshAll(applicationContext)
        return Result.success()
    }
}
