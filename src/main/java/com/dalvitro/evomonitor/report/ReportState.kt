/*
 * Immutable state of the report drawer; effectiveTitle falls back to a title derived from the body
 * when the trimmed title is empty.
 */
package com.dalvitro.evomonitor.report

/**
 * 抽屉的全量状态。[canSend] 是发送键与模型共用的判断——UI 不重新发明一套。
 */
data class ReportState(
    val phase: ReportPhase = ReportPhase.CLOSED,
    val kind: ReportKind = ReportKind.BUG,
    val title: String = "",
    val body: String = "",
    val error: ReportResult? = null,
    // 截图附件（至多一张）与"图未能载入"的失败标记。
    // [attachment] 的 identity 参与幂等内容判断：同稿换图算另一份稿。
    val attachment: ReportImage? = null,
    val attachFailed: Boolean = false,
) {
    /** 模型实际提交的标题：去空白后为空时由正文推导。 */
    val effectiveTitle: String
        get() = title.trim().ifEmpty { ReportClient.deriveTitle(body) }

    /**
     * Requires EDITING, so send() ignores presses while SENDING; it checks effectiveTitle, not the
     * raw title.
     */
    val canSend: Boolean
        get() = phase == ReportPhase.EDITING &&
            ReportClient.validTitle(effectiveTitle) && ReportClient.validBody(body)

    /** 永不打印内容，只露相态。 */
    override fun toString(): String = "ReportState($phase)"
}
