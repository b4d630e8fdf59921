/*
 * Holds everything one HUD frame shows and derives each panel's text from it. Vehicle values fall
 * back to a dash when no status has arrived yet. The lock panel picks its label by a fixed
 * priority order. unlinked() builds the frame shown before the phone link exists.
 */
package com.galmetec.jarvis.wear.hud

import com.galmetec.shared.WatchStatus
import com.galmetec.shared.WatchStatusParser

/**
 * 홀로그램 HUD 한 프레임의 전부.
 *
 * 표시 문자열은 [WatchStatus] 가 만든 것을 그대로 쓰고, 값이 없으면 기본 문구로 채운다.
 */
data class HudState(
    /** null 이면 아직 상태를 한 번도 받지 못했다. */
    val status: WatchStatus? = null,
    val linked: Boolean = false,
    val busy: Boolean = false,
    val busyLabel: String? = null,
    /** 미연결일 때 띄울 안내. */
    val hint: String? = null,
    /** 신선도 꼬리표. */
    val footer: String? = null,
    val demo: Boolean = false,
    val voice: VoiceState = VoiceState.OFF,
) {
    val ev: String get() = status?.evText ?: "—"
    val fuel: String get() = status?.fuelText ?: "—"
    val range: String get() = status?.rangeText ?: "—"
    /**
     * Unlike the other values, climate falls back to a fixed reading rather than a dash.
     */
    val climate: String get() = status?.climateText ?: "22°C"
    /**
     * This is null until a status arrives, so lockText then falls through to its final branch.
     */
    val locked: Boolean? get() = status?.locked

    /** 오른쪽 음성 패널 문구. */
    val voiceText: String
        get() = when (voice) {
            // WAITING, OFF and UNAVAILABLE all show the generic label.
            VoiceState.LISTENING -> "듣는 중"
            VoiceState.PAUSED -> "일시정지"
            else -> "음성"
        }

    /** 왼쪽 잠금 패널 문구. */
    val lockText: String
        get() = when {
            // The order is demo, then not linked, then busy, then lock state. For example,
            // demo=true with linked=false shows the demo label.
            demo -> "데모"
            !linked -> "폰 연결 대기"
            busy -> busyLabel ?: "전송 중…"
            locked == true -> "잠김"
            locked == false -> "열림"
            else -> "연결됨"
        }

    /**
     * demo=true outranks linked=false in lockText, so this frame shows the demo label, not the
     * wait label.
     */
    companion object {
        /** 미연결일 때 보여줄 데모 상태. demo 플래그가 켜진다. */
        fun unlinked() = HudState(
            status = WatchStatusParser.demo(),
            linked = false,
            busy = false,
            busyLabel = null,
            hint = "폰 앱을 열어\n연결 정보를\n동기화하세요\n(탭하여 재시도)",
            footer = null,
            demo = true,
            voice = VoiceState.OFF,
        )
    }
}
