/*
 * Draws the home-screen widget from the values the service saves in PrefsManager: a status line,
 * the daily SMS count and a tap target that opens MainActivity. Updates come from the system's
 * onUpdate and from the service's own update broadcast. Each widget is rebuilt in full on every
 * update, and errors are logged instead of thrown.
 */
package com.jalnolia.gateway

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews

class SmsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        } catch (e: Exception) {
            Log.e("SmsWidget", "onUpdate error", e)
        }
    }

    /**
     * The service's broadcast carries no widget ids, so the base handler does nothing with it, and
     * the ids are looked up here instead; a system update that carries ids reaches both paths.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        try {
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(context, SmsWidgetProvider::class.java)
                )
                for (appWidgetId in ids) {
                    updateWidget(context, mgr, appWidgetId)
                }
            }
        } catch (e: Exception) {
            Log.e("SmsWidget", "onReceive error", e)
        }
    }

    private fun updateWidget(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
        try {
            // Preferences are read again for each widget, so every draw reflects the latest values
            // the service wrote.
            val prefs = PrefsManager(context)
            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            // enabled is checked first, so a disabled gateway shows "Detenido" even if a stale
            // connected flag is still true.
            val status = when {
                !prefs.enabled -> "○ Detenido"
                !prefs.connected -> "● Reconectando..."
                else -> "● Conectado"
            }

            views.setTextViewText(R.id.widget_title, "StarPromo")
            views.setTextViewText(R.id.widget_subtitle, status)
            views.setTextViewText(R.id.widget_count, prefs.smsSentToday.toString())

            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 with the same intent gives every widget one shared PendingIntent,
            // which UPDATE_CURRENT refreshes in place.
            val pending = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The root and the title both open the app, so a tap on the title works even if the
            // title handles touches itself.
            views.setOnClickPendingIntent(R.id.widget_root, pending)
            views.setOnClickPendingIntent(R.id.widget_title, pending)

            mgr.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            Log.e("SmsWidget", "updateWidget error", e)
        }
    }
}
