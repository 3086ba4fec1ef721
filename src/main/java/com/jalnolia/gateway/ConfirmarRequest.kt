/*
 * Body that confirm serializes to report send results to the server.
 */
package com.jalnolia.gateway

data class ConfirmarRequest(
    val empid: String,
    val agente_sql: String,
    val resultados: List<ConfirmarResultado>,
    val token: String
)
