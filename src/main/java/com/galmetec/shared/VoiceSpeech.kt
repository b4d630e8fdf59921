/*
 * Turns a recognized voice control intent or a status query into one Korean sentence to be spoken.
 * planned gives the confirmation before execution and done gives the result afterwards, both keyed
 * on the command string and falling back to the intent's label for unknown commands. query picks
 * one of the passed status values by kind and returns null when that value is missing or the kind
 * is unknown. The private helpers read temperature, seat and level from the intent's params JSON,
 * with defaults.
 */
package com.galmetec.shared

/**
 * 음성 명령 → 사람 말. 차가 *실제로 한 일*을 차 이름 없이 담백하게 전한다.
 */
object VoiceSpeech {

    /** 인식 직후 — 실행 전. "네, 도어를 잠그겠습니다" */
    fun planned(intent: VoiceIntent.Control): String = when (intent.command) {
        "lock" -> "네, 도어를 잠그겠습니다"
        "unlock" -> "네, 도어 잠금을 해제하겠습니다"
        "climate_start" -> "네, 공조를 시작하겠습니다. 설정 온도 ${tempText(intent)}도, 20분 뒤 자동으로 꺼집니다"
        "climate_stop" -> "네, 공조를 중지하겠습니다"
        "trunk_open" -> "네, 트렁크를 열겠습니다"
        "trunk_close" -> "네, 트렁크를 닫겠습니다"
        "close_windows" -> "네, 창문을 닫겠습니다"
        "open_windows" -> "네, 창문을 열겠습니다"
        "flash_lights" -> "네, 라이트를 깜빡이겠습니다"
        "find_car" -> "네, 경적과 라이트로 차를 찾겠습니다"
        "seat" -> "${seatText(intent)} ${levelText(intent)}"
        else -> intent.label
    }

    /** 실행 후 — "도어를 잠갔습니다" */
    fun done(intent: VoiceIntent.Control): String = when (intent.command) {
        "lock" -> "도어를 잠갔습니다"
        "unlock" -> "도어 잠금을 해제했습니다"
        "climate_start" -> "공조를 시작했습니다. 설정 온도 ${tempText(intent)}"
        "climate_stop" -> "공조를 중지했습니다"
        "trunk_open" -> "트렁크를 열었습니다"
        "trunk_close" -> "트렁크를 닫았습니다"
        "close_windows" -> "창문을 닫았습니다"
        "open_windows" -> "창문을 열었습니다"
        "flash_lights" -> "라이트를 깜빡였습니다"
        "find_car" -> "경적과 라이트로 차를 찾았습니다"
        "seat" -> "${seatText(intent)} ${levelText(intent)}"
        else -> intent.label
    }

    /** 조회 결과 — 실제 상태값으로 한 문장. kind: battery/range/lock/trunk/climate/parking */
    fun query(
        kind: String,
        battery: Int?,
        range: Int?,
        locked: Boolean?,
        climate: Boolean?,
        temp: Double?,
        trunk: Boolean?,
        place: String?,
    ): String? = when (kind) {
        "battery" -> battery?.let {
            // A null battery makes the whole answer null even when range is known; range only
            // lengthens the sentence.
            if (range != null) "${it} 퍼센트, 주행가능거리 ${range} 킬로미터입니다" else "${it} 퍼센트입니다"
        }
        "range" -> range?.let { "지금 주행가능거리는 ${it} 킬로미터입니다" }
        "lock" -> locked?.let { if (it) "네, 도어가 잠겨 있습니다" else "도어가 열려 있습니다" }
        "trunk" -> trunk?.let { if (it) "트렁크가 열려 있습니다" else "트렁크가 닫혀 있습니다" }
        "climate" -> climate?.let {
            // The temperature is appended only when climate is on and temp is non-null; the off
            // sentence ignores temp.
            if (it) "공조가 켜져 있습니다" + (temp?.let { t -> ". 설정 온도 ${fmt(t)}" } ?: "")
            else "공조가 꺼져 있습니다"
        }
        "parking" -> place?.let { "${it} 에 주차되어 있습니다" }
        else -> null
    }

    /**
     * Values within 0.05 of the nearest whole number print without decimals: 21.96 gives "22", and
     * 22.5 gives "22.5".
     */
    private fun fmt(v: Double): String =
        if (Math.abs(v - Math.round(v).toInt()) < 0.05) "${Math.round(v).toInt()}" else "%.1f".format(v)

    /**
     * Falls back to 22.0 both when the params JSON is absent and when it lacks "temperature".
     */
    private fun tempText(intent: VoiceIntent.Control): String =
        fmt(intent.paramsJson()?.optDouble("temperature", 22.0) ?: 22.0)

    private fun seatText(intent: VoiceIntent.Control): String =
        VoiceCommands.seatLabel(intent.paramsJson()?.optString("seat", "driver_heat") ?: "driver_heat")

    /**
     * For seat "wheel" the result is always empty. For other seats, level 0 is empty, 1 is the
     * weak phrase, and any other value, including the default 3, is the strong phrase.
     */
    private fun levelText(intent: VoiceIntent.Control): String {
        val lv = intent.paramsJson()?.optInt("level", 3) ?: 3
        // A missing seat here defaults to "", so it counts as a non-wheel seat, while seatText
        // defaults it to "driver_heat".
        val seat = intent.paramsJson()?.optString("seat", "") ?: ""
        // 핸들은 단계 문구 없음. 시트는 약/강.
        return if (seat == "wheel") (if (lv != 0) "" else "")
        else (if (lv == 0) "" else if (lv == 1) "약하게 켭니다" else "강하게 켭니다")
    }
}
