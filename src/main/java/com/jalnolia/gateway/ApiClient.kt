/*
 * Sends JSON POST requests to a server and turns each reply into a plain Kotlin result. The
 * instance methods all go through post, which serializes the body with Gson, adds the X-API-Key
 * header and blocks until the response arrives. Replies are parsed into the SigResponse envelope,
 * whose status must be "success". The constructor values empid, agenteSql and token are copied
 * into the request bodies. An IOException from a call becomes false, null or an error message
 * instead of being thrown, while checkByRuc builds its own client against Config.LICENCIA_URL.
 */
package com.jalnolia.gateway

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient(
    private val serverUrl: String,
    private val apiKey: String,
    private val empid: String,
    private val agenteSql: String,
    private val token: String = ""
) {
    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()
    /**
     * Gson and this client are built once per instance and shared by every call; the 10-second
     * connect and read timeouts limit how long a blocking call can wait.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Common envelope of every reply; data stays an untyped map, so nested fields must be cast by
     * hand, and Gson turns JSON numbers in it into Double.
     */
    data class SigResponse(val status: String, val data: Map<String, Any>?)

    data class VincularRequest(
        val agente_sql: String,
        val empid: String,
        val codigo: String,
        val dispositivo: String,
        val numero: String?
    )

    data class DesvincularRequest(
        val empid: String,
        val agente_sql: String,
        val token: String
    )

    data class CheckByRucRequest(
        val agente_destino: String,
        val ruc: String,
        val codigo_producto: String
    )

    /**
     * Runs synchronously on the calling thread, so it must only be called where blocking is
     * allowed; the caller owns the returned Response and must close it or read its body.
     */
    private fun post(path: String, body: Any): okhttp3.Response {
        val json = gson.toJson(body)
        val req = Request.Builder()
            .url("$serverUrl$path")
            .post(json.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .header("X-API-Key", apiKey)
            .build()
        return client.newCall(req).execute()
    }

    fun vincular(codigo: String, dispositivo: String, numero: String?): Pair<Boolean, String> {
        return try {
            val req = VincularRequest(agenteSql, empid, codigo, dispositivo, numero)
            val resp = post("/siga/config-celular/vincular", req)
            // string() reads the whole body and closes it; a null body is reported as no reply
            // from the server.
            val body = resp.body?.string() ?: return false to "Sin respuesta del servidor"
            val r = gson.fromJson(body, SigResponse::class.java)
            // A failed reply takes its message from data.error when that value is a string,
            // otherwise the generic text.
            if (r?.status == "success") true to "Vinculado correctamente"
            else false to (r?.data?.get("error") as? String ?: "Error al vincular")
        } catch (e: IOException) {
            false to "Error de conexion"
        }
    }

    fun desvincular(token: String): Boolean {
        return try {
            val req = DesvincularRequest(empid, agenteSql, token)
            val resp = post("/siga/config-celular/desvincular", req)
            // Success is judged by HTTP status alone; the body is closed unread.
            resp.use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    /**
     * POST /siga/envios/pendientes
     * Responde: { "status":"success", "data": { "status":"success","entregados":N,"mensajes":[...] } }
     */
    fun fetchPending(): Pair<List<SmsMessage>, Int>? {
        return try {
            val resp = post("/siga/envios/pendientes", PendientesRequest(empid, agenteSql, "SMS", token))
            // A non-2xx status closes the response and yields null, the same result as a parse or
            // status failure, so callers cannot tell these cases apart.
            if (!resp.isSuccessful) { resp.close(); return null }
            val body = resp.body?.string() ?: return null
            val wrapper = gson.fromJson(body, SigResponse::class.java) ?: return null
            if (wrapper.status != "success" || wrapper.data == null) return null
            val inner = wrapper.data
            val innerStatus = inner["status"] as? String ?: ""
            // The inner map carries its own status, which must also be success.
            if (innerStatus != "success") return null
            // Gson reads the count as a Double, e.g. 3 becomes 3.0 and toInt gives 3; a missing or
            // non-numeric value counts as 0.
            val entregados = (inner["entregados"] as? Double)?.toInt() ?: 0
            // The untyped message list is serialized again and reparsed with a TypeToken so the
            // elements become SmsMessage; a missing list serializes to null, parses to null and
            // ends as an empty list.
            val msgs = gson.fromJson<List<SmsMessage>>(gson.toJson(inner["mensajes"]),
                object : TypeToken<List<SmsMessage>>() {}.type) ?: emptyList()
            msgs to entregados
        } catch (e: IOException) {
            null
        }
    }

    /**
     * POST /siga/envios/confirmar
     * Recibe: { "empid":"...","agente_sql":"...","resultados":[...],"token":"..." }
     * Responde: { "status":"success", "data": { "status":"success","confirmados":N,"fallidos":N } }
     */
    fun confirm(resultados: List<ConfirmarResultado>): Boolean {
        return try {
            val resp = post("/siga/envios/confirmar", ConfirmarRequest(empid, agenteSql, resultados, token))
            // As in desvincular, only the HTTP status decides the result.
            resp.use { it.isSuccessful }
        } catch (e: IOException) { false }
    }

    companion object {
        /**
         * Uses its own Gson and client, and sends the given ruc with the fixed destination agent
         * and product code from Config. On success the Triple holds true, empid and agent id; on
         * failure it holds false, an error message and null.
         */
        fun checkByRuc(ruc: String): Triple<Boolean, String, String?> {
            return try {
                val gson = Gson()
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                val req = CheckByRucRequest(Config.AGENTE_DESTINO, ruc, Config.APP_CODE)
                val json = gson.toJson(req)
                val httpReq = Request.Builder()
                    .url("${Config.LICENCIA_URL}/auth/check-by-ruc")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .header("Content-Type", "application/json")
                    .header("X-API-Key", "YOUR_API_KEY")
                    .build()
                val resp = client.newCall(httpReq).execute()
                if (!resp.isSuccessful) { resp.close(); return Triple(false, "RUC no encontrado (${resp.code})", null) }
                val body = resp.body?.string() ?: return Triple(false, "Sin respuesta del servidor", null)
                val r = gson.fromJson(body, SigResponse::class.java)
                if (r?.status != "success") return Triple(false, "RUC no valido", null)
                val data = r.data ?: return Triple(false, "Sin datos en respuesta", null)
                // Missing keys become empty strings, which the check below rejects.
                val empid    = data["empid"]?.toString() ?: ""
                val agenteId = data["agente_id"]?.toString() ?: ""
                if (empid.isEmpty() || agenteId.isEmpty())
                    Triple(false, "Datos incompletos del servidor", null)
                else
                    Triple(true, empid, agenteId)
            } catch (e: IOException) {
                Triple(false, "Error de conexion", null)
            }
        }
    }
}
