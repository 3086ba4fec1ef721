/*
 * Runs a foreground service that, while the app is enabled and linked, polls a server for queued
 * SMS from a worker thread, sends each one from the device and reports per-message results back.
 * State is shared through PrefsManager: the loop writes the connection flag, poll and send
 * timestamps and the daily counter, and the widget reads them after each broadcast that
 * updateWidget sends. onStartCommand must promote the service to foreground before polling starts,
 * and onDestroy stops the loop by clearing running and interrupting the sleeping thread.
 */
package com.jalnolia.gateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat

class SmsService : Service() {

    private lateinit var prefs: PrefsManager
    private lateinit var apiClient: ApiClient
    /**
     * Loop condition for the polling thread; set only in onStartCommand and cleared in onDestroy.
     */
    private var running = false
    private var thread: Thread? = null
    private var notificationBuilder: NotificationCompat.Builder? = null

    companion object {
        const val CHANNEL_ID = "siga_gateway"
        const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        prefs = PrefsManager(this)
    }

    /**
     * The channel and notification are rebuilt on every start request, so the foreground promotion
     * happens even when polling is already running or is not started at all.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "StarPromo",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("StarPromo")
            .setContentText("Conectando...")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
        val notification = notificationBuilder!!.build()
        // From API 34 a foreground service type must be passed, and data sync is the one declared
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The running check keeps repeated start commands from launching a second polling thread.
        if (!running && prefs.enabled) {
            if (prefs.vinculado) {
                running = true
                startPolling()
            }
        }
        return START_STICKY
    }

    /**
     * Called from the polling thread; it reuses the shared builder, so only the content text
     * changes between updates.
     */
    private fun updateNotification(text: String) {
        notificationBuilder?.setContentText(text)
        val nm = getSystemService(NotificationManager::class.java)
        notificationBuilder?.build()?.let { nm.notify(NOTIFICATION_ID, it) }
    }

    private fun startPolling() {
        thread = Thread {
            // Linking is checked again inside the thread, and if it fails the service stops itself
            // instead of polling.
            if (!prefs.vinculado) {
                prefs.connected = false
                updateNotification("Dispositivo no vinculado")
                stopSelf()
                return@Thread
            }

            apiClient = ApiClient(
                Config.SIGA_URL,
                "YOUR_API_KEY",
                prefs.empid,
                prefs.agenteSql,
                prefs.token
            )

            prefs.connected = true
            updateNotification("StarPromo activo | SMS: 0")

            while (running) {
                // Early exits from one poll cycle still fall through to the sleep below
                run poll@{
                    try {
                        val result = apiClient.fetchPending()
                        // A null result counts as a failed poll: the connection is marked lost,
                        // but the poll timestamp still advances.
                        if (result == null) {
                            prefs.connected = false
                            prefs.lastPollTimestamp = System.currentTimeMillis()
                            updateNotification("Reconectando...")
                            updateWidget()
                            return@poll
                        }

                        prefs.connected = true
                        prefs.lastPollTimestamp = System.currentTimeMillis()
                        // The count shown is the total before this cycle's sends, because later
                        // sends only refresh the widget.
                        updateNotification("● Conectado | SMS: ${prefs.smsSentToday}")

                        val (messages, _) = result
                        if (messages.isEmpty()) return@poll

                        val resultados = mutableListOf<ConfirmarResultado>()
                        // Each message is sent on its own, so one failure is recorded as "Error"
                        // with its exception text and does not stop the rest.
                        for (msg in messages) {
                            try {
                                val smsManager = getSystemService(SmsManager::class.java)
                                // No sent or delivery intents are passed, so "Enviado" means only
                                // that SmsManager accepted the message without throwing.
                                smsManager.sendTextMessage(
                                    msg.ColaTelefonoDestino, null, msg.ColaTextoMensaje, null, null
                                )
                                resultados.add(ConfirmarResultado(msg.ColaId, "Enviado"))
                                prefs.smsSentToday += 1
                                prefs.lastSentTimestamp = System.currentTimeMillis()
                                updateWidget()
                            } catch (e: Exception) {
                                resultados.add(ConfirmarResultado(msg.ColaId, "Error", e.message))
                            }
                        }

                        if (resultados.isNotEmpty()) {
                            apiClient.confirm(resultados)
                        }

                    } catch (e: Exception) {
                        prefs.connected = false
                        updateNotification("Reconectando...")
                        updateWidget()
                    }
                }
                try {
                    // Each cycle waits 20 seconds, so one poll runs at most every 20 s plus the
                    // time the work takes; an interrupt from onDestroy ends the loop.
                    Thread.sleep(20000L)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        thread?.start()
    }

    /**
     * Sends an explicit broadcast to the widget provider, which then reloads every placed widget
     * from the preferences.
     */
    private fun updateWidget() {
        val intent = Intent(this, SmsWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * running is cleared before the interrupt, so a thread woken from its sleep, or one that
     * checks between cycles, exits the loop.
     */
    override fun onDestroy() {
        running = false
        prefs.connected = false
        thread?.interrupt()
        super.onDestroy()
    }
}
