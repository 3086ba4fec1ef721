/*
 * Wraps one private SharedPreferences file, siga_prefs, as typed properties. Each getter reads its
 * own key and falls back to an empty string, false or zero when the key is unset. Each setter
 * writes through apply(), so a read straight after a write in the same process already sees the
 * new value while the disk write may still be pending. PrefsManager objects share no state except
 * that file, so separate instances read and write the same values.
 */
package com.jalnolia.gateway

import android.content.Context
import android.content.SharedPreferences

class PrefsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("siga_prefs", Context.MODE_PRIVATE)

    /**
     * The ?: "" keeps the property non-null, since getString returns a nullable String.
     */
    var ruc: String
        get() = prefs.getString("ruc", "") ?: ""
        set(v) { prefs.edit().putString("ruc", v).apply() }

    var empid: String
        get() = prefs.getString("empid", "") ?: ""
        set(v) { prefs.edit().putString("empid", v).apply() }

    var agenteSql: String
        get() = prefs.getString("agente_sql", "") ?: ""
        set(v) { prefs.edit().putString("agente_sql", v).apply() }

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }

    var dispositivo: String
        get() = prefs.getString("dispositivo", "") ?: ""
        set(v) { prefs.edit().putString("dispositivo", v).apply() }

    var numero: String
        get() = prefs.getString("numero", "") ?: ""
        set(v) { prefs.edit().putString("numero", v).apply() }

    var vinculado: Boolean
        get() = prefs.getBoolean("vinculado", false)
        set(v) { prefs.edit().putBoolean("vinculado", v).apply() }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(v) { prefs.edit().putBoolean("enabled", v).apply() }

    var smsSentToday: Int
        get() = prefs.getInt("sent_today", 0)
        set(v) { prefs.edit().putInt("sent_today", v).apply() }

    /**
     * Defaults to 0L, so an unset timestamp reads as the epoch start.
     */
    var lastSentTimestamp: Long
        get() = prefs.getLong("last_sent", 0L)
        set(v) { prefs.edit().putLong("last_sent", v).apply() }

    var connected: Boolean
        get() = prefs.getBoolean("connected", false)
        set(v) { prefs.edit().putBoolean("connected", v).apply() }

    var lastPollTimestamp: Long
        get() = prefs.getLong("last_poll", 0L)
        set(v) { prefs.edit().putLong("last_poll", v).apply() }
}
