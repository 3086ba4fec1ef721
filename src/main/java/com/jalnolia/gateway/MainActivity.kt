/*
 * Runs the two-step setup that links this phone to the server as an SMS gateway, then shows the
 * gateway's status. Step 1 sends the typed RUC to the licence check and stores the returned empid
 * and agenteSql. Step 2 sends the link code, device model and number through an ApiClient built
 * from those values. On success it stores the code as the token and starts SmsService.
 * PrefsManager holds all shared state: each network call runs on its own thread, prefs and views
 * are written only back on the UI thread, and mostrarSeccion rebuilds the screen from prefs.
 */
package com.jalnolia.gateway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    /**
     * Assigned first in onCreate, before any other method reads it.
     */
    private lateinit var prefs: PrefsManager

    /**
     * Country dialling codes offered in step 2; Peru's comes first.
     */
    private val paises = listOf("+51", "+52", "+54", "+56", "+57", "+58", "+591", "+593", "+34", "+1")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = PrefsManager(this)

        findViewById<Spinner>(R.id.spPais).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, paises)
        // The SIM's number is given only where Android allows it; otherwise it is typed.
        val detectado = try {
            // Reading line1Number throws SecurityException without the phone-number permission,
            // which turns the result into null. The permission request comes after this read, so a
            // grant made now only helps at a later onCreate.
            getSystemService(TelephonyManager::class.java).line1Number
        } catch (e: SecurityException) { null }
        if (!detectado.isNullOrEmpty()) {
            text(R.id.tvNumeroDetectado).text = "Numero detectado: $detectado"
            text(R.id.etNumero).text = detectado
        }

        findViewById<View>(R.id.btnValidateRuc).setOnClickListener { validarRuc() }
        findViewById<View>(R.id.btnVincular).setOnClickListener { vincular() }
        findViewById<View>(R.id.btnUnlink).setOnClickListener { desvincular() }

        val permisos = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_NUMBERS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permisos.add(Manifest.permission.POST_NOTIFICATIONS)
        val faltan = permisos.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested, with request code 1; when all are granted no
        // dialog appears.
        if (faltan.isNotEmpty()) requestPermissions(faltan.toTypedArray(), 1)

        // Nothing else starts the gateway again once the app is reopened.
        if (prefs.vinculado && prefs.enabled) startForegroundService(Intent(this, SmsService::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the foreground, so counts and state refresh
        // each time.
        mostrarSeccion()
    }

    private fun text(id: Int) = findViewById<TextView>(id)

    /**
     * Builds a new client on each call from the empid and agenteSql that step 1 stored, so it is
     * only useful once step 1 has succeeded.
     */
    private fun siga() = ApiClient(Config.SIGA_URL, "YOUR_API_KEY", prefs.empid, prefs.agenteSql)

    private fun mostrarSeccion() {
        val vinculado = prefs.vinculado
        findViewById<View>(R.id.sectionBinding).visibility = if (vinculado) View.GONE else View.VISIBLE
        findViewById<View>(R.id.sectionStatus).visibility = if (vinculado) View.VISIBLE else View.GONE
        // empid is non-empty only after a successful RUC check has stored it, so step 2 stays
        // hidden until then.
        findViewById<View>(R.id.sectionStep2).visibility = if (prefs.empid.isEmpty()) View.GONE else View.VISIBLE
        if (!vinculado) return

        text(R.id.tvStatus).text = "Vinculado a RUC ${prefs.ruc}"
        // The same three states as the widget.
        text(R.id.tvGatewayStatus).text = when {
            !prefs.enabled -> "○ Detenido"
            !prefs.connected -> "● Reconectando..."
            else -> "● Conectado"
        }
        text(R.id.tvSentCount).text = "SMS enviados: ${prefs.smsSentToday}"
        val ultimo = prefs.lastSentTimestamp
        text(R.id.tvLastSent).text = "Ultimo envio: " +
            if (ultimo == 0L) "-" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(ultimo))
        text(R.id.tvDeviceInfo).text = "${prefs.dispositivo} ${prefs.numero}"
    }

    /**
     * Step 1, the licence check: only a company whose RUC passes gets step 2.
     */
    private fun validarRuc() {
        val ruc = text(R.id.etRuc).text.toString().trim()
        Thread {
            // The second value holds the empid on success and the error text on failure.
            val (ok, empidOError, agenteSql) = ApiClient.checkByRuc(ruc)
            runOnUiThread {
                if (ok) {
                    prefs.ruc = ruc
                    prefs.empid = empidOError
                    prefs.agenteSql = agenteSql ?: ""
                    text(R.id.tvRucError).text = ""
                    text(R.id.tvRucResult).text = "RUC valido, empresa $empidOError"
                    mostrarSeccion()
                } else {
                    text(R.id.tvRucError).text = empidOError
                }
            }
        }.start()
    }

    /**
     * Step 2: the code that was typed is the link's token.
     */
    private fun vincular() {
        val codigo = text(R.id.etCodigo).text.toString().trim()
        val digitos = text(R.id.etNumero).text.toString().trim()
        // The number is the chosen prefix plus the digits, e.g. "+51" and "987654321" give
        // "+51987654321". Empty digits send null.
        val numero = if (digitos.isEmpty()) null else "${findViewById<Spinner>(R.id.spPais).selectedItem}$digitos"
        val dispositivo = Build.MODEL
        Thread {
            val (ok, mensaje) = siga().vincular(codigo, dispositivo, numero)
            runOnUiThread {
                if (ok) {
                    // Prefs are written before the service starts, so the token and linked state
                    // are already stored when it runs.
                    prefs.vinculado = true
                    prefs.token = codigo
                    prefs.dispositivo = dispositivo
                    prefs.numero = numero ?: ""
                    prefs.enabled = true
                    startForegroundService(Intent(this, SmsService::class.java))
                    mostrarSeccion()
                } else {
                    text(R.id.tvBindingError).text = mensaje
                }
            }
        }.start()
    }

    private fun desvincular() {
        Thread {
            // On failure the token and link are kept, so the user can retry.
            val ok = siga().desvincular(prefs.token)
            runOnUiThread {
                if (ok) {
                    stopService(Intent(this, SmsService::class.java))
                    prefs.vinculado = false
                    prefs.enabled = false
                    prefs.token = ""
                    mostrarSeccion()
                } else {
                    text(R.id.tvStatus).text = "No se pudo desvincular, intente de nuevo"
                }
            }
        }.start()
    }
}
