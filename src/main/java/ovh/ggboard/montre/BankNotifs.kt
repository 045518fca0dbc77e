// SKELETON (to be written): the bank notification listener and its helpers.
package ovh.ggboard.montre

import android.content.Context
import android.service.notification.NotificationListenerService

class BankNotifs : NotificationListenerService() {
    companion object {
        fun enabled(ctx: Context): Boolean = false
        fun flush(ctx: Context): String? = null
    }
}
