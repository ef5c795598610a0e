package com.dalvitro.evomonitor.update

/** Ergebnis einer Update-Prüfung: Zustand und gegebenenfalls die neueste Version. */
data class UpdateCheck(
    val state: UpdateState,
    val latest: LatestVersion? = null,
) {
    /**
     * Die Version aus [latest], wenn der Zustand [UpdateState.NEWER_AVAILABLE] ist, sonst null.
     */
    val newerVersion: String? get() = if (state == UpdateState.NEWER_AVAILABLE) latest?.versionName else null

    /**
     * All unknown() results compare equal, because UpdateCheck is a data class and latest stays
     * null.
     */
    companion object {
        /**
         * Ergebnis mit unbekanntem Zustand und ohne Version.
         */
        fun unknown(): UpdateCheck = UpdateCheck(UpdateState.UNKNOWN)
    }
}
