package com.galmetec.jarvis.wear.hud

/** 음성 인식 상태. */
enum class VoiceState { OFF, LISTENING, WAITING, PAUSED, UNAVAILABLE }
