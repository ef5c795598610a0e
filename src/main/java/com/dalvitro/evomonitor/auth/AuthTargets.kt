package com.dalvitro.evomonitor.auth

/** Dohvat targeta po profilu. */
interface AuthTargets {
    fun targetFor(profile: AuthProfile): AuthTarget
}
