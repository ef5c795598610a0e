package com.dalvitro.evomonitor.auth

/** Outcome of judging a discovery document against the configured issuer. */
sealed interface DiscoveryResult {
    data class Accepted(val discovery: OidcDiscovery) : DiscoveryResult
    data class Rejected(val reason: DiscoveryRejection) : DiscoveryResult
}

/** Why a discovery document was refused. */
enum class DiscoveryRejection {
    /** The document names another issuer. */
    ISSUER_MISMATCH,
    /** `S256` is not in `code_challenge_methods_supported`. */
    PKCE_S256_UNSUPPORTED,
    /** Undecodable, or without the issuer, authorization or token endpoint. */
    BAD_DOCUMENT,
    /** An endpoint is not an absolute https URL. */
    INSECURE_ENDPOINT,
}
