/*
 * Receives configuration the phone pushes through the Wearable Data Layer, decodes it with
 * WatchLink and stores it, unless the stored copy is newer. Each accepted config triggers a state
 * broadcast right away. A status load then runs on a background thread, with a second broadcast
 * when it finishes, so the UI refreshes twice. Config that arrives as a message is only logged.
 */
package com.galmetec.jarvis.wear.sync

import android.content.Intent
import android.util.Log
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.galmetec.jarvis.wear.core.HttpRelayTransport
import com.galmetec.jarvis.wear.core.WatchController
import com.galmetec.jarvis.wear.core.WatchStore
import com.galmetec.shared.WatchConfig

/**
 * Data Layer 로 날아오는 설정(/galmetec/config)을 받아 저장한다.
 */
class WatchDataListener : WearableListenerService() {

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (event in dataEvents) {
            // Deleted data items are skipped; only changes carry a config.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            // The path must match the one WatchLink.putConfig writes.
            if (event.dataItem.uri?.path != "/galmetec/config") continue

            val map = DataMapItem.fromDataItem(event.dataItem).dataMap
            val cfg = WatchLink.fromDataMap(map)
            if (cfg == null) {
                Log.w(TAG, "설정 DataItem 을 해석하지 못했습니다")
                continue
            }
            apply(cfg)
        }
    }

    /**
     * 늦게 도착한 옛 설정이 새 설정을 덮어쓰지 않도록 updatedAt 을 비교한 뒤 저장한다.
     */
    private fun apply(cfg: WatchConfig) {
        val store = WatchStore(this)
        val current = store.config
        // With a stored updatedAt of 200, an incoming 150 is dropped. An incoming 0 is always
        // accepted, and an equal timestamp overwrites.
        if (current != null && cfg.updatedAt > 0 && current.updatedAt > cfg.updatedAt) {
            Log.d(TAG, "옛 설정(updatedAt=${cfg.updatedAt})은 무시")
            return
        }

        store.config = cfg
        Log.i(TAG, "폰에서 설정 받음 · ${cfg.describe()}")
        notifyUi()

        // 설정을 받으면 곧장 상태도 불러와 둔다.
        val controller = WatchController(
            config = { WatchStore(this).config },
            saveStatus = { WatchStore(this).status = it },
            transport = HttpRelayTransport(),
        )
        // The load runs off the listener's callback thread. The second broadcast fires only after
        // saveStatus has stored the result.
        Thread {
            val result = controller.load()
            Log.i(TAG, "설정 수신 후 상태 조회: $result")
            notifyUi()
        }.start()
    }

    /** 이 앱 패키지로만 상태 갱신 신호를 보낸다. */
    private fun notifyUi() {
        // setPackage limits delivery of the broadcast to this app's own receivers.
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName))
    }

    /** 메시지로 온 설정은 로그만 남긴다. */
    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path == "/galmetec/config") {
            Log.d(TAG, "폰이 메시지로도 설정을 보냈습니다")
        }
    }

    companion object {
        /** 상태 갱신 신호. */
        const val ACTION_STATE = "com.galmetec.jarvis.wear.STATE"
        private const val TAG = "WatchDataListener"
    }
}
