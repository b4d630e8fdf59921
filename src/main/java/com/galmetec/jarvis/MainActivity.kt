/*
 * The phone app's screen: a WebView that loads the relay's web UI from Prefs.base, with Bridge
 * added as window.Sealion6Native and its sync script installed after each page load. A main-frame
 * load error shows the offline panel, whose retry button loads again. The activity is also the
 * host that Bridge drives for the BLE smart key (BleHost) and the voice assistant (VoiceHost);
 * relay calls run on worker threads and report back through the main thread.
 */
package com.galmetec.jarvis

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import com.galmetec.jarvis.ble.BleDevice
import com.galmetec.jarvis.ble.BleHost
import com.galmetec.jarvis.ble.BlePermissions
import com.galmetec.jarvis.ble.BleSmartKeyService
import com.galmetec.jarvis.ble.BleSnapshot
import com.galmetec.jarvis.ble.BleStore
import com.galmetec.jarvis.voice.VoiceHost
import com.galmetec.jarvis.voice.VoiceRelay
import com.galmetec.shared.VoiceIntent
import com.galmetec.shared.VoiceParser
import com.galmetec.shared.VoiceSpeech
import java.util.Locale

class MainActivity : Activity(), BleHost, VoiceHost {

    private lateinit var web: WebView
    private lateinit var loadBar: ProgressBar
    private lateinit var offlinePanel: View
    private lateinit var bridge: Bridge
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = requireViewById(R.id.web)
        loadBar = requireViewById(R.id.loadBar)
        offlinePanel = requireViewById(R.id.offlinePanel)
        requireViewById<View>(R.id.retry).setOnClickListener {
            offlinePanel.visibility = View.GONE
            load()
        }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        bridge = Bridge(this)
        web.addJavascriptInterface(bridge, "Sealion6Native")
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadBar.progress = newProgress
                loadBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) = Bridge.install(view)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) offlinePanel.visibility = View.VISIBLE
            }
        }
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.language = Locale.KOREAN }
        load()
    }

    /** 웹 UI 는 중계 서버 주소(Prefs.base)에서 읽는다. */
    private fun load() = web.loadUrl(Prefs(this).base)

    override fun onDestroy() {
        recognizer?.destroy()
        tts?.shutdown()
        web.destroy()
        super.onDestroy()
    }

    // BLE 스마트키 ──

    /** 권한 상태를 기록하고, 빠진 권한이 있으면 먼저 요청한 뒤(결과가 오면) 스캔한다. */
    override fun bleScan() {
        BleStore(this).permission = BlePermissions.state(this)
        val missing = BlePermissions.missing(this)
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_BLE) else scan()
    }

    /** 몇 초 스캔한 뒤, 찾은 기기를 저장하고 새 상태를 웹에 넘긴다. */
    @SuppressLint("MissingPermission")
    private fun scan() {
        val store = BleStore(this)
        val scanner = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val found = ArrayList<BleDevice>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                found += BleDevice(result.device.name.orEmpty(), result.device.address, result.rssi)
            }
        }
        scanner.startScan(callback)
        main.postDelayed({
            runCatching { scanner.stopScan(callback) }
            store.saveDevices(found)
            val snap = BleSnapshot.parse(store.stateJson) ?: BleSnapshot.idle(store.cfg, store.permission)
            store.saveState(snap.copy(devices = store.getDevices(), permission = store.permission).toJson())
            pushBleState(bridge.getBleState())
        }, SCAN_MS)
    }

    override fun bleToggle(on: Boolean) {
        BleStore(this).enabled = on
        BleSmartKeyService.reload(this)
        pushBleState(bridge.getBleState())
    }

    override fun pushBleState(json: String) {
        web.evaluateJavascript("window.onNativeBleState && window.onNativeBleState($json)", null)
    }

    // 음성 보조 ──

    override fun voiceAvailable(): Boolean = SpeechRecognizer.isRecognitionAvailable(this)

    /** 한국어 한 발화를 듣는다. 침묵 길이는 Prefs.voiceWaitMs. 들은 문장은 voiceRun 으로. */
    override fun voiceStart() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            return
        }
        val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        val waitMs = Prefs(this).voiceWaitMs.toLong()
        sr.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, waitMs)
        )
    }

    override fun voiceStop() {
        recognizer?.stopListening()
    }

    override fun voiceSpeak(text: String) =
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "jarvis-voice") == TextToSpeech.SUCCESS

    /** 명령은 예고 → 전송(워커 스레드) → 최근 기록 → 결과 알림, 조회는 상태 API 로 답한다. */
    override fun voiceRun(text: String) {
        when (val intent = VoiceParser.parse(text)) {
            is VoiceIntent.Control -> {
                report(VoiceSpeech.planned(intent))
                Thread {
                    val out = VoiceRelay.control(this, intent)
                    Prefs(this).addVoiceRecent(if (out.ok) intent.label else intent.label + " · 실패")
                    report(if (out.ok) out.message else "${intent.label}, ${out.message}")
                }.start()
            }
            is VoiceIntent.Query -> Thread {
                report(VoiceRelay.answer(this, intent.kind) ?: "차량 상태를 읽지 못했습니다")
            }.start()
            is VoiceIntent.Unknown -> report("잘 알아듣지 못했습니다 · 다시 말씀해 주세요")
        }
    }

    /** 음성 결과가 켜져 있으면 읽어 주고, 꺼져 있거나 읽지 못하면 토스트로 보인다. */
    private fun report(line: String) = runOnUiThread {
        if (!Prefs(this).voiceTts || !voiceSpeak(line)) toast(line)
    }

    override fun voiceTest(id: String) {
        startActivity(Intent(this, VoiceActionActivity::class.java).putExtra(VoiceActionActivity.EXTRA_ID, id))
    }

    override fun openRoutines() {
        val open = packageManager.getLaunchIntentForPackage(ROUTINES_PACKAGE)
        if (open != null) startActivity(open) else toast("루틴 앱이 설치되어 있지 않습니다")
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
                ?.takeIf { it.isNotEmpty() }?.let(::voiceRun)
        }
        override fun onError(error: Int) {}
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            REQ_MIC -> if (granted) voiceStart() else toast(getString(R.string.voice_mic_denied))
            REQ_BLE -> {
                BleStore(this).permission = BlePermissions.state(this)
                if (BlePermissions.granted(this)) scan()
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        private const val REQ_MIC = 7001
        private const val REQ_BLE = 7002
        private const val SCAN_MS = 6_000L
        private const val ROUTINES_PACKAGE = "com.samsung.android.app.routines"
    }
}
