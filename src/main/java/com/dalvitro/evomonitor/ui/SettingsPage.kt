/*
 * Draws the Settings tab in Compose: a header with a back button over one of three pages held in
 * saveable state. The main page asks SettingsLayout.sections for the order. The update section is
 * included when the update model's UI state is not Hidden, and support is included when a report
 * model is given. Each section is then rendered by its enum value. The update and report sections
 * collect their models' flows and send user actions back to those models, and the form's enabled
 * states follow the report phase. Log-out goes through LogoutConfirm, whose asking flow decides
 * whether the confirmation dialog is shown.
 */
package com.dalvitro.evomonitor.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvitro.evomonitor.report.ReportImage
import com.dalvitro.evomonitor.report.ReportKind
import com.dalvitro.evomonitor.report.ReportModel
import com.dalvitro.evomonitor.report.ReportPhase
import com.dalvitro.evomonitor.report.ReportState
import com.dalvitro.evomonitor.update.UpdateModel
import com.dalvitro.evomonitor.update.UpdateUi

/** Экраны внутри вкладки настроек. */
private enum class SettingsPage { MAIN, VERSION, LICENSES }

/**
 * The Settings tab: the sections of [SettingsLayout.sections] on the main page, plus the version
 * and licenses pages. The back button returns home from the main page and to the main page from
 * the others. Log-out waits for [LogoutConfirm].
 */
@Composable
fun SettingsScreen(
    version: String,
    versionCode: Int,
    profile: AccountProfile,
    onLogout: () -> Unit,
    reportModel: ReportModel?,
    update: UpdateModel,
    onBack: () -> Unit,
    privacyUrl: String?,
) {
    // Enums are Serializable, so rememberSaveable keeps the open page across configuration
    // changes. It starts at MAIN.
    var page by rememberSaveable { mutableStateOf(SettingsPage.MAIN) }
    // Collected here, rather than only inside UpdateSection, because it also decides whether the
    // update section appears at all.
    val updateUi by update.ui.collectAsState()
    // remember has no key, so this LogoutConfirm keeps the onLogout passed on first composition.
    val confirm = remember { LogoutConfirm(onLogout) }
    // While this is true, the AlertDialog below the column is shown.
    val asking by confirm.asking.collectAsState()
    // The whole page scrolls as one column, so long pages such as the licenses list or an open
    // report form stay reachable.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // On MAIN the button leaves the tab through onBack. On the version or licenses page it
            // returns to MAIN, and its label changes to match.
            TextButton(
                onClick = { if (page == SettingsPage.MAIN) onBack() else page = SettingsPage.MAIN },
                modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("settings-back"),
            ) { Text(if (page == SettingsPage.MAIN) Copy.BACK else Copy.SETTINGS_BACK) }
            Text(
                text = Copy.SETTINGS_TITLE,
                modifier = Modifier.semantics { heading() }.testTag("settings-title"),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        when (page) {
            // hasAppSettings is fixed to false here. With updateUi Hidden and no reportModel, the
            // list is [ACCOUNT, INFO, LOGOUT].
            SettingsPage.MAIN -> SettingsLayout.sections(
                hasAppSettings = false,
                hasUpdate = updateUi != UpdateUi.Hidden,
                hasSupport = reportModel != null,
            ).forEach { section ->
                when (section) {
                    // Each section draws its own card, and the column's cardGap spaces them.
                    SettingsSection.ACCOUNT -> AccountSection(profile)
                    // hasAppSettings is false, so this section never appears.
                    SettingsSection.APP -> Unit
                    // The already collected updateUi is passed down, so the section does not
                    // collect the flow a second time.
                    SettingsSection.UPDATE -> UpdateSection(update, updateUi, version)
                    // hasSupport is reportModel != null, so whenever SUPPORT is listed the let
                    // runs. It only unwraps the nullable model.
                    SettingsSection.SUPPORT -> reportModel?.let { SupportSection(it) }
                    // The callback sets page, so the version and licenses rows switch this
                    // screen's page instead of navigating elsewhere.
                    SettingsSection.INFO -> InfoSection(privacyUrl) { page = it }
                    // The button calls confirm.request rather than onLogout. onLogout was handed
                    // to LogoutConfirm, and the dialog below acts on its asking state.
                    SettingsSection.LOGOUT -> OutlinedButton(
                        onClick = confirm::request,
                        modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTarget)
                            .testTag("settings-logout"),
                        shape = buttonShape,
                    ) { Text(Copy.ACCOUNT_LOGOUT) }
                }
            }
            // A read-only page showing the version name and code passed in by the caller.
            SettingsPage.VERSION -> SectionCard(Copy.ABOUT_VERSION, "settings-page-version") {
                Text(Copy.versionName(version), Modifier.testTag("settings-version-name"))
                Text(Copy.versionCode(versionCode), Modifier.testTag("settings-version-code"))
                Text(Copy.ABOUT_READ_ONLY, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each entry of Licenses is listed with its name, then its artifact and license on two
            // smaller lines.
            SettingsPage.LICENSES -> SectionCard(Copy.ABOUT_LICENSES, "settings-page-licenses") {
                Licenses.entries.forEach { entry ->
                    Column {
                        Text(entry.name, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = "${entry.artifact}\n${entry.license}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
    // Shown over the page, whichever page is open, while LogoutConfirm reports asking.
    if (asking) {
        AlertDialog(
            // Tapping outside or back resolves to the default choice, which is cancel.
            onDismissRequest = {
                when (confirm.defaultChoice) {
                    // Cancel closes the dialog without logging out. The CONFIRM branch would log
                    // out on a tap outside instead.
                    DialogChoice.CANCEL -> confirm.dismiss()
                    DialogChoice.CONFIRM -> confirm.confirm()
                }
            },
            confirmButton = {
                TextButton(onClick = confirm::confirm, modifier = Modifier.testTag("logout-confirm")) {
                    Text(Copy.ACCOUNT_LOGOUT)
                }
            },
            dismissButton = {
                TextButton(onClick = confirm::dismiss, modifier = Modifier.testTag("logout-cancel")) {
                    Text(Copy.DIALOG_CANCEL)
                }
            },
            title = { Text(Copy.LOGOUT_CONFIRM_TITLE) },
            text = { Text(Copy.LOGOUT_CONFIRM_MESSAGE) },
        )
    }
}

/** An outlined card with a heading [title] over [content]. */
@Composable
private fun SectionCard(title: String, tag: String, content: @Composable ColumnScope.() -> Unit) {
    // The test tag goes on the card, so each section or page can be found by its tag.
    AppCard(modifier = Modifier.fillMaxWidth().testTag(tag)) {
        Column(
            modifier = Modifier.padding(Dimens.cardPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
        ) {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            // content runs inside the padded column, so cardGap spacing also applies between the
            // heading and the section's items.
            content()
        }
    }
}

/** The account fields in [AccountLayout.FIELDS] order; a missing value reads as unknown. */
@Composable
private fun AccountSection(profile: AccountProfile) {
    // The rows follow the order of AccountLayout.FIELDS, which json() also exports under
    // account.fields.
    SectionCard(Copy.ACCOUNT_SECTION, "settings-account") {
        // A field name not matched below draws nothing. The avatar is also left out when the
        // profile has no initial.
        AccountLayout.FIELDS.forEach { field ->
            when (field) {
                "avatar" -> profile.initial?.let { initial ->
                    Box(
                        modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primaryContainer)
                            .testTag("settings-account-avatar"),
                        contentAlignment = Alignment.Center,
                    ) { Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer) }
                }
                "name" -> AccountRow(Copy.ACCOUNT_LABEL_NAME, profile.name, field)
                "loginId" -> AccountRow(Copy.ACCOUNT_LABEL_LOGIN_ID, profile.username, field)
                "email" -> AccountRow(Copy.ACCOUNT_LABEL_EMAIL, profile.email, field)
                "org" -> AccountRow(Copy.ACCOUNT_LABEL_ORG, profile.badge, field)
            }
        }
    }
}

@Composable
private fun AccountRow(label: String, value: String?, field: String) {
    Column {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // A null value reads as ACCOUNT_UNKNOWN. The test tag carries the field name, such as
        // settings-account-email.
        Text(text = value ?: Copy.ACCOUNT_UNKNOWN, modifier = Modifier.testTag("settings-account-$field"))
    }
}

/** The current version, the check state with its action, and the three update switches. */
@Composable
private fun UpdateSection(update: UpdateModel, ui: UpdateUi, version: String) {
    // Each switch below reflects its own flow. Flipping one calls the matching setter and
    // recomposes once the flow emits the new value.
    val enabled by update.enabled.collectAsState()
    val autoInstall by update.autoInstall.collectAsState()
    val notify by update.notify.collectAsState()
    SectionCard(Copy.UPDATE_SECTION, "settings-update") {
        Text(Copy.updateCurrent(version))
        // Hidden and Idle show no status line. Hidden does not reach here in practice, because the
        // section is left out when the state is Hidden.
        val status = when (ui) {
            UpdateUi.Hidden, UpdateUi.Idle -> null
            UpdateUi.Checking -> Copy.UPDATE_CHECKING
            UpdateUi.Latest -> Copy.UPDATE_LATEST
            is UpdateUi.Available -> Copy.updateAvailable(ui.version)
            UpdateUi.Downloading -> Copy.UPDATE_DOWNLOADING
            is UpdateUi.Failed -> Copy.downloadFailed(ui.reason)
            UpdateUi.CheckFailed -> Copy.UPDATE_CHECK_FAILED
        }
        // A polite live region lets screen readers announce status changes, for example from
        // Checking to Latest, without interrupting.
        status?.let {
            Text(
                text = it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("settings-update-status"),
            )
        }
        // Checking and Downloading offer no action, so a running job cannot be started twice.
        val action = when (ui) {
            is UpdateUi.Available -> Copy.UPDATE_INSTALL
            UpdateUi.Idle -> Copy.UPDATE_CHECK
            // Latest, CheckFailed and Failed all offer a recheck. Checking, Downloading and Hidden
            // fall through to null and get no button.
            UpdateUi.Latest, UpdateUi.CheckFailed, is UpdateUi.Failed -> Copy.UPDATE_RECHECK
            else -> null
        }
        action?.let {
            // The click installs the version offered by the Available state it was composed with,
            // and otherwise starts a check. The test tag follows the same test.
            Button(
                onClick = { if (ui is UpdateUi.Available) update.install(ui.version) else update.check() },
                modifier = Modifier.heightIn(min = Dimens.minTarget).testTag(
                    if (ui is UpdateUi.Available) "settings-update-install" else "settings-update-check",
                ),
                shape = buttonShape,
            ) { Text(it) }
        }
        // The auto-download switch is bound to the model's enabled flow and setEnabled. It has no
        // hint line.
        SwitchRow(Copy.UPDATE_AUTO_DOWNLOAD, null, enabled, update::setEnabled, "settings-auto-download")
        SwitchRow(Copy.UPDATE_AUTO_INSTALL, Copy.AUTO_INSTALL_HINT, autoInstall, update::setAutoInstall, "settings-auto-install")
        SwitchRow(Copy.UPDATE_NOTIFY, Copy.NOTIFY_HINT, notify, update::setNotify, "settings-notify")
    }
}

/** A whole-row switch, so the label and the switch are one touch target. */
@Composable
private fun SwitchRow(label: String, hint: String?, checked: Boolean, onChange: (Boolean) -> Unit, tag: String) {
    // toggleable makes the whole row the touch target with the Switch role. onChange receives the
    // inverted value, so a tap on a checked row passes false.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTarget)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch leaves, so long hints wrap instead of
        // pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(label)
            hint?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
        // onCheckedChange is null, so the switch only shows the state. Taps go to the row, and one
        // tap toggles once.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The report button while the form is closed, otherwise the form itself. */
@Composable
private fun SupportSection(model: ReportModel) {
    // Each state emission recomposes the card, so phase changes swap between the button and the
    // form.
    val state by model.state.collectAsState()
    SectionCard(Copy.SUPPORT_TITLE, "settings-support") {
        // Only CLOSED shows the hint and the report button. Every other phase shows the form.
        if (state.phase == ReportPhase.CLOSED) {
            Text(Copy.REPORT_HINT, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedButton(
                onClick = { model.open() },
                modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("settings-report"),
                shape = buttonShape,
            ) { Text(Copy.SUPPORT_REPORT) }
        } else {
            // ReportForm is an extension on ColumnScope, so its items share the card column's
            // spacing.
            ReportForm(model, state)
        }
    }
}

/**
 * The bug-report form. Inputs follow [ReportModel]'s rules: it ignores them outside EDITING and
 * decides [ReportState.canSend]. A picked file is read on the model's dispatcher; a null type, an
 * unreadable file or a non-JPEG fails [ReportImage.valid] and shows the attach error.
 */
@Composable
private fun ColumnScope.ReportForm(model: ReportModel, state: ReportState) {
    // The resolver is captured at composition and used later inside the picker callback.
    val resolver = LocalContext.current.contentResolver
    // GetContent returns a null uri when the picker is cancelled, and then nothing is attached.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The lambda passed to attach returns null when the stream cannot be opened. The use
            // block closes the stream after readBytes.
            model.attach {
                // A null MIME type becomes an empty string through orEmpty, which
                // ReportImage.valid then rejects as the doc above states.
                resolver.openInputStream(it)?.use { input -> ReportImage(resolver.getType(it).orEmpty(), input.readBytes()) }
            }
        }
    }
    // Once sent, only the sent message and the close button remain.
    if (state.phase == ReportPhase.DONE) {
        Text(
            text = Copy.FORM_SENT,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }.testTag("report-sent"),
        )
    } else {
        // editing disables the text fields and the attachment buttons in any other phase. The
        // chips get no enabled flag and stay clickable.
        val editing = state.phase == ReportPhase.EDITING
        Text(Copy.FORM_KIND, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip's selected state comes from state.kind, so a tap shows only after the model
            // updates kind.
            FilterChip(
                selected = state.kind == ReportKind.BUG,
                onClick = { model.setKind(ReportKind.BUG) },
                label = { Text(Copy.FORM_KIND_BUG) },
                modifier = Modifier.testTag("report-kind-bug"),
            )
            FilterChip(
                selected = state.kind == ReportKind.IMPROVEMENT,
                onClick = { model.setKind(ReportKind.IMPROVEMENT) },
                label = { Text(Copy.FORM_KIND_SUGGESTION) },
                modifier = Modifier.testTag("report-kind-suggestion"),
            )
        }
        // The fields show the model's title and body and write every change back through its
        // setters. The model decides whether a change is taken.
        OutlinedTextField(
            value = state.title,
            onValueChange = model::setTitle,
            modifier = Modifier.fillMaxWidth().testTag("report-title"),
            enabled = editing,
            label = { Text(Copy.FORM_TITLE) },
            singleLine = true,
        )
        // minLines keeps the body field at least four lines tall, even while it is empty.
        OutlinedTextField(
            value = state.body,
            onValueChange = model::setBody,
            modifier = Modifier.fillMaxWidth().testTag("report-body"),
            enabled = editing,
            label = { Text(Copy.FORM_MESSAGE) },
            placeholder = { Text(Copy.FORM_MESSAGE_HINT) },
            minLines = 4,
        )
        // With an attachment there is a preview label and a remove button. Without one there is
        // the attach button, so at most one image shows.
        if (state.attachment != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Copy.REPORT_ATTACH_PREVIEW, modifier = Modifier.weight(1f).testTag("report-attach-preview"))
                TextButton(
                    onClick = model::removeAttachment,
                    modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("report-attach-remove"),
                    enabled = editing,
                ) { Text(Copy.REPORT_ATTACH_REMOVE) }
            }
        } else {
            // ReportImage.JPEG is passed to GetContent as the MIME type filter for the picker.
            OutlinedButton(
                onClick = { picker.launch(ReportImage.JPEG) },
                modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("report-attach"),
                enabled = editing,
                shape = buttonShape,
            ) { Text(Copy.FORM_ATTACH) }
        }
        // An assertive live region announces a failed attach at once.
        if (state.attachFailed) {
            Text(
                text = Copy.REPORT_ATTACH_ERROR,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }
                    .testTag("report-attach-error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The privacy note and the auto-info note share one text, split by a newline.
        Text(
            text = "${Copy.REPORT_ATTACH_PRIVACY}\n${Copy.FORM_AUTO_INFO}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Copy.reportErrorRes maps the error to a string resource. A null at either step shows no
        // error line.
        state.error?.let(Copy::reportErrorRes)?.let {
            Text(
                text = stringResource(it),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }
                    .testTag("report-error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // state.canSend alone decides whether sending is enabled. The model sets it, and this
        // screen does not check the fields itself.
        Button(
            onClick = model::send,
            modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTarget).testTag("report-send"),
            enabled = state.canSend,
            shape = buttonShape,
        ) {
            // During SENDING the label changes to REPORT_SENDING, and the polite live region
            // announces that change.
            Text(
                text = if (state.phase == ReportPhase.SENDING) Copy.REPORT_SENDING else Copy.FORM_SEND,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
    // Closing is refused while sending, so the button waits for the result.
    TextButton(
        onClick = model::close,
        modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("report-close"),
        enabled = state.phase != ReportPhase.SENDING,
    ) { Text(Copy.REPORT_CLOSE) }
}

/** Version and licenses open their pages; the privacy link opens in the browser or reads "pending". */
@Composable
private fun InfoSection(privacyUrl: String?, onPage: (SettingsPage) -> Unit) {
    // The uri handler is read during composition, because composition locals cannot be read inside
    // the click lambda.
    val uriHandler = LocalUriHandler.current
    SectionCard(Copy.ABOUT_TITLE, "settings-about") {
        LinkRow(Copy.ABOUT_VERSION, "settings-version") { onPage(SettingsPage.VERSION) }
        LinkRow(Copy.ABOUT_LICENSES, "settings-licenses") { onPage(SettingsPage.LICENSES) }
        // PrivacyLink.url turns a blank or non-https link into null, which leads here to plain,
        // non-clickable pending text.
        if (privacyUrl != null) {
            // runCatching keeps an exception from openUri, such as no app able to open the link,
            // from reaching the UI.
            LinkRow(Copy.ABOUT_PRIVACY, "settings-privacy") { runCatching { uriHandler.openUri(privacyUrl) } }
        } else {
            Text(
                text = "${Copy.ABOUT_PRIVACY} (${Copy.PRIVACY_PENDING})",
                modifier = Modifier.testTag("settings-privacy-pending"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun LinkRow(label: String, tag: String, onClick: () -> Unit) {
    // The whole full-width row is clickable with the Button role, and its height is at least
    // Dimens.minTarget.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.minTarget)
            .clickable(role = Role.Button, onClick = onClick).testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) { Text(label, color = MaterialTheme.colorScheme.primary) }
}
