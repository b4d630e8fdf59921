/*
 * Robolectric tests drive the phone's voice features end to end against a local Relay. The
 * JavaScript bridge object taken from MainActivity's WebView starts listening or runs typed
 * commands, VoiceActionActivity runs deep-link shortcuts, and the launcher shortcut XML is checked
 * against VoiceShortcuts. Each test reads its outcome from the text given to the last TextToSpeech
 * instance, the latest toast, the relay's status JSON and the newest label in the stored recent
 * list. Tests that expect a linked car call relay.link(app) before launching anything, and the
 * relay is closed after every test.
 */
package com.galmetec.jarvis

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import com.galmetec.Relay
import com.galmetec.shared.VoiceShortcuts
import com.galmetec.waitFor
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PhoneVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()

    @After
    fun stop() = relay.close()

    /**
     * Only the most recently created TextToSpeech instance is read, so a test that makes a new
     * speech engine sees just that engine's lines.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Reads entry 0 of the JSON array kept in Prefs.voiceRecent, which these tests expect to hold
     * the command just run.
     */
    private fun lastRecent() = JSONArray(Prefs(app).voiceRecent).getJSONObject(0).getString("label")

    private fun launch(): Pair<MainActivity, Bridge> {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // JavaScript interface exist when it returns.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.requireViewById<WebView>(R.id.web)
        // The Bridge is fetched under the name the page uses, "Sealion6Native", so the tests call
        // the same object the web page would.
        return activity to shadowOf(web).getJavascriptInterface("Sealion6Native") as Bridge
    }

    @Test
    fun heardCommandIsAnnouncedSentRecordedAndItsResultSpoken() {
        relay.link(app)
        val (activity, bridge) = launch()

        // Without the microphone permission it is asked for first; a refusal is reported.
        assertTrue(bridge.startVoice())
        // Idling the main looper lets the posted permission request reach the activity before it
        // is inspected.
        shadowOf(activity.mainLooper).idle()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        // The request code from the recorded request is fed back with a DENIED result, as the
        // system would return it after a refusal.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.voice_mic_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(bridge.startVoice())
        shadowOf(activity.mainLooper).idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val listen = recognizer.lastRecognizerIntent
        // The recognizer must ask for Korean and take its end-of-speech silence from the stored
        // voiceWaitMs, widened to the Long the extra holds.
        assertEquals("ko-KR", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(
            Prefs(app).voiceWaitMs.toLong(),
            listen.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0),
        )
        // One recognition result is injected. The phrase carries the wake word and a 21.5 degree
        // setpoint, and the expected replies show that setpoint reaching the announcement, the
        // sent command and the spoken result.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("자비스 공조 21.5도로 켜줘"))
        })

        // Two lines are expected in order: the announcement spoken before sending, then the result
        // spoken after the relay answers.
        waitFor { spoken().size >= 2 }
        assertEquals(
            listOf("네, 공조를 시작하겠습니다. 설정 온도 21.5도, 20분 뒤 자동으로 꺼집니다", "공조를 시작했습니다. 설정 온도 21.5"),
            spoken(),
        )
        val climate = relay.status().getJSONObject("climate")
        assertTrue(climate.getBoolean("on"))
        assertEquals(21.5, climate.getDouble("setTempC"), 0.0)
        assertEquals("공조 시작", lastRecent())
    }

    @Test
    fun questionIsAnsweredFromTheRelayStatusAndNonsenseIsNot() {
        relay.link(app)
        val bridge = launch().second
        // runVoiceCommand skips the microphone. The answer is built from the relay's status (80
        // percent, 361 km, 52 percent fuel), not from a sent command.
        assertTrue(bridge.runVoiceCommand("배터리 몇 프로야"))
        waitFor { spoken().isNotEmpty() }
        assertEquals("80 퍼센트, 주행가능거리 361 킬로미터입니다 연료는 52 퍼센트 남았습니다", spoken().last())

        bridge.runVoiceCommand("오늘 점심 뭐 먹지")
        // A count of exactly 2 shows the unrecognised phrase added one reply line and nothing
        // else.
        waitFor { spoken().size == 2 }
        assertEquals("잘 알아듣지 못했습니다 · 다시 말씀해 주세요", spoken().last())

        // A speech engine that fails answers ERROR; the answer is shown instead.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown()
        bridge.runVoiceCommand("오늘 점심 뭐 먹지")
        waitFor { ShadowToast.getTextOfLatestToast() == "잘 알아듣지 못했습니다 · 다시 말씀해 주세요" }
    }

    @Test
    fun deepLinkRunsItsShortcut() {
        relay.link(app)
        // The deep link comes from VoiceShortcuts itself, and resolving it through the package
        // manager checks that the manifest routes that URI to VoiceActionActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(VoiceShortcuts.byId("trunk_open")!!.deepLink))
        assertEquals(VoiceActionActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        val activity = Robolectric.buildActivity(VoiceActionActivity::class.java, link).setup().get()
        // The activity finishes itself once the shortcut has run, and only then are the relay, the
        // recent list and the speech checked.
        waitFor(30) { activity.isFinishing }
        assertTrue(relay.status().getJSONObject("lock").getBoolean("trunkOpen"))
        assertEquals("트렁크 열기", lastRecent())
        assertEquals("트렁크를 열었습니다", spoken().last())
    }

    @Test
    fun withoutLinkTheSetupHintComesBackAndNothingIsSent() {
        // With speech switched off, the result can only appear as a toast, which is what the
        // assertion reads.
        Prefs(app).voiceTts = false
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sealion6jarvis://cmd/unlock"))
        val activity = Robolectric.buildActivity(VoiceActionActivity::class.java, link).setup().get()
        waitFor { activity.isFinishing }
        assertEquals("도어 해제, 앱에서 실차 연결을 먼저 해 주세요", ShadowToast.getTextOfLatestToast())
        // A shortcut that could not be sent is still recorded, with a failure suffix on its label.
        assertEquals("도어 해제 · 실패", lastRecent())
        val status = relay.status()
        // The relay stays locked and not pending, so no unlock went out without a link.
        assertTrue(status.getJSONObject("lock").getBoolean("locked"))
        assertFalse(status.getBoolean("pending"))
    }

    @Test
    fun shortcutResultIsShownWhenTheSpeechEngineFailsToStart() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sealion6jarvis://cmd/unlock"))
        val activity = Robolectric.buildActivity(VoiceActionActivity::class.java, link).setup().get()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Calling the init listener with ERROR simulates an engine that failed to start. After the
        // shutdown, the shortcut's message has to fall back to a toast.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.ERROR)
        tts.shutdown()
        waitFor { activity.isFinishing }
        assertEquals("도어 해제, 앱에서 실차 연결을 먼저 해 주세요", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun launcherShortcutsOpenEachDeepLink() {
        val info = app.packageManager.getActivityInfo(
            ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA,
        )
        val parser = app.resources.getXml(info.metaData.getInt("android.app.shortcuts"))
        val found = mutableListOf<Pair<String, String>>()
        var label = ""
        // Walks the shortcuts XML. Each shortcut tag sets the current label from its short-label
        // string resource, and each intent tag after it pairs that label with its data URI, so a
        // shortcut with two intents would add two pairs.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "shortcut" -> label = app.getString(parser.getAttributeResourceValue(ANDROID, "shortcutShortLabel", 0))
                "intent" -> found += label to parser.getAttributeValue(ANDROID, "data")
            }
        }
        // Order matters: the XML must list the shortcuts in the same order as VoiceShortcuts.LIST,
        // with matching titles and deep links.
        assertEquals(VoiceShortcuts.LIST.map { it.title to it.deepLink }, found)
    }

    private companion object {
        /**
         * Namespace URI for android: attributes, because XmlPullParser looks attributes up by
         * namespace and name.
         */
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
