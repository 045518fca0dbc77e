/*
 * Checks the site for a newer build and downloads it so the user can install it. check reads a
 * version file and returns an Info only when its code beats the installed one. download takes that
 * Info, saves the APK to the cache and rejects it unless its package and signers match the
 * installed app. It then hands the file to the system installer through the FileProvider.
 * notifyIfNew wraps check and posts a notification once for each new version code.
 */
package ovh.ggboard.montre

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Mise à jour : l'APK est sur le site (/montre/). Pour mettre à jour on
 * télécharge l'APK dans le cache et on passe par l'installateur de paquets
 * d'Android.
 */
object Updater {

    /**
     * code is compared with the installed version code. apkUrl already ends in "?v=" plus that
     * code.
     */
    data class Info(val code: Int, val name: String, val apkUrl: String, val notes: String)

    /**
     * Returns 0 when the package info can't be read, so any positive remote code then counts as
     * newer.
     */
    fun myCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()
    } catch (_: Throwable) { 0 }

    /**
     * Keeps everything before "/api/" and drops trailing slashes, e.g. "site/app/api/v1" becomes
     * "site/app". Without "/api/" the whole URL is kept.
     */
    fun base(p: Prefs) = p.url.substringBefore("/api/").trimEnd('/')

    /** L'APK téléchargé doit être le même paquet, signé par la même clé que l'appli installée. */
    private fun sameSigner(ctx: Context, apk: File): Boolean = try {
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
        if (archive == null || archive.packageName != ctx.packageName) {
            false
        } else {
            val mine = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
            // With several signers the archive's current signers are used. Otherwise its
            // signing-certificate history is used, so an APK signed with a rotated key can still
            // list the installed signer.
            val theirs = archive.signingInfo?.let {
                if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
            }
            // Every current signer of the installed app must appear among the archive's
            // certificates. Any exception, or an empty or missing set of installed signers, gives
            // false.
            !mine.isNullOrEmpty() && theirs != null && mine.all { it in theirs }
        }
    } catch (_: Throwable) { false }

    suspend fun check(ctx: Context, p: Prefs): Info? = withContext(Dispatchers.IO) {
        try {
            // The t parameter is whole minutes since the epoch, e.g. 120000 ms gives t=2, so
            // requests made within the same minute share one URL.
            val url = base(p) + "/montre/version.json?t=" + (System.currentTimeMillis() / 60000)
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 15_000
            }
            try {
                // Any non-200 status, unreadable JSON or network error ends in null, exactly like
                // "no update".
                if (c.responseCode != 200) return@withContext null
                val j = JSONObject(c.inputStream.bufferedReader().readText())
                val code = j.optInt("versionCode", 0)
                // A missing versionCode reads as 0 and is never newer.
                if (code <= myCode(ctx)) return@withContext null
                Info(code, j.optString("versionName", "?"),
                    base(p) + "/montre/" + j.optString("apk", "gg-montre.apk") + "?v=" + code,
                    j.optString("notes", ""))
            } finally { c.disconnect() }
        } catch (_: Throwable) { null }
    }

    /**
     * Télécharge l'APK (cache de l'appli, exposé via le FileProvider) puis
     * ouvre l'écran d'installation. Retourne un message d'erreur, ou null si
     * l'installation a été lancée.
     */
    suspend fun download(ctx: Context, info: Info): String? = withContext(Dispatchers.IO) {
        try {
            val dir = File(ctx.cacheDir, "apk").apply { mkdirs() }
            // Clearing the directory first keeps at most one downloaded APK in the cache.
            dir.listFiles()?.forEach { it.delete() }                  // un seul APK en cache
            val out = File(dir, "gg-montre-${info.code}.apk")
            val c = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
            }
            try {
                if (c.responseCode != 200) return@withContext "Le site a répondu ${c.responseCode} pour l'APK."
                c.inputStream.use { input -> FileOutputStream(out).use { input.copyTo(it) } }
            } finally { c.disconnect() }
            // Files under 1,000,000 bytes are rejected before the signer check.
            if (out.length() < 1_000_000) return@withContext "Fichier APK incomplet (${out.length()/1024} Ko)."
            if (!sameSigner(ctx, out)) {
                out.delete()
                return@withContext "APK refusé : paquet ou signature différents de l'appli installée."
            }

            // Autorisation "installer depuis GG Board".
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                // Without the install permission this only opens the settings screen. The user
                // must then run the update again, and the downloaded file stays in the cache.
                ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return@withContext "Autorise GG Board à installer des applis (écran qui vient de s'ouvrir), puis relance la mise à jour."
            }

            // The file must be under a path the FileProvider declared for this authority, or
            // getUriForFile throws. That error then becomes the returned message.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".photos", out)
            ctx.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            null
        } catch (e: Exception) {
            "Mise à jour impossible : ${e.javaClass.simpleName} ${e.message ?: ""}".take(160)
        }
    }

    /** Vérifie et notifie une fois par version nouvelle. */
    suspend fun notifyIfNew(ctx: Context, p: Prefs) {
        val info = check(ctx, p) ?: return
        // updateNotified holds the last code announced. It is saved before notifying, so each
        // version code produces at most one notification, even if posting it fails.
        if (p.updateNotified == info.code) return
        p.updateNotified = info.code
        Reminders.notify(ctx, 6, "GG Board ${info.name} est prête",
            "Nouvelle version de l'appli sur le site. Ouvre les réglages et appuie sur « Mettre à jour »." +
            (if (info.notes.isNotBlank()) " ${info.notes}" else ""),
            base(p) + "/__settings__")
    }
}
