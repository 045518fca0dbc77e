/*
 * Builds the app's whole settings screen in code, without layout XML, as a column of rounded
 * panels inside a scroll view, and wires each button or switch to helpers such as Sync, Updater,
 * Reminders, BankNotifs and CielLock. State is shared through one Prefs instance plus three text
 * views (status, perms, bank), which refresh() rewrites from stored values and live Health Connect
 * queries. refresh() runs on every resume, after a sync, after a bank flush and after the health
 * permission dialog returns. onCreate must create prefs and register both result launchers before
 * building views, because the click handlers and refresh() read them.
 */
package ovh.ggboard.montre

import android.Manifest
import android.app.WallpaperManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.HealthConnectFeatures
import androidx.lifecycle.lifecycleScope

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first thing in onCreate; every handler and refresh() reads it, and onResume always
     * follows onCreate, so it is set before use.
     */
    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private lateinit var perms: TextView
    private lateinit var bank: TextView
    private lateinit var urlIn: EditText
    private lateinit var keyIn: EditText

    /**
     * Accent colour for panel headings; green is the fill and stroke of primary buttons in
     * button().
     */
    private val orange = Color.parseColor("#E8742C")
    private val green = Color.parseColor("#1D6B57")

    /**
     * Both launchers are registered in onCreate because the Activity Result API requires
     * registration before the activity reaches STARTED.
     */
    private lateinit var askPerms: ActivityResultLauncher<Set<String>>
    private lateinit var askNotif: ActivityResultLauncher<String>

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        prefs = Prefs(this)
        // The callback ignores the granted set and just calls refresh(), which queries Health
        // Connect again for the current grants.
        askPerms = registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { refresh() }
        // The result is ignored; the screen shows no notification permission state, so nothing
        // needs redrawing.
        askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

        // Night mode picks one of two palettes for ink, mute, panel and bg; the values are passed
        // down to every helper instead of being stored in fields.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val ink = Color.parseColor(if (dark) "#E9F0EE" else "#14211F")
        val mute = Color.parseColor(if (dark) "#9DB0AB" else "#5B6B67")
        val panel = Color.parseColor(if (dark) "#17282A" else "#FFFFFF")
        val bg = Color.parseColor(if (dark) "#0C1A1C" else "#EEF3F1")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(28), dp(18), dp(28))
        }

        // The heading passes bold = true and leaves color at its default, which falls back to ink.
        root.addView(text(ink, "⚙️ Réglages GG Board", 24f, true))
        root.addView(text(ink, "GG Board envoie à ton site les données de ta Galaxy Watch (via Samsung Health et Health Connect) toutes les 15 minutes, tes paiements Revolut et LCL pour le budget, et remplit le widget. Le site, lui, s'ouvre dans Chrome : monsite.example.", 14.5f, color = mute))

        // --- Statut + synchro
        status = text(ink, "", 15f)
        // Trailing commas are allowed because box() takes a vararg of views, added in the order
        // listed.
        root.addView(box(panel,
            text(ink, "Synchro", 13f, true, color = orange),
            status,
            button(ink, mute, "Synchroniser maintenant", primary = true) { syncNow() },
            button(ink, mute, "Mettre à jour l'appli (version ${packageManager.getPackageInfo(packageName, 0).versionName} installée)") { updateNow() },
        ))

        // --- Permissions
        perms = text(ink, "", 14.5f)
        // perms starts empty and is filled by refresh(), which runs in onResume right after this
        // method returns.
        root.addView(box(panel,
            text(ink, "1. Autorisations", 13f, true, color = orange),
            perms,
            button(ink, mute, "Autoriser l'accès à mes données santé", primary = true) {
                // HealthReader.ALL is the full set requested, while refresh() measures progress
                // against HealthReader.READ, so the two counts can differ.
                askPerms.launch(HealthReader.ALL)
            },
            button(ink, mute, "Ouvrir Health Connect") { openHealthConnect() },
            text(ink, "Dans Samsung Health : Paramètres › Health Connect, autorise Samsung Health à y écrire (pas, sommeil, fréquence cardiaque, exercices, poids, composition).", 13f, color = mute),
        ))

        // --- Site + clé
        urlIn = EditText(this).apply { setText(prefs.url); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setTextColor(ink); textSize = 14f }
        // The password variation masks the key on screen; both fields are pre-filled from prefs,
        // so reopening the screen shows the saved values.
        keyIn = EditText(this).apply { setText(prefs.key); hint = "ta clé secrète"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setTextColor(ink); setHintTextColor(mute) }
        root.addView(box(panel,
            text(ink, "2. Ton site", 13f, true, color = orange),
            text(ink, "Adresse", 13f, false, color = mute), urlIn,
            text(ink, "Clé secrète (la même que dans api/store.php et la synchro de GG Board)", 13f, false, color = mute), keyIn,
            button(ink, mute, "Enregistrer", primary = true) {
                // Blank or whitespace-only input falls back to a default endpoint instead of being
                // saved empty. The key is trimmed but may be saved empty.
                prefs.url = urlIn.text.toString().trim().ifEmpty { "https://monsite.example/api/health.php" }
                prefs.key = keyIn.text.toString().trim()
                Toast.makeText(this, "Enregistré", Toast.LENGTH_SHORT).show()
                // A sync starts immediately with the new address and key, and the widget job is
                // queued so it redraws with fresh data.
                syncNow(); GGWidget.enqueue(this)
            },
        ))

        // --- Batterie
        root.addView(box(panel,
            text(ink, "3. Laisser tourner en arrière-plan", 13f, true, color = orange),
            text(ink, "Samsung coupe les applis qui travaillent en arrière-plan. Ouvre les infos de l'appli › Batterie › « Non restreinte ».", 14f),
            button(ink, mute, "Ouvrir les réglages de batterie de GG Board") {
                // The package URI opens this app's own system details page, where the battery
                // setting lives.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            },
        ))

        // --- Message du coach
        root.addView(box(panel,
            text(ink, "4. Le message du coach", 13f, true, color = orange),
            text(ink, "Trois moments, pas plus : avant midi (les protéines à viser), vers 17 h (la séance, si elle compte) et avant le lit (ce qui manque). Calculé à l'instant avec tes données. Rien d'utile à dire : pas de notification.", 14f, color = mute),
            toggle(ink, "Le coach aux moments de décision", prefs.remindFox) { prefs.remindFox = it },
            toggle(ink, "Le paf : marche, séance vue par la montre, trophées (dès la synchro)", prefs.notifyWatch) { prefs.notifyWatch = it },
            toggle(ink, "Bilan du samedi, rattrapage le dimanche (7 h - 10 h)", prefs.remindBilan) { prefs.remindBilan = it },
            button(ink, mute, "Recevoir le message maintenant") {
                // Asks before building the notification; without the permission on Android 13+,
                // the notification would not appear.
                askNotifIfNeeded()
                lifecycleScope.launch {
                    // preview() runs on the IO dispatcher; notifyFox() then runs back on the main
                    // dispatcher of lifecycleScope, so the coroutine is cancelled if the activity
                    // is destroyed.
                    val (msg, labels) = withContext(Dispatchers.IO) { Reminders.preview(this@MainActivity) }
                    Reminders.notifyFox(this@MainActivity, labels, msg, prefs.url.substringBefore("/api/") + "/", 9)
                }
            },
        ))

        // --- GG Budget : paiements Revolut + LCL en direct
        bank = text(ink, "", 14.5f)
        root.addView(box(panel,
            text(ink, "5. GG Budget : tes paiements en direct", 13f, true, color = orange),
            text(ink, "GG Board lit seulement les notifications de Revolut et de LCL (montant, commerçant, heure) et les range dans ton budget sur le site. Aucune autre appli n'est lue. Tu peux couper l'accès quand tu veux.", 14f, color = mute),
            bank,
            button(ink, mute, "Autoriser la lecture des notifications bancaires", primary = true) {
                // Only the system settings page can grant notification listener access; the bank
                // text shows the result when onResume calls refresh().
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            },
            button(ink, mute, "Envoyer maintenant ce qui attend") {
                lifecycleScope.launch {
                    // flush() returns null on success or an error message, so the toast shows
                    // either that message or "Envoyé". refresh() then updates the pending count.
                    val err = withContext(Dispatchers.IO) { BankNotifs.flush(this@MainActivity) }
                    Toast.makeText(this@MainActivity, err ?: "Envoyé", Toast.LENGTH_SHORT).show()
                    refresh()
                }
            },
        ))

        // apply on the returned TextView overrides text()'s vertical padding with a larger top gap
        // and centres the sentence.
        root.addView(text(ink, "Tes données vont uniquement à l'adresse ci-dessus (ton site). Aucune autre destination.", 12.5f, color = mute).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0)
        })

        // --- Ciel vivant : fond d'écran
        root.addView(box(panel,
            text(ink, "6. Fond d'écran : le ciel vivant", 13f, true, color = orange),
            text(ink, "Le ciel de Publier selon l'heure et la météo, sans aucun texte. Tout se lit sans texte : la crête, c'est ta semaine (le sommet éclairé, à droite, c'est aujourd'hui) ; le niveau du lac, ton budget du mois ; la barque, tes investissements (elle suit leur courbe des dernières 24 h ; la bouée au milieu, c'est 0) ; le feu, tes protéines ; les lanternes de la tente, tes séances de la semaine ; le randonneur, tes pas (au rondin, objectif atteint) ; la brume sur le lac, une forme du jour basse ; des oiseaux, un trophée décroché aujourd'hui. Touche un élément (montagnes, bivouac, sentier, lac) pour voir son chiffre 4 secondes.", 14f, color = mute),
            Switch(this).apply {
                // These switches write prefs directly and, unlike toggle(), never ask for
                // notification permission.
                text = "Animation (pluie, neige, nuages, reflets)"; isChecked = prefs.cielAnim; textSize = 15f; setTextColor(ink); setPadding(0, dp(8), 0, dp(8))
                setOnCheckedChangeListener { _, v -> prefs.cielAnim = v }
            },
            Switch(this).apply {
                text = "Montrer les chiffres 3 secondes à chaque retour sur l'accueil"; isChecked = prefs.cielPeek; textSize = 15f; setTextColor(ink); setPadding(0, dp(8), 0, dp(8))
                setOnCheckedChangeListener { _, v -> prefs.cielPeek = v }
            },
            Switch(this).apply {
                text = "Aussi sur l'écran de verrouillage (image, mise à jour toutes les 15 min)"; isChecked = prefs.cielLock; textSize = 15f; setTextColor(ink); setPadding(0, dp(8), 0, dp(8))
                // Turning the switch off only stores false; the lock screen image is pushed only
                // when it is turned on.
                setOnCheckedChangeListener { _, v ->
                    prefs.cielLock = v
                    if (v) lifecycleScope.launch {
                        val ok = withContext(Dispatchers.IO) {
                            // Wrapped in runCatching so a failed weather fetch cannot stop the
                            // lock screen update that follows; ok comes only from CielLock.update.
                            runCatching { CielMeteo.refresh(this@MainActivity) }
                            CielLock.update(this@MainActivity, true)
                        }
                        Toast.makeText(this@MainActivity, if (ok) "Écran de verrouillage mis à jour" else "Impossible de changer l'écran de verrouillage sur ce téléphone", Toast.LENGTH_LONG).show()
                    }
                }
            },
            button(ink, mute, "Choisir ce fond d'écran", primary = true) {
                // Three tries in turn: the picker preselected on CielWallpaper, then the generic
                // live wallpaper chooser, then a toast with the manual path.
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(this@MainActivity, CielWallpaper::class.java))
                runCatching { startActivity(intent) }.onFailure {
                    runCatching { startActivity(Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)) }
                        .onFailure { Toast.makeText(this@MainActivity, "Ouvre Réglages › Fond d'écran › Fonds d'écran animés", Toast.LENGTH_LONG).show() }
                }
            },
        ))

        // --- Icônes assorties
        root.addView(box(panel,
            text(ink, "7. Icônes assorties", 13f, true, color = orange),
            text(ink, "GG Board contient un pack d'icônes au trait blanc, sans fond, pour aller avec le ciel. Pour les appliquer : installe Good Lock (Galaxy Store), ouvre son module Theme Park › Icône › Créer, choisis le pack « GG Board », puis applique. Tu peux aussi y changer l'icône d'une seule appli.", 14f, color = mute),
            button(ink, mute, "Copier la liste de mes applis (pour Claude)") {
                // Lists every launcher activity as "label | package/class". distinct() drops exact
                // duplicates, and sorting on the lowercased line makes the order case-insensitive.
                val apps = packageManager.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                    .map { "${it.loadLabel(packageManager)} | ${it.activityInfo.packageName}/${it.activityInfo.name}" }
                    .distinct().sortedBy { it.lowercase() }
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("applis", "Mes applis (${apps.size}) :\n" + apps.joinToString("\n")))
                Toast.makeText(this@MainActivity, "${apps.size} applis copiées : colle la liste dans la conversation avec Claude", Toast.LENGTH_LONG).show()
            },
            button(ink, mute, "Ouvrir Good Lock dans le Galaxy Store") {
                // A custom store URI that fails with an exception when no app handles it; the
                // failure branch then shows a search hint.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/com.samsung.android.goodlock"))) }
                    .onFailure { Toast.makeText(this@MainActivity, "Cherche « Good Lock » dans le Galaxy Store", Toast.LENGTH_LONG).show() }
            },
        ))

        // The scroll view holds root, so panels taller than the screen can scroll.
        setContentView(ScrollView(this).apply { setBackgroundColor(bg); addView(root) })
        // Runs on every creation; how repeated scheduling is handled is decided inside
        // Sync.schedule.
        Sync.schedule(this)
        askNotifIfNeeded()
    }

    /**
     * Shared label factory; color defaults to ink, so callers pass mute or the accent only for
     * secondary or heading text.
     */
    private fun text(ink: Int, s: String, size: Float = 15f, bold: Boolean = false, color: Int = ink) =
        TextView(this).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(4), 0, dp(4)) }

    /**
     * Each view is added in argument order, full width and wrapped height; the top margin spaces
     * panels apart in root.
     */
    private fun box(bg: Int, vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(bg) }
        for (v in views) addView(v)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
    }

    /**
     * Primary buttons get white text on a solid green fill; others are transparent with a 1dp
     * stroke in the mute colour and text in color. Height is fixed at 48dp.
     */
    private fun button(color: Int, stroke: Int, s: String, primary: Boolean = false, click: () -> Unit) =
        Button(this).apply {
            text = s; isAllCaps = false; textSize = 15f
            setTextColor(if (primary) Color.WHITE else color)
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(if (primary) green else Color.TRANSPARENT)
                setStroke(dp(1), if (primary) green else stroke)
            }
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) }
            setOnClickListener { click() }
        }

    private fun toggle(color: Int, s: String, on: Boolean, save: (Boolean) -> Unit) = Switch(this).apply {
        text = s; isChecked = on; textSize = 15f; setTextColor(color); setPadding(0, dp(8), 0, dp(8))
        // The value is saved before the permission check. Turning off never prompts, so only
        // enabling a reminder can trigger the request.
        setOnCheckedChangeListener { _, v -> save(v); if (v) askNotifIfNeeded() }
    }

    private fun askNotifIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request, and an already granted permission never relaunches the dialog.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Resuming covers returning from the system settings pages opened above, so granted access
     * appears without restarting the screen.
     */
    override fun onResume() { super.onResume(); refresh() }

    private fun updateNow() {
        status.text = "Recherche d'une nouvelle version…"
        lifecycleScope.launch {
            // check() returns null when nothing newer is found. Otherwise download() returns null
            // on success or an error message, which replaces the status line.
            val info = Updater.check(this@MainActivity, prefs)
            if (info == null) { status.text = "Tu as déjà la dernière version."; return@launch }
            status.text = "Téléchargement de la ${info.name}…"
            val err = Updater.download(this@MainActivity, info)
            status.text = err ?: "Installateur ouvert : appuie sur « Installer »."
        }
    }

    private fun syncNow() {
        status.text = "Synchro en cours…"
        lifecycleScope.launch {
            // Until a run succeeds, prefs.history is false and the argument is 30. After the first
            // success it stays true, and every later run passes null.
            val res = Sync.run(this@MainActivity, if (prefs.history) null else 30)
            if (res.isSuccess) prefs.history = true
            refresh()
        }
    }

    fun refresh() {
        val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)

        // Rebuilt in full each time, so calling refresh() repeatedly is harmless.
        bank.text = buildString {
            append(if (BankNotifs.enabled(this@MainActivity)) "✓ Lecture des notifications bancaires active"
                   else "⚠ Lecture des notifications pas encore autorisée")
            // One suffix test drives all three words: a count of 1 or 0 gives "1 notification
            // bancaire lue", while 3 gives "3 notifications bancaires lues".
            append("\n${prefs.bankCount} notification${if (prefs.bankCount > 1) "s" else ""} bancaire${if (prefs.bankCount > 1) "s" else ""} lue${if (prefs.bankCount > 1) "s" else ""} depuis l'installation")
            if (prefs.bankLast.isNotBlank()) append("\nDernière : ${prefs.bankLast}")
            // The queue is stored as a JSON array string, and its length is the number of items
            // not yet sent.
            val pending = JSONArray(prefs.bankQueue).length()
            if (pending > 0) append("\n$pending en attente d'envoi")
        }

        status.text = buildString {
            // A zero lastOk means no send has ever succeeded.
            if (prefs.lastOk > 0) append("✓ Dernier envoi réussi : ${fmt.format(Date(prefs.lastOk))}")
            else append("Aucun envoi pour l'instant.")
            // A try newer than the last success marks the message as a warning. For example,
            // lastOk 1000 and lastTry 2000 show "⚠ " plus the message, while equal times show it
            // plain.
            if (prefs.lastTry > prefs.lastOk && prefs.lastMsg.isNotBlank()) append("\n⚠ ${prefs.lastMsg}")
            else if (prefs.lastMsg.isNotBlank()) append("\n${prefs.lastMsg}")
            if (prefs.lastSummary.isNotBlank()) append("\n${prefs.lastSummary}")
        }

        // Without an available provider the grant query cannot run, so perms shows only the reason
        // and the coroutine below is skipped.
        val sdk = HealthConnectClient.getSdkStatus(this)
        if (sdk != HealthConnectClient.SDK_AVAILABLE) {
            perms.text = if (sdk == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) "Health Connect doit être mis à jour (Play Store)."
                         else "Health Connect n'est pas disponible sur ce téléphone."
            return
        }
        lifecycleScope.launch {
            val client = HealthConnectClient.getOrCreate(this@MainActivity)
            val granted = client.permissionController.getGrantedPermissions()
            // Counts only granted permissions that belong to READ. With 8 in READ and 6 granted,
            // it shows "6 données autorisées sur 8".
            val ok = granted.count { it in HealthReader.READ }
            val bg = client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) ==
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            perms.text = buildString {
                if (ok == HealthReader.READ.size) append("✓ Toutes les données autorisées ($ok)")
                else append("$ok données autorisées sur ${HealthReader.READ.size}")
                // A granted background permission wins. Otherwise, the feature status decides
                // between the message saying access is missing and the one saying the phone cannot
                // do it.
                append(if (granted.contains(HealthReader.BACKGROUND))
                    "\n✓ Lecture en arrière-plan autorisée"
                else if (bg) "\n⚠ Lecture en arrière-plan pas encore autorisée : sans elle, la synchro ne marche que quand l'appli est ouverte"
                else "\n⚠ Ce téléphone ne permet pas la lecture en arrière-plan")
                if (granted.contains(HealthReader.HISTORY)) append("\n✓ Historique autorisé")
            }
        }
    }

    private fun openHealthConnect() {
        // If no activity handles the Health Connect settings action, the store page for Health
        // Connect opens instead. That second startActivity is not guarded.
        val i = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
        runCatching { startActivity(i) }.onFailure {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata")))
        }
    }

    /**
     * Truncates toward zero: at density 2.75, dp(18) is 49.5 and becomes 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
