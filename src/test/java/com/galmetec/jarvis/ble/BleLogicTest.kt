/*
 * Unit tests pin down the BLE proximity rules without Android. BleProximityEngine turns
 * timestamped RSSI samples and clock ticks into UNLOCK, WAIT and LOCK events. The other tests
 * cover how BleConfig clamps and parses settings, how BleScanList merges scan rows, and how
 * snapshots, status text and log entries pass through JSON. The shared cfg uses a smoothing window
 * of 1, so each sample is judged alone: near at -65 dBm or stronger, far at -82 or weaker.
 */
package com.galmetec.jarvis.ble

import com.galmetec.jarvis.ble.BleProximityEngine.Event
import com.galmetec.jarvis.ble.BleProximityEngine.Mode
import com.galmetec.jarvis.ble.BleProximityEngine.Zone
import org.junit.Assert.*
import org.junit.Test

class BleLogicTest {
    private val cfg = BleConfig(
        unlockDbm = -65, unlockHoldMs = 3_000, lockDbm = -82, lockHoldMs = 2_000,
        lockTimeoutMs = 10_000, cooldownMs = 3_000, smoothWindow = 1,
    )

    /**
     * Returns an engine already unlocked at time 4000. The samples at 1000 and 4000 cover exactly
     * the 3000 ms unlock hold, and later tests count cooldowns and timeouts from 4000.
     */
    private fun unlocked(c: BleConfig = cfg) = BleProximityEngine(c).apply {
        onSample(-60, 1_000)
        assertEquals(Event.UNLOCK, onSample(-60, 4_000))
    }

    @Test
    fun unlockHoldMustBeUnbrokenAndSentinelsAreRejected() {
        val e = BleProximityEngine(cfg)
        e.onSample(-60, 1_000)
        assertNull(e.onSample(-70, 2_000))     // breaks hold
        e.onSample(-60, 3_000)
        // 0, 127 and -131 are rejected readings. They give no event and leave lastSampleAt at
        // 3000, so they neither extend nor break the hold.
        for (bad in listOf(0, 127, -131)) assertNull(e.onSample(bad, 4_000))
        assertEquals(3_000L, e.lastSampleAt)
        // The hold restarted at 3000, so 5999 is 1 ms short and 6000 meets the 3000 ms hold
        // exactly.
        assertNull(e.onSample(-60, 5_999))
        assertEquals(Event.UNLOCK, e.onSample(-60, 6_000))
    }

    @Test
    fun smoothingWindowAndZoneBands() {
        val e = BleProximityEngine(cfg.copy(smoothWindow = 3))
        assertEquals(Zone.NONE, e.zone())
        for ((i, r) in listOf(-60, -70, -80, -50).withIndex()) e.onSample(r, i + 1L)
        assertEquals(-66.67, e.smoothedRssi!!, 0.01)     // the window keeps the newest three
        // The window keeps -70, -80 and -50, which average to -66.67. That lies between the -65
        // near level and the -82 far level, which is the GAP band. The two single samples below
        // show that both limits are inclusive.
        assertEquals(Zone.GAP, e.zone())
        val one = BleProximityEngine(cfg)
        one.onSample(-65, 1); assertEquals(Zone.NEAR, one.zone())
        one.onSample(-82, 2); assertEquals(Zone.FAR, one.zone())
    }

    @Test
    fun cooldownRefusalKeepsTheLockHold() {
        val e = unlocked(cfg.copy(cooldownMs = 30_000))
        // Far samples start a lock hold at 5000. At 7000 the 2000 ms hold is met, but the cooldown
        // from the unlock at 4000 runs 30000 ms, to 34000.
        e.onSample(-90, 5_000)
        assertNull(e.onSample(-90, 7_000))     // refused by the cooldown
        assertEquals(Mode.NEAR, e.mode)
        // The hold begun at 5000 survived the refusal, so LOCK comes as soon as the cooldown ends,
        // with no fresh 2000 ms hold.
        assertEquals(Event.LOCK, e.onSample(-90, 34_000))
    }

    @Test
    fun waitIsReportedOncePerNearCycle() {
        val e = unlocked()
        // -70 is in the gap band while near, which gives one WAIT; the second gap sample at 6500
        // gives nothing.
        assertEquals(Event.WAIT, e.onSample(-70, 5_000))
        assertNull(e.onSample(-70, 6_500))
        e.onSample(-90, 7_000)
        // Locking at 9000 is 2000 ms after 7000, and the 3000 ms cooldown from the 4000 unlock has
        // passed. After the next unlock at 13000, a gap sample gives WAIT again, so the once-only
        // rule resets with each unlock.
        assertEquals(Event.LOCK, e.onSample(-90, 9_000))
        e.onSample(-60, 10_000)
        assertEquals(Event.UNLOCK, e.onSample(-60, 13_000))
        assertEquals(Event.WAIT, e.onSample(-70, 14_000))
    }

    @Test
    fun silenceTimeoutLocksOnlyWhenNear() {
        // An engine that never unlocked gets no timeout lock, however late the tick.
        assertNull(BleProximityEngine(cfg).onTick(100_000))
        val e = unlocked()
        e.onSample(-60, 8_000)                 // the timeout runs from the last sample
        // The last sample at 8000 plus the 10000 ms timeout puts the lock at 18000, so 17999 is 1
        // ms early.
        assertNull(e.onTick(17_999))
        assertEquals(Event.LOCK, e.onTick(18_000))
        // After the timeout lock the engine is no longer near, so further silence gives nothing.
        assertNull(e.onTick(100_000))
        val cooled = unlocked(cfg.copy(cooldownMs = 30_000))
        // By 14000 the timeout since the 4000 sample has passed, but the cooldown holds the lock
        // back until the tick at 34000.
        assertNull(cooled.onTick(14_000))
        assertEquals(Event.LOCK, cooled.onTick(34_000))
    }

    @Test
    fun normalizedClampsAndKeepsMinGap() {
        // Positional arguments: name, MAC, unlock dBm, unlock hold, lock dBm, lock hold, lock
        // timeout, cooldown and smoothing window. Each one is given outside its range.
        val n = BleConfig(
            "  " + "x".repeat(50), "aa-bb-cc-dd-ee-ff", -30, 1, -10, 999_999, 0, Long.MAX_VALUE, 0,
        ).normalized()
        // The name is trimmed, then cut to 40 characters, and the MAC is rewritten in upper case
        // with colons. The numbers are pulled into range: -30 to -45, 1 to 500, -10 to -65, 999999
        // to 60000, 0 to 2000, Long.MAX_VALUE to 180000, and a window of 0 to 1.
        assertEquals(BleConfig("x".repeat(40), "AA:BB:CC:DD:EE:FF", -45, 500, -65, 60_000, 2_000, 180_000, 1), n)
        // A lock level not below the unlock level is moved down: -60 against -65 becomes -70, and
        // -80 against -100 becomes -85.
        assertEquals(-70, BleConfig(unlockDbm = -65, lockDbm = -60).normalized().lockDbm)
        assertEquals(-85, BleConfig(unlockDbm = -100, lockDbm = -80).normalized().lockDbm)
    }

    @Test
    fun normalizeMacAndParse() {
        assertEquals("AA:BB:CC:DD:EE:0F", BleConfig.normalizeMac(" aa-bb-cc-dd-ee-0f "))
        // Separators are required and all six groups must be present. Bad input gives an empty
        // string, not null.
        for (bad in listOf("aabbccddeeff", "AA:BB:CC:DD:EE")) assertEquals("", BleConfig.normalizeMac(bad))
        for (bad in listOf(null, "  ", "{oops")) assertNull(BleConfig.parse(bad))
        // An empty object parses to the defaults, and toJson followed by parse keeps every field.
        assertEquals(BleConfig.defaults(), BleConfig.parse("{}"))
        val c = BleConfig("Phone", "AA:BB:CC:DD:EE:01", -60, 1_000, -75, 4_000, 9_000, 5_000, 3)
        assertEquals(c, BleConfig.parse(c.toJson()))
    }

    @Test
    fun mergeDedupsByMacKeepingStrongestAndNames() {
        fun d(name: String, n: Int, rssi: Int, mac: String = "AA:BB:CC:DD:EE:0$n") = BleDevice(name, mac, rssi)
        val devices = listOf(
            d("  Phone  ", 1, -70, "aa:bb:cc:dd:ee:01"),
            d("", 1, -60, "AA-BB-CC-DD-EE-01"),    // stronger but unnamed: the name is kept
            d("", 2, -50), d("Watch", 2, -50),     // tie: the named row wins
            d("Ear", 4, -50), d("Other", 4, -80), d("Bad", 0, -30, "not-a-mac"), d("", 5, -40),
        )
        // Rows are keyed by normalized MAC, so lower-case and dashed forms collapse together, and
        // the unparsable MAC is dropped. For each MAC the strongest RSSI is kept, with the trimmed
        // name from any named row. Named rows come first, strongest first, so the unnamed 05 comes
        // last despite its -40.
        val merged = listOf(d("Watch", 2, -50), d("Ear", 4, -50), d("Phone", 1, -60), d("", 5, -40))
        assertEquals(merged, BleScanList.merge(devices))
        // A limit of 0 still returns one row here.
        assertEquals(merged.take(1), BleScanList.merge(devices, 0))
    }

    @Test
    fun snapshotRoundTripsIncludingNullsAndParseDefaults() {
        val cfg = BleConfig("Phone", "AA:BB:CC:DD:EE:01", unlockDbm = -60).normalized()
        val idle = BleSnapshot.idle(cfg, "denied").copy(adapterOn = false)
        assertEquals(idle, BleSnapshot.parse(idle.toJson()))
        val full = idle.copy(
            rssi = -61, smoothed = -61.0, distanceM = 3.14159, unlocked = false,
            devices = listOf(BleDevice("P", cfg.deviceMac, -61)), logs = listOf(BleLogEntry(7, "unlock", "해제")),
        )
        // distanceM comes back rounded to one decimal, 3.14159 to 3.1. Every other field,
        // including the nulls carried over from idle, comes back unchanged.
        assertEquals(full.copy(distanceM = 3.1), BleSnapshot.parse(full.toJson()))
        assertNull(BleSnapshot.parse("[1]"))
        val d = BleSnapshot.parse("{}")!!
        // A JSON array is not a snapshot. An empty object fills permission, zone, mode and
        // adapterOn with these defaults.
        assertEquals(listOf("needed", "none", "unknown", true), listOf(d.permission, d.zone, d.mode, d.adapterOn))
        assertEquals(BleConfig.defaults(), d.cfg)
    }

    @Test
    fun statusTextTreatsNeedLinkPrefixAsNotLinked() {
        // Null, blank, and a not-linked status with extra text all become WAITING; any other text
        // passes through.
        for (s in listOf(null, "  ", "실차 미연결 (재시도)")) assertEquals(BleStatusText.WAITING, BleStatusText.afterLink(s))
        assertEquals("도어 잠금 완료", BleStatusText.afterLink("도어 잠금 완료"))
        val need = BleStatusText.NEED_LINK
        // needsReload is true only when both flags are true and the status is exactly NEED_LINK.
        assertTrue(BleStatusText.needsReload(true, true, need))
        assertFalse(BleStatusText.needsReload(false, true, need) || BleStatusText.needsReload(true, false, need))
        assertFalse(BleStatusText.needsReload(true, true, BleStatusText.WAITING))
    }

    @Test
    fun logParseSkipsNonObjectsAndFillsDefaults() {
        assertTrue(BleLogEntry.parse("nope").isEmpty())
        // The bare number 7 is skipped, and the empty object is filled with time 0, type "wait"
        // and empty text.
        assertEquals(
            listOf(BleLogEntry(5, "lock", "잠금"), BleLogEntry(0, "wait", "")),
            BleLogEntry.parse("""[{"at":5,"type":"lock","text":"잠금"},7,{}]"""),
        )
    }
}
