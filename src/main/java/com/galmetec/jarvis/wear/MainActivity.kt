/*
 * Runs the watch's car-status screen, sends car commands and runs a hands-free voice loop.
 * On-device recognition feeds VoiceParser, which leads either to a relayed command or to a spoken
 * answer from cached status, and then the microphone is reopened after a delay. Network work runs
 * on plain worker threads and returns through runOnUiThread. Recognizer events, TTS callbacks and
 * delayed runnables are also brought onto the main thread, so busy, speaking, relisten and
 * foreground are all read and written there. Together these flags decide when the microphone may
 * open. onCreate builds the voice, the HUD and TTS before registering the state receiver, onResume
 * starts listening, and onPause or onDestroy cancel every pending reopen.
 */
package com.galmetec.jarvis.wear

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import com.galmetec.jarvis.wear.core.HttpRelayTransport
import com.galmetec.jarvis.wear.core.WatchController
import com.galmetec.jarvis.wear.core.WatchStore
import com.galmetec.jarvis.wear.hud.HudState
import com.galmetec.jarvis.wear.hud.VoiceState
import com.galmetec.jarvis.wear.hud.WatchHudView
import com.galmetec.jarvis.wear.sync.WatchLink
import com.galmetec.jarvis.wear.voice.AutoListenPolicy
import com.galmetec.jarvis.wear.voice.WatchVoice
import com.galmetec.shared.VoiceIntent
import com.galmetec.shared.VoiceParser
import com.galmetec.shared.WatchRelay
import com.galmetec.shared.WatchStatus
import com.galmetec.shared.WatchStatusParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    /**
     * Cached store used for reads in this class, while the controller's lambdas build a new
     * WatchStore on every call.
     */
    private val store by lazy { WatchStore(this) }
    private lateinit var hud: WatchHudView
    private lateinit var voice: WatchVoice
    /**
     * Main-looper handler that owns the relisten runnable and the speech guard, so both run on the
     * UI thread and can be removed by identity.
     */
    private val main = Handler(Looper.getMainLooper())
    /** 자동 재수신 판단. */
    private val autoListen = AutoListenPolicy()
    /** 온디바이스 음성 인식이 가능한가? false 면 🎙 이 시스템 음성 입력을 연다. */
    private var voiceAvailable = true
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /** TTS가 답을 읽는 동안은 마이크를 열지 않는다. */
    private var speaking = false
    /** 마이크 권한을 이미 요청했는가? (거부 후 재요청 루프 방지) */
    private var micAsked = false
    /** 명령·쿼리·무음 세션 사이의 재수신 예약. 포그라운드를 벗어나거나 음성을
     *  시작할 때 반드시 취소된다. */
    private var relisten: Runnable? = null
    private var foreground = false
    /**
     * Set only through setBusy; while true, refresh, runAction, sendVoice and toggleVoice return
     * at once, so only one network operation is in flight.
     */
    @Volatile
    private var busy = false
    /**
     * Shown by the HUD while busy, for example "상태 확인 중…" during a refresh; it is cleared together
     * with busy.
     */
    private var busyLabel: String? = null

    /**
     * Built on first use; load, send and sendCommand are called only from worker threads in this
     * class, never from the UI thread.
     */
    private val controller by lazy {
        WatchController(
            config = { WatchStore(this).config },
            saveStatus = { status -> WatchStore(this).status = status },
            transport = HttpRelayTransport(),
        )
    }

    /**
     * Any broadcast with the STATE action re-renders the HUD from the store; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 화면을 켜 둔다.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Recognizer events may arrive off the main thread, so each one is forwarded through
        // runOnUiThread before onVoiceEvent touches the state.
        voice = WatchVoice(this) { event -> runOnUiThread { onVoiceEvent(event) } }
        // Checked once here; it can later become false through an Unavailable event, and it never
        // becomes true again.
        voiceAvailable = voice.available()

        hud = WatchHudView(this).apply {
            onAction = { action -> runAction(action) }
            onRefresh = { refresh(manual = true) }
            onRequestConfig = { requestConfig("폰 앱에 연결 정보를 요청했습니다") }
            onVoice = { toggleVoice() }
        }
        // TTS starts asynchronously; speak does nothing until the init callback sets ttsReady.
        initTts()
        setContentView(hud)

        registerState()
        render()

        // A linked watch fetches fresh status at once; an unlinked one asks the phone for its
        // config without showing a toast.
        if (store.linked) {
            refresh(manual = false)
        } else {
            // 최초 상태: 폰에 설정을 요청한다.
            requestConfig(null)
        }
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        render()
        // Fetches on resume only when nothing is cached and no operation is running, so returning
        // to the app does not repeat loads.
        if (store.linked && store.status == null && !busy) refresh(manual = false)
        // Called on every resume; listenNow's policy check decides whether the microphone actually
        // opens.
        startAutoListen()
    }

    /** 자동으로 듣기를 시작한다. 권한이 없으면 한 번 물어보고
     *  허용되면 onRequestPermissionsResult 가 이어서 시작한다. */
    private fun startAutoListen() {
        if (!store.linked) { render(); return }
        if (!hasMic()) { askMicOnce(); render(); return }
        listenNow()
    }

    /**
     * foreground is cleared before cancelling, so a scheduleRelisten from a late callback returns
     * without posting.
     */
    override fun onPause() {
        foreground = false
        cancelRelisten()
        stopVoice()  // 백그라운드에선 듣지 않는다.
        super.onPause()
    }

    /**
     * The relisten and speech-guard runnables are removed before voice stops, so neither one can
     * reopen the microphone after destroy. runCatching absorbs the exception unregisterReceiver
     * throws when the receiver was never registered.
     */
    override fun onDestroy() {
        foreground = false
        cancelRelisten()
        main.removeCallbacks(speechGuard)
        stopVoice()
        runCatching { unregisterReceiver(stateReceiver) }
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        ttsReady = false
        super.onDestroy()
    }

    private fun registerState() {
        val filter = IntentFilter("com.galmetec.jarvis.wear.STATE")
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED accepts
        // only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(stateReceiver, filter)
        }
    }

    // 렌더/현재 상태 ──

    private fun render() {
        // Linked here means a usable config, which is a separate check from store.linked used
        // elsewhere. When unlinked, demo status fills the HUD and the hint appears.
        val linked = store.config?.usable == true
        val status = store.status
        hud.state = HudState(
            status = status ?: if (linked) null else WatchStatusParser.demo(),
            linked = linked,
            busy = busy,
            busyLabel = busyLabel,
            hint = if (linked) null
                   else getString(R.string.hint_no_config),
            footer = footerText(status, linked),
            demo = !linked,
            voice = voiceState(),
        )
    }

    /**
     * Order gives priority: an unavailable recognizer hides every other state, and active
     * listening outranks the paused flag.
     */
    private fun voiceState(): VoiceState = when {
        !voiceAvailable -> VoiceState.UNAVAILABLE
        voice.listening -> VoiceState.LISTENING
        autoListen.paused -> VoiceState.PAUSED   // 자동 듣기가 일시정지됨
        else -> VoiceState.WAITING
    }

    private fun footerText(status: WatchStatus?, linked: Boolean): String {
        if (!linked) return "폰 설정 대기 · 탭하여 요청"
        if (status == null) return "상태 없음 · 탭하여 새로고침"
        // An updatedAt of 0 or less shows "--:--". A locked value of null, meaning unknown, shows
        // "연결됨" instead of a lock state, for example "연결됨 · 14:05 갱신".
        val at = if (status.updatedAt > 0)
            SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(status.updatedAt))
        else "--:--"
        val lock = when (status.locked) {
            true -> "잠김"; false -> "열림"; else -> "연결됨"
        }
        return "$lock · $at 갱신"
    }

    // 새로고침 ──

    private fun refresh(manual: Boolean) {
        // Any throwable from load becomes Failed, so the UI callback always runs and busy is
        // always cleared. The NoConfig toast appears only for a manual refresh.
        if (busy) return
        setBusy(true, "상태 확인 중…")
        Thread {
            val result = try {
                controller.load()
            } catch (_: Throwable) {
                WatchController.Load.Failed("상태를 읽지 못했습니다")
            }
            runOnUiThread {
                // Clearing busy first lets setBusy schedule a reopen of the microphone before the
                // result is shown.
                setBusy(false, null)
                when (result) {
                    is WatchController.Load.Ok -> render()
                    is WatchController.Load.NoConfig -> {
                        render()
                        if (manual) toast("폰 앱에서 연결 정보를 먼저 동기화하세요")
                    }
                    is WatchController.Load.Failed -> {
                        render()
                        toast(result.message)
                    }
                }
            }
        }.start()
    }

    // 명령 발송 ──

    private fun runAction(action: String) {
        // The label comes from WatchRelay with the cached status, so the busy text can depend on
        // the current car state.
        if (busy) return
        // 명령을 보내는 동안은 듣지 않는다.
        stopVoice()
        val label = WatchRelay.labelFor(action, store.status)
        setBusy(true, "$label 중…")
        Thread {
            val result = try {
                controller.send(action, store.status)
            } catch (_: Throwable) {
                WatchController.Sent.Failed(action, "명령을 보내지 못했습니다")
            }
            runOnUiThread {
                setBusy(false, null)
                when (result) {
                    is WatchController.Sent.NoConfig -> {
                        render()
                        toast("폰 앱에서 연결 정보를 먼저 동기화하세요")
                        requestConfig(null)
                    }
                    is WatchController.Sent.Done -> {
                        toast(result.message)
                        // The refresh sets busy again at once; a relisten that setBusy(false) just
                        // posted then finds busy true when shouldListen checks it.
                        refresh(manual = false)
                    }
                    is WatchController.Sent.Failed -> {
                        render()
                        toast(result.message)
                    }
                }
            }
        }.start()
    }

    // 음성 명령 (온디바이스 인식 → 동작 또는 차 상태 쿼리) ────────────────────────────

    private fun hasMic() =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** force 면 이미 물어봤어도 다시 요청한다. */
    private fun askMicOnce(force: Boolean = false) {
        // Without force, a denied permission is never asked for again automatically; the 🎙 button
        // passes force to ask once more.
        if (hasMic()) return
        if (micAsked && !force) return
        micAsked = true
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    /** 🎙 버튼: 자동 듣기를 일시정지하거나 다시 시작한다. */
    private fun toggleVoice() {
        // The checks run in order: busy, unlinked, no microphone, then no on-device recognizer,
        // which opens the system voice screen. Only then is the pause toggled.
        if (busy) return
        if (!store.linked) { requestConfig("폰 앱에서 연결 정보를 먼저 동기화하세요"); return }
        if (!hasMic()) { askMicOnce(force = true); toast("마이크 권한을 먼저 허용해 주세요"); return }
        if (!voiceAvailable) { openSystemVoice(); return }
        // A true result is handled as "now paused": the pending reopen and the microphone are both
        // stopped.
        if (autoListen.toggle()) {
            cancelRelisten()
            stopVoice()
            toast("음성 듣기 일시정지 · 🎙 을 누르면 다시 듣습니다")
            render()
        } else {
            toast("음성 듣기 다시 시작")
            listenNow()
        }
    }

    /** 지금 한 번 듣기를 시도한다. 들을지는 AutoListenPolicy.shouldListen 이 판단한다. */
    private fun listenNow() {
        // Cancelling first ensures that only this call, and no queued runnable, can open the
        // microphone now.
        cancelRelisten()
        if (!voiceAvailable) { render(); return }
        if (!autoListen.shouldListen(foreground, hasMic(), store.linked, busy, speaking)) {
            render(); return
        }
        if (voice.listening) return  // 이미 듣는 중
        // Starts one recognition session; VOICE_SILENCE_MS is passed as its silence cap.
        voice.start(VOICE_SILENCE_MS)
        render()
    }

    /**
     * At most one reopen is pending at a time, and none is posted while backgrounded. A negative
     * delay is clamped to 0.
     */
    private fun scheduleRelisten(delayMs: Long) {
        cancelRelisten()
        if (!foreground) return
        relisten = Runnable {
            // relisten is cleared before listenNow so that setBusy's relisten == null check sees
            // that nothing is pending.
            relisten = null
            listenNow()
        }.also { main.postDelayed(it, delayMs.coerceAtLeast(0)) }
    }

    private fun cancelRelisten() {
        relisten?.let { main.removeCallbacks(it) }
        relisten = null
    }

    private fun stopVoice() {
        voice.stop()
    }

    private fun onVoiceEvent(event: WatchVoice.Event) {
        when (event) {
            is WatchVoice.Event.Listening -> {
                autoListen.onListeningStarted()
                render()
            }
            // After this, toggleVoice opens the system speech screen instead of the on-device
            // recognizer.
            WatchVoice.Event.Unavailable -> {
                voiceAvailable = false
                voice.stop()
                render()
            }
            is WatchVoice.Event.Failed -> {
                Log.w(TAG, "음성 시작 실패: ${event.message}")
                // A failure to start is treated like silence: when onSilence returns true the
                // microphone stays closed; otherwise a reopen is scheduled after the policy's
                // delay.
                if (autoListen.onSilence()) { stopVoice(); render() }
                else scheduleRelisten(autoListen.nextDelayMs())
            }
            is WatchVoice.Event.Silent -> {
                Log.i(TAG, "음성 없음(${event.code}): ${event.message}")
                if (autoListen.onSilence()) { stopVoice(); render() }
                else scheduleRelisten(autoListen.nextDelayMs())
            }
            is WatchVoice.Event.Heard -> handleHeard(event.text)
        }
    }

    private fun handleHeard(text: String) {
        Log.i(TAG, "음성: $text")
        // Control and Query count as heard speech for the policy; unrecognized text counts as
        // silence, just like an empty session.
        when (val intent = VoiceParser.parse(text)) {
            is VoiceIntent.Control -> {
                autoListen.onHeard()
                sendVoice(intent)
            }
            is VoiceIntent.Query -> {
                autoListen.onHeard()
                answerQuery(intent.kind)
            }
            is VoiceIntent.Unknown -> {
                if (autoListen.onSilence()) { stopVoice(); render() }
                else scheduleRelisten(autoListen.nextDelayMs())
            }
        }
    }

    /**
     * A voice command that arrives while busy is dropped without feedback. afterCommand runs after
     * every outcome so the loop continues.
     */
    private fun sendVoice(intent: VoiceIntent.Control) {
        if (busy) return
        stopVoice()
        setBusy(true, intent.label + " 중…")
        Thread {
            val result = try {
                controller.sendCommand(intent.command, intent.params)
            } catch (_: Throwable) {
                WatchController.Sent.Failed(intent.command, "명령을 보내지 못했습니다")
            }
            runOnUiThread {
                setBusy(false, null)
                when (result) {
                    is WatchController.Sent.NoConfig -> {
                        render()
                        toast("폰 앱에서 연결 정보를 먼저 동기화하세요")
                        requestConfig(null)
                    }
                    is WatchController.Sent.Done -> {
                        toast(result.message)
                        // Done and Failed messages are also spoken; speak stops the microphone, so
                        // the reply is not heard back as input.
                        speak(result.message)
                        refresh(manual = false)
                    }
                    is WatchController.Sent.Failed -> {
                        render()
                        toast(result.message)
                        speak(result.message)
                    }
                }
                afterCommand()
            }
        }.start()
    }

    /**
     * Answers come only from cached status, with no network call. For example, evPercent 80 with
     * totalRangeKm 420 gives "배터리 80 퍼센트, 주행 420 킬로", and with no range it gives "배터리 80 퍼센트".
     */
    private fun answerQuery(kind: String) {
        val st = store.status
        val answer = when (kind) {
            "parking" -> "주차 위치는 폰 앱에서 확인해 주세요"
            "battery" -> st?.evPercent?.let { pct ->
                val range = st.totalRangeKm
                if (range != null) "배터리 $pct 퍼센트, 주행 $range 킬로" else "배터리 $pct 퍼센트"
            }
            "range" -> st?.totalRangeKm?.let { "주행가능거리 $it 킬로미터" }
            "lock" -> when (st?.locked) {
                true -> "도어가 잠겨 있습니다"
                false -> "도어가 열려 있습니다"
                else -> null
            }
            "trunk" -> when (st?.trunkOpen) {
                true -> "트렁크가 열려 있습니다"
                false -> "트렁크가 닫혀 있습니다"
                else -> null
            }
            "climate" -> when (st?.climateOn) {
                true -> "공조가 켜져 있습니다. 설정 ${st.climateText}"
                false -> "공조가 꺼져 있습니다"
                else -> null
            }
            else -> null
        }
        // An unknown kind and a missing field end the same way: a toast and a background refresh,
        // with nothing spoken.
        if (answer == null) {
            // 캐시에 값이 없으면 새로고침을 건다
            toast("차량 값을 아직 몰라요 · 새로고침할게요")
            refresh(manual = false)
            afterCommand()  // 말할 게 없어 토스트만
        } else {
            toast(answer)
            speak(answer)
            afterCommand()
        }
    }

    /** 명령/답이 끝난 뒤, 포그라운드이고 읽는 중이 아니면 잠시 뒤 다시 듣는다. */
    private fun afterCommand() {
        if (!foreground) return
        if (speaking) return  // 읽는 동안은 열지 않는다
        scheduleRelisten(COMMAND_GAP_MS)
    }

    // 한국어 TTS ─────────────────────────────────────────────────────────────

    private fun speak(text: String) {
        // Returns silently when TTS failed to build or its Korean language check failed, so
        // speaking is never set in that case.
        val engine = tts ?: return
        if (!ttsReady) return
        stopVoice()  // 자신의 답을 다시 듣지 않도록
        speaking = true
        // TTS 엔진이 콜백을 못 돌려주면 게이트가 영영 안 풀린다 — 상한을 넘기면 자동 해제
        main.removeCallbacks(speechGuard)
        // Re-posting the guard resets the 8-second limit for each new utterance.
        main.postDelayed(speechGuard, TTS_GUARD_MS)
        // QUEUE_FLUSH drops any answer still being read and starts this one.
        runCatching { engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID) }
        render()
    }

    /** 안전망: 끝 콜백이 없어도(엔진 멈춤/누락) 가드 만료로 게이트를 반드시 푼다 */
    private val speechGuard = Runnable {
        if (speaking) {
            speaking = false
            render()
            afterCommand()
        }
    }

    /**
     * All three end callbacks, done and both error forms, release the gate the same way.
     */
    private val speechProgress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {}
        override fun onDone(utteranceId: String?) = speechFinished()
        @Deprecated("구형 TTS 콜백")
        override fun onError(utteranceId: String?) = speechFinished()
        override fun onError(utteranceId: String?, errorCode: Int) = speechFinished()
    }

    private fun speechFinished() {
        // TTS callbacks arrive on another thread; posting moves the state change onto the main
        // thread.
        main.post {
            main.removeCallbacks(speechGuard)
            if (!speaking) return@post
            speaking = false
            render()
            afterCommand()
        }
    }

    private fun initTts() {
        // TTS 생성이 던져도 onCreate가 죽지 않게 한다.
        tts = try {
            // The lambda reads the tts field, which has been assigned by the time the init
            // callback runs. An unsupported or missing Korean voice leaves ttsReady false.
            TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    val lang = tts?.setLanguage(Locale.KOREAN)
                    ttsReady = lang != TextToSpeech.LANG_MISSING_DATA &&
                        lang != TextToSpeech.LANG_NOT_SUPPORTED
                    runCatching { tts?.setOnUtteranceProgressListener(speechProgress) }
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "TTS 를 만들지 못했습니다", t)
            null
        }
    }

    // 폴백: Wear OS 시스템 음성 입력 ─────────────────────────────────────────

    private fun openSystemVoice() {
        // Asks for one free-form Korean result; its text goes through the same handleHeard path as
        // on-device speech.
        val recognize = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "자비스에게 말하세요")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(recognize, REQ_VOICE)
        } catch (_: ActivityNotFoundException) {
            toast("이 워치에는 음성 입력이 없습니다 · 폰 앱에서 말해 주세요")
        } catch (_: Throwable) {
            toast("음성 입력을 열지 못했습니다")
        }
    }

    @Deprecated("Wear OS 음성 입력 결과")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_VOICE) return
        if (resultCode != RESULT_OK) { toast("음성 입력을 취소했습니다"); return }
        // Only the first result is used, trimmed; null data or an empty list gives an empty string
        // and the "못 들었습니다" toast.
        val heard = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()?.trim().orEmpty()
        if (heard.isEmpty()) { toast("못 들었습니다 · 다시 말해 주세요"); return }
        handleHeard(heard)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        // It checks hasMic() rather than grantResults, so the actual permission state decides, and
        // a grant also clears any pause.
        if (hasMic()) {
            autoListen.resume()  // 사용자가 허용 → 일시정지를 푼다, 곧장 듣기 시작
            toast("마이크를 켰습니다 · 바로 말해 보세요")
            listenNow()
        } else {
            render()
            toast("마이크 권한이 없어 🎙 을 눌러야 말할 수 있습니다")
        }
    }

    // 폰 설정 요청 ───────────────────────────────────────────────────────────

    private fun requestConfig(reason: String?) {
        // The callback's thread is not known, so the reason toast is posted to the UI thread.
        // render runs right away without waiting.
        WatchLink.requestConfig(this) {
            if (reason != null) runOnUiThread { toast(reason) }
        }
        render()
    }

    private fun setBusy(value: Boolean, label: String?) {
        busy = value
        busyLabel = label
        render()
        // 작업이 끝났고 듣기 예약도 듣는 중도 아니면 다시 듣기를 예약한다.
        if (!value && foreground && !speaking && relisten == null && !voice.listening) {
            // 첫 세션은 바로 열고, 이후엔 정책의 간격을 둔다.
            val delay = if (autoListen.sessions == 0) 0L else autoListen.nextDelayMs()
            scheduleRelisten(delay)
        }
    }

    private fun toast(message: String) {
        // Blank messages are skipped, so callers can pass an empty result message without showing
        // an empty toast.
        if (message.isBlank()) return
        Log.i(TAG, message)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * These accessors expose internal state read-only for tests and are not used by the activity
     * itself.
     */
    internal val voiceForTest: WatchVoice
        get() = voice

    internal val autoListenForTest: AutoListenPolicy
        get() = autoListen

    internal fun hudStateForTest(): HudState = hud.state

    companion object {
        /**
         * The two request codes must differ, because onActivityResult and
         * onRequestPermissionsResult each filter on their own code.
         */
        private const val REQ_MIC = 5012
        private const val REQ_VOICE = 5011
        /** 명령 뒤 다시 듣기까지의 간격 */
        private const val COMMAND_GAP_MS = 900L
        /** TTS 끝 콜백이 오지 않을 때 게이트를 푸는 상한 */
        private const val TTS_GUARD_MS = 8000L
        /** 문장 발화용 무음 캡 */
        private const val VOICE_SILENCE_MS = 1400L
        private const val UTTERANCE_ID = "watch-voice"
        private const val TAG = "WatchMain"
    }
}
