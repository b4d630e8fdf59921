/*
 * Turns a connection flag and a relay status JSON string into a WidgetState. When disconnected it
 * always returns fixed sample values. When connected but the JSON is blank, fails to parse or has
 * ok set to false, it returns a connected state whose readings are all null. Otherwise readings
 * come from the battery, fuel, lock and climate sub-objects, and any missing or null key stays
 * null.
 */
package com.galmetec.jarvis.core

import kotlin.math.roundToInt

import org.json.JSONObject

object WidgetStateMapper {

    fun demo(): WidgetState = WidgetState(
        connected = false,
        locked = true,
        evPercent = 63,
        evRange = 96,
        fuelPercent = 45,
        fuelRange = 193,
        climateOn = false,
        trunkOpen = false,
    )

    fun fromStatus(connected: Boolean, statusJson: String?, updatedAt: Long = 0L): WidgetState {
        if (!connected) return demo()
        // The default updatedAt of 0 becomes null through nullIfZero.
        val root = parse(statusJson) ?: return WidgetState(connected = true, updatedAt = nullIfZero(updatedAt))
        // A missing ok key counts as true, so only an explicit false rejects the body.
        if (!root.optBoolean("ok", true)) {
            return WidgetState(connected = true, updatedAt = nullIfZero(updatedAt))
        }

        val battery = root.optJSONObject("battery")
        val fuel = root.optJSONObject("fuel")
        val lock = root.optJSONObject("lock")
        val climate = root.optJSONObject("climate")

        return WidgetState(
            connected = true,
            locked = lock?.boolOrNull("locked"),
            evPercent = percent(battery?.numberOrNull("soc")),
            evRange = km(battery?.numberOrNull("range")),
            fuelPercent = percent(fuel?.numberOrNull("percent")),
            fuelRange = km(fuel?.numberOrNull("range")),
            climateOn = climate?.boolOrNull("on"),
            trunkOpen = lock?.boolOrNull("trunkOpen"),
            pending = root.optBoolean("pending", false),
            updatedAt = nullIfZero(updatedAt),
        )
    }

    fun percent(value: Double?): Int? {
        if (value == null || value.isNaN() || value < 0.0) return null
        // Rounds and then clamps: 63.6 gives 64 and 104.2 gives 100, while negative or NaN input
        // has already returned null.
        return value.roundToInt().coerceIn(0, 100)
    }

    fun km(value: Double?): Int? {
        if (value == null || value.isNaN() || value < 0.0) return null
        return value.roundToInt()
    }

    private fun parse(json: String?): JSONObject? {
        if (json.isNullOrBlank()) return null
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            null
        }
    }

    private fun JSONObject.numberOrNull(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        // A present value that optDouble cannot convert comes back as NaN, which becomes null
        // here.
        return optDouble(key, Double.NaN).takeUnless { it.isNaN() }
    }

    private fun JSONObject.boolOrNull(key: String): Boolean? {
        if (!has(key) || isNull(key)) return null
        // A present non-null value that is neither a boolean nor a true/false string reads as
        // false.
        return optBoolean(key, false)
    }

    private fun nullIfZero(value: Long): Long? = value.takeIf { it > 0L }
}
