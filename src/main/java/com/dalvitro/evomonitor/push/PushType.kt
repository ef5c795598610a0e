package com.dalvitro.evomonitor.push

import androidx.annotation.StringRes
import com.dalvitro.evomonitor.R

/** 푸시 타입의 폐쇄 집합. [wire]는 페이로드의 `type` 값, [textRes]는 알림 문구. */
enum class PushType(val wire: String, @StringRes val textRes: Int) {
    SERVICE_DOWN("push_serviceDown", R.string.push_serviceDown),
    SERVICE_RECOVERED("push_serviceRecovered", R.string.push_serviceRecovered),
    DISK_LOW("push_diskLow", R.string.push_diskLow),
    RESTART_LOOP("push_restartLoop", R.string.push_restartLoop),
    ;

    companion object {
        /** 정확히 일치하는 타입, 그 밖의 값(null 포함)은 null. */
        fun parse(type: String?): PushType? = entries.firstOrNull { it.wire == type }
    }
}
