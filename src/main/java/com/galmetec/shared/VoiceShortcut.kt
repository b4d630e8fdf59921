package com.galmetec.shared

/**
 * 바로가기 목록 한 칸.
 * @property id 안정적 키 (딥링크 경로로 사용)
 * @property title 표시용 이름 ("공조 켜기")
 * @property utterance 음성으로 말할 문장 ("자비스 공조 켜기")
 * @property command 실행할 명령 키
 * @property params 명령 파라미터, null 이면 파라미터 없는 명령
 * @property note 보조 설명 (기본값 표시 등)
 */
data class VoiceShortcut(
    val id: String,
    val title: String,
    val utterance: String,
    val command: String,
    val params: String? = null,
    val note: String = "",
) {
    /** 이 바로가기를 실행하는 딥링크 URL */
    val deepLink: String get() = "sealion6jarvis://cmd/$id"
}
