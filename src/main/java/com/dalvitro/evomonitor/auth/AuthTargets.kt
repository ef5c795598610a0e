package com.dalvitro.evomonitor.auth

/** Dohvat targeta po profilu; null ako konfiguracija nije ispravna. */
interface AuthTargets {
    fun targetFor(profile: AuthProfile): AuthTarget?
}
