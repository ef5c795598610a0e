package com.dalvitro.evomonitor.update

/**
 * The user-visible state of the "check for updates" control. A closed union so a caller
 * handles all of it.
 */
sealed interface UpdateUi {
    /** The update control is not shown. */
    data object Hidden : UpdateUi

    /** Nothing checked yet. */
    data object Idle : UpdateUi

    /**
     * A check is running; it carries no data, so every Checking value is equal.
     */
    data object Checking : UpdateUi

    /** The running build is current. */
    data object Latest : UpdateUi

    /** A newer version is offered. */
    data class Available(val version: String) : UpdateUi

    /**
     * A download is running; unlike Available, it does not hold the version being fetched.
     */
    data object Downloading : UpdateUi

    /** The update failed for the given reason. */
    data class Failed(val reason: UpdateFailure) : UpdateUi

    /** The update check itself failed. */
    data object CheckFailed : UpdateUi
}
