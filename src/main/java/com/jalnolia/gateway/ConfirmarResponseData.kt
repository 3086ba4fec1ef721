/*
 * Shape of the data object returned after results are confirmed.
 */
package com.jalnolia.gateway

data class ConfirmarResponseData(val status: String, val confirmados: Int, val fallidos: Int)
