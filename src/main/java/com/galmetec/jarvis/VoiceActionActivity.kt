/*
 * Runs one voice shortcut without showing a screen. onCreate resolves the shortcut id. A
 * background thread then checks the stored link, sends the control through VoiceRelay, records it
 * in the recent list and reports the result. The result is spoken by speakThenFinish when voice
 * results are on; otherwise it is shown as a toast and finishOnMain is called. The done flag is
 * shared by the worker threads and onDestroy, so speaking is skipped once the activity is closing
 * and finish is queued at most once.
 */
package com.galmetec.jarvis

import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.Toast
import com.galmetec.jarvis.voice.VoiceRelay
import com.galmetec.shared.VoiceIntent
import com.galmetec.shared.VoiceShortcuts
import java.util.Locale

/**
 * 음성 명령 딥링크 또는 voice_action extra로 들어온 명령을 실행하는 무화면 액티비티.
 *
 * 흐름: 명령 해석 → 연결 확인 → 전송 → 결과를 TTS(음성 결과 ON일 때) 또는 토스트로 알리고 종료.
 * 전송은 메인 스레드를 막지 않도록 별도 스레드에서 수행한다.
 */
class VoiceActionActivity : Activity() {

    /**
     * Created in prepareTts; stays null when the command is unknown or creation fails.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set by the TTS init callback and polled by speakThenFinish.
     */
    private var ttsReady = false
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 화면 없이 빈 View 한 장만 붙인다.
        setContentView(View(this))

        // 딥링크에서 먼저 찾고, 없으면 voice_action extra를 소문자로 쓴다.
        val id = VoiceShortcuts.idFromDeepLink(intent?.dataString)
            ?: intent?.getStringExtra(EXTRA_ID)?.lowercase(Locale.ROOT)
        // A missing id and an id with no matching shortcut both end here.
        val shortcut = id?.let(VoiceShortcuts::byId)
        if (shortcut == null) {
            Log.w(TAG, "알 수 없는 음성 명령 딥링크: ${intent?.dataString} / $id")
            // prepareTts has not run on this path, so tts is null and the message is shown as a
            // toast.
            speakThenFinish("알 수 없는 자비스 명령입니다")
            return
        }
        val control = VoiceIntent.Control(shortcut.command, shortcut.params, shortcut.title)

        // Started before the relay call so that engine setup overlaps the sending work.
        prepareTts()
        Thread {
            val prefs = Prefs(this)
            // Without a link nothing is sent, and a failed outcome with a setup hint is built
            // locally.
            val out = if (!prefs.hasLink) {
                VoiceRelay.Outcome(false, control.label, "앱에서 실차 연결을 먼저 해 주세요")
            } else {
                VoiceRelay.control(this, control)
            }

            // 최근 명령에 기록한다. 성공은 평문, 실패는 ' · 실패' 접미사.
            prefs.addVoiceRecent(if (out.ok) control.label else control.label + " · 실패")

            val line = if (out.ok) out.message else "${control.label}, ${out.message}"
            if (prefs.voiceTts) {
                speakThenFinish(line)
            } else {
                toast(line)
                finishOnMain()
            }
        }.start()
    }

    /**
     * 결과 문장을 읽어준 뒤 종료. TextToSpeech 초기화가 비동기라 ready 를 잠시(최대 ~2.5초)
     * 기다린 뒤 발화하고, 문장 길이에 비례한 시간(최대 9초)만큼 대기 후 finish 한다.
     * TTS 엔진이 없으면 토스트로 대신한다.
     */
    private fun speakThenFinish(text: String) {
        val engine = tts ?: run { toast(text); finishOnMain(); return }
        val t0 = System.currentTimeMillis()
        Thread {
            // Polls every 120 ms for up to 2.5 s, then speaks even if the engine is still not
            // ready. If speak throws or fails, or the engine never became ready, the text is also
            // shown as a toast.
            while (!ttsReady && System.currentTimeMillis() - t0 < 2500 && !done) Thread.sleep(120)
            if (!done) {
                runCatching { check(engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice-action") == TextToSpeech.SUCCESS && ttsReady) }
                    .onFailure { toast(text) }
            }
            // Waits about as long as the speech lasts: 20 characters give 900 + 2200 = 3100 ms,
            // and 74 or more characters hit the 9000 ms cap.
            val ms = (900 + text.length * 110L).coerceAtMost(9000)
            Thread.sleep(ms)
            finishOnMain()
        }.start()
    }

    private fun prepareTts() {
        runCatching {
            tts = TextToSpeech(applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // 한국어 데이터가 없거나 미지원이면 ready 로 보지 않는다.
                    val lang = tts?.setLanguage(Locale.KOREAN)
                    // If tts is not yet assigned when the callback runs, setLanguage is skipped,
                    // lang is null, and the engine counts as ready.
                    ttsReady = lang == null ||
                        (lang != TextToSpeech.LANG_MISSING_DATA &&
                            lang != TextToSpeech.LANG_NOT_SUPPORTED)
                }
            }
        }.onFailure { Log.w(TAG, "TTS 초기화 실패", it) }
    }

    private fun finishOnMain() {
        // Later calls return early, so finish is queued at most once, and none is queued after
        // onDestroy has set done.
        if (done) return
        done = true
        runOnUiThread { finish() }
    }

    private fun toast(text: String) {
        runOnUiThread {
            // A toast that fails to show is ignored.
            runCatching { Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
        }
    }

    override fun onDestroy() {
        // Set first so that waiting speech threads skip speaking and finishOnMain does nothing.
        done = true
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ID = "voice_action"
        private const val TAG = "VoiceAction"
    }
}
