/*
 * Defines the op strings used by control intents and the seat position strings, maps each one to a
 * Korean label, and builds the JSON params text sent with SEAT and CLIMATE_START. label and
 * seatLabel fall back to the raw string, so an unknown op or seat is shown as is rather than
 * failing. Params are returned as serialized JSON text, the form that VoiceIntent.Control.params
 * holds.
 */
package com.galmetec.shared

import org.json.JSONObject

/**
 * 기기 제어 의도(VoiceIntent.Control.command)의 op 목록과 한국어 라벨, 명령별 params 생성.
 */
object VoiceCommands {
    const val LOCK = "lock"                       // 도어 잠금
    const val UNLOCK = "unlock"                   // 도어 잠금 해제
    const val FIND_CAR = "find_car"               // 경적 + 라이트
    const val FLASH_LIGHTS = "flash_lights"       // 라이트 점멸
    const val WINDOWS_OPEN = "open_windows"       // 창문 열기
    const val WINDOWS_CLOSE = "close_windows"     // 창문 닫기
    const val CLIMATE_START = "climate_start"     // 공조 시작
    const val CLIMATE_STOP = "climate_stop"       // 공조 중지
    const val TRUNK_OPEN = "trunk_open"           // 트렁크 열기
    const val TRUNK_CLOSE = "trunk_close"         // 트렁크 닫기
    const val SEAT = "seat"                       // 열선·통풍 온도 조절(좌석별, params 는 seatParams 사용)

    // 열선·통풍 좌석 위치(params.seat 값).
    const val SEAT_DRIVER_HEAT = "driver_heat"        // 운전석 열선
    const val SEAT_COPILOT_HEAT = "copilot_heat"      // 조수석 열선
    const val SEAT_REAR_HEAT = "rear_heat"            // 뒷좌석 열선
    const val SEAT_WHEEL = "wheel"                    // 핸들 열선
    const val SEAT_DRIVER_VENT = "driver_vent"        // 운전석 통풍
    const val SEAT_COPILOT_VENT = "copilot_vent"      // 조수석 통풍

    /** op 의 한국어 라벨. 모르는 op 는 그대로 돌려준다. */
    fun label(command: String): String = when (command) {
        // Matching is exact and case-sensitive: label("LOCK") returns "LOCK" unchanged.
        LOCK -> "도어 잠금"
        UNLOCK -> "도어 잠금 해제"
        FIND_CAR -> "경적 + 라이트"
        FLASH_LIGHTS -> "라이트 깜빡임"
        WINDOWS_OPEN -> "창문 열기"
        WINDOWS_CLOSE -> "창문 닫기"
        CLIMATE_START -> "공조 시작"
        CLIMATE_STOP -> "공조 중지"
        TRUNK_OPEN -> "트렁크 열기"
        TRUNK_CLOSE -> "트렁크 닫기"
        // SEAT gets only a generic label; the seat-specific name comes from seatLabel.
        SEAT -> "좌석 온도"
        else -> command
    }

    /** SEAT 좌석 위치의 한국어 라벨. 모르는 위치는 그대로 돌려준다. */
    fun seatLabel(seat: String): String = when (seat) {
        // Seat strings are unknown to label, so label("driver_heat") returns "driver_heat" and
        // only seatLabel gives 운전석 열선.
        SEAT_DRIVER_HEAT -> "운전석 열선"
        SEAT_COPILOT_HEAT -> "조수석 열선"
        SEAT_REAR_HEAT -> "뒷좌석 열선"
        SEAT_WHEEL -> "핸들 열선"
        SEAT_DRIVER_VENT -> "운전석 통풍"
        SEAT_COPILOT_VENT -> "조수석 통풍"
        else -> seat
    }

    /** 좌석별 온도 명령의 params([SEAT]): `{"seat":"driver_heat","level":3}`. */
    fun seatParams(seat: String, level: Int): String =
        JSONObject().put("seat", seat).put("level", level).toString()

    /** 공조 시작 params([CLIMATE_START]): 목표 온도 + 지속 분. */
    fun climateParams(celsius: Double, minutes: Int = 20): String =
        JSONObject().put("temperature", celsius).put("timeSpanMin", minutes).toString()
}
