/*
 * Carries one message's id, state string and optional error description.
 */
package com.jalnolia.gateway

data class ConfirmarResultado(val id: Int, val estado: String, val error_descripcion: String? = null)
