/*
 * Turns a recognized voice intent into relay-server calls and a result sentence, blocking the
 * calling thread throughout. control posts a command. If the reply says the command was only
 * accepted and carries a serial, control polls the result endpoint until it gets a final answer or
 * runs out of tries. answer fetches the status once and builds a sentence from its fields. Both
 * first read link settings from Prefs and return a guidance message when no link exists.
 */
package com.galmetec.jarvis.voice

import android.content.Context
import com.galmetec.jarvis.Prefs
import com.galmetec.jarvis.core.RelayApi
import com.galmetec.jarvis.net.RelayClient
import com.galmetec.jarvis.widget.WidgetSync
import com.galmetec.shared.VoiceIntent
import com.galmetec.shared.VoiceSpeech
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

/**
 * 음성 의도를 중계 서버 API를 동기로 호출해 마무리한다 — 백그라운드 스레드에서만 (HTTP +
 * 폴링이라 수십 초가 걸릴 수 있다). 문구 판단은 RelayApi/VoiceSpeech 함수를 쓴다.
 */
object VoiceRelay {

    /**
     * ok is also true for the serial-less pending outcome, so callers that must know the command
     * actually finished need to check pending as well.
     */
    data class Outcome(
        val ok: Boolean,
        val label: String,        // "시동 켜기" — UI 라벨 표시용
        val message: String,      // 안내 문구
        val pending: Boolean = false, // 접수만 됨 (상태 확인이 필요할 수 있음)
    )

    fun control(context: Context, intent: VoiceIntent.Control, timeoutMs: Int = 60_000): Outcome {
        val prefs = Prefs(context)
        if (!prefs.hasLink) {
            return Outcome(false, intent.label, "앱에서 실차 연결을 먼저 해 주세요")
        }
        val client = RelayClient(prefs.base, prefs.clientKey)
        val reply = try {
            client.post(
                "/api/control",
                RelayApi.controlBody(prefs.vin, intent.command, prefs.passcode, intent.paramsJson()),
                timeoutMs,
            )
        } catch (e: IOException) {
            return Outcome(false, intent.label, "중계 서버에 닿지 않습니다 · 인터넷을 확인하세요")
        }
        /**
         * A non-OK HTTP reply still refreshes the widget, whereas a network failure returns
         * without refreshing.
         */
        if (!reply.ok) {
            refreshQuietly(context)
            return Outcome(false, intent.label, RelayApi.friendlyError(reply.code, reply.body))
        }
        val parsed = RelayApi.parseControlReply(reply.body)
        if (parsed.success) {
            refreshQuietly(context)
            return Outcome(true, intent.label, VoiceSpeech.done(intent))
        }
        if (!parsed.pending) {
            refreshQuietly(context)
            return Outcome(
                false, intent.label,
                parsed.message.ifBlank { "${intent.label} 실패" },
            )
        }
        /**
         * Without a serial there is nothing to poll, so this returns an accepted-and-pending
         * outcome at once and skips the widget refresh.
         */
        val serial = parsed.serial
            ?: return Outcome(true, intent.label, "${intent.label} 접수 · 차량 응답 대기 중", pending = true)

        // 접수됨 — 결과 폴링 (2.5초 간격, 최대 12회)
        repeat(POLL_TRIES) {
            // Sleeping before each request gives the vehicle time to act. Twelve tries at 2.5 s
            // means at least 30 s of waiting, plus up to 30 s per request timeout.
            Thread.sleep(POLL_GAP_MS)
            val res = try {
                client.post("/api/control/result", RelayApi.resultBody(serial, prefs.passcode), 30_000)
            } catch (e: IOException) {
                return@repeat  // 일시 오류는 다음 폴이 만회
            }
            // A 409 reply counts as not ready yet and moves on to the next try, just like a
            // pending body below.
            if (!res.ok && res.code == 409) return@repeat
            val parsedRes = RelayApi.parseControlReply(res.body)
            if (parsedRes.pending) return@repeat
            refreshQuietly(context)
            // This return leaves control from inside the inline repeat block, which ends polling
            // at the first final answer.
            return if (parsedRes.success) {
                Outcome(true, intent.label, VoiceSpeech.done(intent))
            } else {
                Outcome(
                    false, intent.label,
                    parsedRes.message.ifBlank { "${intent.label} 거부됨" },
                )
            }
        }
        /**
         * Reached only when all tries ended in errors, 409s or pending replies.
         */
        refreshQuietly(context)
        return Outcome(
            false, intent.label,
            "${intent.label} 응답이 없습니다 · 잠시 뒤 상태를 확인하세요",
        )
    }

    /**
     * 조회 의도에 대한 답변 문구 — 상태 API를 1회 호출해 받은 실시간값을 VoiceSpeech 공용
     * 함수로 문장으로 만든다. 응답 본문이 JSON이 아니면 null.
     */
    fun answer(context: Context, kind: String): String? {
        val prefs = Prefs(context)
        if (!prefs.hasLink) return "앱에서 실차 연결을 먼저 해 주세요"
        val client = RelayClient(prefs.base, prefs.clientKey)
        val reply = try {
            client.post(
                "/api/status",
                RelayApi.statusBody(prefs.vin, prefs.passcode),
                30_000,
            )
        } catch (e: IOException) {
            return "중계 서버에 닿지 않습니다 · 인터넷을 확인하세요"
        }
        if (!reply.ok) return RelayApi.friendlyError(reply.code, reply.body)
        // The body is stored before parsing, so a non-JSON body is saved too.
        prefs.saveStatus(reply.body)
        // 음수 값은 "측정치 없음"으로 보고 null로 넘긴다.
        val root = try {
            JSONObject(reply.body)
        } catch (e: Throwable) {
            return null
        }
        val battery = root.optJSONObject("battery")
        val fuel = root.optJSONObject("fuel")
        val lock = root.optJSONObject("lock")
        val climate = root.optJSONObject("climate")
        val gps = root.optJSONObject("gps")
        // A missing value defaults to -1, and takeIf turns that into null. For example, soc -1
        // becomes null.
        val soc = battery?.optInt("soc", -1)?.takeIf { it >= 0 }
        val evRange = battery?.optInt("range", -1)?.takeIf { it >= 0 }
        // The top-level totalRange wins. When it is absent or negative, battery range is used
        // instead.
        val totalRange = root.optInt("totalRange", -1).takeIf { it >= 0 } ?: evRange
        // isNull is true for both a missing key and a JSON null, so either one yields null rather
        // than false.
        val locked = lock?.let { if (it.isNull("locked")) null else it.optBoolean("locked", false) }
        val trunkOpen = lock?.let { if (it.isNull("trunkOpen")) null else it.optBoolean("trunkOpen", false) }
        val climateOn = climate?.let { if (it.isNull("on")) null else it.optBoolean("on", false) }
        val setTempC = climate?.let { if (it.isNull("setTempC")) null else it.optDouble("setTempC", 22.0) }
        val position = gps?.let {
            // For example, lat 37.56789 formats as "37.5679".
            if (!it.isNull("lat") && !it.isNull("lng")) {
                "%.4f, %.4f".format(Locale.KOREA, it.optDouble("lat"), it.optDouble("lng"))
            } else null
        }
        // query returns null when it cannot phrase an answer from these values, which leads to the
        // retry-later message.
        val base = VoiceSpeech.query(
            kind, soc, totalRange, locked, climateOn, setTempC, trunkOpen, position,
        ) ?: return "차량이 아직 값을 알려주지 않았습니다 · 잠시 뒤 다시 물어봐 주세요"
        // battery 조회일 때만 연료 잔량을 덧붙인다.
        val fuelPercent = fuel?.optInt("percent", -1)?.takeIf { it >= 0 }
        // For example, a battery query with fuel percent 40 appends "연료는 40 퍼센트 남았습니다".
        return if (kind == "battery" && fuelPercent != null) {
            "$base 연료는 ${fuelPercent} 퍼센트 남았습니다"
        } else {
            base
        }
    }

    private fun refreshQuietly(context: Context) {
        // Every failure is swallowed, so a widget refresh never changes the outcome that was
        // already decided.
        try { WidgetSync.refresh(context, true, 20_000) } catch (_: Throwable) {}
    }

    /**
     * These constants set the poll budget: tries multiplied by gap gives the minimum total wait of
     * 30 s.
     */
    private const val POLL_TRIES = 12
    private const val POLL_GAP_MS = 2500L
}
