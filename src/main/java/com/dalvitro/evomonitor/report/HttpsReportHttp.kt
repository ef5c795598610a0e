package com.dalvitro.evomonitor.report

import com.dalvitro.evomonitor.push.HttpsPushHttp

/**
 * [ReportHttp]의 표준 구현: [HttpsPushHttp]와 같은 JSON 전송(https 전용, 리다이렉트 거부, 타임아웃,
 * 응답 상한, 오류 상태도 본문 반환)으로 POST 한다. MCP 엔드포인트는 JSON 또는 SSE 로 답할 수 있고
 * ReportClient 가 둘 다 읽으므로 둘 다 받는다고 알린다.
 */
class HttpsReportHttp : ReportHttp {
    private val http = HttpsPushHttp(accept = "application/json, text/event-stream")

    override fun post(url: String, bearer: String, body: String) = http.send("POST", url, bearer, body)

    override fun toString() = "HttpsReportHttp"
}
