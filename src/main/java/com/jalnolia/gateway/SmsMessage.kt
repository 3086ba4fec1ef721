/*
 * One queued message; ColaId, destination and text are required, the rest nullable.
 */
package com.jalnolia.gateway

data class SmsMessage(
    val ColaId: Int,
    val ColaIdCliente: Int? = null,
    val ColaTelefonoDestino: String,
    val ColaTextoMensaje: String,
    val ColaCanal: String? = null,
    val ClienteNombre: String? = null
)
