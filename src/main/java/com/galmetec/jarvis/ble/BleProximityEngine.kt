/*
 * Converts timestamped RSSI readings into door events through a small state machine. onSample
 * smooths each accepted reading, then starts or checks a hold timer for the current mode, and fire
 * commits the transition. onTick is the only path that locks without a fresh reading, and it
 * relies on the lastSampleAt that onSample keeps. onSample, onTick and fire must all be given now
 * from the same clock.
 */
package com.galmetec.jarvis.ble

import kotlin.math.pow

/**
 * Device-presence engine — pure, no Android framework, unit-testable with synthetic RSSI.
 *
 * Hysteresis so the door doesn't hunt at the threshold:
 *   • unlock when the smoothed RSSI stays ≥ unlockDbm for unlockHoldMs
 *   • lock   when it stays ≤ lockDbm   for lockHoldMs
 *   • a dead band between the two where nothing but a one-off WAIT happens
 * Plus: moving-average smoothing over the last smoothWindow samples, a global cooldown so we
 * can't unlock→lock flap, and a silence timeout in [onTick] so a NEAR device that stops being
 * heard locks the door.
 *
 * Robust to bad input: non-negative or absurdly low RSSI values are rejected at the door — they
 * never touch the window, never affect timing either way.
 */
class BleProximityEngine(config: BleConfig) {

    enum class Event { UNLOCK, LOCK, WAIT }

    enum class Mode { UNKNOWN, NEAR, FAR }

    /**
     * Assigning a config runs normalized() and then reset(), so hold timers, the smoothing window,
     * the cooldown and the mode are all discarded.
     */
    var config: BleConfig = config.normalized()
        set(v) { field = v.normalized(); reset() }

    var mode = Mode.UNKNOWN
        private set

    /** Current smoothed RSSI, or null before any sample (and after an action). */
    var smoothedRssi: Double? = null
        private set

    /** Timestamp of the last accepted [onSample], or 0 if none since the last reset. */
    var lastSampleAt: Long = 0L
        private set

    /** Elapsed-ms timestamp of the last unlock/lock fired, or null if none yet this session. */
    var lastActionAt: Long? = null
        private set

    private val window = ArrayDeque<Int>()
    /**
     * nearSince is set when the smoothed value first reaches unlockDbm while not NEAR, and
     * farSince when it first falls to lockDbm while NEAR. Each is cleared as soon as the value
     * leaves its band, so a hold must be unbroken.
     */
    private var nearSince: Long? = null
    private var farSince: Long? = null
    /** WAIT already reported in this near-cycle; cleared by [fire] and [reset]. */
    private var waited = false

    fun reset() {
        window.clear()
        smoothedRssi = null
        lastSampleAt = 0L
        lastActionAt = null
        nearSince = null
        farSince = null
        waited = false
        mode = Mode.UNKNOWN
    }

    /** A reading is usable only if it's a real RSSI: negative (all Bluetooth ever reports),
     * and at or above [MIN_RSSI]. 0 or +127 are not "very strong signal" — they're sentinels
     * a broken stack spits out, and must not enter [window]. */
    fun onSample(rssi: Int, now: Long): Event? {
        if (rssi >= 0 || rssi < MIN_RSSI) return null
        window.addLast(rssi)
        // The window keeps the newest smoothWindow readings. With a size of 3, readings of -60,
        // -70 and -80 give -70.0, and a fourth reading of -50 drops -60 and gives about -66.7.
        while (window.size > config.smoothWindow) window.removeFirst()
        val s = window.sum().toDouble() / window.size
        smoothedRssi = s
        lastSampleAt = now

        when (mode) {
            // NEAR: a sustained drop to lockDbm locks; the first drop below unlockDbm in this
            // near-cycle reports WAIT once.
            Mode.NEAR -> {
                if (s <= config.lockDbm) {
                    // The first qualifying sample only records its time, so a later sample must
                    // arrive. For lockHoldMs 2000, samples at 1000 and 3000 lock, but one at 2500
                    // does not.
                    val since = farSince ?: now.also { farSince = it }
                    if (now - since >= config.lockHoldMs) return fire(Event.LOCK, now)
                } else {
                    farSince = null
                    if (!waited && s < config.unlockDbm) {
                        waited = true
                        return Event.WAIT
                    }
                }
                return null
            }
            // UNKNOWN (start) and FAR share the hysteresis loop: only a real walk-up unlocks.
            Mode.UNKNOWN, Mode.FAR -> {
                if (s >= config.unlockDbm) {
                    val since = nearSince ?: now.also { nearSince = it }
                    // UNKNOWN follows the same two-sample hold as FAR, so starting beside the
                    // device still needs unlockHoldMs of strong readings before it unlocks.
                    if (now - since >= config.unlockHoldMs) return fire(Event.UNLOCK, now)
                } else {
                    nearSince = null
                }
                return null
            }
        }
    }

    /**
     * Called periodically. A NEAR device that walks away may simply stop sending samples, so
     * [onSample] never sees a reading to lock on. If no sample has arrived for
     * [BleConfig.lockTimeoutMs] while NEAR, lock (subject to the cooldown).
     */
    fun onTick(now: Long): Event? {
        if (mode != Mode.NEAR) return null
        // A value of 0 means no accepted reading since reset. fire leaves lastSampleAt untouched,
        // so after an unlock the timeout runs from the last sample.
        if (lastSampleAt <= 0L) return null
        if (now - lastSampleAt < config.lockTimeoutMs) return null
        return fire(Event.LOCK, now)
    }

    /**
     * Pure RSSI→metres, path loss with `d = 10^((A − rssi) / (10 · n))`
     * (A = RSSI at 1 m, n = path-loss exponent). Null for null input or a non-finite result,
     * clamped to [0.1, 200] m so a glitch can't render "0.0 m" or "inf m".
     */
    fun distanceMeters(rssi: Double? = smoothedRssi): Double? {
        rssi ?: return null
        // With these constants, -59 gives 1 m and -69 gives 10^(10/20) ≈ 3.16 m. Each further 20
        // dB multiplies the distance by ten.
        val d = 10.0.pow((RSSI_AT_1M - rssi) / (10.0 * PATH_LOSS_EXPONENT))
        if (!d.isFinite()) return null
        return d.coerceIn(0.1, 200.0)
    }

    /**
     * Which band the smoothed reading falls in. Derived only from the existing thresholds:
     * NEAR at/above the unlock mark, FAR at/below the lock mark, GAP inside the dead band,
     * NONE when there is no smoothed reading.
     */
    enum class Zone { NEAR, GAP, FAR, NONE }

    fun zone(): Zone {
        val s = smoothedRssi ?: return Zone.NONE
        return when {
            s >= config.unlockDbm -> Zone.NEAR
            s <= config.lockDbm   -> Zone.FAR
            else                  -> Zone.GAP
        }
    }

    private fun fire(ev: Event, now: Long): Event? {
        // A refused call changes no state, so nearSince or farSince survives and the first
        // qualifying sample after the cooldown fires at once. The first action of a session is
        // never blocked.
        lastActionAt?.let { if (now - it < config.cooldownMs) return null }
        mode = if (ev == Event.UNLOCK) Mode.NEAR else Mode.FAR
        lastActionAt = now
        nearSince = null
        farSince = null
        waited = false   // fresh near-cycle -> WAIT can be reported once again
        // Emptying the window means the new mode judges only readings taken after the transition.
        window.clear()
        smoothedRssi = null
        return ev
    }

    companion object {
        /** Anything below this can't be a real RSSI; such samples are ignored. */
        const val MIN_RSSI = -130

        // Path-loss model for distanceMeters(): RSSI at 1 m and the path-loss exponent.
        const val RSSI_AT_1M = -59.0

        const val PATH_LOSS_EXPONENT = 2.0
    }
}
