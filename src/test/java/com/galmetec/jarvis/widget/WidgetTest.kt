/*
 * Renders both home-screen widgets under Robolectric and drives them against a Relay. Demo values
 * show until the app is linked. After that, the refresh, lock and unlock taps go through the relay
 * and redraw the widgets. A tap while unlinked shows a hint and opens MainActivity. Redraws and
 * toasts come from a worker thread, so each check after a tap waits with waitFor instead of
 * reading at once.
 */
package com.galmetec.jarvis.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galmetec.Relay
import com.galmetec.jarvis.MainActivity
import com.galmetec.jarvis.R
import com.galmetec.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Both widget sizes are bound to their own layouts, so each view id is looked up in the
     * matching widget's rendering.
     */
    private val full = widgets.createWidget(JarvisWidgetProvider::class.java, R.layout.widget_jarvis)
    private val slim = widgets.createWidget(Sealion6SlimWidgetProvider::class.java, R.layout.widget_galmetec_4x1)

    /**
     * JUnit builds a new instance, and so a new Relay, for each test; this closes the one the test
     * used.
     */
    @After
    fun stop() = relay.close()

    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).requireViewById<TextView>(id).text.toString()

    private fun tap(widget: Int, id: Int) = widgets.getViewFor(widget).requireViewById<View>(id).performClick()

    @Test
    fun demoValuesUntilLinkedThenTheRelayStatusAfterRefresh() {
        assertEquals("데모", text(full, R.id.badge))
        assertEquals("63%", text(full, R.id.evPercent))
        assertEquals("연료 193 km", text(full, R.id.fuelRange))
        assertEquals("EV 63%", text(slim, R.id.slim_ev))
        tap(full, R.id.widget_root)
        // nextStartedActivity also removes the intent from the queue, so later checks see only
        // newer starts.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        relay.link(app)
        // Once linked, refresh must replace the demo figures with the relay values checked below.
        tap(full, R.id.refresh)
        // The toast follows the redraw, which a worker thread makes.
        waitFor { ShadowToast.getTextOfLatestToast() == "차량 상태를 새로 읽었습니다" }
        assertEquals("80%", text(full, R.id.evPercent))
        assertEquals("🔒 잠김", text(full, R.id.badge))
        assertEquals("EV 121 km", text(full, R.id.evRange))
        assertEquals(52, widgets.getViewFor(full).requireViewById<ProgressBar>(R.id.fuelBar).progress)
        assertEquals("잠김", text(slim, R.id.slim_badge))
    }

    @Test
    fun unlockAndLockTapsReachTheCarAndTheRedrawFollows() {
        relay.link(app)
        tap(full, R.id.btnUnlock)
        waitFor { text(full, R.id.badge) == "🔓 열림" }
        // The relay's own status shows that the command reached it, not only that the badge
        // redrew.
        assertFalse(relay.status().getJSONObject("lock").getBoolean("locked"))

        // The lock comes from the slim widget, yet the full widget's badge must follow.
        tap(slim, R.id.slim_lock)
        waitFor { text(full, R.id.badge) == "🔒 잠김" }
        assertTrue(relay.status().getJSONObject("lock").getBoolean("locked"))
    }

    @Test
    fun withoutLinkATapShowsTheHintAndOpensTheApp() {
        tap(full, R.id.btnLock)
        // Waits until both the hint toast and the activity start have happened before checking
        // either.
        waitFor {
            ShadowToast.getTextOfLatestToast() == app.getString(R.string.hint_need_link) &&
                shadowOf(app).peekNextStartedActivity() != null
        }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // An unlinked tap must leave no command pending at the relay.
        assertFalse(relay.status().getBoolean("pending"))
    }

    @Test
    fun wrongPasscodeComesBackAsThePasscodeMessage() {
        // With this passcode, refresh must end in the passcode error toast.
        relay.link(app, passcode = "9999")
        tap(full, R.id.refresh)
        waitFor { ShadowToast.getTextOfLatestToast() == "접속 패스코드가 맞지 않습니다" }
    }
}
