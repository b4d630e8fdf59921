package com.galmetec

import android.content.Context
import android.os.Looper
import com.galmetec.jarvis.Prefs
import com.galmetec.jarvis.core.RelayApi
import com.galmetec.jarvis.net.RelayClient
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The relay stand-in (stubs/relay-server.js) on a free loopback port, fresh for each test. */
class Relay : AutoCloseable {
    private val process = ProcessBuilder(
        "node", "stubs/relay-server.js", "--port", "0", "--key", KEY, "--passcode", PASSCODE, "--vin", VIN,
    ).redirectErrorStream(true).start()
    val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
    val base = "http://127.0.0.1:$port"

    /** The car's state as the stand-in holds it now. */
    fun status(): JSONObject =
        JSONObject(RelayClient(base, KEY).post(RelayApi.PATH_STATUS, RelayApi.statusBody(VIN, PASSCODE)).body)

    /** Stores the phone's link to this stand-in, as the web page's settings would. */
    fun link(context: Context, passcode: String = PASSCODE) = Prefs(context).run {
        base = this@Relay.base
        clientKey = KEY
        vin = VIN
        this.passcode = passcode
        connected = true
    }

    override fun close() = process.destroy()

    companion object {
        const val KEY = "test-key"
        const val PASSCODE = "0000"
        const val VIN = "LTEST000000000001"
    }
}

/** Runs the main looper, its clock keeping pace, until [done] holds while workers talk to the relay. */
fun waitFor(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
