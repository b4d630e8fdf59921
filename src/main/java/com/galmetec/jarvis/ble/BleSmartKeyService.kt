/*
 * Foreground service for BLE auto-unlock. With a link, a chosen device and the scan permissions it
 * scans for BleStore.cfg's device, feeds each reading to a BleProximityEngine built from that
 * config and ticks the engine about once a second. UNLOCK and LOCK send that command to the relay
 * through VoiceRelay.control on a worker thread. Every event is logged in BleStore and the state is
 * saved as a BleSnapshot, which the web page reads through the Bridge. reload restarts the service
 * while BleStore.enabled is on and stops it when off.
 */
package com.galmetec.jarvis.ble

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.galmetec.jarvis.Prefs
import com.galmetec.jarvis.R
import com.galmetec.jarvis.voice.VoiceRelay
import com.galmetec.shared.VoiceCommands
import com.galmetec.shared.VoiceIntent

/** BLE 자동 잠금·해제 포그라운드 서비스. 스캔 콜백·틱·기록은 모두 메인 스레드에서 돈다. */
class BleSmartKeyService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: BleStore
    private lateinit var engine: BleProximityEngine
    private var scanner: BluetoothLeScanner? = null
    private var lastRssi: Int? = null
    private var unlocked: Boolean? = null
    private var status = ""

    private val tick = object : Runnable {
        override fun run() {
            engine.onTick(SystemClock.elapsedRealtime())?.let { handle(it); save() }
            main.postDelayed(this, TICK_MS)
        }
    }

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            lastRssi = result.rssi
            handle(engine.onSample(result.rssi, SystemClock.elapsedRealtime()))
            save()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL, "스마트키", NotificationManager.IMPORTANCE_LOW))
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("스마트키 자동 잠금·해제")
                .setOngoing(true)
                .build(),
        )
        store = BleStore(this)
        val cfg = store.cfg
        engine = BleProximityEngine(cfg)
        val previous = BleSnapshot.parse(store.stateJson)
        unlocked = previous?.unlocked
        val linked = Prefs(this).hasLink
        status = when {
            !linked -> BleStatusText.NEED_LINK
            !cfg.hasDevice -> BleSnapshot.idle(cfg, store.permission).status
            else -> BleStatusText.afterLink(previous?.status)
        }
        if (linked && cfg.hasDevice && BlePermissions.granted(this)) {
            scanner = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.also {
                it.startScan(
                    listOf(ScanFilter.Builder().setDeviceAddress(cfg.deviceMac).build()),
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    callback,
                )
            }
        }
        save()
        main.postDelayed(tick, TICK_MS)
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        main.removeCallbacks(tick)
        runCatching { scanner?.stopScan(callback) }
        scanner = null
        save()
        super.onDestroy()
    }

    private fun handle(event: BleProximityEngine.Event?) {
        when (event) {
            null -> return
            BleProximityEngine.Event.WAIT -> store.appendLog(BleLogEntry.WAIT, "신호가 약해졌습니다 · 잠시 지켜봅니다")
            BleProximityEngine.Event.UNLOCK -> send(VoiceCommands.UNLOCK, BleLogEntry.UNLOCK)
            BleProximityEngine.Event.LOCK -> send(VoiceCommands.LOCK, BleLogEntry.LOCK)
        }
    }

    /** 차량에 명령을 보내고(워커 스레드) 결과를 로그·상태에 남긴다. */
    private fun send(command: String, type: String) {
        Thread {
            val out = VoiceRelay.control(this, VoiceIntent.Control(command))
            main.post {
                if (out.ok) unlocked = command == VoiceCommands.UNLOCK
                status = if (out.ok) out.message else "${out.label} 실패 · ${out.message}"
                store.appendLog(if (out.ok) type else BleLogEntry.ERROR, status)
                save()
            }
        }.start()
    }

    private fun save() {
        val cfg = engine.config
        store.saveState(
            BleSnapshot(
                enabled = store.enabled,
                permission = store.permission,
                scanning = scanner != null,
                deviceName = cfg.deviceName,
                deviceMac = cfg.deviceMac,
                rssi = lastRssi,
                smoothed = engine.smoothedRssi,
                distanceM = engine.distanceMeters(),
                zone = BleSnapshot.zoneOf(engine.zone()),
                mode = BleSnapshot.modeOf(engine.mode),
                unlocked = unlocked,
                status = status,
                statusAt = System.currentTimeMillis(),
                cfg = cfg,
                devices = store.getDevices(),
                logs = store.getLogs(),
                adapterOn = getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true,
            ).toJson()
        )
    }

    companion object {
        private const val CHANNEL = "ble_smart_key"
        private const val NOTIFICATION_ID = 6
        private const val TICK_MS = 1_000L

        /** BleStore.enabled 면 서비스를 다시 띄우고, 꺼져 있으면 멈춘다. */
        fun reload(context: Context) {
            val app = context.applicationContext
            val intent = Intent(app, BleSmartKeyService::class.java)
            app.stopService(intent)
            if (BleStore(app).enabled) app.startForegroundService(intent)
        }
    }
}
