/*
 * Sends one JSON POST over a fresh HttpURLConnection and folds every outcome into a Reply. An HTTP
 * response of any status yields its code and body text. Anything that throws yields code 0 with an
 * empty body. The connection is always disconnected in finally, so nothing carries over between
 * calls.
 */
package com.galmetec.jarvis.wear.core

import java.net.HttpURLConnection
import java.net.URL

/**
 * 실제 네트워크 — [RelayTransport]의 운영 구현(HttpURLConnection). 던지지 않고 [RelayTransport.Reply]로
 * 접어, 컨트롤러가 실패를 예외 대신 case 데이터로 처리한다.
 */
class HttpRelayTransport : RelayTransport {

    override fun post(path: String, body: String, clientKey: String, timeoutMs: Int): RelayTransport.Reply {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // The connect phase is capped at 8000 ms while reading uses the full budget, e.g.
                // timeoutMs 30000 gives connect 8000 and read 30000, while 5000 gives 5000 for
                // both.
                connectTimeout = timeoutMs.coerceAtMost(8000)
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("content-type", "application/json; charset=utf-8")
                setRequestProperty("accept", "application/json")
                setRequestProperty("x-client-key", clientKey)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // 2xx만 inputStream — 그 밖(401 등)의 본문은 errorStream에 담긴다.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream may be null for some non-2xx replies, and then the body becomes an empty
            // string rather than an error.
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            RelayTransport.Reply(code = code, body = text)
        } catch (_: Exception) {
            // Code 0 lies outside 200..299, so Reply.ok is false and callers treat it like any
            // other failed status.
            RelayTransport.Reply(code = 0, body = "")      // 네트워크·타임아웃 등 → 컨트롤러가 failure case로 변환
        } finally {
            conn?.disconnect()
        }
    }
}
