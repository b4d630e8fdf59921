package com.galmetec.jarvis

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.galmetec.Relay
import com.galmetec.jarvis.sync.WearRequestService
import com.galmetec.jarvis.sync.WearSync
import com.google.android.gms.wearable.MessageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class PhoneAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()

    @After
    fun stop() = relay.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun pageSettingsAndStatusReachTheApp() {
        val web = launch().requireViewById<WebView>(R.id.web)
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertEquals(Bridge.SYNC_JS, shadowOf(web).lastEvaluatedJavascript)
        val bridge = shadowOf(web).getJavascriptInterface("Sealion6Native") as Bridge

        assertTrue(bridge.saveState(
            """{"key":"${Relay.KEY}","cfg":{"base":"${relay.base}","vin":"${Relay.VIN}",""" +
                """"passcode":"${Relay.PASSCODE}","connected":true},"at":1}"""
        ))
        assertTrue(bridge.saveState("""{"status":${relay.status()},"at":1000}"""))
        shadowOf(Looper.getMainLooper()).idle()

        val prefs = Prefs(app)
        assertTrue(prefs.hasLink)
        val state = prefs.state()
        assertEquals(80, state.evPercent)
        assertEquals(true, state.locked)
        // The watch push was requested with the new link (the Data Layer itself is absent here).
        assertEquals(WearSync.signatureOf(WearSync.configOf(prefs)!!), prefs.watchSignature)
    }

    @Test
    fun loadErrorShowsOfflinePanelAndRetryLoadsAgain() {
        relay.link(app)
        val activity = launch()
        val web = activity.requireViewById<WebView>(R.id.web)
        val panel = activity.requireViewById<View>(R.id.offlinePanel)
        assertEquals(relay.base, shadowOf(web).lastLoadedUrl)

        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = false), error())
        assertEquals(View.GONE, panel.visibility)
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = true), error())
        assertEquals(View.VISIBLE, panel.visibility)

        web.loadUrl("about:blank")
        activity.requireViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(relay.base, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun watchConfigRequestPushesTheLink() {
        relay.link(app)
        val service = Robolectric.buildService(WearRequestService::class.java).create().get()
        service.onMessageReceived(object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = "/galmetec/request_config"
            override fun getSourceNodeId() = "watch"
            override fun getData() = ByteArray(0)
        })
        val prefs = Prefs(app)
        assertEquals("${relay.base}|${Relay.VIN}|${Relay.PASSCODE}|${Relay.KEY}", prefs.watchSignature)
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(relay.base)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error() = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }
}
