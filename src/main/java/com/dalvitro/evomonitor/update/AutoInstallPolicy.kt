package com.dalvitro.evomonitor.update

/**
 * Pure decision for "auto install on foreground": install a
 * freshly downloaded version that has not already been handed to the system
 * installer, and only when the app is in the foreground.
 */
object AutoInstallPolicy {
    /**
     * A null alreadyAsked lets any ready version through. After that, a version fires once, until
     * a different version string becomes ready.
     */
    fun shouldInstall(
        autoInstall: Boolean,
        foreground: Boolean,
        readyVersion: String?,
        alreadyAsked: String?,
    ): Boolean =
        autoInstall &&
            foreground &&
            readyVersion != null &&
            readyVersion != alreadyAsked
}
