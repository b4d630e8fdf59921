/*
 * Plain JVM tests pin down the shared core logic. They cover how BridgePayload reads the page's
 * saved JSON, and how RelayApi chooses toggle commands, words errors and flags control replies.
 * They also cover how WidgetStateMapper turns relay status into a WidgetState, and how badges and
 * clock text are formatted from it.
 */
package com.galmetec.jarvis.core

import org.junit.Assert.*
import org.junit.Test

class CoreLogicTest {

    @Test
    fun bridgeParseReadsCfgAndStatus() {
        assertNull(BridgePayload.parse("{oops"))
        val p = BridgePayload.parse(
            """{"key":" k1 ","at":5,"status":{"ok":true},"cfg":{"base":" https://r.test// ",""" +
                """"vin":" V1 ","passcode":"","account":"  ","connected":false}}"""
        )
        // Key, base and VIN are trimmed, and the base loses its trailing slashes. An empty
        // passcode stays empty while a blank account becomes null, and the status object is kept
        // as compact JSON text.
        assertEquals(BridgePayload("k1", "https://r.test", "V1", "", null, false, """{"ok":true}""", 5), p)
        // A blank key and a blank status give the same result as the default payload.
        assertEquals(BridgePayload(), BridgePayload.parse("""{"key":" ","status":"  "}"""))
        assertNull(BridgePayload.parse("""{"cfg":{"connected":null}}""")!!.connected)
        // An ftp base is refused and yields null.
        assertNull(BridgePayload.normalizeBase("ftp://r.test"))
    }

    @Test
    fun commandForTogglesClimateAndTrunk() {
        val off = WidgetState(connected = true, climateOn = false)
        val on = WidgetState(connected = true, climateOn = true, trunkOpen = true)
        val ops = listOf(RelayApi.OP_CLIMATE, RelayApi.OP_TRUNK, "horn")
        // Climate and trunk flip according to the current state; an operation with no toggle gives
        // null.
        assertEquals(listOf("climate_start", "trunk_open", null), ops.map { RelayApi.commandFor(it, off) })
        assertEquals(listOf("climate_stop", "trunk_close", null), ops.map { RelayApi.commandFor(it, on) })
    }

    @Test
    fun friendlyErrorPrecedence() {
        val e = RelayApi::friendlyError
        // Precedence under test: a passcode code decides the message before the HTTP status or
        // kind, and a session kind with 401 asks for a re-login. Status 0 means the relay was not
        // reached, even when a message is present. Otherwise the server's message is used, and
        // without parsable JSON the status number is shown, as for 502.
        assertEquals("앱에서 접속 패스코드를 다시 넣어 주세요", e(401, """{"code":"passcode_required","kind":"auth"}"""))
        assertEquals("접속 패스코드가 맞지 않습니다", e(0, """{"code":"passcode_wrong"}"""))
        assertEquals("BYD 로그인이 만료되었습니다 · 앱에서 다시 연결해 주세요", e(401, """{"kind":"session"}"""))
        assertEquals("중계 서버에 닿지 않습니다 · 인터넷을 확인하세요", e(0, """{"message":"boom"}"""))
        assertEquals("boom", e(500, """{"message":"boom"}"""))
        assertEquals("중계 서버 오류 502", e(502, "<html>"))
    }

    @Test
    fun parseControlReplyFlags() {
        val r = RelayApi::parseControlReply
        assertTrue(r("""{"ok":true}""").success)
        // A success state counts even with ok false, and a failed state overrides ok true, as the
        // loop below checks.
        assertTrue(r("""{"ok":false,"state":"success"}""").success)
        assertTrue(r("""{"state":"pending"}""").pending)
        for (bad in listOf(null, "{oops", """{"ok":true,"state":"failed"}""")) {
            assertFalse(bad, r(bad).success || r(bad).pending)
        }
    }

    @Test
    fun fromStatusUsesDemoWhenDisconnectedAndEmptyStateOnBadBody() {
        // When disconnected, the body is ignored and the demo state is returned.
        assertEquals(WidgetStateMapper.demo(), WidgetStateMapper.fromStatus(false, """{"lock":{"locked":false}}"""))
        for (body in listOf(null, "{oops", """{"ok":false,"lock":{"locked":true}}""")) {
            // A null, malformed or ok:false body gives an empty connected state stamped with the
            // given time 9.
            assertEquals(WidgetState(connected = true, updatedAt = 9), WidgetStateMapper.fromStatus(true, body, 9))
        }
    }

    @Test
    fun fromStatusRoundsClampsAndKeepsUnknownsNull() {
        val s = WidgetStateMapper.fromStatus(
            true,
            """{"pending":true,"battery":{"soc":63.6,"range":"n/a"},"fuel":{"percent":104.2,"range":-3},""" +
                """"lock":{"locked":true,"trunkOpen":null},"climate":{"on":"abc"}}""",
        )
        // 63.6 rounds to 64 and 104.2 is clamped to 100; the text range and the negative range
        // become null.
        assertEquals(WidgetState(true, true, 64, null, 100, null, false, null, pending = true), s)
    }

    @Test
    fun badgePrecedenceDemoThenLockState() {
        val cases = listOf(
            WidgetState(connected = false, locked = true) to listOf("데모", "데모", 0),
            WidgetState(connected = true, locked = true) to listOf("🔒 잠김", "잠김", 1),
            WidgetState(connected = true, locked = false) to listOf("🔓 열림", "열림", 2),
            WidgetState(connected = true) to listOf("연결됨", "연결", 3),
        )
        // Disconnected shows demo even when locked. Otherwise the lock state decides, and an
        // unknown lock falls back to plain connected, with kinds 0 to 3.
        for ((s, want) in cases) assertEquals(want, listOf(s.badgeText, s.badgeShort, s.badgeKind))
    }

    @Test
    fun clockTextAppliesOffsetAndWraps() {
        assertEquals("기록 없음", WidgetFormat.clockText(0))
        assertEquals("05:30", WidgetFormat.clockText(73_800_000))     // 20:30 UTC + 9 h
        // 3600000 ms is 01:00 UTC, and an offset of -120 minutes moves it back across midnight to
        // 23:00; time 0 means no record.
        assertEquals("23:00", WidgetFormat.clockText(3_600_000, -120))
    }
}
