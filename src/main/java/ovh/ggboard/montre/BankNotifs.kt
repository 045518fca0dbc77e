/*
 * Notification listener for the budget: reads only Revolut's and LCL's notifications, takes the
 * amount, merchant and time of a payment from their title and text, and queues it in
 * Prefs.bankQueue (with bankCount and bankLast for the settings screen). flush POSTs the queue as
 * a JSON array to the site's api/bank.php with X-GG-Key and empties it on 200; enabled tells
 * whether the user has allowed the listener.
 */
package ovh.ggboard.montre

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Lit les notifications de paiement Revolut et LCL et les range dans la file à envoyer au site. */
class BankNotifs : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val bank = BANKS[sbn.packageName] ?: return      // aucune autre appli n'est lue
        val n = sbn.notification ?: return
        // The group summary repeats the payments already posted one by one.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val x = n.extras ?: return
        val body = x.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: x.getCharSequence(Notification.EXTRA_TEXT)
        val item = read(bank, x.getCharSequence(Notification.EXTRA_TITLE)?.toString(), body?.toString()) ?: return
        add(this, item.put("time", if (n.`when` > 0) n.`when` else sbn.postTime))
    }

    companion object {
        private val BANKS = mapOf("com.revolut.revolut" to "Revolut", "fr.lcl.android.customerarea" to "LCL")

        /** Protège chaque lecture-écriture de la file (écouteur sur le fil principal, flush sur IO). */
        private val lock = Any()

        // "12,50", "1 234,56", "1.234", "8.90": a last [.,] with one or two digits is the decimal part.
        private const val NUM = """\d{1,3}(?:[ \u00A0\u202F.]\d{3})+(?:,\d{1,2})?|\d+(?:[.,]\d{1,2})?"""
        private const val SP = """[\s\u00A0\u202F]"""
        private val AMOUNT = Regex("""(?<![\d.,])[-−+]?(?:(?:€|EUR)$SP?($NUM)|($NUM)$SP?(?:€|EUR)(?![A-Za-z]))""")
        /** Après le montant : « chez X », « à X », « · X », « - X », jusqu'à « le 12/03 », « à 14h » ou la fin de la phrase. */
        private val AFTER = Regex("""^$SP*(?:chez|à|auprès de|[·•|:–—-])$SP+(?!\d)(.+?)(?=$SP+(?:le|à)$SP+\d|[.!;,](?:\s|$)|$)""")
        /** Avant le montant : « X · », « X : », « X - ». */
        private val BEFORE = Regex("""^(.+?)$SP*[·•|:–—-]$SP*$""")

        /**
         * Lit un paiement : montant (obligatoire) et commerçant, depuis le titre et le texte.
         * Null sans montant.
         */
        private fun read(bank: String, title: String?, text: String?): JSONObject? {
            val lines = listOfNotNull(title, text).flatMap { it.lines() }.map { it.trim() }.filter { it.isNotEmpty() }
            val line = lines.firstOrNull { AMOUNT.containsMatchIn(it) } ?: return null
            val m = AMOUNT.find(line)!!
            val amount = number(m.groupValues[1].ifEmpty { m.groupValues[2] }) ?: return null
            val merchant = AFTER.find(line.substring(m.range.last + 1))?.groupValues?.get(1)
                ?: BEFORE.find(line.substring(0, m.range.first))?.groupValues?.get(1)
                // Otherwise another line, e.g. a title "Carrefour" over "Paiement de 12,50 €".
                ?: lines.firstOrNull { it != line && !AMOUNT.containsMatchIn(it) && !it.equals(bank, true) }
            return JSONObject().put("bank", bank).put("amount", amount).put("merchant", merchant?.trim().orEmpty())
        }

        private fun number(s: String): Double? {
            val t = s.filter { it.isDigit() || it == ',' || it == '.' }
            val dec = Regex("""[.,](\d{1,2})$""").find(t)
            val whole = (if (dec != null) t.substring(0, dec.range.first) else t).filter { it.isDigit() }
            return "$whole.${dec?.groupValues?.get(1) ?: "0"}".toDoubleOrNull()
        }

        private fun add(ctx: Context, item: JSONObject) = synchronized(lock) {
            val p = Prefs(ctx)
            p.bankQueue = JSONArray(p.bankQueue).put(item).toString()
            p.bankCount = p.bankCount + 1
            p.bankLast = item.getString("bank") + " · " + String.format(Locale.FRANCE, "%.2f €", item.getDouble("amount")) +
                item.getString("merchant").let { if (it.isEmpty()) "" else " · $it" }
        }

        /** L'utilisateur a-t-il autorisé la lecture des notifications pour GG Board ? */
        fun enabled(ctx: Context): Boolean =
            // The system keeps the allowed listeners as "pkg/cls:pkg/cls" (read afresh each time,
            // unlike NotificationManagerCompat's cache, which keeps the last set when it is unset).
            Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners").orEmpty()
                .split(':').any { ComponentName.unflattenFromString(it)?.packageName == ctx.packageName }

        /**
         * Envoie la file au site (api/bank.php). Null si tout est parti ou si rien n'attend,
         * sinon le message d'erreur ; la file est alors gardée.
         */
        @Synchronized
        fun flush(ctx: Context): String? {
            val p = Prefs(ctx)
            val queue = synchronized(lock) { p.bankQueue }
            val sent = JSONArray(queue).length()
            if (sent == 0) return null
            if (p.key.isBlank()) return "Clé secrète manquante : ouvre les réglages de GG Board et colle ta clé."
            val code = try {
                post(p.url.substringBefore("/api/").trimEnd('/') + "/api/bank.php", p.key, queue)
            } catch (e: Exception) {
                return "Site injoignable (${e.message ?: e.javaClass.simpleName}) : les paiements restent en attente."
            }
            return when (code) {
                200 -> {
                    // Payments read while sending stay queued for the next time.
                    synchronized(lock) {
                        val all = JSONArray(p.bankQueue)
                        p.bankQueue = JSONArray((sent until all.length()).map { all.get(it) }).toString()
                    }
                    null
                }
                401 -> "Clé refusée par le site (vérifie la clé, la même que pour la synchro de GG Board)."
                else -> "Le site a répondu $code : les paiements restent en attente."
            }
        }

        private fun post(urlStr: String, key: String, body: String): Int {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            return try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 20_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("X-GG-Key", key)
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
    }
}
