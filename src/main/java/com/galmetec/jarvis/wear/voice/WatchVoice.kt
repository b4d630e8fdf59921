/*
 * Listens for a single Korean utterance with the system SpeechRecognizer and reports each outcome
 * through the onEvent callback. The recognizer is created lazily on the first start and reused
 * until stop destroys it. The listening flag goes up after startListening succeeds and drops on
 * results, errors or stop.
 */
package com.galmetec.jarvis.wear.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * 워치 음성 입력 — 시스템 SpeechRecognizer로 한국어 음성을 한 발화 듣고 끝낸다.
 */
class WatchVoice(
  context: Context,
  private val onEvent: (Event) -> Unit,
) {
  /**
   * Every outcome of start and of the listener reaches the caller as one of these; Silent carries
   * the platform error code, or 0 when results came back empty.
   */
  sealed class Event {
    object Listening : Event()
    /** 발화 인식됨. */
    data class Heard(val text: String) : Event()
    /** 인식 결과 없음 또는 인식 오류. */
    data class Silent(val code: Int, val message: String) : Event()
    data class Failed(val message: String) : Event()
    object Unavailable : Event()
  }

  private val app = context.applicationContext
  private var recognizer: SpeechRecognizer? = null

  // 인식기가 관리하는 청취 상태.
  var listening = false
    private set

  // 누적 시작 호출 수 — 자동 재청취 진단용.
  internal var starts: Int = 0
    private set
  // 누적 stop 호출 수 — 진단용.
  internal var stops: Int = 0
    private set

  fun available(): Boolean =
    try { SpeechRecognizer.isRecognitionAvailable(app) } catch (_: Throwable) { false }

  /** 음성 인식을 시작. silenceMs 동안 무음이면 종료. */
  fun start(silenceMs: Long = DEFAULT_SILENCE_MS): Boolean {
    // A second start while a session is running opens nothing new and still reports success.
    if (listening) return true // 이미 듣는 중
    if (!available()) { onEvent(Event.Unavailable); return false }
    // Reuses the kept recognizer; create both returns and stores a new one, and a null from it
    // ends the call with Failed.
    val sr = recognizer ?: create() ?: run {
      onEvent(Event.Failed("음성 인식을 시작하지 못했습니다")); return false
    }
    // Cancels any earlier session on a reused recognizer before sending the new request.
    try { sr.cancel() } catch (_: Throwable) {}
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, LANG)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, LANG)
      putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, app.packageName)
      // The same silenceMs ends input whether speech looks complete or only possibly complete, so
      // the default ends a session after 1400 ms of quiet.
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, MIN_LENGTH_MS)
    }
    return try {
      sr.startListening(intent)
      // The flag and the start counter change only after startListening returns without throwing.
      listening = true
      starts++
      onEvent(Event.Listening)
      true
    } catch (e: Throwable) {
      Log.w(TAG, "startListening 실패", e)
      listening = false
      onEvent(Event.Failed("마이크를 열지 못했습니다"))
      false
    }
  }

  fun stop() {
    listening = false
    // Without a recognizer there is nothing to release and stops stays unchanged; clearing the
    // field first makes the next start create a fresh recognizer.
    val sr = recognizer ?: return
    recognizer = null
    stops++
    try { sr.cancel() } catch (_: Throwable) {}
    try { sr.destroy() } catch (_: Throwable) {}
  }

  private fun create(): SpeechRecognizer? {
    return try {
      SpeechRecognizer.createSpeechRecognizer(app).also { it.setRecognitionListener(listener) }
    } catch (e: Throwable) {
      Log.w(TAG, "SpeechRecognizer 생성 실패", e)
      null
    }.also { recognizer = it }
  }

  /**
   * Every recognizer that create builds shares this listener; it only clears listening and
   * forwards results and errors, ignoring the intermediate callbacks.
   */
  private val listener = object : RecognitionListener {
    override fun onResults(results: Bundle?) {
      listening = false
      val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull()?.trim().orEmpty()
      if (text.isEmpty()) onEvent(Event.Silent(0, "못 들었습니다")) else onEvent(Event.Heard(text))
    }
    override fun onError(error: Int) {
      // 모든 인식 오류를 Silent로 알린다.
      listening = false
      onEvent(Event.Silent(error, errorText(error)))
    }
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
  }

  companion object {
    private const val TAG = "WatchVoice"
    const val LANG = "ko-KR"
    const val DEFAULT_SILENCE_MS = 1400L
    // 최소 청취 길이.
    private const val MIN_LENGTH_MS = 600L

    /**
     * Network codes and the no-match and timeout codes share messages; any code not listed keeps
     * its number in the text.
     */
    private fun errorText(code: Int): String = when (code) {
      SpeechRecognizer.ERROR_AUDIO -> "마이크를 열지 못했습니다"
      SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
        "음성 인식 서버에 닿지 않습니다"
      SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "못 들었습니다"
      SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "음성 인식이 사용 중입니다"
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "마이크 권한이 없습니다"
      else -> "음성 인식 오류($code)"
    }
  }
}
