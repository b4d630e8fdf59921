/*
 * The full home-screen widget. Any update the launcher asks for redraws every placed widget, full
 * and slim, through WidgetUpdater; refreshAll is the same entry for the app's own code.
 */
package com.galmetec.jarvis.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** 전체 크기 위젯(widget_jarvis). */
class JarvisWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        WidgetUpdater.refreshAll(context)

    companion object {
        /** 배치된 모든 위젯(full + slim)을 다시 그린다 — Bridge·WidgetSync 가 부른다. */
        fun refreshAll(context: Context) = WidgetUpdater.refreshAll(context)
    }
}
