/*
 * Holds the settings for BLE auto-unlock: which device to watch, the unlock and lock signal
 * thresholds in dBm, hold times, timeout, cooldown and smoothing window. Every path that builds a
 * config from stored data (from(), parse() and defaults()) ends in normalized(), so callers get
 * values clamped to the companion ranges, with lock at least MIN_GAP_DB below unlock. toJson()
 * writes the same keys that from() reads, so a saved config round-trips through parse().
 */
package com.galmetec.jarvis.ble

import org.json.JSONException
import org.json.JSONObject

/**
 * BLE 자동해제 설정.
 * normalized()는 각 값을 허용 범위로 제한하고,
 * 잠금 기준(lockDbm)을 해제 기준(unlockDbm)보다 최소 MIN_GAP_DB 낮게 맞춘다.
 */
data class BleConfig(
    val deviceName: String = "",
    val deviceMac: String = "",
    val unlockDbm: Int = DEFAULT_UNLOCK_DBM,
    val unlockHoldMs: Long = DEFAULT_UNLOCK_HOLD_MS,
    val lockDbm: Int = DEFAULT_LOCK_DBM,
    val lockHoldMs: Long = DEFAULT_LOCK_HOLD_MS,
    val lockTimeoutMs: Long = DEFAULT_LOCK_TIMEOUT_MS,
    val cooldownMs: Long = DEFAULT_COOLDOWN_MS,
    val smoothWindow: Int = DEFAULT_SMOOTH_WINDOW,
) {
    /**
     * False when the MAC is blank. normalizeMac() also yields a blank MAC for any input not in
     * AA:BB:CC:DD:EE:FF form, so such input likewise leaves no device.
     */
    val hasDevice: Boolean get() = deviceMac.isNotBlank()

    /**
     * After normalization this is at least MIN_GAP_DB; with the defaults it is -65 - (-82) = 17.
     */
    val gapDb: Int get() = unlockDbm - lockDbm

    fun normalized(): BleConfig {
        val unlock = unlockDbm.coerceIn(UNLOCK_MIN_DBM, UNLOCK_MAX_DBM)
        // The upper bound follows the clamped unlock value, so the range is never empty: unlock
        // can go no lower than -80, which gives an upper bound of -85, still above LOCK_MIN_DBM.
        // Example: unlock -65 with lock -60 gives an upper bound of min(-65, -70) = -70, so lock
        // becomes -70.
        val lock = lockDbm.coerceIn(LOCK_MIN_DBM, minOf(LOCK_MAX_DBM, unlock - MIN_GAP_DB))
        return copy(
            deviceName = deviceName.trim().take(40),
            deviceMac = normalizeMac(deviceMac),
            unlockDbm = unlock,
            unlockHoldMs = unlockHoldMs.coerceIn(HOLD_MIN_MS, HOLD_MAX_MS),
            lockDbm = lock,
            lockHoldMs = lockHoldMs.coerceIn(HOLD_MIN_MS, HOLD_MAX_MS),
            lockTimeoutMs = lockTimeoutMs.coerceIn(TIMEOUT_MIN_MS, TIMEOUT_MAX_MS),
            cooldownMs = cooldownMs.coerceIn(COOLDOWN_MIN_MS, COOLDOWN_MAX_MS),
            smoothWindow = smoothWindow.coerceIn(SMOOTH_MIN, SMOOTH_MAX),
        )
    }

    /**
     * Keys match those read by from(), so the output can be fed back to parse().
     */
    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("deviceName", deviceName)
        .put("deviceMac", deviceMac)
        .put("unlockDbm", unlockDbm)
        .put("unlockHoldMs", unlockHoldMs)
        .put("lockDbm", lockDbm)
        .put("lockHoldMs", lockHoldMs)
        .put("lockTimeoutMs", lockTimeoutMs)
        .put("cooldownMs", cooldownMs)
        .put("smoothWindow", smoothWindow)
        .toString()

    companion object {
        const val DEFAULT_UNLOCK_DBM = -65
        const val DEFAULT_LOCK_DBM = -82
        const val DEFAULT_UNLOCK_HOLD_MS = 3_000L
        const val DEFAULT_LOCK_HOLD_MS = 10_000L
        const val DEFAULT_LOCK_TIMEOUT_MS = 10_000L
        const val DEFAULT_COOLDOWN_MS = 30_000L
        const val DEFAULT_SMOOTH_WINDOW = 5

        // Allowed ranges applied by normalized(); dBm values are negative, so each MIN is the
        // weaker signal.
        const val UNLOCK_MIN_DBM = -80
        const val UNLOCK_MAX_DBM = -45
        const val LOCK_MIN_DBM = -95
        const val LOCK_MAX_DBM = -65
        const val MIN_GAP_DB = 5
        const val HOLD_MIN_MS = 500L
        const val HOLD_MAX_MS = 60_000L
        const val TIMEOUT_MIN_MS = 2_000L
        const val TIMEOUT_MAX_MS = 120_000L
        const val COOLDOWN_MIN_MS = 3_000L
        const val COOLDOWN_MAX_MS = 180_000L
        const val SMOOTH_MIN = 1
        const val SMOOTH_MAX = 12

        fun defaults(): BleConfig = BleConfig().normalized()

        // Returns null for null, blank or malformed JSON; otherwise from() fills missing keys with
        // the defaults and normalizes the result.
        fun parse(json: String?): BleConfig? {
            if (json.isNullOrBlank()) return null
            val root = try {
                JSONObject(json)
            } catch (e: Exception) {
                return null
            }
            return from(root)
        }

        fun from(root: JSONObject): BleConfig =
            BleConfig(
                deviceName = root.optString("deviceName", ""),
                deviceMac = root.optString("deviceMac", ""),
                unlockDbm = root.optInt("unlockDbm", DEFAULT_UNLOCK_DBM),
                unlockHoldMs = root.optLong("unlockHoldMs", DEFAULT_UNLOCK_HOLD_MS),
                lockDbm = root.optInt("lockDbm", DEFAULT_LOCK_DBM),
                lockHoldMs = root.optLong("lockHoldMs", DEFAULT_LOCK_HOLD_MS),
                lockTimeoutMs = root.optLong("lockTimeoutMs", DEFAULT_LOCK_TIMEOUT_MS),
                cooldownMs = root.optLong("cooldownMs", DEFAULT_COOLDOWN_MS),
                smoothWindow = root.optInt("smoothWindow", DEFAULT_SMOOTH_WINDOW),
            ).normalized()

        /** AA:BB:... 정규화. 형식이 아니면 빈 문자열 */
        fun normalizeMac(raw: String): String {
            // Hyphens become colons and letters become upper-case, so "aa-bb-cc-dd-ee-ff" becomes
            // "AA:BB:CC:DD:EE:FF"; a bare 12-digit string without separators fails the regex and
            // comes back empty.
            val clean = raw.trim().replace('-', ':').uppercase()
            if (clean.isEmpty()) return ""
            return clean.takeIf { it.matches(Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")) } ?: ""
        }
    }
}
