/*
 * Holds a fixed catalogue of shortcuts, each tying an id to a command and to params built by
 * VoiceCommands, and maps deep-link URLs back to those entries. idFromDeepLink extracts the id and
 * byId looks it up. LIST ids are lowercase and the extracted id is lowercased, so mixed-case links
 * still resolve.
 */
package com.galmetec.shared

/**
 * 자주 쓰는 명령 목록.
 */
object VoiceShortcuts {

    val LIST: List<VoiceShortcut> = listOf(
        VoiceShortcut("climate_on", "공조 켜기", "자비스 공조 켜기", "climate_start",
            VoiceCommands.climateParams(22.0), "22°C · 20분"),
        VoiceShortcut("climate_off", "공조 끄기", "자비스 공조 꺼", "climate_stop"),
        VoiceShortcut("lock", "도어 잠금", "자비스 문 잠가", "lock"),
        VoiceShortcut("unlock", "도어 해제", "자비스 문 열어", "unlock"),
        VoiceShortcut("trunk_open", "트렁크 열기", "자비스 트렁크 열어", "trunk_open"),
        VoiceShortcut("trunk_close", "트렁크 닫기", "자비스 트렁크 닫아", "trunk_close"),
        VoiceShortcut("seat_driver_heat", "운전석 열선 켜기", "자비스 운전석 열선 켜", "seat",
            VoiceCommands.seatParams("driver_heat", 3), "강 · 3단"),
        VoiceShortcut("wheel_heat", "핸들 열선 켜기", "자비스 핸들 열선 켜", "seat",
            VoiceCommands.seatParams("wheel", 3), "켜기"),
        VoiceShortcut("windows_close", "창문 닫기", "자비스 창문 닫아", "close_windows"),
        VoiceShortcut("flash", "라이트 깜빡임", "자비스 라이트 깜빡여", "flash_lights"),
        VoiceShortcut("find_car", "차 찾기", "자비스 차 찾아", "find_car", note = "경적 + 라이트"),
    )

    /**
     * An exact, case-sensitive match, returning null for an unknown id.
     */
    fun byId(id: String): VoiceShortcut? = LIST.firstOrNull { it.id == id }

    /**
     * 딥링크 URL → 바로가기 id.
     * "sealion6jarvis://cmd/climate_on" 에서 접두어 바로 뒤의 경로 세그먼트를 소문자로 돌려준다.
     * 쿼리/프래그먼트는 잘라내고, 접두어가 없거나 id 가 비어 있으면 null.
     */
    fun idFromDeepLink(uri: String?): String? {
        val raw = uri?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val prefix = "sealion6jarvis://cmd/"
        // The prefix is found case-insensitively anywhere in the string, not only at its start.
        val atCmd = raw.indexOf(prefix, ignoreCase = true)
        if (atCmd < 0) return null
        val after = raw.substring(atCmd + prefix.length)
        val id = after.substringBefore('/').substringBefore('?').substringBefore('#')
        return id.takeIf { it.isNotBlank() }?.lowercase()
    }
}
