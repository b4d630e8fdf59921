/*
 * Answers Wear OS requests on the phone. A message on the config-request path always triggers a
 * full push through WearSync.pushNow. Other message paths and all data changes are ignored.
 * pushQuietly is the change-only route: it wraps pushIfChanged so any exception is only logged.
 */
package com.galmetec.jarvis.sync

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

/**
 * 워치가 "설정 보내줘"라고 물어올 때 받는 창구.
 * 그때 지금 설정을 즉시 밀어 넣는다. (설정이 안 바뀌었어도 항상 보낸다.)
 */
class WearRequestService : WearableListenerService() {

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // Any other message path falls through untouched.
        if (messageEvent.path != "/galmetec/request_config") return
        Log.i(TAG, "워치가 설정을 요청했습니다 · ${messageEvent.sourceNodeId}")
        WearSync.pushNow(this)
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // 폰 쪽에서는 데이터 변경을 처리하지 않는다.
    }

    companion object {
        private const val TAG = "WearRequestService"

        /** 바뀐 설정만 보내고, 실패해도 로그만 남기고 넘어간다. */
        fun pushQuietly(context: Context) {
            // The Boolean result is dropped, and exceptions thrown anywhere inside, including
            // while reading Prefs, become a warning log.
            runCatching { WearSync.pushIfChanged(context) }
                .onFailure { Log.w(TAG, "워치 설정 전송 생략", it) }
        }
    }
}
