package com.dalvitro.evomonitor.api

import kotlinx.serialization.Serializable

/** Serialized form of the federated response. */
@Serializable
public class FederatedWire(
    public val generatedAt: String,
    public val peers: List<PeerWire>,
)
