/*
 * Turns a spoken Korean sentence into a VoiceIntent by plain substring matching. parse normalizes
 * the text and checks queryKind first. It then tries each device group in a fixed order, and the
 * first group that matches wins, so moving a block changes how overlapping words resolve.
 * temperature and seatLevel supply the numeric parts to the VoiceCommands builders, and unmatched
 * text returns Unknown with the original raw string.
 */
package com.galmetec.shared

object VoiceParser {

    // 발화 앞에 붙는 호출어 — 이어 붙여 말하거나 띄어 말해도 모두 걸러낸다
    private val WAKE_WORDS = listOf(
        "헤이 자비스", "헤이자비스", "자비스야", "자비스", "빅스비야", "빅스비", "시리야", "시리",
    )

    /**
     * True when any key occurs anywhere in t, with no word boundaries, so a short key like "열"
     * also matches inside longer words.
     */
    private fun has(t: String, vararg keys: String) = keys.any { t.contains(it) }

    /** 발화 정규화 — 구두점을 공백으로 치환하고 앞의 호출어를 제거 */
    fun normalize(raw: String): String {
        var s = raw.trim()
        // 소수점 온도(18.5도) 보호: 숫자 사이 마침표는 남기고 나머지 마침표만 공백화
        s = s.replace(Regex("[?!,~\"'“”‘’·…]"), " ")
            .replace(Regex("(?<![0-9])[.]|[.](?![0-9])"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // 호출어를 앞에서 반복 제거 (이어 붙여 말한 경우까지)
        var changed = true
        // The loop repeats until nothing is stripped, so stacked wake words all go. Longer forms
        // come before their stems, so "자비스야" is removed whole instead of leaving "야".
        while (changed) {
            changed = false
            for (w in WAKE_WORDS) {
                if (s.startsWith(w)) {
                    s = s.removePrefix(w).trim()
                    changed = true
                }
            }
        }
        return s
    }

    /** 발화에서 온도를 추출해 16~30으로 맞춘다 (10~40 밖이면 null) — "22도", "20.5도", "온도 22" 등 */
    fun temperature(text: String): Double? {
        // 1) "22도/22c/22℃" 같이 단위가 붙은 숫자
        val withUnit = Regex("(\\d{2}(?:\\.\\d)?)\\s*(?:도|℃|°C|°c|°|c(?![a-z]))")
            .findAll(text).toList()
        // 2) "온도를 22", "온도 22" 등 키워드 뒤 숫자
        val keyword = Regex("(?:온도|온도를|온도로|맞춰|맞춰서)\\s*(\\d{2}(?:\\.\\d)?)")
            .findAll(text).toList()
        // 둘 중 문장에서 가장 뒤에 나온 것을 사용
        val hit = (withUnit + keyword).maxByOrNull { it.range.first } ?: return null
        // Both patterns need exactly two integer digits, and the match that starts latest wins, so
        // "20도에서 24도로" yields 24. Values outside 10..40 give null, 12 is raised to 16, and 35 is
        // lowered to 30.
        return hit.groupValues[1].toDoubleOrNull()?.takeIf { it in 10.0..40.0 }
            ?.coerceIn(16.0, 30.0)
    }

    /** 발화에서 열선 단계를 추출 — 끄기 0, 약/조금 등 1, 그 외 3 */
    fun seatLevel(text: String): Int = when {
        // Off words are tested before weak words, so "조금 꺼" gives 0.
        has(text, "꺼", "끄", "중지", "오프", "off", "해제") -> 0
        has(text, "약", "살짝", "조금", "낮게", "1단", "일단") -> 1
        else -> 3   // 단계 미지정시 기본 강
    }

    fun parse(raw: String): VoiceIntent {
        val t = normalize(raw)
        if (t.isBlank()) return VoiceIntent.Unknown(raw)

        // ── 조회 질의: 명령문보다 먼저 판정 ("~켜져 있어?" 는 제어가 아니라 질문)
        queryKind(t)?.let { return VoiceIntent.Query(it) }

        // ── 창문/트렁크
        if (has(t, "창문", "창유리", "윈도우", "윈도")) {
            val close = has(t, "닫", "올", "올려", "닫아")
            return VoiceIntent.Control(if (close) "close_windows" else "open_windows")
        }
        if (has(t, "트렁크", "트렁")) {
            val close = has(t, "닫", "닫아", "닫혀")
            return VoiceIntent.Control(if (close) "trunk_close" else "trunk_open")
        }

        // ── 히터/열선 (시트·핸들 단계 제어)
        seatIntent(t)?.let { return it }

        // ── 공조/에어컨/히터
        if (has(t, "공조", "에어컨", "에어콘", "에어컨디션", "히터", "난방", "냉방",
                "온도", "시원", "따뜻")) {
            // "히터" also matches in seatIntent, but that returns null when no seat is named, so "히터
            // 켜" reaches this block. Without a parsed temperature, the default is 22.0.
            val climateOff = has(t, "꺼", "끄", "중지", "종료", "오프", "off", "멈춰", "멈춰줘")
            if (climateOff) return VoiceIntent.Control("climate_stop")
            val temp = temperature(t) ?: 22.0
            return VoiceIntent.Control("climate_start", VoiceCommands.climateParams(temp))
        }

        // ── 주차 위치/경적/라이트
        if (has(t, "경적", "빵빵", "차 찾", "차를 찾", "찾아줘", "찾아 줘", "어디 있", "위치 알려")) {
            return VoiceIntent.Control("find_car")
        }
        if (has(t, "라이트", "전조등", "비상등", "깜빡", "깜박", "불 켜", "불꺼")) {
            return VoiceIntent.Control("flash_lights")
        }

        // ── 잠금/해제 (단순 단어 매칭이라 마지막 폴백)
        if (has(t, "잠", "도어", "문")) {
            // Unlock words are tested before lock words, so "문 열어" unlocks and "문 닫아" locks. A "문"
            // sentence with neither kind of word falls through to Unknown.
            val unlock = has(t, "해제", "열어", "열", "풀어", "풀어줘", "열림")
            if (unlock) return VoiceIntent.Control("unlock")
            val lock = has(t, "잠", "닫아", "닫")
            if (lock) return VoiceIntent.Control("lock")
        }

        return VoiceIntent.Unknown(raw)
    }

    /** 조회 질의 종류 판별 — 없으면 null. 명령 다음에 두면 "○○켜져 있어?" 가 제어로 빠진다 */
    fun queryKind(t: String): String? {
        val question = has(t, "몇", "얼마", "상태", "알려", "있어?", "있어", "돼있", "되어있", "인가", "야?")
        // 연료/배터리 — 키워드 하나로 단위 없이도 묻는 경우 포함 ("연료", "기름", "배터리")
        if (has(t, "배터리", "밧데리", "충전량", "몇 프로", "몇프로", "몇 퍼센트", "전기 얼마")) return "battery"
        if (has(t, "연료", "기름")) return "battery"
        if (has(t, "주행가능", "주행 가능", "갈 수 있", "남은 거리", "몇 킬로", "몇km")) return "range"
        if (has(t, "잠겨", "잠겼", "잠금 상태", "잠금이")) return "lock"
        if (has(t, "트렁크") && has(t, "열려", "열렸", "닫혀", "닫혔")) return "trunk"
        if (has(t, "공조", "에어컨", "에어콘") && has(t, "켜져", "꺼져", "켜 있", "꺼 있", "작동", "상태")) return "climate"
        // A 온도 sentence is a question only with a question word and no setting word, so "온도 22도로
        // 맞춰" goes on to become a command.
        if (has(t, "온도") && question && !has(t, "맞춰", "로 ", "도로")) return "climate"
        if (has(t, "주차") && has(t, "어디", "위치", "어디야", "어딨어")) return "parking"
        if (has(t, "차") && has(t, "어디", "위치")) return "parking"
        return null
    }

    /** 열선/통풍/핸들 제어 발화 → seat 명령 (적용할 시트가 불명확하면 null) */
    private fun seatIntent(t: String): VoiceIntent? {
        val heat = has(t, "열선", "히팅", "히터", "시트", "시트열", "온열")
        val vent = has(t, "통풍", "바람", "시원하게")
        val wheel = has(t, "핸들", "스티어링")
        if (!heat && !vent && !wheel) return null
        val level = seatLevel(t)
        // The steering wheel takes priority over any seat name. The vent variant is chosen only
        // when vent words appear without heat words, and the rear seat always maps to rear_heat.
        val seat = when {
            wheel -> "wheel"
            has(t, "운전석", "운전자", "기사석") -> if (vent && !heat) "driver_vent" else "driver_heat"
            has(t, "조수석", "조수", "앞자리") -> if (vent && !heat) "copilot_vent" else "copilot_heat"
            has(t, "뒷좌석", "뒷자리", "뒤쪽", "뒷사람") -> "rear_heat"
            else -> return null   // 대상 시트 불명확 — 임의 추측하지 않음
        }
        return VoiceIntent.Control("seat", VoiceCommands.seatParams(seat, level))
    }
}
