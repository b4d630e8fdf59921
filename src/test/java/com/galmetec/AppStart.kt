package com.galmetec

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import com.galmetec.jarvis.Prefs
import com.galmetec.jarvis.R
import com.galmetec.jarvis.wear.core.WatchStore
import com.galmetec.shared.WatchConfig
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts each app as Android does, its launcher activity under Robolectric against the relay
 * stand-in, then saves its first screen as target/<app>.png and prints what it shows. Not part of
 * the test suite: run as `mvn -q test -Dtest=AppStart#phone` or `#watch` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()

    @After
    fun stop() = relay.close()

    @Test
    fun phone() {
        Prefs(app).base = relay.base
        val activity = Robolectric.buildActivity(com.galmetec.jarvis.MainActivity::class.java).setup().get()
        val web = activity.requireViewById<WebView>(R.id.web)
        println("phone: relay stand-in at ${relay.base}")
        println("phone: web UI loading ${shadowOf(web).lastLoadedUrl}")
        println("phone: bridge window.Sealion6Native = ${shadowOf(web).getJavascriptInterface("Sealion6Native")?.javaClass?.name}")
        println("phone: offline panel ${if (activity.requireViewById<View>(R.id.offlinePanel).isShown) "shown" else "hidden"}")
        save(activity, "phone")
    }

    @Test
    @Config(qualifiers = "w450dp-h450dp-round")
    fun watch() {
        WatchStore(app).config = WatchConfig.of(relay.base, Relay.VIN, Relay.PASSCODE, Relay.KEY)
        val activity = Robolectric.buildActivity(com.galmetec.jarvis.wear.MainActivity::class.java).setup().get()
        waitFor { activity.hudStateForTest().status?.evPercent != null && !activity.hudStateForTest().busy }
        val hud = activity.hudStateForTest()
        println("watch: relay stand-in at ${relay.base}")
        println("watch: door ${hud.lockText} · EV ${hud.ev}% · fuel ${hud.fuel}% · range ${hud.range} km · climate ${hud.climate}")
        println("watch: footer ${hud.footer} · voice ${hud.voiceText}")
        save(activity, "watch")
    }

    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: first screen saved to ${file.absolutePath}")
    }
}
