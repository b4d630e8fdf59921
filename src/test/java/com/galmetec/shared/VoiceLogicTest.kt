/*
 * Pins down the shared voice pipeline. VoiceParser normalizes a transcript and turns it into a
 * Query, a Control with command and params, or Unknown. VoiceSpeech words planned, finished and
 * query replies. VoiceShortcuts maps deep links to shortcuts whose utterances must parse back to
 * their own commands. The helpers build the expected Control values through VoiceCommands so the
 * params match the parser's encoding.
 */
package com.galmetec.shared

import org.junit.Assert.*
import org.junit.Test

class VoiceLogicTest {
    private fun parse(raw: String) = VoiceParser.parse(raw)
    private fun ctl(command: String, params: String? = null) = VoiceIntent.Control(command, params)
    private fun climate(t: Double?) = ctl("climate_start", t?.let { VoiceCommands.climateParams(it) })
    private fun seat(seat: String, level: Int) = ctl("seat", VoiceCommands.seatParams(seat, level))

    @Test
    fun wakeWordsAndPunctuationAreStripped() {
        // Wake words before the command and trailing punctuation are removed, while the decimal
        // point inside 18.5 stays.
        assertEquals("트렁크 열어", VoiceParser.normalize("빅스비야 시리, 자비스야 트렁크 열어!"))
        assertEquals("온도 18.5도로", VoiceParser.normalize("온도 18.5도로."))
        // A transcript that is only a wake word gives Unknown carrying the raw text, not the
        // normalized one.
        assertEquals(VoiceIntent.Unknown("자비스?"), parse("자비스?"))
    }

    @Test
    fun queriesBeatCommands() {
        // A question about climate is a Query even though it names the device; only a plain
        // setting becomes a command.
        assertEquals(VoiceIntent.Query("climate"), parse("에어컨 켜져 있어?"))
        assertEquals(VoiceIntent.Query("climate"), parse("온도 몇 도야"))
        assertEquals(climate(24.0), parse("온도 24도로 맞춰"))
    }

    @Test
    fun temperaturePicksLatestMatchAndClamps() {
        // When several temperatures appear the last one wins, 12 is clamped up to 16, and 50 is
        // rejected as null.
        assertEquals(24.0, VoiceParser.temperature("20도에서 24도로")!!, 0.0)
        assertEquals(26.0, VoiceParser.temperature("24도 말고 온도 26")!!, 0.0)
        assertEquals(16.0, VoiceParser.temperature("12도")!!, 0.0)
        assertNull(VoiceParser.temperature("50도"))
        // A rejected temperature does not drop the command; climate_start then falls back to 22.0.
        assertEquals(climate(22.0), parse("에어컨 50도로 켜"))
    }

    @Test
    fun seatIntentsNeedANamedSeat() {
        // A seat command joins the named seat with heat or vent, and the strength word sets the
        // level from 0 to 3.
        assertEquals(seat("copilot_vent", 1), parse("조수석 통풍 약하게"))
        assertEquals(seat("driver_heat", 0), parse("운전석 열선 조금 꺼"))
        // After a negation the later seat wins; with no strength word the level is 3, and an off
        // word gives 0.
        assertEquals(seat("wheel", 3), parse("조수석 말고 핸들 열선"))
        assertEquals(climate(22.0), parse("히터 켜"))
        // Heat with no named seat stays Unknown, while the heater word alone maps to climate at
        // 22.
        assertEquals(VoiceIntent.Unknown("열선 켜줘"), parse("열선 켜줘"))
    }

    @Test
    fun deviceGroupsAndLockFallback() {
        val cases = mapOf(
            "창문 올려" to "close_windows", "창문 열어" to "open_windows", "트렁크 닫아" to "trunk_close",
            "에어컨 꺼" to "climate_stop", "경적 울려" to "find_car", "비상등 켜" to "flash_lights",
            "문 열어" to "unlock", "문 닫아" to "lock",
        )
        // The raw phrase is passed as the assertion message, so a failing case names itself.
        for ((raw, cmd) in cases) assertEquals(raw, ctl(cmd), parse(raw))
        // A door word with no open or close verb must not fall back to lock or unlock.
        assertEquals(VoiceIntent.Unknown("자비스, 문 좀!"), parse("자비스, 문 좀!"))
    }

    @Test
    fun speechSaysTemperatureAndSeatLevel() {
        assertEquals("네, 공조를 시작하겠습니다. 설정 온도 21.5도, 20분 뒤 자동으로 꺼집니다", VoiceSpeech.planned(climate(21.5)))
        // 21.97 is spoken as 22, and only the planned sentence mentions the 20 minute auto-off.
        assertEquals("공조를 시작했습니다. 설정 온도 22", VoiceSpeech.done(climate(21.97)))
        assertEquals("조수석 열선 약하게 켭니다", VoiceSpeech.planned(seat("copilot_heat", 1)))
        assertEquals("운전석 통풍 강하게 켭니다", VoiceSpeech.done(seat("driver_vent", 3)))
    }

    @Test
    fun speechAnswersQueriesOnlyWithKnownValues() {
        val q = VoiceSpeech::query
        assertEquals("80 퍼센트, 주행가능거리 300 킬로미터입니다", q("battery", 80, 300, null, null, null, null, null))
        // A battery answer needs the charge value, and an unknown topic gives null even with every
        // value present.
        assertNull(q("battery", null, 300, true, true, 20.0, true, "x"))
        assertEquals("공조가 켜져 있습니다. 설정 온도 21.5", q("climate", null, null, null, true, 21.5, null, null))
        assertNull(q("weather", 80, 300, true, true, 20.0, true, "x"))
    }

    @Test
    fun shortcutsResolveFromDeepLinksAndMatchTheirUtterances() {
        // Scheme and path match without regard to case, leading text, query and fragment are
        // dropped, and the id comes back lower-cased.
        assertEquals("climate_on", VoiceShortcuts.idFromDeepLink(" go SEALION6JARVIS://CMD/Climate_On/x?y#f"))
        assertNull(VoiceShortcuts.idFromDeepLink("https://r.test/cmd/lock"))
        assertNull(VoiceShortcuts.idFromDeepLink("sealion6jarvis://cmd/?a=1"))
        // byId is case-sensitive, so ids must already be lower-case.
        assertNull(VoiceShortcuts.byId("Climate_On"))
        // Every shortcut must round-trip through its deep link, and its utterance must parse to
        // its own command and params.
        for (s in VoiceShortcuts.LIST) {
            assertEquals(s, VoiceShortcuts.byId(VoiceShortcuts.idFromDeepLink(s.deepLink)!!))
            assertEquals(s.utterance, ctl(s.command, s.params), parse(s.utterance))
        }
    }
}
