/*
 * Sends a JSON body by HTTP POST to a path under the base URL, with the client key as a header,
 * and returns the status code with the response text.
 */
package com.galmetec.jarvis.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class RelayClient(private val base: String, private val clientKey: String) {
    data class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
    }

    @Throws(IOException::class)
    fun post(path: String, body: String, timeoutMs: Int = 30_000): Reply {
        val url = URL(base.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // The connect wait is capped at 15 s while the read wait gets the full timeout, so the
            // 30 s default gives 15 s and 30 s.
            conn.connectTimeout = minOf(timeoutMs, 15_000)
            conn.readTimeout = timeoutMs
            conn.doOutput = true
            conn.setRequestProperty("content-type", "application/json; charset=utf-8")
            conn.setRequestProperty("accept", "application/json")
            conn.setRequestProperty("x-client-key", clientKey)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from the error stream, which can be null, and that yields an
            // empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            return Reply(code, text ?: "")
        } finally {
            // Runs even when writing or reading throws.
            conn.disconnect()
        }
    }
}
