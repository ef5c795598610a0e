package com.dalvitro.evomonitor.push

import com.dalvitro.evomonitor.auth.HttpResponse
import java.io.IOException

/** HTTP 표면. 본문은 JSON 문자열. */
interface PushHttp {
    /** @throws java.io.IOException 네트워크/오류(오류 상태 코드는 throw 안 함 — 401/403 판정은 호출부). */
    @Throws(IOException::class)
    fun send(method: String, url: String, bearer: String, body: String): HttpResponse
}
