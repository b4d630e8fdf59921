/*
 * Keeps the app's link settings, voice options, recent voice commands and a cached status JSON in
 * one private SharedPreferences file, and reads each value from storage on every get. Setters
 * write in the background with apply; some strings are trimmed and the voice wait is clamped.
 * Inbound bridge payloads are merged by applyBridge, which writes only fields that differ and
 * reports whether anything changed. saveStatus and clearLink manage the status cache, and state()
 * passes the link flag and the cached status to WidgetStateMapper to build a widget state.
 */
package com.galmetec.jarvis

import android.content.Context
import android.content.SharedPreferences
import com.galmetec.jarvis.core.BridgePayload
import com.galmetec.jarvis.core.WidgetState
import com.galmetec.jarvis.core.WidgetStateMapper

class Prefs(context: Context) {
    /**
     * The application context is used so that holding a Prefs does not keep an Activity alive.
     */
    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * Stored trimmed; reads give an empty string when the key is unset.
     */
    var clientKey: String
        get() = sp.getString(KEY_KEY, "") ?: ""
        set(v) { sp.edit().putString(KEY_KEY, v.trim()).apply() }

    var vin: String
        get() = sp.getString(KEY_VIN, "") ?: ""
        set(v) { sp.edit().putString(KEY_VIN, v.trim()).apply() }

    /**
     * Unlike the other link strings, the passcode is stored exactly as given, without trimming.
     */
    var passcode: String
        get() = sp.getString(KEY_PASSCODE, "") ?: ""
        set(v) { sp.edit().putString(KEY_PASSCODE, v).apply() }

    /** Account id (stored trimmed). */
    var account: String
        get() = sp.getString(KEY_ACCOUNT, "") ?: ""
        set(v) { sp.edit().putString(KEY_ACCOUNT, v.trim()).apply() }

    var base: String
        get() {
            val v = sp.getString(KEY_BASE, null)
            // An unset or blank stored value falls back to the built-in default, so this getter
            // never returns blank and the base check in hasLink always passes.
            return (if (v.isNullOrBlank()) "https://bridge-proxy.example" else v)
        }
        set(v) {
            // When normalizeBase returns null, the write is dropped and the previous base stays.
            val clean = BridgePayload.normalizeBase(v) ?: return
            sp.edit().putString(KEY_BASE, clean).apply()
        }

    /**
     * Together with a non-blank client key, this flag decides hasLink.
     */
    var connected: Boolean
        get() = sp.getBoolean(KEY_CONNECTED, false)
        set(v) { sp.edit().putBoolean(KEY_CONNECTED, v).apply() }

    /** Speak voice command results aloud instead of showing a toast. */
    var voiceTts: Boolean
        get() = sp.getBoolean(KEY_VOICE_TTS, true)
        set(v) { sp.edit().putBoolean(KEY_VOICE_TTS, v).apply() }

    /** Wake-word listening enabled. */
    var voiceWake: Boolean
        get() = sp.getBoolean(KEY_VOICE_WAKE, true)
        set(v) { sp.edit().putBoolean(KEY_VOICE_WAKE, v).apply() }

    /** Voice wait in ms. Clamped 800..4000. */
    var voiceWaitMs: Int
        get() = sp.getInt(KEY_VOICE_WAIT, 1500).coerceIn(800, 4000)
        set(v) { sp.edit().putInt(KEY_VOICE_WAIT, v.coerceIn(800, 4000)).apply() }

    /** Raw JSON array of {"label","at"} (newest first, deduped, capped at 6). */
    var voiceRecent: String
        get() = sp.getString(KEY_VOICE_RECENT, "[]") ?: ""
        set(v) { sp.edit().putString(KEY_VOICE_RECENT, v).apply() }

    /** Record a command; keep the newest 6, drop the same label from the older tail. */
    fun addVoiceRecent(label: String, at: Long = System.currentTimeMillis()) {
        // Stored JSON that cannot be parsed is treated as an empty history, so recording still
        // succeeds.
        val old = try { org.json.JSONArray(voiceRecent) } catch (_: Exception) { org.json.JSONArray() }
        val out = org.json.JSONArray()
        // The new entry always goes first, so the list stays newest first.
        out.put(org.json.JSONObject().put("label", label).put("at", at))
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (o.optString("label") == label) continue
            // The cap is checked after the duplicate skip, so it counts only kept entries. With
            // six stored entries where the third has the same label, the result is the new entry
            // plus the other five; with no duplicate, the oldest one is dropped.
            if (out.length() >= 6) break
            out.put(o)
        }
        voiceRecent = out.toString()
    }

    // Signature of the last payload sent to the watch.
    var watchSignature: String
        get() = sp.getString(KEY_WATCH_SIG, "") ?: ""
        set(v) { sp.edit().putString(KEY_WATCH_SIG, v).apply() }

    /** Cached status JSON, null if none. */
    val statusJson: String?
        get() = sp.getString(KEY_STATUS, null)

    /** Epoch (ms) of the cached status, 0 if never. */
    val statusAt: Long
        get() = sp.getLong(KEY_STATUS_AT, 0L)

    /** True when connected with a non-blank client key and base URL. */
    val hasLink: Boolean
        get() = connected && clientKey.isNotBlank() && base.isNotBlank()

    /** Map current prefs + cache to a widget state. */
    fun state(): WidgetState = WidgetStateMapper.fromStatus(hasLink, statusJson, statusAt)

    /** Save a status JSON and the epoch it arrived at. */
    fun saveStatus(json: String, at: Long = System.currentTimeMillis()) {
        // The status and its timestamp are written in one edit, so they are stored together.
        sp.edit().putString(KEY_STATUS, json).putLong(KEY_STATUS_AT, at).apply()
    }

    /** Clear the connected flag. Status cache is also wiped. */
    fun clearLink() {
        // Only the connected flag is reset; the key, base, VIN, passcode and account stay, so
        // hasLink is false until connected is set again.
        sp.edit()
            .putBoolean(KEY_CONNECTED, false)
            .remove(KEY_STATUS)
            .remove(KEY_STATUS_AT)
            .apply()
    }

    /**
     * Apply an inbound [BridgePayload]. Only non-null fields overwrite current
     * values; a non-blank status JSON, if present, is stashed for the widget to read.
     * Returns true if anything actually changed (so callers can fan out updates).
     */
    fun applyBridge(payload: BridgePayload): Boolean {
        // One editor collects every change and is applied once at the end, and only if something
        // differs.
        val e = sp.edit()
        var changed = false
        fun put(key: String, value: String?) {
            if (value == null) return
            // The payload value is compared with the stored one (null when missing), so an
            // identical value is not counted as a change.
            if (sp.getString(key, null) != value) { e.putString(key, value); changed = true }
        }
        fun putB(key: String, value: Boolean?) {
            if (value == null) return
            // A missing key reads as false, so connected=false arriving on a fresh store records
            // no change for that field.
            if (sp.getBoolean(key, false) != value) { e.putBoolean(key, value); changed = true }
        }
        put(KEY_KEY, payload.clientKey)
        put(KEY_BASE, payload.base)
        put(KEY_VIN, payload.vin)
        put(KEY_PASSCODE, payload.passcode)
        put(KEY_ACCOUNT, payload.account)
        putB(KEY_CONNECTED, payload.connected)
        // Disconnect wipes the cached status.
        if (payload.connected == false && sp.contains(KEY_STATUS)) {
            // The wipe counts as a change only when a status was actually cached.
            e.remove(KEY_STATUS); e.remove(KEY_STATUS_AT); changed = true
        }
        val payloadStatus = payload.statusJson
        // A blank or absent status never clears the cache; only a different non-blank one replaces
        // it.
        if (!payloadStatus.isNullOrBlank() && payloadStatus != sp.getString(KEY_STATUS, null)) {
            e.putString(KEY_STATUS, payloadStatus)
            // A payload time of zero or less is replaced by the current time, e.g. at = 0 stamps
            // now.
            e.putLong(KEY_STATUS_AT, if (payload.at > 0) payload.at else System.currentTimeMillis())
            changed = true
        }
        if (changed) e.apply()
        return changed
    }

    companion object {
        /**
         * NAME is public, so other code can open the same preferences file.
         */
        const val NAME = "galmetec_jarvis"
        private const val KEY_KEY = "clientKey"
        private const val KEY_VIN = "vin"
        private const val KEY_PASSCODE = "passcode"
        private const val KEY_ACCOUNT = "account"
        private const val KEY_BASE = "base"
        private const val KEY_CONNECTED = "connected"
        private const val KEY_WATCH_SIG = "watchSig"
        private const val KEY_STATUS = "statusJson"
        private const val KEY_STATUS_AT = "statusAt"
        private const val KEY_VOICE_TTS = "voiceTts"
        private const val KEY_VOICE_WAKE = "voiceWake"
        private const val KEY_VOICE_WAIT = "voiceWaitMs"
        private const val KEY_VOICE_RECENT = "voiceRecent"
    }
}
