package com.jalnolia.gateway

/**
 * Configuracion centralizada del gateway SMS.
 */
object Config {
    /**
     * Compile-time constants are inlined into every caller.
     */
    const val APP_CODE       = "PROMO"
    const val LICENCIA_URL   = "https://licencia.sms-gateway.example"
    const val SIGA_URL       = "https://servicio.sms-gateway.example"
    const val AGENTE_DESTINO = "AGENTE_LICENCIAS"
}
