/*
 * Drives MainActivity under Robolectric against a StandInServer, which the system properties point
 * the app at before each activity opens. Each test types into fields, taps buttons, and then calls
 * waitFor, because results arrive from a background thread through the main looper. The tests then
 * check views, stored prefs, the server's links and which service was started or stopped.
 */
package com.jalnolia.gateway

import android.Manifest
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.jalnolia.gateway.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access builds a new PrefsManager, so it reads what the activity last stored.
     */
    private val prefs get() = PrefsManager(app)

    @Before
    fun setUp() {
        // Accepts only the code "482913" and queues no messages.
        server = StandInServer("482913", emptyList())
        System.setProperty("siga.url", server.url)
        System.setProperty("licencia.url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("siga.url")
        System.clearProperty("licencia.url")
    }

    /**
     * setup() runs create, start and resume, so both onCreate and mostrarSeccion have run on
     * return.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun refusedRucIsShownAndStep2StaysHidden() {
        val a = open()
        // No permission is granted here, so onCreate asks for SEND_SMS among the missing ones.
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue(a.shown(R.id.sectionBinding))
        a.type(R.id.etRuc, "20123456789")
        a.tap(R.id.btnValidateRuc)
        waitFor { a.text(R.id.tvRucError).isNotEmpty() }
        assertEquals("RUC no valido", a.text(R.id.tvRucError))
        assertFalse(a.shown(R.id.sectionStep2))
        // A refused check leaves empid empty, which keeps step 2 hidden.
        assertEquals("", prefs.empid)
    }

    @Test
    fun linksWithTheRightCodeOnlyAndStartsGateway() {
        // Behind the licence check, as its success leaves prefs.
        prefs.apply { ruc = "20123456789"; empid = "20"; agenteSql = "AG1" }
        // With the permission granted, line1Number is readable and fills etNumero.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("987654321")
        val a = open()
        assertTrue(a.shown(R.id.sectionStep2))
        assertEquals("987654321", a.text(R.id.etNumero))
        a.type(R.id.etCodigo, "111111")
        a.tap(R.id.btnVincular)
        waitFor { a.text(R.id.tvBindingError).isNotEmpty() }
        assertEquals("Codigo de vinculacion invalido", a.text(R.id.tvBindingError))
        // A wrong code returns the server's error and leaves the phone unlinked.
        assertFalse(prefs.vinculado)

        a.type(R.id.etCodigo, "482913")
        a.tap(R.id.btnVincular)
        waitFor { a.shown(R.id.sectionStatus) }
        assertFalse(a.shown(R.id.sectionBinding))
        // The first spinner entry, "+51", is the default selection, so it prefixes the detected
        // digits.
        assertEquals("+51987654321", server.links["482913"]!!["numero"].asString)
        assertEquals(listOf(true, true, "482913"), listOf(prefs.vinculado, prefs.enabled, prefs.token))
        // onCreate did not start the service because the phone was unlinked then, so this start
        // comes from vincular.
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun statusShowsStoredFiguresAndRestartsGateway() {
        prefs.apply {
            // enabled with connected false picks the Reconectando state. lastSentTimestamp is left
            // unset and shows "-".
            ruc = "20123456789"; vinculado = true; enabled = true; connected = false
            smsSentToday = 5; dispositivo = "Pixel 8"; numero = "+51987654321"
        }
        val a = open()
        assertEquals(listOf("Vinculado a RUC 20123456789", "● Reconectando...", "SMS enviados: 5",
            "Ultimo envio: -", "Pixel 8 +51987654321"),
            listOf(R.id.tvStatus, R.id.tvGatewayStatus, R.id.tvSentCount, R.id.tvLastSent, R.id.tvDeviceInfo)
                .map { a.text(it) })
        assertFalse(a.shown(R.id.sectionBinding))
        // This start comes from onCreate, because the stored state is linked and enabled.
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun unlinkForgetsTheTokenAndStopsGateway() {
        // Registers the token on the server first, so desvincular finds it.
        ApiClient(server.url, "YOUR_API_KEY", "20", "AG1").vincular("482913", "Pixel 8", null)
        prefs.apply { empid = "20"; agenteSql = "AG1"; token = "482913"; vinculado = true; enabled = true }
        val a = open()
        a.tap(R.id.btnUnlink)
        waitFor { a.shown(R.id.sectionBinding) }
        assertTrue(server.links.isEmpty())
        assertEquals(listOf(false, false, ""), listOf(prefs.vinculado, prefs.enabled, prefs.token))
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
