package com.dalvitro.evomonitor.report

import com.dalvitro.evomonitor.auth.HttpResponse
import java.io.IOException

/**
 * POST 전송 어댑터. [bearer]는 요청에 실을 액세스 토큰이다.
 */
fun interface ReportHttp {
    /**
     * send maps only IOException to UNAVAILABLE; other exceptions propagate.
     */
    @Throws(IOException::class)
    fun post(url: String, bearer: String, body: String): HttpResponse
}
