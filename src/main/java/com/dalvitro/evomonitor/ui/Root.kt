/*
 * Picks the app's top-level screen from the auth state that graph.auth publishes, and re-renders
 * whenever that state or its notice changes. Signed-in users get a lifecycle-bound sync loop, an
 * install prompt, a connection bar, the content for the current tab and a bottom tab bar. Every
 * other state shows either the pending-approval screen or the login screen, and each of these
 * clears the monitor when it first appears. The tab choice, the login profile choice and the
 * monitor's access and detail flows together decide which content is shown.
 */
package com.dalvitro.evomonitor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.dalvitro.evomonitor.AppGraph
import com.dalvitro.evomonitor.R
import com.dalvitro.evomonitor.auth.AuthNotice
import com.dalvitro.evomonitor.auth.AuthProfile
import com.dalvitro.evomonitor.auth.AuthState
import com.dalvitro.evomonitor.update.InstallPromptPolicy
import com.dalvitro.evomonitor.update.UpdateModel

/**
 * One minute, in milliseconds.
 */
const val REFRESH_INTERVAL_MS = 60_000L

/**
 * Root composable, and the only caller of Signed in this file. The auth flows are collected here,
 * so each change in auth state or notice recomposes the whole tree below.
 */
@Composable
fun MonitorRoot(
    graph: AppGraph,
    update: UpdateModel,
    versionName: String,
    versionCode: Int,
    devBuild: Boolean = false,
) {
    val auth by graph.auth.state.collectAsState()
    val notice by graph.auth.notice.collectAsState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only SIGNED_IN and PENDING_APPROVAL get their own screens. STARTING and any other state
        // fall through to the login screen, which is told whether sign-in is under way.
        when (auth) {
            AuthState.SIGNED_IN -> Signed(graph, update, versionName, versionCode)
            AuthState.PENDING_APPROVAL -> {
                // Collected only inside this branch, so the checking flag is observed only while
                // approval is pending.
                val checking by graph.auth.checking.collectAsState()
                PendingApprovalScreen(
                    checking = checking,
                    notice = notice,
                    onRecheck = graph.auth::recheck,
                    onLogout = graph.auth::signOut,
                )
                // LaunchedEffect(Unit) runs once each time this branch enters composition, so
                // returning here from the signed-in state resets the monitor again. Data from the
                // previous session does not survive into the approval screen.
                LaunchedEffect(Unit) { graph.monitor.reset() }
            }
            else -> {
                // Same entry rule as the pending branch. The monitor is reset once each time the
                // login screen appears.
                LoginScreen(
                    starting = auth == AuthState.STARTING,
                    notice = notice,
                    devBuild = devBuild,
                    versionName = versionName,
                    privacyUrlFor = graph::privacyUrlFor,
                    onStart = { profile -> graph.auth.start(profile) },
                    onCancel = graph.auth::cancel,
                )
                LaunchedEffect(Unit) { graph.monitor.reset() }
            }
        }
    }
}

/**
 * Stateless screen that waits for an account to be approved. It shows a title, a hint, an optional
 * error notice and a progress line, with a recheck button and a logout button.
 */
@Composable
fun PendingApprovalScreen(
    checking: Boolean,
    notice: AuthNotice,
    onRecheck: () -> Unit,
    onLogout: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap, Alignment.CenterVertically),
    ) {
        Text(
            text = Copy.APPROVAL_TITLE,
            modifier = Modifier.testTag("approval-title"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(text = Copy.APPROVAL_HINT)
        // loginNotice returns null when there is nothing to say, and then no notice row is
        // composed. The assertive live region makes accessibility services announce a new notice
        // immediately.
        Copy.loginNotice(notice)?.let { msg ->
            Text(
                text = msg,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }
                    .testTag("approval-notice"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        if (checking) {
            Text(
                text = Copy.APPROVAL_CHECKING,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // Disabled while checking is true, so no second recheck can be started until the current
        // one finishes.
        Button(
            onClick = onRecheck,
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = Dimens.minTarget).testTag("approval-recheck"),
            enabled = !checking,
            shape = buttonShape,
        ) { Text(Copy.APPROVAL_RECHECK) }
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = Dimens.minTarget).testTag("approval-logout"),
            shape = buttonShape,
        ) { Text(Copy.ACCOUNT_LOGOUT) }
    }
}

/**
 * Login card for choosing an auth profile and starting sign-in. The selected profile also decides
 * which privacy link is shown under the button.
 */
@Composable
fun LoginScreen(
    starting: Boolean,
    notice: AuthNotice,
    devBuild: Boolean,
    versionName: String,
    privacyUrlFor: (AuthProfile) -> String?,
    onStart: (AuthProfile) -> Unit,
    onCancel: () -> Unit,
) {
    // rememberSaveable keeps the chosen profile across configuration changes and process
    // recreation, starting from PERSONAL.
    var selected by rememberSaveable { mutableStateOf(AuthProfile.PERSONAL) }
    // Read into a local first so the semantics lambda below captures a plain String.
    val loginTitle = Copy.LOGIN_TITLE
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(Dimens.screenPadding),
        contentAlignment = Alignment.Center,
    ) {
        AppCard(
            modifier = Modifier.fillMaxWidth().widthIn(max = LoginLayout.CARD_WIDTH_DP.dp)
                .semantics { paneTitle = loginTitle }
                .testTag("login-card"),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(Dimens.cardPadding),
                verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The launcher icon is rebuilt here from its background and foreground layers,
                // stacked in one Box and clipped to a circle.
                Box(
                    modifier = Modifier
                        .size(LoginLayout.LOGO_SIZE_DP.dp)
                        .clip(CircleShape)
                        .testTag("login-logo"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Both layers are decorative, so contentDescription is null and screen readers
                    // skip them.
                    Image(painter = painterResource(R.drawable.ic_launcher_background), contentDescription = null, modifier = Modifier.fillMaxSize())
                    Image(painter = painterResource(R.drawable.ic_launcher_foreground), contentDescription = null, modifier = Modifier.fillMaxSize())
                }
                Text(
                    text = Copy.APP_TITLE,
                    modifier = Modifier.testTag("login-title"),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = Copy.LOGIN_SUBTITLE,
                    modifier = Modifier.testTag("login-description"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip set depends on devBuild, so the chips can differ between build
                    // types.
                    LoginLayout.chips(devBuild).forEach { chip ->
                        val label = when (chip) {
                            LoginChip.PERSONAL -> Copy.LOGIN_ENV_PERSONAL
                            LoginChip.ORGANIZATION -> Copy.LOGIN_ENV_ORG
                            LoginChip.DEV -> Copy.LOGIN_ENV_DEV
                        }
                        // A chip's profile can be null. Such a chip is never drawn as selected,
                        // and tapping it changes nothing.
                        val profile = chip.profile
                        // Taps are ignored while starting, so the profile cannot change under a
                        // sign-in in progress. Example: with PERSONAL selected and starting false,
                        // tapping the ORGANIZATION chip (non-null profile) sets selected to that
                        // profile.
                        EnvChip(
                            label = label,
                            selected = profile != null && selected == profile,
                            onClick = { profile?.takeIf { !starting }?.let { selected = it } },
                            modifier = Modifier.testTag("login-chip-${chip.name.lowercase()}"),
                        )
                    }
                }
                Copy.loginNotice(notice)?.let { msg ->
                    Text(
                        text = msg,
                        modifier = Modifier
                            .semantics { liveRegion = LiveRegionMode.Assertive }
                            .testTag("login-notice"),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Sends the profile selected at tap time. The button is disabled while starting,
                // so a second start cannot be sent from here.
                Button(
                    onClick = { onStart(selected) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = Dimens.minTarget)
                        .testTag("login-signin"),
                    enabled = !starting,
                    shape = buttonShape,
                ) {
                    // The polite live region announces the switch between the idle label and the
                    // working label without cutting off other speech.
                    Text(
                        text = if (starting) Copy.LOGIN_WORKING else Copy.LOGIN_BUTTON,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
                // A cancel action exists only while a sign-in is starting.
                if (starting) {
                    TextButton(
                        onClick = onCancel,
                        modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("login-cancel"),
                    ) { Text(Copy.CANCEL) }
                }
                // Computed again on every recomposition for the current profile, so changing the
                // chip can switch between the link and the pending label.
                val privacyUrl = privacyUrlFor(selected)
                Row(
                    modifier = Modifier.testTag("login-version"),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "${Copy.settingsVersion(versionName)} ·",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (privacyUrl != null) {
                        // runCatching drops any exception that openUri throws, so a link that
                        // fails to open leaves the screen as it is.
                        TextButton(
                            onClick = { runCatching { uriHandler.openUri(privacyUrl) } },
                            modifier = Modifier
                                .heightIn(min = Dimens.minTarget)
                                .testTag("login-privacy"),
                        ) { Text(Copy.ABOUT_PRIVACY) }
                    } else {
                        Text(
                            text = "${Copy.ABOUT_PRIVACY} (${Copy.PRIVACY_PENDING})",
                            modifier = Modifier.testTag("login-privacy-pending"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Signed-in shell. It holds the current tab, runs the sync loop and chooses what fills the content
 * area from the tab, the access state and any open detail.
 */
@Composable
private fun Signed(graph: AppGraph, update: UpdateModel, versionName: String, versionCode: Int) {
    // Saved across recreation, so the user returns to the same tab.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    val monitor = graph.monitor
    val access by monitor.access.collectAsState()
    val detail by monitor.detail.collectAsState()

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner. repeatOnLifecycle cancels the block when the lifecycle drops
    // below STARTED and runs it fresh when it is started again.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // One loop while the screen is at least started: SignedSync marks the update as started,
            // then the reconnect loop syncs the monitor every REFRESH_INTERVAL_MS and drives the bar.
            SignedSync(update, graph, monitor)()
        }
    }
    val connection by graph.connection.snapshot.collectAsState()
    // Keyed on tab, so this runs on every tab change. Events are fetched only on entering the
    // Events tab while they are not yet loaded, which leaves already-loaded events in place.
    LaunchedEffect(tab) {
        if (tab == Tab.EVENTS && !monitor.events.value.loaded) monitor.refreshEvents()
    }
    // Composed before any tab logic, so the update dialog can appear over any tab or gate screen.
    InstallPrompt(update)
    // Back closes the detail only while the detail is actually on screen. When access is not
    // READY, a gate screen hides the detail and Back is left to other handlers.
    if (detail != null && access == Access.READY) {
        BackHandler { monitor.closeDetail() }
    }
    // Both back handlers can be active at once, because choosing Settings does not close an open
    // detail. The settings handler is composed later and so takes precedence: Back goes to HOME
    // first, and the detail is shown again there.
    if (tab == Tab.SETTINGS) {
        BackHandler { tab = Tab.HOME }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        ConnectionBar(snapshot = connection)
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Box(
                modifier = Modifier.widthIn(max = Dimens.contentMaxWidth).fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The order matters here. Settings wins over the access gates, so logout and
                // version info stay reachable even when the session has expired or access is
                // forbidden. The gates in turn win over an open detail.
                if (tab == Tab.SETTINGS) {
                    SettingsScreen(
                        version = versionName,
                        versionCode = versionCode,
                        profile = remember { AccountClaims.parse(graph.tokens.load()?.accessToken) },
                        onLogout = graph.auth::signOut,
                        reportModel = graph.report.takeIf { it.available },
                        update = update,
                        onBack = { tab = Tab.HOME },
                        privacyUrl = remember { graph.privacyUrl() },
                    )
                } else if (access == Access.NEED_LOGIN) {
                    // The session-expired gate hands control back to auth through sessionEnded
                    // rather than signOut.
                    GateScreen(Copy.SESSION_EXPIRED, Copy.ACCOUNT_SIGN_IN, graph.auth::sessionEnded)
                } else if (access == Access.FORBIDDEN) {
                    GateScreen(
                        "${Copy.FORBIDDEN}\n${Copy.FORBIDDEN_HINT}",
                        Copy.ACCOUNT_LOGOUT,
                        graph.auth::signOut,
                    )
                } else if (detail != null) {
                    DetailScreen(monitor)
                } else when (tab) {
                    Tab.HOME -> HomeScreen(monitor)
                    Tab.EVENTS -> EventsScreen(monitor)
                    // Unreachable, because SETTINGS is handled above. The branch exists only so
                    // the when covers every Tab.
                    Tab.SETTINGS -> Unit
                }
            }
        }
        // Picking Home or Events closes any open detail. Picking Settings keeps it, so Back from
        // Settings (which sets HOME directly) returns to that detail.
        MonitorTabBar(tab = tab, onSelect = { tab = it; if (it != Tab.SETTINGS) monitor.closeDetail() })
    }
}

/**
 * One navigation item per Tab entry, in declaration order. Each test tag comes from the lowercased
 * name, so Tab.EVENTS gets "tab-events".
 */
@Composable
fun MonitorTabBar(tab: Tab, onSelect: (Tab) -> Unit) {
    NavigationBar {
        Tab.entries.forEach { entry ->
            NavigationBarItem(
                selected = tab == entry,
                onClick = { onSelect(entry) },
                icon = { Icon(painterResource(tabIcon(entry)), contentDescription = null) },
                label = {
                    Text(tabLabel(entry), fontWeight = if (tab == entry) FontWeight.Bold else FontWeight.Normal)
                },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = MaterialTheme.colorScheme.primary,
                    selectedIconColor = MaterialTheme.colorScheme.onPrimary,
                    selectedTextColor = MaterialTheme.colorScheme.onSurface,
                ),
                modifier = Modifier.testTag("tab-${entry.name.lowercase()}"),
            )
        }
    }
}

/**
 * An exhaustive when, so adding a Tab entry fails to compile until that entry has an icon.
 */
private fun tabIcon(tab: Tab) = when (tab) {
    Tab.HOME -> R.drawable.ic_tab_home
    Tab.EVENTS -> R.drawable.ic_tab_events
    Tab.SETTINGS -> R.drawable.ic_tab_settings
}

@Composable
private fun tabLabel(tab: Tab): String = when (tab) {
    Tab.HOME -> Copy.TAB_HOME
    Tab.EVENTS -> Copy.TAB_EVENTS
    Tab.SETTINGS -> Copy.TAB_SETTINGS
}

/**
 * Full-screen message with a single action, used for the session-expired and forbidden states. The
 * message is announced assertively when it appears.
 */
@Composable
fun GateScreen(message: String, actionLabel: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.cardGap, Alignment.CenterVertically),
    ) {
        Text(
            text = message,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive }
                .testTag("gate-message"),
            style = MaterialTheme.typography.titleMedium,
        )
        Button(
            onClick = onAction,
            modifier = Modifier.heightIn(min = Dimens.minTarget).testTag("gate-action"),
            shape = buttonShape,
        ) { Text(actionLabel) }
    }
}

/**
 * Shows the install dialog only when an update is ready and InstallPromptPolicy allows a prompt
 * given the enabled and asked states.
 */
@Composable
private fun InstallPrompt(update: UpdateModel) {
    val enabled by update.enabled.collectAsState()
    val ready by update.ready.collectAsState()
    val asked by update.asked.collectAsState()
    // With no ready update, or a policy answer of false, the function returns before composing
    // anything, so no dialog exists.
    val version = ready?.takeIf { InstallPromptPolicy.shouldPrompt(enabled, it, asked) }
        ?: return
    // Tapping outside the dialog and pressing Later both call dismissPrompt with the same version,
    // so they are handled the same way.
    AlertDialog(
        onDismissRequest = { update.dismissPrompt(version) },
        confirmButton = {
            TextButton(onClick = { update.install(version) }) {
                Text(Copy.UPDATE_INSTALL)
            }
        },
        dismissButton = {
            TextButton(onClick = { update.dismissPrompt(version) }) {
                Text(Copy.LATER)
            }
        },
        title = { Text(Copy.INSTALL_PROMPT_TITLE) },
        text = { Text(Copy.installPromptBody(version)) },
    )
}
