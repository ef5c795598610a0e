package com.dalvitro.evomonitor.report

import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 上报抽屉的状态机。它把三件事钉死：
 *
 * - **门控** 跟着 [available]：不可用时根本不开。
 * - **重复点击被吞**：SENDING 期间 [open]/[close]/[send] 一律不响应，
 *   回到 EDITING 照常可点。
 * - **客户端幂等**：同一份内容重试时沿用上一次的 idempotency key，内容一变就换新 key，
 *   只有 SENT 才消耗掉它。
 */
class ReportModel(
    private val client: ReportClient,
    private val scope: CoroutineScope,
    // client.send 与截图载入都是阻塞调用，在这个调度器上执行。
    private val io: CoroutineDispatcher,
    private val newKey: () -> String = { UUID.randomUUID().toString() },
) {
    /** 内容身份：幂等 key 按它判断是否沿用。 */
    private data class Content(val kind: ReportKind, val title: String, val body: String, val image: Int?)

    private val _state = MutableStateFlow(ReportState())
    val state: StateFlow<ReportState> = _state.asStateFlow()

    /** 当前能否上报。 */
    val available: Boolean
        get() = client.available

    // 上一份提交使用的 key 与它的内容。同一份内容重试 → 沿用；内容一变 → 换新；
    // SENT 后清空。null 即"下一次必然开新 key"。
    private var lastKey: String? = null
    // Always set and cleared together with lastKey.
    private var lastContent: Content? = null

    /** 打开抽屉并重置上一轮的残留（文字、结果）。重复点开即重置到空白编辑态。 */
    fun open(kind: ReportKind = ReportKind.BUG) {
        // Reopening while already EDITING discards the typed text and the attachment.
        if (!available || _state.value.phase == ReportPhase.SENDING) return
        _state.value = ReportState(phase = ReportPhase.EDITING, kind = kind)
    }

    fun setKind(kind: ReportKind) = edit { it.copy(kind = kind, error = null) }

    fun setTitle(value: String) = edit {
        // 超长输入在源头直接截断到上限。
        it.copy(title = value.take(ReportClient.TITLE_MAX), error = null)
    }

    fun setBody(value: String) = edit { it.copy(body = value.take(ReportClient.BODY_MAX), error = null) }

    /**
     * 载入一张截图。[load] 在 [io] 上执行。
     * 图回来时若已不在编辑态就静默丢弃；否则补进当前态，
     * 载入失败或图无效时保留原附件并亮失败态。
     */
    fun attach(load: () -> ReportImage?) {
        if (_state.value.phase != ReportPhase.EDITING) return
        scope.launch {
            // 任何载入异常都变成"失败态"落到界面上，不让未捕获异常打穿 scope。
            val image = withContext(io) { runCatching(load).getOrNull() }
                ?.takeIf(ReportImage::valid)
            // The phase is checked again because the drawer may have closed or started sending
            // while the image loaded. A failed load keeps any earlier attachment.
            _state.update { state ->
                if (state.phase != ReportPhase.EDITING) {
                    state
                } else {
                    state.copy(
                        error = null,
                        attachment = image ?: state.attachment,
                        attachFailed = image == null,
                    )
                }
            }
        }
    }

    fun removeAttachment() = edit { it.copy(attachment = null, attachFailed = false, error = null) }

    /** 关抽屉。发送中不响应。 */
    fun close() {
        if (_state.value.phase == ReportPhase.SENDING) return
        _state.value = ReportState()
    }

    fun send() {
        val current = _state.value
        if (!current.canSend) return

        // 内容与上一份相同且已有 key 时沿用它，否则生成新 key 并记下这份内容。
        val content = Content(current.kind, current.effectiveTitle, current.body.trim(), current.attachment?.identity)
        // Identity uses the trimmed body and the effective title, so a body of "fix " and one of
        // "fix" retry under the same key. A changed kind, title, body or image identity draws a
        // new key.
        val key = if (content == lastContent) lastKey ?: newKey().also { lastKey = it; lastContent = content }
        else newKey().also { lastKey = it; lastContent = content }

        // 只有 CAS 成功的一次才进入 SENDING——两次快速点击只放行一个请求。
        // 若状态在读取后已被改动，CAS 失败，本次放弃。
        if (!_state.compareAndSet(current, current.copy(phase = ReportPhase.SENDING, error = null))) return

        scope.launch {
            // client.send 是阻塞调用，切到 io 上执行。
            val result = withContext(io) {
                // This is the attachment captured when send was accepted. Edits are ignored while
                // SENDING, so it matches the screen.
                runCatching {
                    client.send(
                        content.kind,
                        content.title,
                        content.body,
                        key,
                        current.attachment,
                    )
                }.getOrDefault(ReportResult.UNAVAILABLE)
            }
            // Success replaces the whole state with a blank DONE state and drops the key. Any
            // other result returns to EDITING with the input kept and the reason in error; an
            // exception the client lets through counts as UNAVAILABLE, so SENDING always ends.
            _state.update { state ->
                if (result == ReportResult.SENT) {
                    lastKey = null
                    lastContent = null
                    ReportState(phase = ReportPhase.DONE, kind = content.kind)
                } else {
                    state.copy(phase = ReportPhase.EDITING, error = result)
                }
            }
        }
    }

    /** 只在 EDITING 相内改，其他相态下的输入被忽略。 */
    private fun edit(f: (ReportState) -> ReportState) {
        _state.update {
            if (it.phase == ReportPhase.EDITING) {
                f(it)
            } else {
                it
            }
        }
    }
}
