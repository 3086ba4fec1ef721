/*
 * Places a widget through Robolectric's AppWidgetManager shadow, stores a sent count, and then
 * walks through the three enabled/connected combinations. For each one it sends an update
 * broadcast and checks that the rendered views show the expected state line and count.
 */
package com.jalnolia.gateway

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsWidgetProviderTest {

    @Test
    fun updateBroadcastShowsStateAndCountOnPlacedWidget() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SmsWidgetProvider::class.java, R.layout.widget_layout)
        val prefs = PrefsManager(app)
        // Stays 7 throughout the loop, so the count line must not depend on state.
        prefs.smsSentToday = 7
        for ((enabled, connected, expected) in listOf(
            Triple(false, true, "○ Detenido"),
            Triple(true, false, "● Reconectando..."),
            Triple(true, true, "● Conectado"))) {
            prefs.enabled = enabled
            prefs.connected = connected
            app.sendBroadcast(Intent(app, SmsWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            // The broadcast is delivered on the main looper, so it must be idled before the views
            // are read.
            shadowOf(Looper.getMainLooper()).idle()
            val view = widgets.getViewFor(id)
            assertEquals("StarPromo", view.findViewById<TextView>(R.id.widget_title).text.toString())
            assertEquals(expected, view.findViewById<TextView>(R.id.widget_subtitle).text.toString())
            assertEquals("7", view.findViewById<TextView>(R.id.widget_count).text.toString())
        }
    }
}
