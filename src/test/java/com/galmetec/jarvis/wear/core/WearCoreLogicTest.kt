/*
 * JVM tests drive WatchController through a scripted RelayTransport. They cover loading the
 * status, sending a command, and polling a pending command until it settles or runs out of tries.
 * The controller gets injected sleep and clock functions, so the tests count waits through sleeps
 * and every saved status carries the fixed time 1234.
 */
package com.galmetec.jarvis.wear.core

import com.galmetec.jarvis.wear.core.RelayTransport.Reply
import com.galmetec.jarvis.wear.core.WatchController.Load
import com.galmetec.jarvis.wear.core.WatchController.Sent
import com.galmetec.shared.WatchConfig
import com.galmetec.shared.WatchStatus
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class WearCoreLogicTest {
    /** Replies in order (last repeats), records calls. */
    private class Fake(vararg replies: Reply) : RelayTransport {
        val queue = ArrayDeque(replies.toList())
        val calls = mutableListOf<Pair<String, JSONObject>>()

        override fun post(path: String, body: String, clientKey: String, timeoutMs: Int): Reply {
            // Each call is recorded with the base prefix stripped from its path and its body
            // parsed, so assertions can check routes and fields.
            calls += path.removePrefix("https://r.test/api/") to JSONObject(body)
            // Replies are used up until one remains, which is then returned for every later call.
            return if (queue.size > 1) queue.removeFirst() else queue.first()
        }
    }

    private val cfg = WatchConfig.of("https://r.test", "V1", "0000", "key", 1)
    private val saved = mutableListOf<WatchStatus>()
    private var sleeps = 0

    /**
     * Defaults are the shared config, 12 polls, a sleep that only counts, and a clock fixed at
     * 1234.
     */
    private fun ctl(t: RelayTransport, config: WatchConfig? = cfg, polls: Int = 12) = WatchController(
        { config }, { saved += it }, t, sleep = { sleeps++ }, now = { 1234L }, pollTimes = polls,
    )

    private fun ok(json: String) = Reply(200, json)
    private val pending = ok("""{"ok":true,"state":"pending","serial":"s1"}""")

    @Test
    fun loadNeedsUsableConfigAndSavesOnlyParsedStatus() {
        val t = Fake(ok("{}"))
        assertEquals(Load.NoConfig, ctl(t, null).load())
        // A blank client key also counts as no config, and neither case reaches the transport.
        assertEquals(Load.NoConfig, ctl(t, cfg!!.copy(clientKey = " ")).load())
        assertTrue(t.calls.isEmpty())
        val auth = Fake(Reply(401, """{"kind":"auth"}"""))
        // A 401 reply with an auth kind fails the load, and nothing is saved.
        assertEquals(Load.Failed("BYD 로그인이 만료되었습니다 · 폰 앱에서 다시 연결하세요"), ctl(auth).load())
        assertTrue(saved.isEmpty())
        val expected = WatchStatus(evPercent = 63, updatedAt = 1234)
        // Only a parsed status is saved, stamped with the injected time 1234.
        assertEquals(Load.Ok(expected), ctl(Fake(ok("""{"battery":{"soc":63}}"""))).load())
        assertEquals(listOf(expected), saved)
    }

    @Test
    fun immediateReplySettlesWithoutPolling() {
        val t = Fake(ok("""{"ok":true}"""))
        assertEquals(Sent.Done("climate_start", "공조 시작 완료"), ctl(t).sendCommand("climate_start", """{"t":21}"""))
        // Params that are not JSON are sent as a null params field, while valid params go out as
        // an object.
        ctl(t).sendCommand("lock", "not json")
        assertEquals(listOf("control", "control"), t.calls.map { it.first })
        assertEquals(21, t.calls[0].second.getJSONObject("params").getInt("t"))
        assertTrue(t.calls[1].second.isNull("params"))
        assertEquals(Sent.Failed("lock", "거부"), ctl(Fake(ok("""{"message":"거부"}"""))).sendCommand("lock"))
        val down = Sent.Failed("lock", "중계 서버에 닿지 않습니다 · 폰과 워치의 인터넷을 확인하세요")
        // Status 0 is the unreachable-relay case.
        assertEquals(down, ctl(Fake(Reply(0, ""))).sendCommand("lock"))
        // Immediate replies settle without any sleep.
        assertEquals(0, sleeps)
    }

    @Test
    fun pendingCommandIsPolledUntilSettled() {
        // The control call returns pending with serial s1, and three result polls follow, each
        // after one sleep. The 502 does not end the polling, and the third poll's success settles
        // it.
        val t = Fake(pending, pending, Reply(502, ""), ok("""{"state":"success"}"""))
        assertEquals(Sent.Done("lock", "도어 잠금 완료"), ctl(t).sendCommand("lock"))
        assertEquals(3, sleeps)
        assertEquals(listOf("control", "control/result", "control/result", "control/result"), t.calls.map { it.first })
        // The serial from the first reply is sent in the result polls.
        assertEquals("s1", t.calls[3].second.getString("serial"))
        val failed = Fake(pending, ok("""{"ok":false,"state":"failed"}"""))
        assertEquals(Sent.Failed("unlock", "명령이 실패했습니다 · 도어 잠금 해제"), ctl(failed).sendCommand("unlock"))
    }

    @Test
    fun pendingThatNeverSettlesOrLacksSerialFails() {
        val t = Fake(pending)
        val late = Sent.Failed("lock", "도어 잠금 응답이 늦어지고 있습니다 · 잠시 후 상태를 확인하세요")
        // With 3 polls allowed, the control call plus three result polls make 4 calls before the
        // late message.
        assertEquals(late, ctl(t, polls = 3).sendCommand("lock"))
        assertEquals(4, t.calls.size)
        val noSerial = Fake(ok("""{"ok":true,"state":"pending"}"""))
        // A pending reply without a serial cannot be polled, so it fails at once with the
        // accepted-but-unconfirmed message.
        assertEquals(Sent.Failed("lock", "도어 잠금 요청은 접수됐습니다 · 차량 응답 확인 필요"), ctl(noSerial).sendCommand("lock"))
        // All three sleeps come from the three polls above; the serial-less reply adds none.
        assertEquals(3, sleeps)
    }
}
