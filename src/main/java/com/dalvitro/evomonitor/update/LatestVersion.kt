package com.dalvitro.evomonitor.update

/** Neueste Release-Version + ihr Android-versionCode. */
data class LatestVersion(val version: String, val versionCode: Int)
