package com.dalvitro.evomonitor.auth

/** Tehničko auth stanje. */
enum class AuthState { SIGNED_OUT, STARTING, SIGNED_IN, PENDING_APPROVAL }
