/*
 * Platform hooks the BLE feature calls to push state JSON, start a scan and switch auto-unlock.
 */
package com.galmetec.jarvis.ble

/**
 * BLE 관련 플랫폼 연산을 제공하는 호스트.
 * - pushBleState: BLE 상태 JSON 전달
 * - bleScan: BLE 스캔 실행
 * - bleToggle: 자동해제 on/off
 */
interface BleHost {
    fun pushBleState(json: String)

    fun bleScan()

    fun bleToggle(on: Boolean)
}
