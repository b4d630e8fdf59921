/*
 * Decides whether and when the next voice listening session should open, using only counters and
 * two pause flags. A caller checks shouldListen, calls onListeningStarted when a session opens,
 * reports the outcome through onHeard or onSilence, then waits nextDelayMs before trying again.
 */
package com.galmetec.jarvis.wear.voice

/**
 * "버튼 없이 대화"를 위한 순수 정책. RecognitionListener/UI와 분리돼 단위 테스트 가능.
 *
 * - 평소에는 [baseDelayMs] 뒤 다음 청취를 연다.
 * - 침묵/실패가 누적되면 [silenceDelaysMs]로 간격을 늘려(백오프) 더 묻다가, [maxSilence] 회
 *   이상 연속이면 [pausedBySilence]로 멈춘다.
 * - 말을 한 번 제대로 알아들으면 침묵 카운트를 리셋해 다시 정상 간격으로 돌아온다.
 * - [pausedByUser]는 사용자가 명시적으로 멈춘 상태.
 */
class AutoListenPolicy(
  private val baseDelayMs: Long = 1200L,
  private val silenceDelaysMs: LongArray = longArrayOf(1500L, 2200L, 3200L, 4500L, 6000L, 8000L),
  private val maxSilence: Int = 4,
) {
  var silenceStreak: Int = 0
    private set
  var pausedByUser: Boolean = false
    private set
  var pausedBySilence: Boolean = false
    private set

  // 누적 청취 세션 수 — 진단용 카운터.
  var sessions: Int = 0
    private set

  /**
   * Either flag blocks listening, so a silence pause and a user pause both make shouldListen
   * false.
   */
  val paused: Boolean get() = pausedByUser || pausedBySilence

  /**
   * 화면이 떠 있고, 권한/연결이 갖춰지고, 입력·응답·TTS가 모두 한가하며, 멈춤 상태가 아닐 때만 true.
   */
  fun shouldListen(
    foreground: Boolean,
    micGranted: Boolean,
    linked: Boolean,
    busy: Boolean,
    speaking: Boolean,
  ): Boolean = foreground && micGranted && linked && !busy && !speaking && !paused

  /** 청취를 실제로 연 순간 호출 — 세션 카운트 증가. */
  fun onListeningStarted() {
    sessions++
  }

  /** 사용자의 말을 알아들었을 때 — 침묵 백오프 리셋. */
  fun onHeard() {
    silenceStreak = 0
  }

  /**
   * 침묵/실패 1회 기록. 연속이 [maxSilence]에 이르면 [pausedBySilence]=true.
   * @return 이번 호출 이후 멈춤 상태면 true (자동 청취 예약을 건너뛰어야 함)
   */
  fun onSilence(): Boolean {
    // With the default maxSilence of 4, the fourth consecutive call sets the silence pause and
    // returns true.
    silenceStreak++
    if (silenceStreak >= maxSilence) pausedBySilence = true
    return paused
  }

  /** 다음 자동 청취까지의 지연. 침묵이 없으면 base, 침묵이 쌓일수록 배열의 긴 지연. */
  fun nextDelayMs(): Long {
    if (silenceStreak <= 0) return baseDelayMs
    // The slot is the streak minus one, clamped to the last index: streak 1 gives 1500, and streak
    // 3 gives 3200.
    val idx = (silenceStreak - 1).coerceIn(0, silenceDelaysMs.size - 1)
    return silenceDelaysMs[idx]
  }

  /** paused 상태를 토글. 반환값은 토글 후의 멈춤 여부(true면 멈춤). */
  fun toggle(): Boolean {
    // Toggling out of either kind of pause resumes fully, which also resets the silence streak.
    if (paused) resume() else pausedByUser = true
    return paused
  }

  /** 대화로 돌아감(멈춤 플래그 모두 해제, 백오프 리셋). */
  fun resume() { pausedByUser = false; pausedBySilence = false; silenceStreak = 0 }

  /** 사용자 멈춤. */
  fun pause() { pausedByUser = true }
}
