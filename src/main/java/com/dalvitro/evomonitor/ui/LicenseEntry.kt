package com.dalvitro.evomonitor.ui

/** One open-source component the build ships, with its license. */
class LicenseEntry(val name: String, val artifact: String, val license: String)
