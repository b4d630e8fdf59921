/*
 * Builds the JSON bodies the watch POSTs to the relay's status, control and result paths, turns a
 * tapped action plus the latest status into a command, and reads the replies. A typical round trip
 * goes like this: commandFor picks the command, controlBody carries it, and parseControlReply
 * yields a ControlReply. Its serial then feeds resultBody for later lookups while pending stays
 * true, and successText or friendlyError supplies the text to show. Nothing is kept between calls,
 * so every result depends only on the arguments passed in.
 */
package com.galmetec.shared

import org.json.JSONObject

/**
 * Watch-side helpers for talking to the relay server: request body construction, reply
 * parsing, action→command mapping from the live toggle state, Korean labelling and friendly
 * error text. Pure string/decision functions with no I/O of their own.
 */
object WatchRelay {

    /** Status poll (body: passcode + vin). */
    const val PATH_STATUS = "/api/status"

    /** Control command (body: passcode + vin + command + params). */
    const val PATH_CONTROL = "/api/control"

    /** Per-command result lookup (body: passcode + serial). */
    const val PATH_RESULT = "/api/control/result"

    /**
     * These strings are sent as "command" in controlBody, and label keys its Korean text off the
     * same values, so a new command needs an entry in both places to get a label.
     */
    const val CMD_LOCK = "lock"
    const val CMD_UNLOCK = "unlock"
    const val CMD_CLIMATE_START = "climate_start"
    const val CMD_CLIMATE_STOP = "climate_stop"
    const val CMD_TRUNK_OPEN = "trunk_open"
    const val CMD_TRUNK_CLOSE = "trunk_close"

    /** The watch's action buttons, in display order. */
    val ACTIONS = listOf("lock", "unlock", "climate", "trunk")

    /**
     * These action names match the entries in ACTIONS. commandFor throws IllegalArgumentException
     * for any other string, so a new button must be added here and in commandFor.
     */
    const val ACT_LOCK = "lock"
    const val ACT_UNLOCK = "unlock"
    const val ACT_CLIMATE = "climate"
    const val ACT_TRUNK = "trunk"

    /** Body for POST /api/status. */
    fun statusBody(cfg: WatchConfig): String =
        JSONObject().put("passcode", cfg.passcode).put("vin", cfg.vin).toString()

    /** Body for POST /api/control. A missing `params` is sent as JSON null. */
    fun controlBody(cfg: WatchConfig, command: String, params: JSONObject? = null): String =
        JSONObject()
            .put("passcode", cfg.passcode)
            .put("vin", cfg.vin)
            .put("command", command)
            .put("params", params ?: JSONObject.NULL)
            .toString()

    /** Body for POST /api/control/result. */
    fun resultBody(cfg: WatchConfig, serial: String): String =
        JSONObject().put("passcode", cfg.passcode).put("serial", serial).toString()

    /**
     * The command a tap maps to, using live status to pick the toggle's direction.
     * 공조/트렁크 are single buttons that flip; an unknown state falls back to start/open.
     */
    fun commandFor(action: String, status: WatchStatus?): String = when (action) {
        ACT_LOCK -> CMD_LOCK
        ACT_UNLOCK -> CMD_UNLOCK
        // With climateOn true the tap sends climate_stop. A null status, or climateOn false or
        // null, sends climate_start.
        ACT_CLIMATE -> if (status?.climateOn == true) CMD_CLIMATE_STOP else CMD_CLIMATE_START
        ACT_TRUNK -> if (status?.trunkOpen == true) CMD_TRUNK_CLOSE else CMD_TRUNK_OPEN
        else -> throw IllegalArgumentException("unknown action: $action")
    }

    /** Korean label for a command; unknown commands are shown as-is. */
    fun label(command: String): String = when (command) {
        CMD_LOCK -> "도어 잠금"
        CMD_UNLOCK -> "도어 잠금 해제"
        CMD_CLIMATE_START -> "공조 시작"
        CMD_CLIMATE_STOP -> "공조 중지"
        CMD_TRUNK_OPEN -> "트렁크 열기"
        CMD_TRUNK_CLOSE -> "트렁크 닫기"
        "open_windows" -> "창문 열기"
        "close_windows" -> "창문 닫기"
        "find_car" -> "경적 + 라이트"
        "flash_lights" -> "라이트 깜빡임"
        "seat" -> "좌석 온도"
        else -> command
    }

    /** Convenience: [label] of the mapped command. */
    fun labelFor(action: String, status: WatchStatus?): String = label(commandFor(action, status))

    /**
     * Parse a control/result reply body (`{serial, state, message, ok}`). Null, blank or
     * malformed input yields an empty object, so `ok` is false and no serial is present.
     */
    fun parseControlReply(json: String?): ControlReply {
        // Any parse failure is swallowed here, so callers always get a ControlReply and never an
        // exception.
        val obj = try {
            if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
        } catch (_: Exception) {
            JSONObject()
        }
        // Missing fields fall back to false or "". A serial of "" or whitespace becomes null, so
        // callers can test for a null serial before building a resultBody.
        return ControlReply(
            ok = obj.optBoolean("ok", false),
            state = obj.optString("state", ""),
            serial = obj.optString("serial", "").ifBlank { null },
            message = obj.optString("message", ""),
        )
    }

    /**
     * Friendly Korean error for a failure reply (network error = code 0). Known `code`/`kind`
     * values from the body get fixed text; otherwise the body's message, or the bare code.
     */
    fun friendlyError(code: Int, body: String?): String {
        // Code 0 is checked before the body is read, so a network failure always gets this text,
        // whatever the body holds.
        if (code == 0) return "중계 서버에 닿지 않습니다 · 폰과 워치의 인터넷을 확인하세요"
        val obj = try {
            if (body.isNullOrBlank()) JSONObject() else JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        val kind = obj.optString("kind", "")
        val errCode = obj.optString("code", "")
        // The checks run in order: passcode codes, then kind, then the server's message, then the
        // generic text. For example, {"code":"passcode_wrong","kind":"auth"} yields the passcode
        // text, not the login-expired one. A 500 with an unparseable body gives "중계 서버 오류 500".
        return when {
            errCode == "passcode_required" -> "폰 앱에서 접속 패스코드를 다시 넣어 주세요"
            errCode == "passcode_wrong" -> "접속 패스코드가 맞지 않습니다"
            kind == "not_connected" -> "폰 앱에서 먼저 실차 연결을 해 주세요"
            kind == "auth" || kind == "session" -> "BYD 로그인이 만료되었습니다 · 폰 앱에서 다시 연결하세요"
            obj.optString("message", "").isNotBlank() -> obj.optString("message", "")
            else -> "중계 서버 오류 $code"
        }
    }

    /** Text shown when a command completes. */
    fun successText(command: String): String = "${label(command)} 완료"

    /**
     * The flags differ in what they need. pending requires ok, but success does not when state is
     * "success". For example, ok=true with state "" gives success true and pending false, while
     * ok=false with state "success" still gives success true. The two flags can never both be
     * true, because pending needs state "pending".
     */
    data class ControlReply(
        val ok: Boolean,
        val state: String,
        val serial: String?,
        val message: String,
    ) {
        /** Accepted but not finished yet. */
        val pending: Boolean get() = ok && state == "pending"

        /** Reported successful, or accepted with no state given. */
        val success: Boolean get() = state == "success" || (ok && state.isBlank())
    }
}
