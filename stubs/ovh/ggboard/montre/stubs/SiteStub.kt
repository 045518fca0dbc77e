/*
 * Stand-in for the user's web site (the PHP app the phone talks to): a small HTTP server on
 * 127.0.0.1 that does the site's part for real. api/health.php and api/bank.php check X-GG-Key and
 * keep what they receive; api/store.php?name=widget serves the widget data held in `widget`
 * (read from stubs/data/widget.json); montre/version.json and the APK it names are served from
 * `version` (stubs/data/version.json) and `apk`. Every request is logged in `hits`.
 */
package ovh.ggboard.montre.stubs

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ovh.ggboard.montre.Prefs
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** Le site de l'utilisateur, joué en local. */
class SiteStub(val key: String = "cle-de-test") : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String = "http://127.0.0.1:" + server.address.port

    /** Corps reçus par api/health.php. */
    val health: MutableList<JSONObject> = CopyOnWriteArrayList()
    /** Corps reçus par api/bank.php (texte brut). */
    val bank: MutableList<String> = CopyOnWriteArrayList()
    /** Journal : "METHOD /chemin?requête". */
    val hits: MutableList<String> = CopyOnWriteArrayList()

    /** Données du widget servies par api/store.php?name=widget (null → 404). */
    @Volatile var widget: JSONObject? = JSONObject(File("stubs/data/widget.json").readText())
    /** montre/version.json. */
    @Volatile var version: JSONObject = JSONObject(File("stubs/data/version.json").readText())
    /** Octets de l'APK nommé par version.json (null → 404). */
    @Volatile var apk: ByteArray? = null

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Throwable) { reply(ex, 500, e.toString().toByteArray()) }
        }
        server.start()
    }

    /** Règle les Prefs de l'appli sur ce site et cette clé. */
    fun point(ctx: Context) {
        Prefs(ctx).url = "$url/api/health.php"
        Prefs(ctx).key = key
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery
        hits += ex.requestMethod + " " + path + (query?.let { "?$it" } ?: "")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val keyOk = ex.requestHeaders.getFirst("X-GG-Key") == key
        val ok = """{"ok":true}""".toByteArray()
        when {
            path == "/api/health.php" && ex.requestMethod == "POST" ->
                if (!keyOk) reply(ex, 401) else { health += JSONObject(body); reply(ex, 200, ok) }
            path == "/api/bank.php" && ex.requestMethod == "POST" ->
                if (!keyOk) reply(ex, 401) else { bank += body; reply(ex, 200, ok) }
            path == "/api/store.php" && ex.requestMethod == "GET" -> {
                val name = query?.split('&')?.firstOrNull { it.startsWith("name=") }?.substringAfter('=')
                val w = widget
                when {
                    !keyOk -> reply(ex, 401)
                    name != "widget" || w == null -> reply(ex, 404)
                    else -> reply(ex, 200, w.toString().toByteArray())
                }
            }
            path == "/montre/version.json" -> reply(ex, 200, version.toString().toByteArray())
            path == "/montre/" + version.optString("apk", "gg-montre.apk") ->
                apk?.let { reply(ex, 200, it) } ?: reply(ex, 404)
            else -> reply(ex, 404)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray = ByteArray(0)) {
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
