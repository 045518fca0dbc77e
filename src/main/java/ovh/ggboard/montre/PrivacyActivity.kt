/*
 * Shows a read-only privacy notice built entirely in code, with no layout resource: one text view
 * inside a scroll view, with colors that follow the system dark theme.
 */
package ovh.ggboard.montre

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts 20 dp to pixels. At a density of 3.0 this gives 60 px, and the top padding
        // doubles it to 120 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        // Masking keeps only the night bits of uiMode, so other mode flags can't affect the
        // comparison.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val scroll = ScrollView(this).apply { setBackgroundColor(if (dark) Color.parseColor("#0C1A1C") else Color.WHITE) }
        val tv = TextView(this).apply {
            setPadding(pad, pad * 2, pad, pad)
            textSize = 15f
            setTextColor(Color.parseColor(if (dark) "#E9F0EE" else "#14211F"))
            // trimIndent strips the shared source indentation and the blank first and last lines,
            // so the text starts flush left.
            text = """
                GG Board — utilisation de tes données

                GG Board lit dans Health Connect : pas, distance, calories, fréquence cardiaque (moyenne, minimum, maximum, au repos, variabilité), sommeil et ses phases, séances d'exercice, poids, masse grasse, masse maigre, métabolisme de base, VO2 max et oxygène du sang.

                Ces données sont résumées par jour et envoyées uniquement à l'adresse que tu as saisie (ton site GG Board, protégé par ta clé secrète), pour ton suivi personnel dans GG Board.

                Elles ne sont ni vendues, ni partagées, ni envoyées ailleurs. GG Board n'écrit rien dans Health Connect. Le widget demande seulement le cours de tes cryptos à CoinGecko (leurs noms, aucune donnée santé ni montant).

                Pour arrêter : retire les autorisations dans Health Connect, ou désinstalle l'appli.
            """.trimIndent()
        }
        // A ScrollView accepts only one direct child, so the whole notice lives in this single
        // text view.
        scroll.addView(tv)
        setContentView(scroll)
    }
}
