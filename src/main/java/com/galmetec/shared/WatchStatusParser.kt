/*
 * Builds WatchStatus from JSON in two ways. parse reads a vehicle status response with nested
 * battery, fuel, lock and climate objects. restore reads the flat keys that WatchStatus.toJson
 * writes. In parse, every number passes through number and then percent or km, which turn missing,
 * null, non-numeric, NaN or negative values into null, and boolOrNull does the same for flags.
 * Only parse sets updatedAt from a clock, while restore keeps the stored value.
 */
package com.galmetec.shared

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 차량 상태 응답 JSON → [WatchStatus] 파싱.
 *
 * org.json만 사용하므로 폰/워치에서 똑같이 파싱된다.
 *
 * 읽는 키:
 *  - 루트: "ok", "vin", "online", "pending", "totalRange"
 *  - "lock": "locked", "trunkOpen"
 *  - "climate": "on", "setTempC"
 *  - "battery": "soc", "range"
 *  - "fuel": "percent", "range"
 *
 * 수치가 문자열/null/누락일 수 있어 number/percent/km에서 한꺼번에 걸러 낸다.
 */
object WatchStatusParser {

    /** JSON 원문 → [WatchStatus]. 파싱 실패/에러 응답이면 null. [at]은 기록 시각(0 이하면 현재 시각). */
    fun parse(json: String?, at: Long = 0L): WatchStatus? {
        // Null or blank input and text that JSONObject cannot parse both return null instead of
        // throwing.
        if (json.isNullOrBlank()) return null
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        // 명시 실패 응답({"ok":false,...})만 배제. "ok" 키 부재는 성공으로 본다.
        if (root.has("ok") && !root.optBoolean("ok", true)) {
            return null
        }

        // optJSONObject returns null when a section is absent or is not an object, and number
        // accepts a null object, so a missing section only makes its fields null.
        val battery = root.optJSONObject("battery")
        val fuel = root.optJSONObject("fuel")
        val lock = root.optJSONObject("lock")
        val climate = root.optJSONObject("climate")

        // The ranges are computed before the total so they can feed the fallback sum. With no
        // totalRange, evRange 96 and fuelRange 127 give 223. If only one range is known, the total
        // equals it, and if neither is known the total stays null.
        val evRange = km(number(battery, "range"))
        val fuelRange = km(number(fuel, "range"))
        // totalRange가 없으면 전기+연료 합산으로 대체
        val total = km(number(root, "totalRange"))
            ?: listOfNotNull(evRange, fuelRange).takeIf { it.isNotEmpty() }?.sum()

        // vin becomes an empty string when absent, and pending defaults to false.
        return WatchStatus(
            vin = root.optString("vin", ""),
            evPercent = percent(number(battery, "soc")),
            fuelPercent = percent(number(fuel, "percent")),
            evRangeKm = evRange,
            fuelRangeKm = fuelRange,
            totalRangeKm = total,
            locked = if (lock != null) boolOrNull(lock, "locked") else null,
            climateOn = if (climate != null) boolOrNull(climate, "on") else null,
            setTempC = if (climate != null) number(climate, "setTempC") else null,
            trunkOpen = if (lock != null) boolOrNull(lock, "trunkOpen") else null,
            online = boolOrNull(root, "online"),
            pending = root.optBoolean("pending", false),
            // at이 양수면 그 시각, 아니면 현재 시각.
            updatedAt = if (at > 0L) at else System.currentTimeMillis(),
        )
    }

    /** [WatchStatus.toJson]으로 직렬화한 JSON을 다시 [WatchStatus]로 복원한다.
     *  `JSONObject.NULL`로 기록된 필드는 "알 수 없음"(null) 그대로 복원한다. */
    fun restore(json: String?): WatchStatus? {
        if (json.isNullOrBlank()) return null
        val root = try { JSONObject(json) } catch (e: Exception) { return null }
        // These local readers treat a JSON null and a missing key alike as unknown. Otherwise
        // optInt, optBoolean and optDouble convert the value and fall back to 0, false or 0.0 when
        // conversion fails.
        fun int(key: String): Int? = if (root.isNull(key) || !root.has(key)) null else root.optInt(key, 0)
        fun bool(key: String): Boolean? = if (root.isNull(key) || !root.has(key)) null else root.optBoolean(key, false)
        fun dbl(key: String): Double? = if (root.isNull(key) || !root.has(key)) null else root.optDouble(key, 0.0)
        // updatedAt is taken straight from the JSON, 0 when absent, so a restored snapshot keeps
        // the time it was first filled.
        return WatchStatus(
            vin = root.optString("vin", ""),
            evPercent = int("ev"),
            fuelPercent = int("fuel"),
            evRangeKm = int("evRange"),
            fuelRangeKm = int("fuelRange"),
            totalRangeKm = int("totalRange"),
            locked = bool("locked"),
            climateOn = bool("climateOn"),
            setTempC = dbl("setTempC"),
            trunkOpen = bool("trunkOpen"),
            online = bool("online"),
            pending = root.optBoolean("pending", false),
            updatedAt = root.optLong("updatedAt", 0L),
        )
    }

    /** 데모 상태. */
    fun demo(): WatchStatus = WatchStatus(
        evPercent = 88, fuelPercent = 14, evRangeKm = 96, fuelRangeKm = 127,
        totalRangeKm = 223, locked = true, climateOn = false, setTempC = 22.0,
        trunkOpen = false,
    )

    /** 퍼센트: 0..100 클램프, NaN/음수/누락 → null. */
    fun percent(value: Double?): Int? =
        if (value == null || value.isNaN() || value < 0.0) null else value.roundToInt().coerceIn(0, 100)

    /** 거리(km): 누락/음수/NaN → null. */
    fun km(value: Double?): Int? =
        if (value == null || value.isNaN() || value < 0.0) null else value.roundToInt()

    private fun number(obj: JSONObject?, key: String): Double? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        // optDouble also converts numeric strings, so "42.5" becomes 42.5, while a non-numeric
        // string yields NaN and ends as null.
        val d = obj.optDouble(key, Double.NaN)          // 숫자로 못 읽으면 NaN → null
        return if (d.isNaN()) null else d
    }

    /**
     * A JSON null or a missing key gives null. Any other value that optBoolean cannot read as
     * true, such as the number 1, becomes false rather than null.
     */
    private fun boolOrNull(obj: JSONObject, key: String): Boolean? =
        if (!obj.has(key) || obj.isNull(key)) null else obj.optBoolean(key, false)
}
