package com.dalvitro.evomonitor.ui

import com.dalvitro.evomonitor.api.Federated
import com.dalvitro.evomonitor.api.Overview

/**
 * Home-tab state.
 */
data class HomeState(
    val federated: Federated? = null,
    val overview: Overview? = null,
    val loaded: Boolean = false,
    val failed: Boolean = false,
    val loading: Boolean = false
)
