/*
 * Platform hooks the voice assistant calls from the web bridge: listening, speaking, running a
 * heard sentence or a shortcut, and opening the phone's routines app.
 */
package com.galmetec.jarvis.voice

/**
 * 음성 보조 플랫폼 연산을 제공하는 호스트(Bridge 가 메인 스레드에서 호출).
 */
interface VoiceHost {
    fun voiceStart()

    fun voiceStop()

    /** Returns whether the speech engine took the text. */
    fun voiceSpeak(text: String): Boolean

    fun voiceRun(text: String)

    fun voiceTest(id: String)

    fun openRoutines()

    fun voiceAvailable(): Boolean
}
