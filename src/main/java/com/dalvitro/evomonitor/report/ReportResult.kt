package com.dalvitro.evomonitor.report

/**
 * 一次提交的结果。[SENT] 表示提交成功；其余各项为失败原因，
 * 发送失败后写入 [ReportState.error]。
 */
enum class ReportResult { SENT, NEED_LOGIN, FORBIDDEN, RATE_LIMITED, REJECTED, UNAVAILABLE }
