/*
 * Sends the phone's stored link settings to the watch as one DataItem at /galmetec/config.
 * configOf builds a WatchConfig from Prefs only once a link exists. pushIfChanged compares a
 * signature with the one kept in Prefs.watchSignature and skips repeats. pushNow always writes.
 * Both end in push, which stores the new signature as soon as the write is requested. So a
 * delivery that fails is not retried by pushIfChanged until the settings change.
 */
package com.galmetec.jarvis.sync

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.galmetec.jarvis.Prefs
import com.galmetec.shared.WatchConfig

/**
 * phone(연결·저장의 자리)이 Data Layer 로 워치에 설정을 건넨다. 적는 자리는 DataItem 하나
 * (/galmetec/config).
 */
object WearSync {

    private const val TAG = "WearSync"

    /**
     * A null result makes both push functions return false without touching the Data Layer.
     */
    fun configOf(prefs: Prefs): WatchConfig? {
        if (!prefs.hasLink) return null
        return WatchConfig.of(prefs.base, prefs.vin, prefs.passcode, prefs.clientKey)
    }

    /** 설정이 지난번에 보낸 것과 달라졌을 때만 보낸다. */
    fun pushIfChanged(context: Context): Boolean {
        val app = context.applicationContext
        val prefs  = Prefs(app)
        val cfg = configOf(prefs) ?: return false
        // The signature leaves out updatedAt, so a config that differs only in its timestamp
        // counts as unchanged.
        val signature = signatureOf(cfg)
        if (signature == lastSignature(prefs)) {   // 같은 걸 다시 보내지 않음
            Log.d(TAG, "설정이 그대로라 워치로 보내지 않음")
            return false
        }
        return push(context, cfg, signature)
    }

    /** 서명 비교를 건너뛰고, 이때는 반드시 가진 걸 모두 되뿌린다. */
    fun pushNow(context: Context): Boolean {
        val app = context.applicationContext
        val prefs  = Prefs(app)
        val cfg = configOf(prefs)
        if (cfg == null) { Log.i(TAG, "실차 연결 전이라 보낼 설정이 없습니다"); return false }
        // This still records the signature, so a later pushIfChanged with the same settings sends
        // nothing.
        return push(context, cfg, signatureOf(cfg))
    }

    @Suppress("DEPRECATION")
    private fun push(context: Context, cfg: WatchConfig, signature: String): Boolean {
        return try {
            val dataMap = DataMap().apply {
                putString("baseUrl", cfg.baseUrl)
                putString("vin", cfg.vin)
                putString("passcode", cfg.passcode)
                putString("clientKey", cfg.clientKey)
                putLong("updatedAt", cfg.updatedAt)
            }
            // Every push overwrites this one item, so the watch reads only the latest config.
            val req = PutDataRequest.create("/galmetec/config").setData(dataMap.toByteArray())

            Wearable.getDataClient(context.applicationContext)
                .putDataItem(req)
                .addOnSuccessListener { Log.i(TAG, "워치로 설정 보냄 · ${cfg.describe()}") }
                .addOnFailureListener {
                    // 페어링된 워치가 아직 없을 수도 있다. 죽일 일은 아니다.
                    Log.w(TAG, "워치로 설정을 보내지 못했습니다", it)
                }

            // 보내기를 요청한 시점에 서명을 기록한다(전송 성공 여부와 무관).
            markSignature(Prefs(context.applicationContext), signature)
            // True only means the write was requested; the actual outcome is logged later by the
            // listeners.
            true
        } catch (t: Throwable) {
            Log.w(TAG, "Data Layer 를 쓸 수 없습니다(워치 미연결일 수 있음)", t)
            false
        }
    }

    /**
     * For fields h, v, p and k this yields "h|v|p|k", which is compared as a plain string with the
     * stored value.
     */
    fun signatureOf(cfg: WatchConfig): String =
        listOf(cfg.baseUrl, cfg.vin, cfg.passcode, cfg.clientKey).joinToString("|")

    private fun lastSignature(prefs: Prefs): String? = prefs.watchSignature
    private fun markSignature(prefs: Prefs, signature: String) { prefs.watchSignature = signature }
}
