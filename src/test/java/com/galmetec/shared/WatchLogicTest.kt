/*
 * Covers the watch-side data layer. WatchConfig checks and trims user input and round-trips
 * through JSON. WatchStatusParser reads relay status JSON leniently and restores saved status.
 * WatchStatus formats the climate text. WatchRelay picks toggle commands, ranks error messages and
 * reads control replies.
 */
package com.galmetec.shared

import org.junit.Assert.*
import org.junit.Test

class WatchLogicTest {

    @Test
    fun configOfValidatesNormalizesAndRoundTrips() {
        // An ftp URL and a blank second field are each rejected.
        assertNull(WatchConfig.of("ftp://r.test", "v1", "", "k"))
        assertNull(WatchConfig.of("https://r.test", "  ", "", "k"))
        // Every text field is trimmed and the second is upper-cased; the fifth argument is kept as
        // given.
        val c = WatchConfig.of(" https://r.test ", " abc123 ", " 0000 ", " key ", 5)
        assertEquals(WatchConfig("https://r.test", "ABC123", "0000", "key", 5), c)
        assertEquals(c, WatchConfig.parse(c!!.toJson()))
        // Null, blank, malformed and empty-object input all parse to null.
        for (bad in listOf(null, " ", "{oops", "{}")) assertNull(bad, WatchConfig.parse(bad))
    }

    @Test
    fun statusParseRejectsErrorsAndFallsBackToRangeSum() {
        // A reply with ok false is rejected even when it carries data.
        for (bad in listOf(null, "{oops", """{"ok":false,"battery":{"soc":50}}""")) {
            assertNull(bad, WatchStatusParser.parse(bad, 1))
        }
        val total = { json: String -> WatchStatusParser.parse(json, 1)!!.totalRangeKm }
        // With no totalRange, the battery and fuel ranges are summed, 96 + 127 = 223. A
        // non-numeric part is skipped, an explicit totalRange wins, and no range at all gives
        // null.
        assertEquals(223, total("""{"battery":{"range":96},"fuel":{"range":127}}"""))
        assertEquals(96, total("""{"battery":{"range":96},"fuel":{"range":"n/a"}}"""))
        assertEquals(300, total("""{"totalRange":300,"battery":{"range":96}}"""))
        assertNull(total("""{"ok":true}"""))
    }

    @Test
    fun statusParseFiltersNumbersAndFlags() {
        // Numeric strings are parsed and rounded (42.5 to 43), a percent of 120 is capped at 100,
        // and null or non-numeric values stay unset; the second argument becomes updatedAt.
        val s = WatchStatusParser.parse(
            """{"vin":"V1","pending":true,"battery":{"soc":"42.5"},"fuel":{"percent":120},""" +
                """"lock":{"locked":true,"trunkOpen":null},"climate":{"on":false,"setTempC":"warm"}}""",
            77,
        )
        assertEquals(WatchStatus("V1", 43, 100, locked = true, climateOn = false, pending = true, updatedAt = 77), s)
    }

    @Test
    fun restoreRoundTripsToJsonWithNulls() {
        // Nulls spread across the positional fields check that each one is written by toJson and
        // read back in place.
        val s = WatchStatus("V1", 88, null, 96, null, 223, false, true, 21.5, null, true, pending = true, updatedAt = 9)
        assertEquals(s, WatchStatusParser.restore(s.toJson()))
    }

    @Test
    fun climateTextRoundsNearWholeAndFallsBackTo22() {
        // A near-whole value prints without decimals, and null or 0.0 falls back to 22.
        val text = { t: Double? -> WatchStatus(setTempC = t).climateText }
        assertEquals("21.5°C", text(21.5))
        assertEquals("22°C", text(21.97))
        assertEquals("22°C", text(null))
        assertEquals("22°C", text(0.0))
    }

    @Test
    fun relayCommandForTogglesAndRejectsUnknownAction() {
        val on = WatchStatus(climateOn = true, trunkOpen = true)
        val acts = listOf("climate", "trunk")
        // With no status each action takes its starting command; with the feature on, it takes its
        // stopping one.
        assertEquals(listOf("climate_start", "trunk_open"), acts.map { WatchRelay.commandFor(it, null) })
        assertEquals(listOf("climate_stop", "trunk_close"), acts.map { WatchRelay.commandFor(it, on) })
        // An unknown action throws IllegalArgumentException instead of returning a command.
        assertTrue(runCatching { WatchRelay.commandFor("horn", on) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun relayFriendlyErrorPrecedence() {
        val e = WatchRelay::friendlyError
        // Status 0 gives the network message whatever the body says.
        assertEquals("중계 서버에 닿지 않습니다 · 폰과 워치의 인터넷을 확인하세요", e(0, """{"code":"passcode_wrong"}"""))
        // After that, the order is the passcode code, the not_connected kind over a message, the
        // body's own message, and last a generic text with the status code.
        assertEquals("접속 패스코드가 맞지 않습니다", e(401, """{"code":"passcode_wrong","kind":"auth"}"""))
        assertEquals("폰 앱에서 먼저 실차 연결을 해 주세요", e(409, """{"kind":"not_connected","message":"x"}"""))
        assertEquals("boom", e(500, """{"message":"boom"}"""))
        assertEquals("중계 서버 오류 500", e(500, "<html>"))
    }

    @Test
    fun relayReplyPendingNeedsOkButSuccessDoesNot() {
        val r = WatchRelay::parseControlReply
        assertTrue(r("""{"ok":true}""").success)
        assertTrue(r("""{"ok":false,"state":"success"}""").success)
        // pending needs ok true as well as the pending state, while success follows either ok or
        // the state alone.
        assertFalse(r("""{"ok":false,"state":"pending"}""").pending)
        // A blank serial is read as null.
        val queued = r("""{"ok":true,"state":"pending","serial":" "}""")
        assertTrue(queued.pending && !queued.success && queued.serial == null)
        // Malformed JSON leaves every flag false.
        assertFalse(r("{oops").let { it.ok || it.success || it.pending })
    }
}
