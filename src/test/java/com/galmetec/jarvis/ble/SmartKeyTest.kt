/*
 * Robolectric tests run BleSmartKeyService and the bridge's BLE scan against the shadow Bluetooth
 * stack and a local Relay. Readings are injected by calling the registered ScanCallback directly,
 * and time moves by idling the main looper for a set span. Results are read back from BleStore's
 * logs and devices, and from its state JSON parsed as a BleSnapshot. Settings and the enabled flag
 * are written to the store before the service is created.
 */
package com.galmetec.jarvis.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.webkit.WebView
import com.galmetec.Relay
import com.galmetec.jarvis.Bridge
import com.galmetec.jarvis.MainActivity
import com.galmetec.jarvis.R
import com.galmetec.waitFor
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class SmartKeyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val store = BleStore(app)

    @After
    fun stop() = relay.close()

    /**
     * Scan, connect and notification permissions are granted together before any scan starts.
     */
    private fun grantScan() = shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * single() also checks that exactly one scan callback is registered.
     */
    private fun scanCallback(): ScanCallback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()

    /**
     * Builds a scan result with the given RSSI and hands it to the callback as the scanner would;
     * the device defaults to the configured MAC.
     */
    private fun reading(callback: ScanCallback, rssi: Int, device: BluetoothDevice = adapter.getRemoteDevice(MAC)) =
        callback.onScanResult(ScanSettingsAllMatches, ScanResult(device, null, rssi, 0L))

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun snapshot() = BleSnapshot.parse(store.stateJson)!!

    @Test
    fun heldReadingsUnlockOnceThenLock() {
        relay.link(app)
        grantScan()
        // Short 1000 ms holds, a 3000 ms cooldown and a window of 1 make each reading count on its
        // own.
        store.cfg = BleConfig(deviceMac = MAC, unlockHoldMs = 1_000, lockHoldMs = 1_000, cooldownMs = 3_000, smoothWindow = 1)
        store.enabled = true
        Robolectric.buildService(BleSmartKeyService::class.java).create()
        val scan = scanCallback()

        reading(scan, -50)
        // Advancing 1100 ms between two strong readings covers the 1000 ms unlock hold.
        later(1_100)
        reading(scan, -50)
        waitFor { store.getLogs().any { it.type == BleLogEntry.UNLOCK } }
        assertFalse(relay.status().getJSONObject("lock").getBoolean("locked"))
        reading(scan, -50)
        later(1_100)
        reading(scan, -50)
        // The second held pair arrives while already near, so no second unlock is logged.
        assertEquals(1, store.getLogs().count { it.type == BleLogEntry.UNLOCK })
        assertEquals("near", snapshot().mode)
        assertEquals(true, snapshot().unlocked)

        reading(scan, -95)
        // 3100 ms rather than 1100, so the 3000 ms cooldown from the unlock has also run out
        // before the second weak reading.
        later(3_100)
        reading(scan, -95)
        waitFor { store.getLogs().any { it.type == BleLogEntry.LOCK } }
        assertTrue(relay.status().getJSONObject("lock").getBoolean("locked"))
        assertEquals("far", snapshot().mode)
        assertEquals(false, snapshot().unlocked)
    }

    @Test
    fun withoutLinkItWaitsAndALinkReloadsIt() {
        grantScan()
        store.cfg = BleConfig(deviceMac = MAC)
        store.enabled = true
        Robolectric.buildService(BleSmartKeyService::class.java).create()
        // With no link saved, the service reports NEED_LINK and registers no scan.
        assertEquals(BleStatusText.NEED_LINK, snapshot().status)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        // Saving a connected config through the bridge starts the service again. That started
        // intent then builds a fresh service, which reports WAITING and scans.
        Bridge(app).saveState(
            """{"key":"${Relay.KEY}","cfg":{"base":"${relay.base}","vin":"${Relay.VIN}","connected":true}}"""
        )
        shadowOf(Looper.getMainLooper()).idle()
        val restart = shadowOf(app).nextStartedService
        assertEquals(BleSmartKeyService::class.java.name, restart.component!!.className)
        Robolectric.buildService(BleSmartKeyService::class.java, restart).create()
        assertEquals(BleStatusText.WAITING, snapshot().status)
        assertTrue(snapshot().scanning)
    }

    @Test
    fun bleScanSavesTheMergedDeviceList() {
        grantScan()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.requireViewById<WebView>(R.id.web)
        val bridge = shadowOf(web).getJavascriptInterface("Sealion6Native") as Bridge
        assertTrue(bridge.startBleScan())
        shadowOf(Looper.getMainLooper()).idle()

        val scan = scanCallback()
        val named = adapter.getRemoteDevice(MAC).also { shadowOf(it).setName("My Phone") }
        reading(scan, -70, named)
        reading(scan, -60)
        // Two readings of MAC and one of OTHER. The merge should keep the name from the weaker
        // named reading with the stronger -60, and list the named device before the stronger
        // unnamed one.
        reading(scan, -40, adapter.getRemoteDevice(OTHER))
        // Advancing 6 s lets the scan run before the saved list is read.
        later(6_000)

        val devices = store.getDevices()
        assertEquals(listOf("My Phone" to -60, "" to -40), devices.map { it.name to it.rssi })
        assertEquals(listOf(MAC, OTHER), devices.map { it.mac })
        assertEquals("granted", store.permission)
        // The device list also reaches the page through evaluated JavaScript.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("\"My Phone\""))
    }

    private companion object {
        const val MAC = "AA:BB:CC:DD:EE:01"
        const val OTHER = "AA:BB:CC:DD:EE:02"
        /**
         * Passed as the callbackType argument of onScanResult.
         */
        const val ScanSettingsAllMatches = 1
    }
}
