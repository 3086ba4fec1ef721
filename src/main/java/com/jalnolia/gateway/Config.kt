package com.jalnolia.gateway

/**
 * Configuracion centralizada del gateway SMS.
 */
object Config {
    /**
     * Compile-time constants are inlined into every caller.
     */
    const val APP_CODE       = "PROMO"
    /**
     * Settings: the system properties licencia.url and siga.url, read on each use, point these
     * at another server; unset, the given URLs stay.
     */
    val LICENCIA_URL: String get() = System.getProperty("licencia.url") ?: "https://licencia.sms-gateway.example"
    val SIGA_URL: String     get() = System.getProperty("siga.url") ?: "https://servicio.sms-gateway.example"
    const val AGENTE_DESTINO = "AGENTE_LICENCIAS"
}
