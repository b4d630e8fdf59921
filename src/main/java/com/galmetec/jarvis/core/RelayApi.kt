/*
 * Builds the JSON request bodies for the relay's status, control and result paths. It maps widget
 * button operations to command names, and both commands and operations to Korean labels. It also
 * turns control replies and error responses into values the widget can show. commandFor and
 * controlLabelForOp both read WidgetState, so the climate and trunk buttons pick the opposite of
 * the current state. A null or false flag picks start or open. parseControlReply and friendlyError
 * never throw, because blank or malformed bodies fall back to an empty JSON object.
 */
package com.galmetec.jarvis.core

import org.json.JSONObject

/** Request bodies, labels and reply parsing for the relay API. */
object RelayApi {
    const val CMD_FLASH_LIGHTS = "flash_lights"
    const val CMD_FIND_CAR = "find_car"
    const val CMD_WINDOWS_OPEN = "open_windows"
    const val CMD_WINDOWS_CLOSE = "close_windows"
    const val CMD_SEAT = "seat"

    /** Command names for the control buttons. */
    const val CMD_LOCK = "lock"
    const val CMD_UNLOCK = "unlock"
    const val CMD_CLIMATE_START = "climate_start"
    const val CMD_CLIMATE_STOP = "climate_stop"
    const val CMD_TRUNK_OPEN = "trunk_open"
    const val CMD_TRUNK_CLOSE = "trunk_close"

    /** Button operations. [commandFor] maps each one to a command above. */
    const val OP_LOCK = "lock"
    const val OP_UNLOCK = "unlock"
    const val OP_CLIMATE = "climate"
    const val OP_TRUNK = "trunk"
    val CONTROL_OPS: Set<String> = setOf(OP_LOCK, OP_UNLOCK, OP_CLIMATE, OP_TRUNK)

    const val PATH_INFO = "/api/info"
    const val PATH_STATUS = "/api/status"
    const val PATH_CONTROL = "/api/control"
    const val PATH_RESULT = "/api/control/result"

    /** Default relay base URL. */
    const val DEFAULT_BASE = "https://relay.example"

    fun statusBody(vin: String, passcode: String): String =
        JSONObject().put("passcode", passcode).put("vin", vin).toString()

    fun controlBody(vin: String, command: String, passcode: String, params: JSONObject? = null): String =
        JSONObject().put("passcode", passcode).put("vin", vin).put("command", command).apply {
            // params is always written; when absent it is sent as JSON null rather than omitted.
            if (params != null) put("params", params) else put("params", JSONObject.NULL)
        }.toString()

    fun resultBody(serial: String, passcode: String): String =
        JSONObject().put("passcode", passcode).put("serial", serial).toString()

    /**
     * Returns null for any op outside CONTROL_OPS. For example, OP_TRUNK with trunkOpen == true
     * gives trunk_close, while null or false gives trunk_open.
     */
    fun commandFor(op: String, state: WidgetState): String? = when (op) {
        OP_LOCK -> CMD_LOCK
        OP_UNLOCK -> CMD_UNLOCK
        OP_CLIMATE -> if (state.climateOn == true) CMD_CLIMATE_STOP else CMD_CLIMATE_START
        OP_TRUNK -> if (state.trunkOpen == true) CMD_TRUNK_CLOSE else CMD_TRUNK_OPEN
        else -> null
    }

    /** 사용자 확인 문구. 모르는 명령은 그대로 돌려준다. */
    fun label(command: String): String = when (command) {
        CMD_LOCK -> "도어 잠금"
        CMD_UNLOCK -> "도어 잠금 해제"
        CMD_CLIMATE_START -> "공조 시작"
        CMD_CLIMATE_STOP -> "공조 중지"
        CMD_TRUNK_OPEN -> "트렁크 열기"
        CMD_TRUNK_CLOSE -> "트렁크 닫기"
        CMD_FLASH_LIGHTS -> "라이트 깜빡임"
        CMD_FIND_CAR -> "경적 + 라이트"
        CMD_WINDOWS_OPEN -> "창문 열기"
        CMD_WINDOWS_CLOSE -> "창문 닫기"
        CMD_SEAT -> "좌석 온도"
        else -> command
    }

    /**
     * Falls back to label(op), so an op outside CONTROL_OPS is matched against the command names,
     * and an unmatched op comes back unchanged.
     */
    fun labelForOp(op: String, state: WidgetState): String {
        return controlLabelForOp(op, state) ?: label(op)
    }

    private fun controlLabelForOp(op: String, state: WidgetState): String? = when (op) {
        OP_LOCK -> "도어 잠금"
        OP_UNLOCK -> "도어 잠금 해제"
        OP_CLIMATE -> if (state.climateOn == true) "공조 중지" else "공조 시작"
        OP_TRUNK -> if (state.trunkOpen == true) "트렁크 닫기" else "트렁크 열기"
        else -> null
    }

    data class ControlReply(val ok: Boolean, val state: String, val serial: String?, val message: String) {
        val pending: Boolean get() = state == "pending"
        /**
         * An ok reply with an empty state also counts as success, so replies carrying only ok are
         * accepted.
         */
        val success: Boolean get() = state == "success" || (ok && state.isBlank())
    }

    /** Parse either a completed or pending control response. */
    fun parseControlReply(json: String?): ControlReply {
        val root = try {
            // Blank or unparsable JSON yields ok=false, an empty state and a null serial, so the
            // reply is neither pending nor success.
            if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
        } catch (_: Exception) {
            JSONObject()
        }
        return ControlReply(
            ok = root.optBoolean("ok", false),
            state = root.optString("state", ""),
            serial = root.optString("serial", "").ifBlank { null },
            message = root.optString("message", ""),
        )
    }

    /** Korean message chosen from the structured proxy error. */
    fun friendlyError(code: Int, body: String?): String {
        val structured = try {
            if (body.isNullOrBlank()) JSONObject() else JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        val kind = structured.optString("kind", "")
        val passcodeCode = structured.optString("code", "")
        val serverMessage = structured.optString("message", "")
        // Passcode codes are checked before kind, and the code-based fallbacks apply only when
        // neither matches.
        return when {
            passcodeCode == "passcode_required" ->
                "앱에서 접속 패스코드를 다시 넣어 주세요"
            passcodeCode == "passcode_wrong" ->
                "접속 패스코드가 맞지 않습니다"
            kind == "not_connected" ->
                "앱에서 먼저 실차 연결을 해 주세요"
            kind == "auth" || kind == "session" ->
                "BYD 로그인이 만료되었습니다 · 앱에서 다시 연결해 주세요"
            else -> when {
                // code 0 always maps to the unreachable text, even if the body has a message.
                // Otherwise the server message beats the generic text; for example, 502 with an
                // empty body gives the generic text ending in 502.
                code == 0 -> "중계 서버에 닿지 않습니다 · 인터넷을 확인하세요"
                serverMessage.isNotBlank() -> serverMessage
                else -> "중계 서버 오류 $code"
            }
        }
    }
}
