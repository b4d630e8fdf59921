/*
 * Pure checks on BLE status text. afterLink and needsReload both spot the not-linked state by
 * NEED_LINK_PREFIX, so any status starting with that prefix counts, not only NEED_LINK itself.
 */
package com.galmetec.jarvis.ble

/**
 * BLE 상태 표시 문자열 판정 — 순수 함수.
 *
 * "실차 미연결" 상태 문구를 알아보고, 링크 뒤에 어떤 상태를 보여 줄지와
 * 엔진을 다시 불러야 하는지를 문자열만 보고 판단한다.
 */
object BleStatusText {
    const val NEED_LINK = "실차 미연결 — 설정에서 먼저 연결해 주세요"
    const val NEED_LINK_PREFIX = "실차 미연결"

    /** 신호 대기 상태 문구 */
    const val WAITING = "신호를 기다리는 중"

    /** 링크 한 번 끝난 뒤 status 재판정 — null/빈값/NEED_LINK류만 WAITING으로 돌린다. 그 밖의 상태는 보존. */
    fun afterLink(statusText: String?): String {
        val current = statusText ?: ""
        // null, whitespace or NEED_LINK become WAITING, and every other status is returned
        // unchanged.
        return if (current.isBlank() || current.startsWith(NEED_LINK_PREFIX)) WAITING else current
    }

    /**
     * 링크가 있고 켜져 있는데 아직 NEED_LINK 상태에 머물러 있으면 다시 불러야 한다.
     */
    fun needsReload(hasLink: Boolean, enabled: Boolean, status: String?): Boolean =
        hasLink && enabled && (status ?: "").startsWith(NEED_LINK_PREFIX)
}
