/*
 * Turns a JSON bridge message into a typed payload in which every field is optional. parse reads
 * key, at and status from the top level, and reads base, vin, passcode, account and connected from
 * the nested cfg object. It returns null only for blank or malformed input. A missing cfg leaves
 * all of the cfg fields null.
 */
package com.galmetec.jarvis.core

import org.json.JSONObject

/** Typed view of the bridge payload. */
data class BridgePayload(
    val clientKey: String? = null,
    val base: String? = null,
    val vin: String? = null,
    val passcode: String? = null,
    val account: String? = null,
    val connected: Boolean? = null,
    val statusJson: String? = null,
    val at: Long = 0L,
) {
    companion object {
        fun parse(payload: String?): BridgePayload? {
            if (payload.isNullOrBlank()) return null
            val root = try {
                JSONObject(payload)
            } catch (_: Exception) {
                return null
            }
            val cfg = root.optJSONObject("cfg")
            // status may arrive as an object or as a string. An object is re-serialized so
            // statusJson always holds text, and a blank string becomes null.
            val status = when (val raw = root.opt("status")) {
                is JSONObject -> raw.toString()
                is String -> raw.takeIf { it.isNotBlank() }
                else -> null
            }
            // connected stays null, not false, when cfg lacks the key or holds JSON null, so
            // unknown stays distinct from disconnected.
            val connected = if (cfg != null && cfg.has("connected") && !cfg.isNull("connected")) {
                cfg.optBoolean("connected", false)
            } else {
                null
            }
            // Unlike vin and account, passcode is not trimmed, and it stays an empty string when
            // the key is present but blank.
            return BridgePayload(
                clientKey = root.optString("key", "").trim().ifBlank { null },
                base = normalizeBase(cfg?.optString("base", "")),
                vin = cfg?.optString("vin", "")?.trim()?.takeIf { it.isNotBlank() },
                passcode = if (cfg != null && cfg.has("passcode")) cfg.optString("passcode", "") else null,
                account = cfg?.optString("account", "")?.trim()?.takeIf { it.isNotBlank() },
                connected = connected,
                statusJson = status,
                at = root.optLong("at", 0L),
            )
        }

        fun normalizeBase(raw: String?): String? {
            val value = raw?.trim()?.trimEnd('/') ?: return null
            if (value.isBlank()) return null
            return value.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        }
    }
}
