/*
 * Persists the BLE config, master switch, permission, last scan list, a capped log history and the
 * raw snapshot JSON in one private SharedPreferences file, with one key each. Every getter reads
 * storage afresh, and every setter commits with apply(). clear() wipes all keys together.
 */
package com.galmetec.jarvis.ble

import android.content.Context
import android.content.SharedPreferences

/**
 * BLE 잠금해제 영속 저장소.
 *
 * 설정·스캔 결과·로그·스냅샷 원본을 SharedPreferences 한 통에 JSON으로 저장한다.
 */
class BleStore(context: Context) {
    /**
     * Takes the application context, so the preferences handle does not depend on the lifetime of
     * the Context passed in.
     */
    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** 설정 — 저장할 때 normalized()로 정리한다. 없거나 파손되면 기본값. */
    var cfg: BleConfig
        get() = BleConfig.parse(sp.getString(KEY_CFG, null)) ?: BleConfig.defaults()
        set(v) = sp.edit().putString(KEY_CFG, v.normalized().toJson()).apply()

    /** 마스터 스위치 */
    var enabled: Boolean
        get() = sp.getBoolean(KEY_ENABLED, false)
        set(v) = sp.edit().putBoolean(KEY_ENABLED, v).apply()

    /** 런타임 권한 상태 */
    var permission: String
        get() = sp.getString(KEY_PERMISSION, BleSnapshot.PERM_NEEDED) ?: ""
        set(v) = sp.edit().putString(KEY_PERMISSION, v).apply()

    /** 마지막 스캔 결과 */
    fun getDevices(): List<BleDevice> = BleScanList.parse(sp.getString(KEY_DEVICES, null))

    fun saveDevices(list: List<BleDevice>) {
        // The list passes through BleScanList.merge before it is stored, so getDevices can return
        // a different list from the one given here.
        sp.edit().putString(KEY_DEVICES, BleScanList.toJson(BleScanList.merge(list)).toString()).apply()
    }

    /** 잠금해제 로그(오래된 것부터) */
    fun getLogs(): List<BleLogEntry> = BleLogEntry.parse(sp.getString(KEY_LOGS, null))

    /**
     * 로그 한 건을 덧붙이고 최근 MAX_LOGS건만 남겨 저장한 뒤 그 목록을 돌려준다.
     */
    fun appendLog(type: String, text: String, at: Long = System.currentTimeMillis()): List<BleLogEntry> {
        // Reads, appends and trims in one step. With 40 entries stored, adding one drops the
        // oldest, so 40 remain and the newest is last.
        val next = (getLogs() + BleLogEntry(at = at, type = type, text = text)).takeLast(MAX_LOGS)
        sp.edit().putString(KEY_LOGS, BleLogEntry.toJsonArray(next)).apply()
        return next
    }

    fun clearLogs() {
        sp.edit().remove(KEY_LOGS).apply()
    }

    /** 마지막 스냅샷 원본 */
    val stateJson: String? get() = sp.getString(KEY_STATE, null)

    /**
     * The text is stored as given; BleSnapshot.parse returns null later if it is not valid JSON.
     */
    fun saveState(json: String) {
        sp.edit().putString(KEY_STATE, json).apply()
    }

    /** 저장된 값을 모두 지운다 */
    fun clear() {
        // After this call, cfg reads as BleConfig.defaults(), enabled as false and permission as
        // PERM_NEEDED.
        sp.edit().clear().apply()
    }

    companion object {
        const val NAME = "galmetec_jarvis_ble"
        private const val KEY_CFG = "cfg"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PERMISSION = "permission"
        private const val KEY_DEVICES = "devices"
        private const val KEY_LOGS = "logs"
        private const val KEY_STATE = "state"

        /** 보관하는 로그 최대 건수 */
        const val MAX_LOGS = 40
    }
}
