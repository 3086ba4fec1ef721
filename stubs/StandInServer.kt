// Stand-in for the two servers that can't be had here: the SIGA server (/siga/...) and the
// licence server (/auth/check-by-ruc). Tests start it in-process on 127.0.0.1 at a free port and
// point the app at it with the system properties siga.url and licencia.url. It serves only the
// paths that ApiClient calls. The licence server always refuses.
package com.jalnolia.gateway.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalnolia.gateway.SmsMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Links the phone that sends [linkCode] and queues [queued] for it. */
class StandInServer(private val linkCode: String, queued: List<SmsMessage>) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var entregados = 0

    /** Messages not yet confirmed as sent. */
    val queue = CopyOnWriteArrayList(queued)
    /** The last result confirmed for each message id (id, estado, error_descripcion). */
    val results = ConcurrentHashMap<Int, JsonObject>()
    /** Links by token (the link code): empid, agente_sql, dispositivo and numero. */
    val links: MutableMap<String, JsonObject> = ConcurrentHashMap()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/auth/check-by-ruc") { 200 to failure("Licencia no disponible para este producto") }
        route("/siga/config-celular/vincular") { req ->
            if (req["codigo"]?.asString != linkCode) return@route 200 to failure("Codigo de vinculacion invalido")
            links[linkCode] = JsonObject().apply {
                for (key in listOf("empid", "agente_sql", "dispositivo", "numero")) add(key, req[key])
            }
            200 to mapOf("status" to "success", "data" to mapOf("mensaje" to "Dispositivo vinculado"))
        }
        route("/siga/config-celular/desvincular") { req ->
            if (links.remove(req["token"]?.asString ?: "") == null) 404 to failure("Token no vinculado")
            else 200 to mapOf("status" to "success")
        }
        route("/siga/envios/pendientes") { req ->
            if (req["token"]?.asString !in links) return@route 401 to failure("Token no vinculado")
            200 to wrapped("entregados" to entregados, "mensajes" to queue)
        }
        route("/siga/envios/confirmar") { req ->
            if (req["token"]?.asString !in links) return@route 401 to failure("Token no vinculado")
            var confirmados = 0
            var fallidos = 0
            for (item in req["resultados"].asJsonArray) {
                val r = item.asJsonObject
                val id = r["id"].asInt
                results[id] = r
                if (r["estado"].asString == "Enviado") {
                    queue.removeIf { it.ColaId == id }
                    confirmados++
                } else fallidos++
            }
            entregados += confirmados
            200 to wrapped("confirmados" to confirmados, "fallidos" to fallidos)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun failure(error: String) = mapOf("status" to "error", "data" to mapOf("error" to error))

    /** The SIGA server's reply wrapped twice, both statuses "success". */
    private fun wrapped(vararg data: Pair<String, Any>) =
        mapOf("status" to "success", "data" to mapOf("status" to "success", *data))

    private fun route(path: String, handle: (JsonObject) -> Pair<Int, Any>) {
        server.createContext(path) { ex ->
            val req = gson.fromJson(ex.requestBody.reader(), JsonObject::class.java) ?: JsonObject()
            val (code, body) = synchronized(this) { handle(req) }
            val bytes = gson.toJson(body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }
}
