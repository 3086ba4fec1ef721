/*
 * Response with a status, a possibly null message list, and an entregados count.
 */
package com.jalnolia.gateway

data class PendientesResponseData(val status: String, val mensajes: List<SmsMessage>?, val entregados: Int)
