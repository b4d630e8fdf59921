/*
 * Converts WatchConfig to and from a DataMap under fixed keys. It also wraps the two Data Layer
 * sends: asking phone nodes for config, and publishing config under the path WatchDataListener
 * reads. Both sends catch exceptions thrown while starting the call and log them instead of
 * crashing. They report failures that arrive later through task listeners.
 */
package com.galmetec.jarvis.wear.sync

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.galmetec.shared.WatchConfig

/**
 * Data Layer 로 설정을 주고받는 도우미. DataMap 변환과 전송을 한곳에 모은다.
 */
object WatchLink {

    private const val TAG = "WatchLink"

    /**
     * These keys must stay identical to the ones fromDataMap reads, or fields come back empty.
     */
    fun toDataMap(cfg: WatchConfig) = DataMap().apply {
        putString("baseUrl", cfg.baseUrl)
        putString("vin", cfg.vin)
        putString("passcode", cfg.passcode)
        putString("clientKey", cfg.clientKey)
        putLong("updatedAt", cfg.updatedAt)
    }

    /**
     * Missing keys become empty strings and an updatedAt of 0. WatchConfig.of may return null,
     * which the listener logs and skips.
     */
    fun fromDataMap(map: DataMap): WatchConfig? = WatchConfig.of(
        base = map.getString("baseUrl", ""),
        vin = map.getString("vin", ""),
        passcode = map.getString("passcode", ""),
        clientKey = map.getString("clientKey", ""),
        updatedAt = map.getLong("updatedAt", 0),
    )

    /**
     * 연결된 폰 노드마다 설정을 보내 달라는 메시지를 보낸다.
     * 성공이든 실패든 끝나면 onDone 을 부른다.
     */
    fun requestConfig(context: Context, onDone: (() -> Unit)? = null) {
        // runCatching covers only synchronous throws from getting the client or task. Asynchronous
        // failures reach addOnFailureListener instead.
        runCatching {
            Wearable.getNodeClient(context).connectedNodes
                .addOnSuccessListener { nodes ->
                    if (nodes.isEmpty()) {
                        Log.w(TAG, "연결된 폰 노드가 없습니다")
                        onDone?.invoke()
                        return@addOnSuccessListener
                    }
                    val client = Wearable.getMessageClient(context)
                    nodes.forEach { node ->
                        // 내용이 필요 없는 신호라 빈 본문이면 된다.
                        client.sendMessage(node.id, "/galmetec/request_config", ByteArray(0))
                            .addOnFailureListener { Log.w(TAG, "설정 요청 실패(${node.displayName})", it) }
                    }
                    // onDone runs once the messages are dispatched, not delivered. A failure on
                    // one node is only logged and does not stop the others.
                    onDone?.invoke()
                }
                .addOnFailureListener {
                    Log.w(TAG, "폰 노드 목록을 받지 못했습니다", it)
                    onDone?.invoke()
                }
        }.onFailure {
            // Data Layer 를 쓸 수 없으면 충돌 대신 로그를 남기고 넘긴다.
            Log.w(TAG, "Data Layer 를 쓸 수 없습니다", it)
            onDone?.invoke()
        }
    }

    /**
     * Data Layer 로 설정을 넣는다. 결과를 기다리지 않고, 요청을 넣었으면 true.
     */
    fun putConfig(context: Context, cfg: WatchConfig): Boolean = runCatching {
        // The path matches the filter in WatchDataListener.onDataChanged.
        val request = PutDataRequest.create("/galmetec/config").setData(toDataMap(cfg).toByteArray())
        Wearable.getDataClient(context).putDataItem(request)
        // true means only that the request was queued. The returned task's outcome is never
        // observed.
        true
    }.getOrElse {
        // Data Layer 를 쓸 수 없는 환경이면 충돌 대신 로그를 남기고 돌아온다.
        Log.w(TAG, "DataItem 을 넣지 못했습니다", it)
        false
    }
}
