/*
 * The slim 4x1 home-screen widget. Like the full one, an update redraws every placed widget
 * through WidgetUpdater.
 */
package com.galmetec.jarvis.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** 한 줄(4x1) 위젯(widget_galmetec_4x1). */
class Sealion6SlimWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        WidgetUpdater.refreshAll(context)
}
