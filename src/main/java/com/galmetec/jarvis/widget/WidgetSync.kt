/*
 * Reads vehicle status and sends control commands for widgets and tiles straight to the relay
 * server, blocking the calling thread throughout. control posts a command, then either reports the
 * outcome at once or polls by serial until the vehicle answers, and nearly every path ends with a
 * quiet refresh. refresh stores the status reply in Prefs and redraws the widgets. All feedback
 * goes through toast, which hands the message to the main looper. Every entry point first requires
 * a stored link and otherwise sends the user to the app.
 */
package com.galmetec.jarvis.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.galmetec.jarvis.Prefs
import com.galmetec.jarvis.R
import com.galmetec.jarvis.core.RelayApi
import com.galmetec.jarvis.net.RelayClient
import java.io.IOException

/**
 * 위젯/타일이 호출하는 차량 조작 — 앱 없이 relay 서버를 직접 호출.
 * 네트워크 호출과 Thread.sleep 이 있으므로 백그라운드 스레드에서 호출해야 한다(메인 스레드에서 호출 금지).
 * 결과는 짧은 토스트로 알리고, 상태/제어 후엔 위젯을 다시 그린다.
 */
object WidgetSync {

    private const val TAG = "WidgetSync"

    /**
     * The sleep comes before each result request, so the first check is 2.5 s after the command is
     * accepted, and each request may add up to its own 30 s timeout.
     */
    private const val POLL_INTERVAL_MS = 2500L
    private const val POLL_TRIES = 12   // 2.5초 × 12 = 최대 ~30초 동안 결과 폴링

    /** 상태 새로고침. quiet=true 면 토스트와 연결 안내를 생략한다. */
    fun refresh(context: Context, quiet: Boolean, timeoutMs: Int = 30_000): Boolean {
        // Returns true only after an ok status reply has been saved and the widgets redrawn; a
        // missing link, an IOException or a non-ok reply all return false.
        val p = Prefs(context)
        if (!p.hasLink) {
            if (!quiet) needLink(context)
            return false
        }
        // A fresh client is built on each call from the stored base and key.
        val http = RelayClient(p.base, p.clientKey)
        val resp = try {
            http.post("/api/status", RelayApi.statusBody(p.vin, p.passcode), timeoutMs)
        } catch (e: IOException) {
            if (!quiet) toast(context, "중계 서버에 닿지 않습니다 · 인터넷을 확인하세요", true)
            Log.w(TAG, "status 실패", e); return false
        }
        if (!resp.ok) {
            if (!quiet) toast(context, RelayApi.friendlyError(resp.code, resp.body), true)
            return false
        }
        p.saveStatus(resp.body)
        JarvisWidgetProvider.refreshAll(context)
        if (!quiet) {
            // A pending state still returns true; it only changes which message is shown.
            val s = p.state()
            toast(context, if (s.pending) "차량이 응답 준비 중입니다 · 잠시 뒤 다시 눌러 주세요"
                           else "차량 상태를 새로 읽었습니다", false)
        }
        return true
    }

    /** 제어 명령 실행. @param op RelayApi.commandFor 의 op. */
    fun control(context: Context, op: String) {
        val p = Prefs(context)
        if (!p.hasLink) { needLink(context); return }
        // commandFor receives the stored state, so the command chosen can depend on the last
        // status read; null ends the call before any toast or request.
        val cmd = RelayApi.commandFor(op, p.state()) ?: return   // 토스트할 것이 없는 no-op
        toast(context, "${RelayApi.label(cmd)} · 차량에 보내는 중…", false)

        val http = RelayClient(p.base, p.clientKey)
        val cr = try {
            // Control allows 60 s, twice the default timeout of refresh.
            http.post("/api/control", RelayApi.controlBody(p.vin, cmd, p.passcode), 60_000)
        } catch (e: IOException) {
            toast(context, "중계 서버에 닿지 않습니다 · 인터넷을 확인하세요", true)
            Log.w(TAG, "control 실패", e); return
        }
        if (!cr.ok) {
            toast(context, RelayApi.friendlyError(cr.code, cr.body), true)
            // A quiet refresh still runs after a rejected request.
            refresh(context, quiet = true); return
        }

        val rep = RelayApi.parseControlReply(cr.body)
        // With pending and a serial, pollResult blocks this thread for up to twelve rounds before
        // the final refresh; without a serial only the acceptance toast is shown.
        if (rep.pending) {
            val serial = rep.serial
            if (serial == null) {
                toast(context, "명령 접수 · 차량 응답 대기 중", false)
            } else {
                toast(context, "명령 접수 · 차량 응답 대기 중", false)
                pollResult(context, http, p, serial, RelayApi.label(cmd))
            }
        } else if (rep.success) {
            toast(context, "${RelayApi.label(cmd)} 완료", false)
        } else {
            // A blank message falls back to the label plus 실패.
            toast(context, rep.message.takeIf { it.isNotBlank() } ?: "${RelayApi.label(cmd)} 실패", true)
        }
        // Runs after the immediate-reply paths and after polling ends or gives up.
        refresh(context, quiet = true)   // 반영된 차량 상태 재조회
    }

    /** 백그라운드 스레드에서 result 를 폴링해 최종 결과 토스트. */
    private fun pollResult(context: Context, http: RelayClient, p: Prefs, serial: String, label: String) {
        // An IOException skips only that round, because return@repeat moves on to the next try.
        repeat(POLL_TRIES) {
            Thread.sleep(POLL_INTERVAL_MS)
            val rr = try {
                http.post("/api/control/result", RelayApi.resultBody(serial, p.passcode), 30_000)
            } catch (e: IOException) {
                Log.w(TAG, "result 폴링 실패", e); return@repeat
            }
            // Other non-ok codes are still parsed, and polling continues if the reply reads as
            // pending.
            if (!rr.ok && rr.code == 409) return    // 409 면 조용히 폴링 중단 — 호출부가 상태를 다시 읽는다
            val rep = RelayApi.parseControlReply(rr.body)
            // Any non-pending reply is final; success gives a short toast, otherwise the message
            // or the label plus 거부됨 is shown in a long one.
            if (!rep.pending) {
                if (rep.success) toast(context, "$label 완료", false)
                else toast(context, rep.message.takeIf { it.isNotBlank() } ?: "$label 거부됨", true)
                return
            }
        }
        // Reached only when all twelve rounds were pending or failed, for example twelve
        // IOExceptions in a row.
        toast(context, "차량 응답이 없습니다 · ↻ 로 새로고침해 확인하세요", true)
    }

    private fun needLink(context: Context) {
        toast(context, context.getString(R.string.hint_need_link), false)
        WidgetActionReceiver.openApp(context)
    }

    /** 워커 스레드에서 메인 루퍼로 토스트를 넘긴다(백그라운드에서 직접 띄우면 예외 가능). */
    fun toast(context: Context, text: String, error: Boolean) {
        // The application context is captured so the posted lambda does not hold the caller's
        // context.
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(app, text, if (error) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }
}
