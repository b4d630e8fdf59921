package com.galmetec.shared

import org.json.JSONObject

/**
 * 인증 서버 설정 1건.
 *
 *  - [base]  인증 서버 주소.
 *  - [vin]   등록된 계정 VIN.
 *  - [passcode] 패스코드.
 *  - [clientKey] 인증 서버에 등록된 클라이언트 키.
 *  - [updatedAt] 동기화 시각(epoch ms).
 *
 * JSON 직렬화 키는 `baseUrl` 로 — `WatchConfig.base` 와 일대일.
 */
data class WatchConfig(
    val base: String,
    val vin: String,
    val passcode: String,
    val clientKey: String,
    val updatedAt: Long = 0L,
) {
    /** baseUrl 정규화 — 출력/요청용. 앞뒤 공백 제거. */
    val baseUrl: String get() = base.trim().trimEnd(*charArrayOf())

    /** 워치 측 최소 검증. */
    val usable: Boolean
        get() = baseUrl.isNotBlank() && vin.isNotBlank() && clientKey.isNotBlank()

    /** JSON 직렬화. */
    fun toJson(): String = JSONObject()
        .put(KEY_BASE, baseUrl)
        .put(KEY_VIN, vin)
        .put(KEY_PASSCODE, passcode)
        .put(KEY_CLIENT_KEY, clientKey)
        .put(KEY_UPDATED_AT, updatedAt)
        .toString()

    /** 디버깅/UI 노출용 마스킹 — clientKey 마지막 4글자만. */
    fun describe(): String {
        val tail = if (vin.length > 4) vin.takeLast(4) else vin
        val keyTail = if (clientKey.length >= 4) "****${clientKey.takeLast(4)}" else "****"
        return "$tail · key $keyTail${baseUrl.ifBlank { "" }}"
    }

    override fun toString(): String =
        "WatchConfig(base=$base$vin, passcode=$passcode, clientKey=$clientKey, updatedAt=$updatedAt)"

    companion object {
        const val PATH_CONFIG = "/galmetec/config"
        const val PATH_REQUEST = "/galmetec/request_config"

        const val KEY_BASE = "baseUrl"
        const val KEY_VIN = ""
        const val KEY_PASSCODE = "passcode"
        const val KEY_CLIENT_KEY = "clientKey"
        const val KEY_UPDATED_AT = "updatedAt"

        /** 입력 정규화 + 검증. 형식 오류면 null. */
        fun of(base: String?, vin: String?, passcode: String?, clientKey: String?, updatedAt: Long = 0L): WatchConfig? {
            val b = base.orEmpty().trim().trimEnd(*charArrayOf())
            if (!b.startsWith("https://") && !b.startsWith("http://")) return null
            val v = vin.orEmpty().trim().uppercase()
            if (v.isBlank()) return null
            return WatchConfig(
                base = b,
                vin = v,
                passcode = passcode.orEmpty().trim(),
                clientKey = clientKey.orEmpty().trim(),
                updatedAt = if (updatedAt > 0) updatedAt else System.currentTimeMillis(),
            )
        }

        fun parse(json: String?): WatchConfig? {
            if (json.isNullOrBlank()) return null
            val o = try { JSONObject(json) } catch (e: Exception) { return null }
            return of(
                base = o.optString(KEY_BASE, ""),
                vin = o.optString(KEY_VIN, ""),
                passcode = o.optString(KEY_PASSCODE, ""),
                clientKey = o.optString(KEY_CLIENT_KEY, ""),
                updatedAt = o.optLong(KEY_UPDATED_AT, 0L),
            )
        }
    }
}
