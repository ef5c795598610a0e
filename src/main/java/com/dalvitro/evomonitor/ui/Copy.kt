/*
 * Turns app data into the text the Compose screens show, and every piece of that text comes from a
 * string resource. Plain labels are composable getters, so they can only be read inside a
 * composable function. Each enum mapping has two halves: a plain `...Res` function that picks the
 * resource id and can be called anywhere, and a composable wrapper that resolves that id. Text
 * that carries values reads a template resource and passes it to fill together with name/value
 * pairs. Timestamps first go through formatTime, which uses the shared TIME formatter, and the
 * object holds no mutable state.
 */
package com.dalvitro.evomonitor.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvitro.evomonitor.R
import com.dalvitro.evomonitor.api.Connection
import com.dalvitro.evomonitor.api.EventState
import com.dalvitro.evomonitor.api.TargetState
import com.dalvitro.evomonitor.auth.AuthNotice
import com.dalvitro.evomonitor.report.ReportResult
import com.dalvitro.evomonitor.update.UpdateFailure
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * 사용자에게 보이는 말은 이 객체를 통해서 만든다.
 *
 * 인자가 없는 글은 문자열 리소스를 그대로 읽고, 결과 값은 `...Res` 함수가 리소스 id 로 바꾼다.
 * `Instant.toString()` 은 [formatTime] 이 사람이 읽는 시각으로 고치고, `{이름}` 자리표시자는
 * [fill] 이 이름으로 채운다.
 */
object Copy {
  /**
   * Group 1 captures the text between one pair of braces that has no brace inside it. In "{a{b}}"
   * only "{b}" matches, and "{}" matches with an empty name. For "Hi {name}" the group is "name".
   */
  private val PLACEHOLDER = Regex("""\{([^{}]*)\}""")

  // ── 로그인 · 계정 ───────────────────────────────────────────────────────────
  val APP_TITLE: String @Composable get() = stringResource(R.string.app_name)
  /**
   * Each getter calls stringResource when it is read and caches nothing. So the text follows
   * whatever resources the composition currently sees, and each read must happen during
   * composition.
   */
  val LOGIN_TITLE: String @Composable get() = stringResource(R.string.common_login_title)
  val LOGIN_SUBTITLE: String @Composable get() = stringResource(R.string.login_subtitle)
  val LOGIN_BUTTON: String @Composable get() = stringResource(R.string.common_login_button)
  val LOGIN_WORKING: String @Composable get() = stringResource(R.string.common_login_working)
  val LOGIN_ENV_PERSONAL: String @Composable get() = stringResource(R.string.common_login_envPersonal)
  val LOGIN_ENV_ORG: String @Composable get() = stringResource(R.string.common_login_envOrg)
  val LOGIN_ENV_DEV: String @Composable get() = stringResource(R.string.common_login_envDev)

  val ACCOUNT_PERSONAL: String @Composable get() = stringResource(R.string.common_account_personal)
  val ACCOUNT_ORGANIZATION: String @Composable get() = stringResource(R.string.common_account_organization)
  val ACCOUNT_LABEL_NAME: String @Composable get() = stringResource(R.string.common_settings_account_name)
  val ACCOUNT_LABEL_LOGIN_ID: String @Composable get() = stringResource(R.string.common_settings_account_loginId)
  val ACCOUNT_LABEL_EMAIL: String @Composable get() = stringResource(R.string.common_settings_account_email)
  val ACCOUNT_LABEL_ORG: String @Composable get() = stringResource(R.string.common_settings_account_org)

  /**
   * loginNoticeRes maps AuthNotice.SESSION_ENDED to this same resource, so both paths show
   * identical text.
   */
  val SESSION_EXPIRED: String @Composable get() = stringResource(R.string.session_expired)

  // ── 설정 · 업데이트 ────────────────────────────────────────────────────────
  val SETTINGS_VERSION_NAME: String @Composable get() = stringResource(R.string.settings_versionName)
  /**
   * versionCode uses this same resource as a template and fills `{versionCode}`. This getter
   * returns the resource text with no filling done.
   */
  val SETTINGS_VERSION_CODE: String @Composable get() = stringResource(R.string.settings_versionCode)

  val UPDATE_SECTION: String @Composable get() = stringResource(R.string.update_sectionTitle)
  val UPDATE_CHECKING: String @Composable get() = stringResource(R.string.update_checking)
  val UPDATE_LATEST: String @Composable get() = stringResource(R.string.update_latest)
  /**
   * updateAvailable reads this same resource and fills `{버전}` with a version. Read through this
   * getter, the text is returned exactly as stored.
   */
  val UPDATE_AVAILABLE: String @Composable get() = stringResource(R.string.update_available)
  val UPDATE_CHECK_FAILED: String @Composable get() = stringResource(R.string.update_checkFailed)
  val UPDATE_RECHECK: String @Composable get() = stringResource(R.string.update_recheck)
  val UPDATE_CHECK: String @Composable get() = stringResource(R.string.update_check)
  val UPDATE_INSTALL: String @Composable get() = stringResource(R.string.update_install)
  val UPDATE_INSTALL_RESTART: String @Composable get() = stringResource(R.string.update_installRestart)
  val UPDATE_DOWNLOADING: String @Composable get() = stringResource(R.string.update_downloading)
  /**
   * downloadFailed uses this resource as its template and fills `{이유}` with the reason text. This
   * getter returns the template unfilled.
   */
  val UPDATE_DOWNLOAD_FAILED: String @Composable get() = stringResource(R.string.update_downloadFailed)
  val UPDATE_AUTO_DOWNLOAD: String @Composable get() = stringResource(R.string.update_autoDownload)
  val UPDATE_AUTO_INSTALL: String @Composable get() = stringResource(R.string.update_autoInstall)
  val UPDATE_NOTIFY: String @Composable get() = stringResource(R.string.update_notify)
  val UPDATE_READY: String @Composable get() = stringResource(R.string.update_ready)
  val UPDATE_CHANNEL: String @Composable get() = stringResource(R.string.update_channel)
  val AUTO_INSTALL_HINT: String @Composable get() = stringResource(R.string.settings_autoInstall_hint)
  val NOTIFY_HINT: String @Composable get() = stringResource(R.string.settings_systemNotification_hint)

  val ACCOUNT_SECTION: String @Composable get() = stringResource(R.string.account_sectionTitle)
  val ACCOUNT_LOGOUT: String @Composable get() = stringResource(R.string.account_logout)
  val ACCOUNT_SIGNING_OUT: String @Composable get() = stringResource(R.string.account_signingOut)
  val ACCOUNT_SIGNED_OUT: String @Composable get() = stringResource(R.string.account_signedOut)
  val ACCOUNT_SIGN_IN: String @Composable get() = stringResource(R.string.account_signIn)

  val APPROVAL_TITLE: String @Composable get() = stringResource(R.string.approval_title)
  val APPROVAL_HINT: String @Composable get() = stringResource(R.string.approval_hint)
  val APPROVAL_RECHECK: String @Composable get() = stringResource(R.string.approval_recheck)
  val APPROVAL_CHECKING: String @Composable get() = stringResource(R.string.approval_checking)

  // ── 탭과 데이터 화면 ────────────────────────────────────────────────────────
  val TAB_HOME: String @Composable get() = stringResource(R.string.tab_home)
  val TAB_EVENTS: String @Composable get() = stringResource(R.string.tab_events)
  val TAB_SETTINGS: String @Composable get() = stringResource(R.string.tab_settings)

  val CANCEL: String @Composable get() = stringResource(R.string.common_cancel)
  val LATER: String @Composable get() = stringResource(R.string.common_later)
  val BACK: String @Composable get() = stringResource(R.string.common_back)
  val LOADING: String @Composable get() = stringResource(R.string.common_loading)

  val LOAD_FAILED: String @Composable get() = stringResource(R.string.load_failed)
  val FORBIDDEN: String @Composable get() = stringResource(R.string.forbidden_title)
  val FORBIDDEN_HINT: String @Composable get() = stringResource(R.string.forbidden_hint)
  val NEED_LOGIN: String @Composable get() = stringResource(R.string.need_login)
  val NO_PEERS: String @Composable get() = stringResource(R.string.peers_none)
  val NO_COLLECTION: String @Composable get() = stringResource(R.string.collection_none)
  val THIS_SERVER: String @Composable get() = stringResource(R.string.server_this)

  val EVENTS_OPEN_ONLY: String @Composable get() = stringResource(R.string.events_openOnly)
  val EVENTS_ALL: String @Composable get() = stringResource(R.string.events_all)
  val EVENTS_EMPTY: String @Composable get() = stringResource(R.string.events_empty)
  val EVENTS_MORE: String @Composable get() = stringResource(R.string.events_more)

  val STALE: String @Composable get() = stringResource(R.string.collection_stale)
  val NOT_STALE: String @Composable get() = stringResource(R.string.collection_ok)
  val NEVER_OBSERVED: String @Composable get() = stringResource(R.string.observed_never)

  val DETAIL_METRICS: String @Composable get() = stringResource(R.string.detail_metrics)
  val DETAIL_NO_METRICS: String @Composable get() = stringResource(R.string.detail_noMetrics)
  val SERVER_LABEL: String @Composable get() = stringResource(R.string.server_label)
  val LAST_OBSERVED: String @Composable get() = stringResource(R.string.observed_last)
  val OPEN_EVENTS: String @Composable get() = stringResource(R.string.events_open)
  val COLLECTION: String @Composable get() = stringResource(R.string.collection_label)
  val STATE: String @Composable get() = stringResource(R.string.state_label)

  val ABOUT_READ_ONLY: String @Composable get() = stringResource(R.string.about_readOnly)
  val INSTALL_PROMPT_TITLE: String
    @Composable get() = stringResource(R.string.update_installPromptTitle)
  /**
   * installPromptBody fills `{버전}` in this same resource. The getter gives the stored text
   * untouched.
   */
  val INSTALL_PROMPT_BODY: String @Composable get() = stringResource(R.string.update_installPromptBody)

  // ── 설정 화면 · 로그아웃 · 지원 ───────────────────────────────────────────
  val SETTINGS_TITLE: String @Composable get() = stringResource(R.string.common_settings_title)
  val SETTINGS_BACK: String @Composable get() = stringResource(R.string.common_settings_back)
  val UPDATE_CHECK_NOW: String @Composable get() = stringResource(R.string.common_update_check)

  val LOGOUT_CONFIRM_TITLE: String
    @Composable get() = stringResource(R.string.common_account_logout_confirm_title)
  val LOGOUT_CONFIRM_MESSAGE: String
    @Composable get() = stringResource(R.string.common_account_logout_confirm_message)
  val DIALOG_CANCEL: String
    @Composable get() = stringResource(R.string.common_dialog_cancel)

  val SUPPORT_TITLE: String @Composable get() = stringResource(R.string.common_support_title)
  val SUPPORT_REPORT: String @Composable get() = stringResource(R.string.common_support_report)
  val FORM_TITLE: String @Composable get() = stringResource(R.string.common_support_form_title)
  val FORM_KIND: String @Composable get() = stringResource(R.string.common_support_form_kind)
  val FORM_KIND_BUG: String @Composable get() = stringResource(R.string.common_support_form_kind_bug)
  val FORM_KIND_SUGGESTION: String
    @Composable get() = stringResource(R.string.common_support_form_kind_suggestion)
  val FORM_MESSAGE: String @Composable get() = stringResource(R.string.common_support_form_message)
  val FORM_MESSAGE_HINT: String
    @Composable get() = stringResource(R.string.common_support_form_message_hint)
  val FORM_ATTACH: String @Composable get() = stringResource(R.string.common_support_form_attach)
  val FORM_AUTO_INFO: String @Composable get() = stringResource(R.string.common_support_form_autoInfo)
  val FORM_SEND: String @Composable get() = stringResource(R.string.common_support_form_send)
  val FORM_SENT: String @Composable get() = stringResource(R.string.common_support_form_sent)

  val ABOUT_TITLE: String @Composable get() = stringResource(R.string.common_about_title)
  val ABOUT_VERSION: String @Composable get() = stringResource(R.string.common_about_version)
  val ABOUT_LICENSES: String @Composable get() = stringResource(R.string.common_about_licenses)
  val ABOUT_PRIVACY: String @Composable get() = stringResource(R.string.common_about_privacy)

  val REPORT_ATTACH_REMOVE: String
    @Composable get() = stringResource(R.string.report_attachRemove)
  val REPORT_ATTACH_PREVIEW: String
    @Composable get() = stringResource(R.string.report_attachPreview)
  val REPORT_ATTACH_ERROR: String
    @Composable get() = stringResource(R.string.report_attachError)
  val REPORT_ATTACH_PRIVACY: String
    @Composable get() = stringResource(R.string.report_attachPrivacy)
  val REPORT_HINT: String @Composable get() = stringResource(R.string.report_hint)
  val PRIVACY_PENDING: String
    @Composable get() = stringResource(R.string.common_settings_about_privacyPending)

  val CONNECTION_CONNECTING: String
    @Composable get() = stringResource(R.string.common_connection_status_connecting)
  val CONNECTION_RECONNECTING: String
    @Composable get() = stringResource(R.string.common_connection_status_reconnecting)
  val CONNECTION_OFFLINE: String
    @Composable get() = stringResource(R.string.common_connection_status_offline)
  val CONNECTION_CONNECTED: String
    @Composable get() = stringResource(R.string.common_connection_status_connected)
  val ACCOUNT_UNKNOWN: String @Composable get() = stringResource(R.string.account_unknown)
  val REPORT_SENDING: String @Composable get() = stringResource(R.string.report_sending)
  val REPORT_CLOSE: String @Composable get() = stringResource(R.string.report_close)
  // ── 시작 화면 · 최근 변화 ─────────────────────────────────────────────
  val CHART_TITLE: String @Composable get() = stringResource(R.string.chart_title)
  val CHART_UPTIME_LABEL: String @Composable get() = stringResource(R.string.chart_uptimeLabel)
  val CHART_NO_RECORD: String @Composable get() = stringResource(R.string.chart_noRecord)
  val CHART_GAPS: String @Composable get() = stringResource(R.string.chart_gaps)
  val CHART_FAILED: String @Composable get() = stringResource(R.string.chart_failed)
  val CHART_NO_SERIES: String @Composable get() = stringResource(R.string.chart_noSeries)

  /** 구간 이름의 리소스 id. */
  fun rangeRes(r: SeriesRange): Int = when (r) {
    // This `when` has no else branch. A new SeriesRange constant therefore stops this expression
    // from compiling until it is mapped here.
    SeriesRange.DAY  -> R.string.chart_range24h
    SeriesRange.WEEK -> R.string.chart_range7d
  }

  /**
   * Resolves the id from rangeRes. uptimeSummary uses this as the `{period}` value.
   */
  @Composable fun range(r: SeriesRange): String = stringResource(rangeRes(r))

  /** 구간의 응답 비율 요약. 비율이 없으면 기간만 담은 글을 쓴다. */
  @Composable
  fun uptimeSummary(r: SeriesRange, percent: Double?): String {
    // uptimeText chooses the template. When it yields null, the "none" template is used and only
    // `{period}` is supplied. Otherwise the summary template gets both `{period}` and `{value}`.
    val value = uptimeText(percent)
    return if (value == null) fill(stringResource(R.string.chart_uptimeNone), "period" to range(r))
    else fill(stringResource(R.string.chart_uptimeSummary), "period" to range(r), "value" to value)
  }

  /** 지표의 마지막 상태와 끊긴 횟수. 마지막 상태가 없으면 MISSING 으로 본다. */
  @Composable
  fun stripSummary(metric: String, latest: StripKind?, downCount: Int): String =
    fill(stringResource(R.string.chart_stripSummary),
      "metric" to metric,
      "state" to stringResource((latest ?: StripKind.MISSING).label),
      "count" to downCount.toString())

  /**
   * The level string is inserted exactly as given, with no lookup or translation.
   */
  @Composable
  fun levelSummary(metric: String, level: String): String =
    fill(stringResource(R.string.chart_levelSummary), "metric" to metric, "level" to level)

  /**
   * Only `{metric}` is supplied. Any other placeholder in this template stays in the output as
   * literal braces.
   */
  @Composable
  fun emptySeries(metric: String): String =
    fill(stringResource(R.string.chart_emptySeries), "metric" to metric)

  /**
   * The levels are joined with " · ", so ["low", "high"] becomes "low · high". An empty list still
   * supplies the key with an empty value, so `{level}` is replaced by nothing rather than left in
   * place.
   */
  @Composable fun levelsLine(levels: List<String>): String =
    fill(stringResource(R.string.chart_levels), "level" to levels.joinToString(" · "))

  /**
   * The value string is inserted verbatim, so any formatting must be done by the caller.
   */
  @Composable fun latestValue(value: String): String =
    fill(stringResource(R.string.chart_latest), "value" to value)

  // ── 단어들 ──────────────────────────────────────────────────────────────
  fun connectionRes(c: Connection) = when (c) {
    // Each of these three functions returns an Int id and has no else branch. A new constant in
    // Connection, TargetState or EventState must be added to its `when` before the code compiles.
    Connection.CONNECTED -> R.string.conn_connected
    Connection.NO_CONNECTION -> R.string.conn_none
    Connection.AUTH_FAILED -> R.string.conn_authFailed
    Connection.BAD_RESPONSE -> R.string.conn_badResponse
    Connection.UNKNOWN -> R.string.conn_unknown
  }

  fun targetStateRes(s: TargetState) = when (s) {
    TargetState.NORMAL -> R.string.state_normal
    TargetState.ATTENTION -> R.string.state_attention
    TargetState.DANGER -> R.string.state_danger
    TargetState.UNKNOWN -> R.string.state_unknown
  }

  fun eventStateRes(s: EventState) = when (s) {
    EventState.OPEN -> R.string.event_open
    EventState.MERGED -> R.string.event_merged
    EventState.RESOLVED -> R.string.event_resolved
    EventState.UNKNOWN -> R.string.event_unknown
  }

  /**
   * These composable wrappers only resolve the ids above. Code outside composition should call the
   * `...Res` functions and resolve the id itself.
   */
  @Composable fun connection(c: Connection): String = stringResource(connectionRes(c))
  @Composable fun targetState(s: TargetState): String = stringResource(targetStateRes(s))
  @Composable fun eventState(s: EventState): String = stringResource(eventStateRes(s))

  // ── 수치가 끼는 것들 ────────────────────────────────────────────────────
  @Composable fun severity(level: Int): String =
    fill(stringResource(R.string.event_severity), "level" to level.toString())

  /**
   * The count is written with Int.toString, so 3 becomes "3". The same template serves every
   * count.
   */
  @Composable fun occurrences(count: Int): String =
    fill(stringResource(R.string.event_occurrences), "count" to count.toString())

  /**
   * Only null selects the "never" text. A non-null string that fails to parse still takes the "at"
   * template, and timeText puts the time_unknown text into `{time}`.
   */
  @Composable fun lastOk(time: String?): String =
    if (time == null) stringResource(R.string.lastOk_never)
    else fill(stringResource(R.string.lastOk_at), "time" to timeText(time))

  // ── 로그인 안내 ─────────────────────────────────────────────────────────
  @Composable fun loginNotice(n: AuthNotice): String? =
    loginNoticeRes(n)?.let { stringResource(it) }

  /**
   * NONE is the only notice with no text. In that case loginNotice returns null without reading
   * any resource.
   */
  fun loginNoticeRes(n: AuthNotice): Int? = when (n) {
    AuthNotice.NONE               -> null
    AuthNotice.NOT_CONFIGURED     -> R.string.common_login_noRealm
    AuthNotice.SERVER_UNAVAILABLE -> R.string.common_login_error_unreachable
    AuthNotice.ERROR_RETURN       -> R.string.common_login_error_generic
    AuthNotice.CANCELLED          -> R.string.common_login_error_cancelled
    AuthNotice.SESSION_ENDED      -> R.string.session_expired
    AuthNotice.STILL_PENDING      -> R.string.approval_stillPending
    AuthNotice.RECHECK_FAILED     -> R.string.approval_recheckFailed
  }

  // ── 업데이트 ────────────────────────────────────────────────────────────
  @Composable fun updateAvailable(version: String): String =
    fill(stringResource(R.string.update_available), "버전" to version)

  /** 설치 확인 창의 본문. */
  @Composable fun installPromptBody(version: String): String =
    fill(stringResource(R.string.update_installPromptBody), "버전" to version)

  /**
   * This function and updateCurrent both fill the key "v". versionName and versionCode fill keys
   * named after themselves, so each template must use its own function's key.
   */
  @Composable fun settingsVersion(version: String): String =
    fill(stringResource(R.string.common_settings_version), "v" to version)

  /** 현재 버전을 담은 글. */
  @Composable fun updateCurrent(version: String): String =
    fill(stringResource(R.string.common_update_current), "v" to version)

  /**
   * The name is inserted as given. Only a `{versionName}` placeholder in the template is replaced.
   */
  @Composable fun versionName(name: String): String =
    fill(stringResource(R.string.settings_versionName), "versionName" to name)

  /**
   * The code is written with Int.toString, so 42 becomes "42".
   */
  @Composable fun versionCode(code: Int): String =
    fill(stringResource(R.string.settings_versionCode), "versionCode" to code.toString())

  /** 업데이트를 받지 못한 이유의 리소스 id. */
  fun failureRes(reason: UpdateFailure): Int = when (reason) {
    // Several reasons share one text here: both hash cases map to failure_hash and both signature
    // cases map to failure_signature. The shown text cannot tell those pairs apart, so any code
    // that needs the exact cause must keep the enum value.
    UpdateFailure.NETWORK -> R.string.failure_network
    UpdateFailure.NO_HASH, UpdateFailure.HASH_MISMATCH -> R.string.failure_hash
    UpdateFailure.NO_SIGNATURE, UpdateFailure.BAD_SIGNATURE -> R.string.failure_signature
    UpdateFailure.TOO_LARGE -> R.string.failure_tooLarge
    UpdateFailure.STORAGE -> R.string.failure_storage
    UpdateFailure.INSTALL_PERMISSION -> R.string.failure_installPermission
    UpdateFailure.LAUNCH -> R.string.failure_launch
  }

  /**
   * Two lookups run in order. The reason's own text is resolved first, and then it is placed into
   * `{이유}` of the download-failed template.
   */
  @Composable fun downloadFailed(reason: UpdateFailure): String =
    fill(stringResource(R.string.update_downloadFailed), "이유" to stringResource(failureRes(reason)))

  /** 보고 전송 결과의 오류 글 id. 보냈으면 null 이다. */
  fun reportErrorRes(r: ReportResult): Int? = when (r) {
    // SENT is the only result with no error text. UNAVAILABLE reuses the generic support-form
    // failure text rather than a report-specific one.
    ReportResult.SENT         -> null
    ReportResult.NEED_LOGIN   -> R.string.report_errorNeedLogin
    ReportResult.FORBIDDEN    -> R.string.report_errorForbidden
    ReportResult.RATE_LIMITED -> R.string.report_errorRateLimited
    ReportResult.REJECTED     -> R.string.report_errorRejected
    ReportResult.UNAVAILABLE  -> R.string.common_support_form_failed
  }

  /** ISO-8601 을 사람이 읽는 분 단위로. 파싱이 안 되면 "알 수 없음" 을 보인다. */
  @Composable fun timeText(iso: String?): String = formatTime(iso) ?: stringResource(R.string.time_unknown)

  /**
   * This function is not composable, so it can run outside composition, and it returns null
   * instead of a fallback text. The zone defaults to the device zone, and tests can pass a fixed
   * zone to get stable output. Seconds and fractions are dropped by the pattern, not rounded, so
   * 12:34:59 prints as 12:34.
   */
  fun formatTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
    // A null input returns null before any parsing happens, and timeText then shows the
    // unknown-time text.
    iso ?: return null
    return try {
      // Instant carries no calendar fields, so formatting it with a pattern that has no zone would
      // throw. withZone supplies the zone needed to compute year, month, day, hour and minute.
      // DateTimeFormatter is immutable, so this call builds a new formatter and TIME itself stays
      // unchanged.
      TIME.withZone(zone).format(Instant.parse(iso))
    } catch (e: DateTimeParseException) {
      // Only parse failures become null here. Any other exception from parsing or formatting is
      // not caught and reaches the caller.
      null
    }
  }

  /** `{이름}` 을 이름에 맞는 값으로 채운다. 값이 없는 이름은 지우지 않고 그대로 둔다. */
  fun fill(template: String, vararg values: Pair<String, String>): String {
    // When a name appears more than once, toMap keeps the last pair. So fill("{a}-{a}", "a" to
    // "1", "a" to "2") gives "2-2".
    val env = values.toMap()
    // A name with no value keeps its whole match, braces included. For example, fill("{v} of {x}",
    // "v" to "1.2") gives "1.2 of {x}". Inserted values are not scanned again, so a value that
    // contains "{x}" stays as literal text.
    return PLACEHOLDER.replace(template) { env[it.groupValues[1]] ?: it.value }
  }

  /**
   * Uses a 24-hour clock with minute precision and fixed-width numbers, so a time shows as "HH:mm"
   * after the date. It is one shared instance that formatTime adjusts per call through withZone.
   */
  private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
}
