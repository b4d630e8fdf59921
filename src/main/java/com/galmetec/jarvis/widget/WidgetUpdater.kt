/*
 * Redraws every placed Jarvis widget by pairing each provider class with its own view builder.
 * update asks the manager for that provider's ids and skips the builder entirely when none are
 * placed. One RemoteViews is built per provider and shared by all of its ids.
 */
package com.galmetec.jarvis.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/** 모든 Jarvis 위젯(full + slim)을 다시 그리는 단일 진입점. */
object WidgetUpdater {

    /** 등록된 위젯 공급자들. */
    val providers: List<Class<out AppWidgetProvider>> = listOf(
        JarvisWidgetProvider::class.java,
        Sealion6SlimWidgetProvider::class.java,
    )

    fun refreshAll(context: Context) {
        val app = context.applicationContext
        // Without a manager nothing is drawn and the call returns silently.
        val mgr = AppWidgetManager.getInstance(app) ?: return
        // 공급자마다 자기 크기에 맞는 렌더러로 뷰를 만든다.
        update(app, mgr, JarvisWidgetProvider::class.java) { WidgetRenderer.build(app) }
        update(app, mgr, Sealion6SlimWidgetProvider::class.java) { WidgetRenderer.buildSlim(app) }
    }

    private fun update(
        context: Context,
        mgr: AppWidgetManager,
        cls: Class<out AppWidgetProvider>,
        build: () -> RemoteViews,
    ) {
        val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
        if (ids.isEmpty()) return
        val views = build()          // 배치된 위젯이 있을 때만 뷰를 만든다
        // Every id receives the same views object, so all instances of one provider show identical
        // content.
        ids.forEach { mgr.updateAppWidget(it, views) }
    }
}
