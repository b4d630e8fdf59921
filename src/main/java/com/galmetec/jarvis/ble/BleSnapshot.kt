/*
 * Holds one BLE proximity state as an immutable value and round-trips it through JSON text. toJson
 * writes every field and nests the config, device list and log array through their own
 * serializers. parse rebuilds the value and gives each missing key a default. The companion maps
 * the engine's Zone and Mode enums to the lowercase strings kept in zone and mode, and idle builds
 * the starting state used before any scan.
 */
package com.galmetec.jarvis.ble

import org.json.JSONArray
import org.json.JSONObject

/**
 * BLE 근접 상태 스냅샷.
 *
 * toJson()으로 직렬화하고 parse()로 되읽는다.
 */
data class BleSnapshot(
    /** 마스터 스위치 ON 여부 */
    val enabled: Boolean,
    /** "granted" | "needed" | "denied" */
    val permission: String,
    val scanning: Boolean,
    /** 대상 기기명/주소 */
    val deviceName: String,
    val deviceMac: String,
    val rssi: Int?,
    val smoothed: Double?,
  /** 신호로 추정한 거리(m), null = 아직 미추정 */
    val distanceM: Double?,
  /** 구간 — near/gap/far/none */
    val zone: String,
  /** 자동 모드 — near/far/unknown */
    val mode: String,
    /** 마지막으로 알려진 차량 잠금 상태 — null = 미확인 */
    val unlocked: Boolean?,
    val status: String,
    val statusAt: Long,
    val cfg: BleConfig,
    val devices: List<BleDevice>,
    val logs: List<BleLogEntry>,
  /** 실패 사유 — 없으면 빈 문자열 */
    val error: String = "",
  /** 블루투스 어댑터 ON 여부 */
    val adapterOn: Boolean = true,
) {
    /**
     * Nullable signal fields are written as JSONObject.NULL instead of being left out, so every
     * key is always present and parse's isNull checks turn them back into null.
     */
    fun toJson(): String = JSONObject().apply {
        put("enabled", enabled)
        put("permission", permission)
        put("scanning", scanning)
        put("deviceName", deviceName)
        put("deviceMac", deviceMac)
        put("rssi", rssi ?: JSONObject.NULL)
        put("smoothed", smoothed?.let { round1(it) } ?: JSONObject.NULL) // 소수 첫째 자리로 반올림해 싣는다
        put("distanceM", distanceM?.let { round1(it) } ?: JSONObject.NULL)
        put("zone", zone)
        put("mode", mode)
        put("unlocked", unlocked ?: JSONObject.NULL)
        put("status", status)
        put("statusAt", statusAt)
        put("adapterOn", adapterOn)
        put("error", error)
        // cfg.toJson() returns a String, so it is reparsed into a JSONObject to nest it as an
        // object rather than as a quoted string.
        put("cfg", JSONObject(cfg.toJson()))
        put("devices", BleScanList.toJson(devices))
        val arr = JSONArray()
        for (l in logs) arr.put(l.toJson())
        put("logs", arr)
    }.toString()

    companion object {
        const val PERM_GRANTED = "granted"
        const val PERM_NEEDED = "needed"
        const val PERM_DENIED = "denied"

        const val ZONE_NEAR = "near"
        const val ZONE_GAP = "gap"
        const val ZONE_FAR = "far"
        const val ZONE_NONE = "none"

        // The when is exhaustive over the enum, so adding a Zone value stops compilation until it
        // is mapped here.
        fun zoneOf(zone: BleProximityEngine.Zone): String = when (zone) {
            BleProximityEngine.Zone.NEAR -> ZONE_NEAR
            BleProximityEngine.Zone.GAP -> ZONE_GAP
            BleProximityEngine.Zone.FAR -> ZONE_FAR
            BleProximityEngine.Zone.NONE -> ZONE_NONE
        }

        // "unknown" must match the literal used by idle and by parse's default, because there is
        // no constant for modes.
        fun modeOf(mode: BleProximityEngine.Mode): String = when (mode) {
            BleProximityEngine.Mode.NEAR -> "near"
            BleProximityEngine.Mode.FAR -> "far"
            BleProximityEngine.Mode.UNKNOWN -> "unknown"
        }

        // Scales by ten, rounds half up to a Long, then divides back to a Double. For example,
        // 3.14159 becomes 31.4159, then 31, then 3.1, and 2.25 becomes 22.5, then 23, then 2.3.
        fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0

        /** 한 번도 스캔을 안 돌린 기본 스냅샷 — 신호값은 비워 둔다 */
        fun idle(cfg: BleConfig, permission: String): BleSnapshot = BleSnapshot(
            enabled = false,
            permission = permission,
            scanning = false,
            deviceName = cfg.deviceName,
            deviceMac = cfg.deviceMac,
            rssi = null,
            smoothed = null,
            distanceM = null,
            zone = ZONE_NONE,
            mode = "unknown",
            unlocked = null,
            status = if (cfg.hasDevice) "신호를 기다리는 중" else "기기를 먼저 골라 주세요",
            statusAt = 0L,
            cfg = cfg,
            devices = emptyList(),
            logs = emptyList(),
        )

        // Returns null only for null, blank or unparseable text. Missing keys never fail:
        // permission falls back to PERM_NEEDED, zone to ZONE_NONE, mode to "unknown", adapterOn to
        // true, and a missing cfg object to BleConfig.defaults().
        fun parse(json: String?): BleSnapshot? {
            if (json.isNullOrBlank()) return null
            val o = try { JSONObject(json) } catch (_: Exception) { return null }
            val cfg = o.optJSONObject("cfg")?.let { BleConfig.from(it) } ?: BleConfig.defaults()
            // isNull is true both for an absent key and for an explicit JSON null, so rssi,
            // smoothed, distanceM and unlocked come back null in either case. A missing devices or
            // logs array passes null text to the list parsers.
            return BleSnapshot(
                enabled = o.optBoolean("enabled", false),
                permission = o.optString("permission", PERM_NEEDED),
                scanning = o.optBoolean("scanning", false),
                deviceName = o.optString("deviceName", ""),
                deviceMac = o.optString("deviceMac", ""),
                rssi = if (o.isNull("rssi")) null else o.optInt("rssi"),
                smoothed = if (o.isNull("smoothed")) null else o.optDouble("smoothed"),
                distanceM = if (o.isNull("distanceM")) null else o.optDouble("distanceM"),
                zone = o.optString("zone", ZONE_NONE),
                mode = o.optString("mode", "unknown"),
                unlocked = if (o.isNull("unlocked")) null else o.optBoolean("unlocked"),
                status = o.optString("status", ""),
                statusAt = o.optLong("statusAt", 0L),
                cfg = cfg,
                devices = BleScanList.parse(o.optJSONArray("devices")?.toString()),
                logs = BleLogEntry.parse(o.optJSONArray("logs")?.toString()),
                error = o.optString("error", ""),
                adapterOn = o.optBoolean("adapterOn", true),
            )
        }
    }
}
