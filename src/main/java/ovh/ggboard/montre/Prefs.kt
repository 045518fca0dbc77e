/*
 * Holds the app's settings and small state in one SharedPreferences file: the site address and
 * key, the sync outcome shown on the settings screen, the coach and wallpaper switches, the bank
 * notification queue (a JSON array string) and the last update code announced.
 */
package ovh.ggboard.montre

import android.content.Context

/** Réglages et état de l'appli, gardés dans les SharedPreferences `ggmontre`. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("ggmontre", Context.MODE_PRIVATE)

    var url: String
        get() = sp.getString("url", null) ?: "https://monsite.example/api/health.php"
        set(v) = sp.edit().putString("url", v).apply()
    var key: String
        get() = sp.getString("key", "") ?: ""
        set(v) = sp.edit().putString("key", v).apply()
    /** true après la 1ʳᵉ synchro réussie : on ne relit plus 30 jours. */
    var history: Boolean
        get() = sp.getBoolean("history", false)
        set(v) = sp.edit().putBoolean("history", v).apply()
    var lastOk: Long
        get() = sp.getLong("lastOk", 0L)
        set(v) = sp.edit().putLong("lastOk", v).apply()
    var lastTry: Long
        get() = sp.getLong("lastTry", 0L)
        set(v) = sp.edit().putLong("lastTry", v).apply()
    var lastMsg: String
        get() = sp.getString("lastMsg", "") ?: ""
        set(v) = sp.edit().putString("lastMsg", v).apply()
    var lastSummary: String
        get() = sp.getString("lastSummary", "") ?: ""
        set(v) = sp.edit().putString("lastSummary", v).apply()
    var remindFox: Boolean
        get() = sp.getBoolean("remindFox", true)
        set(v) = sp.edit().putBoolean("remindFox", v).apply()
    var notifyWatch: Boolean
        get() = sp.getBoolean("notifyWatch", true)
        set(v) = sp.edit().putBoolean("notifyWatch", v).apply()
    var remindBilan: Boolean
        get() = sp.getBoolean("remindBilan", true)
        set(v) = sp.edit().putBoolean("remindBilan", v).apply()
    var bankCount: Int
        get() = sp.getInt("bankCount", 0)
        set(v) = sp.edit().putInt("bankCount", v).apply()
    var bankLast: String
        get() = sp.getString("bankLast", "") ?: ""
        set(v) = sp.edit().putString("bankLast", v).apply()
    /** File d'attente des paiements lus, en tableau JSON (texte). */
    var bankQueue: String
        get() = sp.getString("bankQueue", "[]") ?: "[]"
        set(v) = sp.edit().putString("bankQueue", v).apply()
    var cielAnim: Boolean
        get() = sp.getBoolean("cielAnim", true)
        set(v) = sp.edit().putBoolean("cielAnim", v).apply()
    var cielPeek: Boolean
        get() = sp.getBoolean("cielPeek", false)
        set(v) = sp.edit().putBoolean("cielPeek", v).apply()
    var cielLock: Boolean
        get() = sp.getBoolean("cielLock", false)
        set(v) = sp.edit().putBoolean("cielLock", v).apply()
    /** Dernier code de version annoncé par une notification. */
    var updateNotified: Int
        get() = sp.getInt("updateNotified", 0)
        set(v) = sp.edit().putInt("updateNotified", v).apply()
}
