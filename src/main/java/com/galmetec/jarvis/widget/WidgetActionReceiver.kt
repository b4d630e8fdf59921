/*
 * Receives the widget buttons' broadcasts and runs the chosen control or refresh through
 * WidgetSync on a worker thread, keeping the broadcast open with goAsync until it ends. openApp
 * starts the phone app, for the widget's body and for WidgetSync when no link is stored.
 */
package com.galmetec.jarvis.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galmetec.jarvis.MainActivity

/** 위젯 버튼 브로드캐스트 수신 → WidgetSync(네트워크라 워커 스레드에서). */
class WidgetActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val op = intent.getStringExtra(EXTRA_OP) ?: return
        val app = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                if (op == OP_REFRESH) WidgetSync.refresh(app, quiet = false) else WidgetSync.control(app, op)
            } finally {
                pending.finish()
            }
        }.start()
    }

    companion object {
        const val EXTRA_OP = "op"
        /** 새로고침 버튼; 그 밖의 op 는 RelayApi.CONTROL_OPS. */
        const val OP_REFRESH = "refresh"

        /** 폰 앱(MainActivity)을 연다. */
        fun openApp(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
