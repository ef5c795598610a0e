package com.dalvitro.evomonitor.report

/**
 * 上报抽屉的相态。
 *
 * - [CLOSED]：未打开。
 * - [EDITING]：编辑中。
 * - [SENDING]：请求在途。
 * - [DONE]：提交成功。
 *
 * 无 *FAILED* 相：失败落回 [EDITING] + [ReportState.error]——用户的输入不会丢。
 */
enum class ReportPhase { CLOSED, EDITING, SENDING, DONE }
