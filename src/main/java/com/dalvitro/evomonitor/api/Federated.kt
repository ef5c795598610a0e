package com.dalvitro.evomonitor.api

/** Typed counterpart of [FederatedWire], holding [Peer]s. */
public data class Federated(
    val generatedAt: String,
    val peers: List<Peer>,
)
