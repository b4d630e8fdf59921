/*
 * Checks the order in which HudState picks its lock text: the unlinked state first, then a busy
 * unlinked one, a busy label, the generic busy text, the locked flag, and last the plain linked
 * text.
 */
package com.galmetec.jarvis.wear.hud

import com.galmetec.shared.WatchStatus
import org.junit.Assert.*
import org.junit.Test

class WearHudLogicTest {

    @Test
    fun lockTextPrecedence() {
        val locked = WatchStatus(locked = true)
        assertEquals("데모", HudState.unlinked().lockText)
        assertEquals("폰 연결 대기", HudState(locked, busy = true).lockText)
        assertEquals("잠그는 중", HudState(locked, linked = true, busy = true, busyLabel = "잠그는 중").lockText)
        assertEquals("전송 중…", HudState(locked, linked = true, busy = true).lockText)
        assertEquals("잠김", HudState(locked, linked = true).lockText)
        assertEquals("열림", HudState(WatchStatus(locked = false), linked = true).lockText)
        // A linked state with no status at all falls back to the plain linked text.
        assertEquals("연결됨", HudState(linked = true).lockText)
    }
}
