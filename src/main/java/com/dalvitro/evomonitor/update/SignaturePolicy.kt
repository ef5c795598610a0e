package com.dalvitro.evomonitor.update

/**
 * Regel für den Umgang mit Release-Signaturen.
 */
enum class SignaturePolicy {
    /**
     * Declaration order defines ordinal(), so reordering changes ordinal-based comparisons.
     */
    REQUIRED,

    WARN_IF_MISSING,
}
