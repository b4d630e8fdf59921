/*
 * Reduces raw scan results to a short ranked device list and moves that list to and from a JSON
 * array. merge keys rows by normalized MAC in one pass, then sorts and truncates. toJson and parse
 * cover each device's name, mac and rssi.
 */
package com.galmetec.jarvis.ble

import org.json.JSONArray

/**
 * The "nearby devices" snapshot built from a scan. Pure, no Android deps.
 *
 * Rules:
 *  - drop devices whose normalized mac is empty,
 *  - de-dup by MAC keeping the strongest RSSI; when signal ties, prefer the row WITH a name,
 *    and a named row keeps its name when an unnamed stronger row replaces it,
 *  - named rows first, then strongest signal, then mac, capped to [limit] (at least 1).
 */
object BleScanList {
    const val MAX = 12

    /**
     * A limit of zero or below still returns one row when any device survives.
     */
    fun merge(devices: List<BleDevice>, limit: Int = MAX): List<BleDevice> {
        val bestById = LinkedHashMap<String, BleDevice>()
        for (d in devices) {
            val id = BleConfig.normalizeMac(d.mac)
            if (id.isEmpty()) continue
            // The name is trimmed and cut to 40 characters, and the row is stored under the
            // normalized MAC.
            val candidate = BleDevice(d.name.trim().take(40), id, d.rssi)
            val prev = bestById[id]
            val replace = prev == null
                || candidate.rssi > prev.rssi
                || (candidate.rssi == prev.rssi && !prev.hasName && candidate.hasName)
            if (replace) {
                // For one MAC, a named row at -70 followed by an unnamed row at -60 yields the
                // named row with -60.
                bestById[id] = if (prev != null && prev.hasName && !candidate.hasName)
                    prev.copy(rssi = candidate.rssi) else candidate
            }
        }
        // Named rows first, then strongest signal, then stable tie-breaks.
        return bestById.values
            .sortedWith(
                compareByDescending<BleDevice> { it.hasName }
                    .thenByDescending { it.rssi }
                    .thenBy { it.mac }
            )
            .take(limit.coerceAtLeast(1))
    }

    /** JSON array, e.g. `[{"name":"Phone","mac":"AA:BB:..","rssi":-58}, ...]`. */
    fun toJson(devices: List<BleDevice>): JSONArray {
        val arr = JSONArray()
        devices.forEach { arr.put(it.toJson()) }
        return arr
    }

    /** Parse the stored JSON array back; malformed/null → empty (never throws). */
    fun parse(json: String?): List<BleDevice> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = try { JSONArray(json) } catch (e: Exception) { return emptyList() }
        val out = ArrayList<BleDevice>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Missing fields become an empty name, an empty mac and RSSI 0. Unlike in merge, rows
            // here are not normalized, and entries that are not objects are skipped.
            out.add(BleDevice(o.optString("name", ""), o.optString("mac", ""), o.optInt("rssi", 0)))
        }
        return out
    }
}
