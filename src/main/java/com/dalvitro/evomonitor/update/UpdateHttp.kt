package com.dalvitro.evomonitor.update

import java.io.File
import java.io.IOException

/**
 * 텍스트/바이너리 GET — 실패 시 예외를 던진다(HTTP 에러·연결 실패·타임아웃 모두
 * 호출자의 catch가 처리).
 *
 * [getText]는 본문을 [maxBytes]까지 문자열로 돌려주고, [download]는 본문을 [dest]에
 * 받되 [maxBytes]를 넘기지 않는다.
 */
interface UpdateHttp {
    /**
     * UpdateClient catches any Exception, not only IOException, and handles TooLargeException from
     * download separately.
     */
    @Throws(IOException::class)
    fun getText(url: String, maxBytes: Int): String

    @Throws(IOException::class)
    fun download(url: String, dest: File, maxBytes: Long)
}
