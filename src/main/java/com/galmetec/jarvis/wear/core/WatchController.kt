/*
 * Runs status reads and commands against the relay using only the injected config, transport,
 * clock and sleep. load posts to /api/status, parses the body and hands a good status to
 * saveStatus. send turns a button label into a command and passes it to sendCommand. sendCommand
 * posts to /api/control and, while the reply stays pending with a serial, polls
 * /api/control/result. config() is read again on every call, so a relinked config applies from the
 * next call on.
 */
package com.galmetec.jarvis.wear.core

import com.galmetec.shared.WatchConfig
import com.galmetec.shared.WatchRelay
import com.galmetec.shared.WatchStatus
import com.galmetec.shared.WatchStatusParser
import org.json.JSONException
import org.json.JSONObject

/**
 * 시계 중계 컨트롤러 — 읽기·명령과 실시간 상태 저장의 순수 로직. Android와 분리:
 * 네트워크·시간·대기를 [config]·[saveStatus]·[transport]·[sleep]·[now]로 주입받아
 * 안드로이드 없이 왕복·거부·미도달 만료를 테스트한다.
 * 대기([sleep])도 주입 — 테스트는 즉시 실행해 폴링 왕복을 결정론으로 검증한다.
 */
class WatchController(
    private val config: () -> WatchConfig?,
    private val saveStatus: (WatchStatus) -> Unit,
    private val transport: RelayTransport,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val timeoutMs: Int = 30000,
    private val pollTimes: Int = 12,          // 큐잉 후 최대 이만큼 결과 조회 (2.5초 간격 ≈ 30초 창)
    private val pollGapMs: Long = 2500L,
) {
    /**
     * 실시간 상태 조회. 링크 설정(usable)이 있으면 `/api/status`를, 없으면 [Load.NoConfig]를 돌려준다.
     * 성공한 실시간 상태는 [saveStatus]로 넘기고 [Load.Ok]에 담는다.
     * 미도달이면 [Load.Failed]에 고객이 이해하는 이유를 명시(폴백 없음).
     */
    fun load(): Load {
        // A config that exists but is not usable is treated the same as none, and no request is
        // made.
        val cfg = config()?.takeIf { it.usable } ?: return Load.NoConfig
        val reply = transport.post(cfg.baseUrl + "/api/status", WatchRelay.statusBody(cfg), cfg.clientKey, timeoutMs)
        if (!reply.ok) return Load.Failed(WatchRelay.friendlyError(reply.code, reply.body))
        // An unparseable 2xx body becomes Failed with a fixed message, and the current clock
        // reading is passed to the parser.
        val status = WatchStatusParser.parse(reply.body, now())
            ?: return Load.Failed("차량 상태를 읽지 못했습니다 · 잠시 후 다시 시도")
        // Status is saved only after a 2xx reply that parses, so a failed read leaves the
        // previously saved status in place.
        saveStatus(status)
        return Load.Ok(status)
    }

    /**
     * 버튼 명령 — 라벨을 명령 이름으로 매핑한 뒤 [sendCommand]로 위임(폴링·정규화 공유). [action]을
     * 알 수 없으면 [Sent.Failed]를 돌려준다 — 알 수 없는 입력이 조용히 전송되지 않도록 차단.
     * [current]는 잠금 토글 방향 결정용.
     */
    @Throws(JSONException::class)
    fun send(action: String, current: WatchStatus?): Sent {
        // Only IllegalArgumentException from commandFor becomes Failed, and other exceptions pass
        // up to the caller.
        val command = try {
            WatchRelay.commandFor(action, current)
        } catch (_: IllegalArgumentException) {
            return Sent.Failed(action, "알 수 없는 동작입니다")
        }
        return sendCommand(command)
    }

    /**
     * 명령을 중계로 요청하고, 넉넉한 창 안에 확정하기까지 결과를 조회한다.
     *
     * - 즉시 성공([WatchRelay.ControlReply.success]) → [Sent.Done], 추가 요청 없음.
     * - 즉시 거부(pending 아님) → [Sent.Failed]로 그 이유를 보여주고 재시도는 고객 몫(자동 재시도 없음).
     * - pending → `/api/control/result`를 [pollTimes]회, [pollGapMs] 간격으로 조회. 성공이면 Done,
     *   거부면 Failed. 창 안에 안 오면 Failed("…" 대기) — 재시도를 고객에게 맡긴다.
     *
     * [paramsJson]은 JSON 객체 문자열이며, 파싱할 수 없으면 파라미터 없이 보낸다.
     */
    @Throws(JSONException::class)
    fun sendCommand(command: String, paramsJson: String? = null): Sent {
        val cfg = config()?.takeIf { it.usable } ?: return Sent.NoConfig
        val label = WatchRelay.label(command)
        // A paramsJson that does not parse becomes null, so the command is still sent, just
        // without parameters.
        val params = paramsJson?.let {
            try {
                JSONObject(it)
            } catch (_: Exception) {
                null
            }
        }
        val reply = transport.post(
            cfg.baseUrl + "/api/control", WatchRelay.controlBody(cfg, command, params), cfg.clientKey, timeoutMs,
        )
        // A non-2xx reply, including transport code 0, is turned into text by friendlyError before
        // anything is parsed.
        if (!reply.ok) return Sent.Failed(command, WatchRelay.friendlyError(reply.code, reply.body))
        var parsed = WatchRelay.parseControlReply(reply.body)
        if (parsed.success) return Sent.Done(command, WatchRelay.successText(command))
        if (!parsed.pending) return Sent.Failed(command, parsed.message.ifBlank { "명령이 거부되었습니다 · $label" })

        // A pending reply without a serial cannot be polled, so it ends here as Failed instead of
        // waiting.
        val serial = parsed.serial
            ?: return Sent.Failed(command, "$label 요청은 접수됐습니다 · 차량 응답 확인 필요")
        // The sleep comes before each poll, so the first check happens one gap after queueing.
        // With the defaults that is 12 × 2500 ms = 30 s of waiting, plus up to 12 posts, each
        // bounded by timeoutMs.
        repeat(pollTimes) {
            sleep(pollGapMs)
            val res = transport.post(
                cfg.baseUrl + "/api/control/result", WatchRelay.resultBody(cfg, serial), cfg.clientKey, timeoutMs,
            )
            // A non-2xx poll still uses up one of the pollTimes attempts, and parsed keeps its
            // previous value.
            if (!res.ok) return@repeat                     // 이 조회가 미도달이면 다음 창에서 재시도
            parsed = WatchRelay.parseControlReply(res.body)
            if (parsed.success) return Sent.Done(command, WatchRelay.successText(command))
            if (!parsed.pending) return Sent.Failed(command, parsed.message.ifBlank { "명령이 실패했습니다 · $label" })
        }
        // This is reached when every poll was non-2xx or still pending, or right away when
        // pollTimes is 0.
        return Sent.Failed(command, "$label 응답이 늦어지고 있습니다 · 잠시 후 상태를 확인하세요")
    }

    /** 실시간 상태 조회 결과. */
    sealed class Load {
        object NoConfig : Load()
        data class Ok(val status: WatchStatus) : Load()
        data class Failed(val message: String) : Load()
    }

    /** 명령 전송 결과 — 성공(완료)·거부/미도달/만료. 미연동은 별도 [NoConfig]. */
    sealed class Sent {
        /** 차량이 확정한 명령. [message]는 [WatchRelay.successText]. */
        data class Done(val command: String, val message: String) : Sent()
        /** 거부·타임아웃·만료 — [message]에 이유 또는 재시도 안내(자동 재시도는 하지 않는다). */
        data class Failed(val command: String, val message: String) : Sent()
        object NoConfig : Sent()
    }
}
