/*
 * Robolectric tests run the watch app against a local Relay. They cover MainActivity's HUD in demo
 * and linked states, a tap on a HUD button, what the HUD draws, config arriving from the phone
 * over the Data Layer, voice commands and questions, and how WatchController words the relay's
 * refusals. WatchStore is the shared state: tests write config into it before launch, then read
 * the saved status and config back. Config is built with WatchConfig.of from the relay's base,
 * VIN, passcode and key, and the relay is closed after each test.
 */
package com.galmetec.jarvis.wear

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.ViewGroup
import com.galmetec.Relay
import com.galmetec.jarvis.wear.core.HttpRelayTransport
import com.galmetec.jarvis.wear.core.WatchController
import com.galmetec.jarvis.wear.core.WatchController.Load
import com.galmetec.jarvis.wear.core.WatchStore
import com.galmetec.jarvis.wear.hud.WatchHudView
import com.galmetec.jarvis.wear.sync.WatchDataListener
import com.galmetec.jarvis.wear.sync.WatchLink
import com.galmetec.shared.WatchConfig
import com.galmetec.waitFor
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WatchAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    private val store = WatchStore(app)

    @After
    fun stop() = relay.close()

    /**
     * WatchConfig.of returns a nullable value, and the !! stops the test here if it is null.
     */
    private fun config(updatedAt: Long = 0L) = WatchConfig.of(relay.base, Relay.VIN, Relay.PASSCODE, Relay.KEY, updatedAt)!!

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The relay's status has an EV percent of 80, so this waits until the HUD holds the loaded
     * status.
     */
    private fun loaded(activity: MainActivity) = waitFor { activity.hudStateForTest().status?.evPercent == 80 }

    @Test
    fun hudShowsDemoWithHintUnlinkedAndTheRelayStatusLinked() {
        // With nothing stored, the HUD runs on demo data and shows the no-config hint.
        val demo = launch().hudStateForTest()
        assertTrue(demo.demo)
        assertEquals(app.getString(R.string.hint_no_config), demo.hint)
        assertEquals("데모", demo.lockText)
        assertEquals("88", demo.ev)

        store.config = config()
        val activity = launch()
        loaded(activity)
        val hud = activity.hudStateForTest()
        assertFalse(hud.demo)
        assertNull(hud.hint)
        assertEquals("잠김", hud.lockText)
        assertEquals("361", hud.range)
        // The loaded status is saved into the store as well as shown.
        assertEquals(80, store.status!!.evPercent)
    }

    @Test
    fun hudButtonSendsItsCommandAndTheRefreshShowsTheChange() {
        store.config = config()
        val activity = launch()
        loaded(activity)
        val view = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WatchHudView
        // The tap position is given in a 450-unit frame and scaled to the view's real width. Only
        // an ACTION_UP is dispatched.
        val scale = view.width / 450f
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 313.8f * scale, 160.9f * scale, 0))

        // The lock text changes once the refreshed status reads back unlocked, and the relay and
        // the store both agree.
        waitFor { activity.hudStateForTest().lockText == "열림" }
        assertFalse(relay.status().getJSONObject("lock").getBoolean("locked"))
        assertFalse(store.status!!.locked!!)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun hudDrawsItsFaintRingMarksAndDimsEachNumberWithItsPercentSign() {
        val view = launch().requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WatchHudView
        val lines = mutableListOf<Int>()
        val circles = mutableMapOf<Float, Int>()
        val texts = mutableListOf<Pair<String, Int>>()
        // The recording Canvas keeps each line's colour, the last colour drawn at each circle
        // radius, and each text with its alpha.
        view.draw(object : Canvas() {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) { lines += paint.color }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { circles[radius] = paint.color }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text to paint.alpha }
        })
        // The four cardinal markers at alpha 140 and the outer hairline ring at 51.
        assertEquals(4, lines.count { it == 0x8CCDF9FF.toInt() })
        assertEquals(0x3357D8F2, circles[219.7f])
        // The demo shows a hint, so the battery number and its % sign are dimmed alike.
        val ev = texts.indexOf("88" to 60)
        assertEquals("%" to 60, texts[ev + 1])
    }

    @Test
    fun configFromThePhoneIsStoredAnOlderOneIgnoredAndTheStatusLoaded() {
        val listener = Robolectric.buildService(WatchDataListener::class.java).create().get()
        // A config stamped 2000 arrives as a changed data item. The listener stores it, loads the
        // status from the relay and broadcasts ACTION_STATE.
        listener.onDataChanged(dataEvents(config(updatedAt = 2_000)))
        waitFor { store.status != null }
        assertEquals(relay.base, store.config!!.baseUrl)
        assertEquals(80, store.status!!.evPercent)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == WatchDataListener.ACTION_STATE })

        // This config points elsewhere and carries an older stamp of 1000, so it must be ignored
        // and configAt stays 2000.
        val older = WatchConfig.of("http://127.0.0.1:9", Relay.VIN, Relay.PASSCODE, Relay.KEY, 1_000)!!
        listener.onDataChanged(dataEvents(older))
        assertEquals(2_000, store.configAt)
    }

    @Test
    fun heardCommandRunsWithItsParamsAndAQuestionIsAnsweredFromTheStoredStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registering a service for the RecognitionService intent makes a speech recognizer
        // resolvable, so the watch can open the microphone.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } },
        )
        store.config = config()
        val activity = launch()

        // The phrase carries a 21.5 degree setpoint, which must reach the relay's climate
        // settings.
        hear(activity, "자비스 에어컨 21.5도로 켜줘")
        waitFor { store.status?.climateOn == true }
        assertEquals(21.5, relay.status().getJSONObject("climate").getDouble("setTempC"), 0.0)

        hear(activity, "배터리 몇 프로야")
        // The question is answered from the stored status (80 percent, 361) and shown as a toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "배터리 80 퍼센트, 주행 361 킬로" }
    }

    @Test
    fun relayRefusalsComeBackAsTheWatchsOwnMessages() {
        fun load(cfg: WatchConfig?) =
            WatchController(config = { cfg }, saveStatus = {}, transport = HttpRelayTransport()).load()
        val good = config()
        assertEquals(Load.Failed("접속 패스코드가 맞지 않습니다"), load(good.copy(passcode = "9999")))
        assertEquals(Load.Failed("폰 앱에서 접속 패스코드를 다시 넣어 주세요"), load(good.copy(passcode = "")))
        assertEquals(Load.Failed("폰 앱에서 먼저 실차 연결을 해 주세요"), load(good.copy(vin = "LOTHER")))
        assertEquals(Load.Failed("클라이언트 키가 맞지 않습니다"), load(good.copy(clientKey = "other")))
        // A blank client key is treated as no config rather than as a failure.
        assertEquals(Load.NoConfig, load(good.copy(clientKey = "")))
    }

    /** Waits for the watch to open the microphone, then hands the recognizer [text]. */
    private fun hear(activity: MainActivity, text: String) {
        waitFor { activity.voiceForTest.listening }
        // The latest recognizer is the one the watch opened, and its result list holds just the
        // given text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    /** The Data Layer's part: one changed /galmetec/config item as the phone writes it. */
    private fun dataEvents(cfg: WatchConfig): DataEventBuffer {
        val item = object : DataItem {
            // The path names the config item as the phone writes it; the host part is fixed by the
            // test.
            override fun getUri(): Uri = Uri.parse("wear://phone/galmetec/config")
            // The payload is the DataMap that WatchLink builds from the config, serialized to
            // bytes.
            override fun getData(): ByteArray = WatchLink.toDataMap(cfg).toByteArray()
            override fun setData(data: ByteArray?) = this
            override fun getAssets() = emptyMap<String, DataItemAsset>()
            override fun freeze() = this
            override fun isDataValid() = true
        }
        val event = object : DataEvent {
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun getDataItem() = item
            override fun freeze() = this
            override fun isDataValid() = true
        }
        // DataEvents wraps the single event so the listener can iterate it like a real buffer.
        return DataEvents(event)
    }
}
