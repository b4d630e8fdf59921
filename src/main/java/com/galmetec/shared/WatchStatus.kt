/*
 * Holds one vehicle-status snapshot for the watch as nullable fields, derives display strings from
 * them, and turns the whole snapshot into a single JSON string. The display getters show a dash
 * for null, and climateText falls back to 22 when no target temperature is known. toJson writes
 * each nullable field as JSONObject.NULL under a fixed key, and WatchStatusParser.restore reads
 * those same keys back, so the two must change together. pending and updatedAt are always written
 * as plain values.
 */
package com.galmetec.shared

import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * 워치에 보여 줄 차량 상태 스냅.
 *
 * [toJson]으로 JSON 문자열 하나에 직렬화하고, [WatchStatusParser.restore]로 되살린다.
 * JSON은 org.json만 쓰므로 폰/워치 양쪽에서 같은 방식으로 파싱된다.
 *
 * 필드 null = "알 수 없음"(`—` 표시).
 * 하이브리드 차량은 전기(EV)와 연료(FUEL)를 **별개 필드**로 가진다(합산·대체 없음):
 *  - [evPercent]=배터리 soc, [fuelPercent]=연료량
 *
 * [updatedAt]: 이 스냅을 채운 시각(ms).
 */
data class WatchStatus(
    val vin: String = "",
    val evPercent: Int? = null,
    val fuelPercent: Int? = null,
    val evRangeKm: Int? = null,
    val fuelRangeKm: Int? = null,
    val totalRangeKm: Int? = null,
    val locked: Boolean? = null,
    val climateOn: Boolean? = null,
    val setTempC: Double? = null,
    val trunkOpen: Boolean? = null,
    val online: Boolean? = null,
    /** 차량 원격 명령이 진행 중이면 true. */
    val pending: Boolean = false,
    /** 이 스냅을 채운 시각(ms). */
    val updatedAt: Long = 0L,
) {
    /** 하이브리드 여부 = 연료 계열 정보(게이지/연료거리) 존재. */
    val hybrid: Boolean get() = fuelPercent != null || fuelRangeKm != null
    /**
     * These getters print the stored integer unchanged, so 0 shows as "0" and only null shows the
     * dash.
     */
    val evText: String get() = evPercent?.toString() ?: "—"
    val fuelText: String get() = fuelPercent?.toString() ?: "—"
    val rangeText: String get() = totalRangeKm?.toString() ?: "—"
    /**
     * A null lock state falls to the else branch, so an unknown state gets its own badge instead
     * of either lock label.
     */
    val lockBadge: String get() = when (locked) {
        true -> "🔒 잠김"
        false -> "🔓 열림"
        else -> "— 연결됨"
    }

    /** 목표 설정 온도. 정수에 가까우면 정수로, 아니면 소수 한 자리로 표시. 0 이하·미상이면 "22". */
    val climateText: String get() {
        // Zero and negative temperatures are dropped here, so they fall back to "22" just as null
        // does.
        val v = setTempC?.takeIf { it > 0.0 }
        val tempStr = if (v != null) {
            val r = v.roundToInt()
            // The 0.05 tolerance decides the format: 21.97 rounds to 22 and differs by 0.03, so it
            // prints "22", while 21.5 differs by 0.5 and prints "21.5".
            if (abs(v - r) < 0.05) r.toString() else "%.1f".format(v)
        } else "22"
        return "${tempStr}°C"
    }

    /** 공조 버튼 라벨 — 현재 상태의 반대 동작(꺼져 있으면 "시작", 켜져 있으면 "중지"). */
    val climateActionLabel: String get() = if (climateOn == true) "공조 중지" else "공조 시작"

    /** [pending]만 바꾼 복사본. */
    fun copyWithPending(value: Boolean = pending): WatchStatus = copy(pending = value)

    /** org.json으로 JSON 문자열 직렬화. null 필드는 `JSONObject.NULL`로 기록한다. */
    fun toJson(): String = JSONObject()
        .put("vin", vin)
        .put("ev", evPercent ?: JSONObject.NULL)
        .put("fuel", fuelPercent ?: JSONObject.NULL)
        .put("evRange", evRangeKm ?: JSONObject.NULL)
        .put("fuelRange", fuelRangeKm ?: JSONObject.NULL)
        .put("totalRange", totalRangeKm ?: JSONObject.NULL)
        .put("locked", locked ?: JSONObject.NULL)
        .put("climateOn", climateOn ?: JSONObject.NULL)
        .put("setTempC", setTempC ?: JSONObject.NULL)
        .put("trunkOpen", trunkOpen ?: JSONObject.NULL)
        .put("online", online ?: JSONObject.NULL)
        .put("pending", pending)
        .put("updatedAt", updatedAt)
        .toString()
}
