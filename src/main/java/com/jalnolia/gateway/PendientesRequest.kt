/*
 * Request fields for pending messages; canal defaults to "SMS" when omitted.
 */
package com.jalnolia.gateway

data class PendientesRequest(
    val empid: String,
    val agente_sql: String,
    val canal: String = "SMS",
    val token: String
)
