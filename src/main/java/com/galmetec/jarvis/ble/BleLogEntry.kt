/*
 * Models one activity log line with a timestamp, a type tag and text, and converts whole lists to
 * and from a JSON array string.
 */
package com.galmetec.jarvis.ble

import org.json.JSONArray
import org.json.JSONObject

/** 활동 로그 항목 */
data class BleLogEntry(
    val at: Long,
    val type: String,
    val text: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("at", at)
        .put("type", type)
        .put("text", text)

    companion object {
        // Type tags stored in the type field; parse() uses WAIT when an entry has none.
        const val UNLOCK = "unlock"
        const val LOCK = "lock"
        const val ERROR = "error"
        const val WAIT = "wait"

        // Null, blank or malformed input yields an empty list; array elements that are not objects
        // are skipped, and missing fields become 0, WAIT and an empty string.
        fun parse(json: String?): List<BleLogEntry> {
            if (json.isNullOrBlank()) return emptyList()
            val arr = try {
                JSONArray(json)
            } catch (e: Exception) {
                return emptyList()
            }
            val out = ArrayList<BleLogEntry>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(BleLogEntry(o.optLong("at", 0L), o.optString("type", WAIT), o.optString("text", "")))
            }
            return out
        }

        fun toJsonArray(entries: List<BleLogEntry>): String {
            val arr = JSONArray()
            for (e in entries) arr.put(e.toJson())
            return arr.toString()
        }
    }
}
