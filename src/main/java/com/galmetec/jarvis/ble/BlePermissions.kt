/*
 * Lists the runtime permissions BLE auto-unlock needs on the running API level and checks which
 * ones the app still lacks, all by filtering required() against checkSelfPermission. state()
 * reports "needed" only when a core scan, connect or location permission is missing; a missing
 * notification permission alone still reads as "granted".
 */
package com.galmetec.jarvis.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * BLE 자동해제가 필요로 하는 권한. API 31+(Android 12)에서는
 * 런타임 BLUETOOTH_SCAN + BLUETOOTH_CONNECT, 그 이하에서는
 * BLE 스캔을 위해 위치 권한이 필요하다.
 * API 33+에서는 POST_NOTIFICATIONS가 추가된다.
 */
object BlePermissions {
    fun required(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 핵심 권한(스캔/연결) — 알림은 제외 */
    fun core(): List<String> = required().filter { it != Manifest.permission.POST_NOTIFICATIONS }

    fun missing(context: Context, includeNotification: Boolean = true): List<String> =
        required().filter {
            // A permission is reported only if it is not granted, and POST_NOTIFICATIONS is
            // dropped entirely when includeNotification is false.
            !(!includeNotification && it == Manifest.permission.POST_NOTIFICATIONS) &&
                context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }

    /** 알림을 제외한 권한이 모두 허용되었는지 */
    fun granted(context: Context): Boolean = missing(context, includeNotification = false).isEmpty()

    /** 현재 권한 상태: "needed" 또는 "granted" */
    fun state(context: Context): String =
        if (!granted(context) && missing(context).isNotEmpty()) "needed" else "granted"
}
