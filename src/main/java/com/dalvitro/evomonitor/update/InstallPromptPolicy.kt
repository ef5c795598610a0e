package com.dalvitro.evomonitor.update

/**
 * Decides when the app may raise the system "install this update" prompt.
 *
 * On Android the actual install is a package-installer step that needs an
 * explicit user confirmation, so the app surfaces that prompt once per
 * downloaded version instead of installing silently.
 */
object InstallPromptPolicy {
    /**
     * True when a prompt should be shown: the feature is enabled, a newer
     * version has been downloaded (`readyVersion` non-null), and we have not
     * already prompted for this exact version.
     */
    fun shouldPrompt(
        enabled: Boolean,
        readyVersion: String?,
        alreadyAsked: String?,
    ): Boolean = enabled && readyVersion != null && readyVersion != alreadyAsked
}
