/*
 * Describes one device seen in a scan with its signal strength; displayName() falls back to the
 * MAC when the name is blank.
 */
package com.galmetec.jarvis.ble

import org.json.JSONObject

/** 스캔으로 발견한 BLE 장치 */
data class BleDevice(
    val name: String,
    val mac: String,
    val rssi: Int,
) {
    val hasName: Boolean get() = name.isNotBlank()

    fun displayName(): String = if (hasName) name else "이름 없음 ($mac)"

    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("mac", mac)
        .put("rssi", rssi)
}
