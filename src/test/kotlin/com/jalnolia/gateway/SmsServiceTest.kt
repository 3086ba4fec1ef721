/*
 * Runs SmsService under Robolectric against a StandInServer whose link code is "482913". start
 * registers that code on the server, writes prefs as a finished link would, and then creates and
 * starts the service. The tests wait for the service's confirmations to reach the server, then
 * check the notification text, Robolectric's record of sent SMS, and the counters kept in prefs.
 */
package com.jalnolia.gateway

import android.app.Notification
import android.app.NotificationManager
import android.telephony.SmsManager
import com.jalnolia.gateway.stubs.StandInServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest {
    private lateinit var server: StandInServer
    private lateinit var service: ServiceController<SmsService>
    private val app get() = RuntimeEnvironment.getApplication()

    /** Starts the gateway linked to the stand-in with [token], as MainActivity leaves prefs. */
    private fun start(token: String, vararg queued: SmsMessage) {
        // Only "482913" is linked on the server, so any other token passed in is unknown to it.
        server = StandInServer("482913", queued.toList())
        System.setProperty("siga.url", server.url)
        ApiClient(server.url, "YOUR_API_KEY", "20", "AG1").vincular("482913", "Pixel", null)
        PrefsManager(app).apply { empid = "20"; agenteSql = "AG1"; this.token = token; vinculado = true; enabled = true }
        // startCommand gets flags 0 and start id 1.
        service = Robolectric.buildService(SmsService::class.java).create().startCommand(0, 1)
    }

    /**
     * Returns null while no notification with that id has been posted.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(SmsService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @After
    fun tearDown() {
        service.destroy()
        server.stop()
        System.clearProperty("siga.url")
    }

    @Test
    fun sendsQueuedSmsConfirmsAndCountsThenStopsPolling() {
        start("482913", SmsMessage(ColaId = 1, ColaTelefonoDestino = "987654321", ColaTextoMensaje = "Hola"),
            SmsMessage(ColaId = 2, ColaTelefonoDestino = "912345678", ColaTextoMensaje = "Promo"))
        waitFor { server.results.size == 2 }
        assertEquals(listOf("Enviado", "Enviado"), listOf(1, 2).map { server.results[it]!!["estado"].asString })
        // The server removes each message confirmed as "Enviado", so both leave the queue.
        assertEquals(0, server.queue.size)
        val last = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        // The last message handed to SmsManager is the second one, so the batch is sent in order.
        assertEquals("912345678" to "Promo", last.destinationAddress to last.text)
        assertEquals(2, PrefsManager(app).smsSentToday)
        // The count shows from the next poll on, 20 s later.
        waitFor(25_000) { notificationText() == "● Conectado | SMS: 2" }
        // Every reply has been closed, so no connection is still held.
        val api = SmsService::class.java.getDeclaredField("apiClient").apply { isAccessible = true }.get(service.get())
        // Reads the private OkHttpClient inside the service's ApiClient. The counts match only
        // when no pooled connection is in use.
        val pool = (ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(api)
            as OkHttpClient).connectionPool
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())

        service.destroy()
        val thread = SmsService::class.java.getDeclaredField("thread").apply { isAccessible = true }
            .get(service.get()) as Thread
        // Waits up to 2 s for the polling thread to end after destroy.
        thread.join(2_000)
        assertFalse(thread.isAlive)
    }

    @Test
    fun unknownTokenLeavesGatewayReconnecting() {
        // "000000" is not among the server's links, so every poll gets 401 and the gateway never
        // counts as connected.
        start("000000")
        waitFor { notificationText() == "Reconectando..." }
        assertFalse(PrefsManager(app).connected)
    }

    @Test
    fun failedSendIsConfirmedAsErrorAndBatchGoesOn() {
        // An empty destination makes SmsManager throw IllegalArgumentException, whose message is
        // sent back as error_descripcion.
        start("482913", SmsMessage(ColaId = 1, ColaTelefonoDestino = "", ColaTextoMensaje = "Hola"),
            SmsMessage(ColaId = 2, ColaTelefonoDestino = "912345678", ColaTextoMensaje = "Promo"))
        waitFor { server.results.size == 2 }
        assertEquals("Error", server.results[1]!!["estado"].asString)
        assertEquals("Invalid destinationAddress", server.results[1]!!["error_descripcion"].asString)
        assertEquals("Enviado", server.results[2]!!["estado"].asString)
        // Message 1 stays queued because the server removes only messages confirmed as "Enviado".
        assertEquals(listOf(1), server.queue.map { it.ColaId })
    }
}

/** Waits up to [millis] for [done], which work on another thread makes true. */
fun waitFor(millis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        // Throws IllegalStateException once the deadline passes with done still false.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs work posted to the paused main looper, such as runOnUiThread callbacks, so done can
        // become true.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
}
