package com.dalvitro.evomonitor.auth

/** Odabrani login profil. */
enum class AuthProfile { ORGANIZATION, PERSONAL }
