/*
 * A sealed hierarchy, so a when over an intent must cover Control, Query and Unknown. Control
 * keeps params as raw JSON text that is parsed only on demand by paramsJson.
 */
package com.galmetec.shared

import org.json.JSONObject

/**
 * 음성 명령의 해석된 의도.
 *
 *  - [Control] — 기기 제어. `command` 는 [VoiceCommands] op, `label` 은 한국어 이름,
 *    `params` 는 명령별 보조 인자 JSON 문자열 — 없으면 null.
 *  - [Query] — 차량 조회. `kind` 는 조회 종류.
 *  - [Unknown] — 제어·조회로 해석되지 않은 요청. `text` 를 그대로 담는다.
 */
sealed class VoiceIntent {
    /**
     * label is computed once at construction, so copy(command = ...) keeps the old label unless a
     * new one is passed.
     */
    data class Control(val command: String, val params: String? = null, val label: String = VoiceCommands.label(command)) : VoiceIntent() {
        /** [params] 를 JSONObject 로 푼다. 없거나 JSON 이 아니면 null. */
        fun paramsJson(): JSONObject? = params?.let { runCatching { JSONObject(it) }.getOrNull() }
    }
    data class Query(val kind: String) : VoiceIntent()
    data class Unknown(val text: String) : VoiceIntent()
}
