/*
 * Holds one snapshot of the vehicle values a widget shows, with each reading nullable so that an
 * unknown value stays distinct from a real one. The three badge properties share one precedence:
 * not connected beats any lock value, then locked true, then locked false, then unknown.
 */
package com.galmetec.jarvis.core

data class WidgetState(
    val connected: Boolean,
    val locked: Boolean? = null,
    val evPercent: Int? = null,
    val evRange: Int? = null,
    val fuelPercent: Int? = null,
    val fuelRange: Int? = null,
    val climateOn: Boolean? = null,
    val trunkOpen: Boolean? = null,
    val pending: Boolean = false,
    val updatedAt: Long? = null,
) {
    val demo: Boolean get() = !connected

    val badgeText: String
        get() = when {
            demo -> "데모"
            locked == true -> "🔒 잠김"
            locked == false -> "🔓 열림"
            else -> "연결됨"
        }

    val badgeShort: String
        get() = when {
            demo -> "데모"
            locked == true -> "잠김"
            locked == false -> "열림"
            else -> "연결"
        }

    /**
     * Numeric kind: demo 0, locked 1, open 2; connected with a null lock gives 3.
     */
    val badgeKind: Int
        get() = when {
            demo -> BADGE_DEMO
            locked == true -> BADGE_LOCKED
            locked == false -> BADGE_OPEN
            else -> BADGE_UNKNOWN
        }

    companion object {
        private const val BADGE_LOCKED = 1
        private const val BADGE_OPEN = 2
        private const val BADGE_UNKNOWN = 3
        private const val BADGE_DEMO = 0
    }
}
