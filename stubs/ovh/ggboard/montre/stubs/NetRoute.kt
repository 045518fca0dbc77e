/*
 * Stand-in for CoinGecko's simple/price and Open-Meteo's forecast. install() starts a local
 * HttpServer and, once per JVM, sets a URL stream handler factory that sends
 * https://api.coingecko.com/… and https://api.open-meteo.com/… to it; other https hosts keep the
 * JDK's handler. Answers are computed at each request from the price table (System property
 * "gg.prices", default stubs/data/prices.json) and the weather table ("gg.weather", default
 * stubs/data/weather.json), for what the request asks.
 */
package ovh.ggboard.montre.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.time.LocalDate
import java.time.ZoneId

/** Aiguillage des API publiques vers leurs remplaçantes locales. */
object NetRoute {
    private val HOSTS = setOf("api.coingecko.com", "api.open-meteo.com")

    /** Installe l'aiguillage (une seule fois par JVM : Robolectric recharge les classes). */
    @Synchronized fun install() {
        if (System.getProperty("gg.netroute.port") != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Throwable) { reply(ex, 500, e.toString()) }
        }
        // Démarré depuis un fil démon, le fil du serveur l'est aussi et ne retient pas la JVM.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        val port = server.address.port
        val jdk = URL("https://localhost/")          // garde le gestionnaire https du JDK
        URL.setURLStreamHandlerFactory { proto ->
            if (proto != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in HOSTS) URL("http", "127.0.0.1", port, "/" + u.host + u.file).openConnection()
                    else URL(jdk, u.toExternalForm()).openConnection()
            }
        }
        System.setProperty("gg.netroute.port", port.toString())
    }

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        when (ex.requestURI.path) {
            "/api.coingecko.com/api/v3/simple/price" -> reply(ex, 200, price(q).toString())
            "/api.open-meteo.com/v1/forecast" -> reply(ex, 200, forecast(q).toString())
            else -> reply(ex, 404, """{"error":"not found"}""")
        }
    }

    private fun table(prop: String, def: String) = JSONObject(File(System.getProperty(prop, def)).readText())

    /** simple/price : prix et variation 24 h des ids demandés, dans les devises demandées. */
    private fun price(q: Map<String, String>): JSONObject {
        val t = table("gg.prices", "stubs/data/prices.json")
        val curs = q["vs_currencies"].orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val change = q["include_24hr_change"] == "true"
        val out = JSONObject()
        q["ids"].orEmpty().split(',').map { it.trim() }.distinct().forEach { id ->
            val row = t.optJSONObject(id) ?: return@forEach
            val o = JSONObject()
            curs.filter { row.has(it) }.forEach { c ->
                o.put(c, row.getDouble(c))
                if (change && row.has("${c}_24h_change")) o.put("${c}_24h_change", row.getDouble("${c}_24h_change"))
            }
            out.put(id, o)
        }
        return out
    }

    /** forecast : champs current=… et daily=… demandés, lus dans la table météo. */
    private fun forecast(q: Map<String, String>): JSONObject {
        val t = table("gg.weather", "stubs/data/weather.json")
        val zone = runCatching { ZoneId.of(q["timezone"]) }.getOrDefault(ZoneId.systemDefault())
        val today = LocalDate.now(zone)
        val out = JSONObject().put("latitude", q["latitude"]?.toDoubleOrNull())
            .put("longitude", q["longitude"]?.toDoubleOrNull()).put("timezone", zone.id)
        q["current"]?.let { fields ->
            val cur = t.getJSONObject("current")
            val o = JSONObject().put("time", java.time.LocalDateTime.now(zone).withSecond(0).withNano(0).toString())
                .put("interval", 900)
            fields.split(',').filter { cur.has(it) }.forEach { o.put(it, cur.get(it)) }
            out.put("current", o)
        }
        q["daily"]?.let { fields ->
            val day = t.getJSONObject("daily")
            val n = q["forecast_days"]?.toIntOrNull() ?: 7
            val o = JSONObject().put("time", JSONArray((0 until n).map { today.plusDays(it.toLong()).toString() }))
            fields.split(',').filter { day.has(it) }.forEach { f ->
                val v = day.get(f)
                // Les heures (lever, coucher) sont datées du jour de la prévision.
                o.put(f, JSONArray((0 until n).map { i ->
                    if (v is String) today.plusDays(i.toLong()).toString() + "T" + v else v
                }))
            }
            out.put("daily", o)
        }
        return out
    }

    private fun reply(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
        ex.close()
    }
}
