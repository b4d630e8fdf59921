/*
 * Formats nullable widget values into display strings. Missing values show a dash or the no-record
 * text, and the clock is computed by hand from epoch milliseconds plus a minute offset.
 */
package com.galmetec.jarvis.core

/** Pure, platform-free formatters for widget strings. Unknown values show a dash. */
object WidgetFormat {
    /** Percentage text. */
    fun percentText(value: Int?): String = value?.let { "$it%" } ?: "—"

    /** Kilometres. */
    fun rangeText(value: Int?): String = value?.let { "$it km" } ?: "—"

    /** Bar progress, clamped to the native ProgressBar range. Negative or >100 input never crashes. */
    fun barProgress(value: Int?): Int = value?.coerceIn(0, 100) ?: 0

    /** Deck range readout, for example "WLTP 330 km". */
    fun legText(prefix: String, range: Int?): String = range?.let { "$prefix $it km" } ?: "$prefix —"

    /**
     * Short clock for a snapshot/update timestamp, by default in Korea time (UTC+9).
     * Format: HH:mm.
     */
    fun clockText(at: Long?, zoneOffsetMinutes: Int = 540): String {
        if (at == null || at <= 0L) return "기록 없음"
        // Millis are floored to whole minutes before the offset is added. For example, 3,600,000
        // with offset 540 gives 60 + 540 = 600 minutes, which is 10:00.
        val localMinutes = ((at / 60_000L) + zoneOffsetMinutes).toInt()
        // The double modulo keeps the value in 0..1439 even if a negative offset makes
        // localMinutes negative.
        val minutesOfDay = ((localMinutes % 1440) + 1440) % 1440
        val hh = minutesOfDay / 60
        val mm = minutesOfDay % 60
        return "%02d:%02d".format(hh, mm)
    }

    /** Korean updated-at wording. */
    fun updatedText(at: Long?, zoneOffsetMinutes: Int = 540): String =
        if (at == null || at <= 0L) "기록 없음" else "${clockText(at, zoneOffsetMinutes)} 갱신"
}
