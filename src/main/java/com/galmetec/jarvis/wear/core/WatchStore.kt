/*
 * Keeps the link config and the last status in a private SharedPreferences file. Each getter reads
 * and parses the stored JSON on every access, and each setter writes asynchronously through apply.
 * The status setter writes the status JSON and its updatedAt time together, so statusAt follows
 * the saved status.
 */
package com.galmetec.jarvis.wear.core

import android.content.Context
import com.galmetec.shared.WatchConfig
import com.galmetec.shared.WatchStatus
import com.galmetec.shared.WatchStatusParser

/**
 * 연동 정보 + 마지막 실시간 상태를 SharedPreferences에 영구 저장하는 얇은 래퍼.
 * 마지막 상태는 연결이 잠깐 끊겨도 화면을 바로 그리려고 보관한다.
 */
class WatchStore(context: Context) {

    // ApplicationContext — Activity 누수 방지.
    private val sp = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** 저장된 연동 정보. 없거나 복원 불가면 null. */
    var config: WatchConfig?
        get() = WatchConfig.parse(sp.getString(KEY_CONFIG, null))
        set(value) {
            // Assigning null deletes the key, so the getter then parses a null string.
            if (value == null) sp.edit().remove(KEY_CONFIG).apply()
            else sp.edit().putString(KEY_CONFIG, value.toJson()).apply()
        }

    /** 마지막 실시간 상태(캐시). 없거나 복원 불가면 null. 저장 시각은 [statusAt]로 본다. */
    var status: WatchStatus?
        get() = WatchStatusParser.restore(sp.getString(KEY_STATUS, null))
        set(value) {
            // Clearing the status also removes its time, so statusAt falls back to 0.
            if (value == null) sp.edit().remove(KEY_STATUS).remove(KEY_STATUS_AT).apply()
            // 같은 apply에 상태의 갱신 시각도 함께 저장.
            else sp.edit()
                .putString(KEY_STATUS, value.toJson())
                .putLong(KEY_STATUS_AT, value.updatedAt)
                .apply()
        }

    /** [status]의 갱신 시각(epoch ms). 상태가 없으면 0. */
    val statusAt: Long get() = sp.getLong(KEY_STATUS_AT, 0L)

    /** true면 사용 가능한 연동 정보가 있다. */
    val linked: Boolean get() = config?.usable == true

    /** 연동 정보의 갱신 시각(epoch ms). 연동 정보가 없으면 0. */
    val configAt: Long get() = config?.updatedAt ?: 0L

    /** 연동 해제(연동 정보·마지막 상태 모두 삭제). */
    fun clear() {
        // A single editor removes all three keys, so config and status are cleared together.
        sp.edit().remove(KEY_CONFIG).remove(KEY_STATUS).remove(KEY_STATUS_AT).apply()
    }

    companion object {
        /**
         * NAME is the public file name, and the other keys are private to this class.
         */
        const val NAME = "galmetec_watch"
        private const val KEY_CONFIG = "config"
        private const val KEY_STATUS = "status"
        private const val KEY_STATUS_AT = "statusAt"     // 마지막 상태의 갱신 시각
    }
}
