/*
 * Drives AutoListenPolicy by hand to check the silence back-off, the pause after repeated silence
 * and the user toggle; ready() bundles the arguments under which listening should otherwise start.
 */
package com.galmetec.jarvis.wear.voice

import org.junit.Assert.*
import org.junit.Test

class WearVoiceLogicTest {
    private fun AutoListenPolicy.ready() = shouldListen(true, true, true, busy = false, speaking = false)

    @Test
    fun silenceBacksOffAndHearingResets() {
        val p = AutoListenPolicy(maxSilence = 10)
        val delays = List(8) { p.nextDelayMs().also { p.onSilence() } }
        // The delay grows with each silence and stops growing at 8000 ms, so the last two entries
        // are equal.
        assertEquals(listOf(1200L, 1500L, 2200L, 3200L, 4500L, 6000L, 8000L, 8000L), delays)
        p.onHeard()
        assertEquals(1200L, p.nextDelayMs())
    }

    @Test
    fun pausesAtMaxSilenceAndToggleResumes() {
        val p = AutoListenPolicy()
        assertEquals(listOf(false, false, false, true), List(4) { p.onSilence() })
        assertFalse(p.ready())
        // toggle returns the new paused state, so leaving a silence pause gives false and resets
        // the delay to its first step.
        assertFalse(p.toggle())
        assertEquals(1200L, p.nextDelayMs())
        assertTrue(p.ready())
        assertTrue(p.toggle())
        // A pause set by toggle makes onSilence report true, and only resume clears it.
        assertTrue(p.pausedByUser && p.onSilence())
        p.resume()
        assertTrue(p.ready())
        assertFalse(p.shouldListen(true, true, true, busy = false, speaking = true))
    }
}
