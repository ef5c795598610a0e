/*
 * A fixed catalog of license entries: each pairs a display name with a group:artifact coordinate
 * and a license string, and every entry here cites the shared APACHE text.
 */
package com.dalvitro.evomonitor.ui

object Licenses {
    /**
     * Every entry below shares this string, so changing it relabels all of them at once.
     */
    const val APACHE = "Apache License 2.0"
    // Shared group id of the Firebase artifacts.
    private const val FB_GROUP = "com.google.firebase"

    /**
     * Built once when the object initializes and kept in the listed order; the two Firebase
     * coordinates expand FB_GROUP, e.g. com.google.firebase:firebase-bom.
     */
    val entries: List<LicenseEntry> = listOf(
        LicenseEntry("Jetpack Compose", "androidx.compose:compose-bom", APACHE),
        LicenseEntry("Jetpack Compose UI", "androidx.compose.ui:ui", APACHE),
        LicenseEntry("Jetpack Compose Material 3", "androidx.compose.material3:material3", APACHE),
        LicenseEntry("Activity Compose", "androidx.activity:activity-compose", APACHE),
        LicenseEntry("AndroidX Core KTX", "androidx.core:core-ktx", APACHE),
        LicenseEntry("AndroidX Lifecycle Runtime Compose","androidx.lifecycle:lifecycle-runtime-compose", APACHE),
        LicenseEntry("AndroidX Fragment", "androidx.fragment:fragment", APACHE),
        LicenseEntry("Kotlin Coroutines", "org.jetbrains.kotlinx:kotlinx-coroutines-android", APACHE),
        LicenseEntry("Kotlin Serialization JSON","org.jetbrains.kotlinx:kotlinx-serialization-json", APACHE),
        LicenseEntry("Firebase Android SDK BoM", "$FB_GROUP:firebase-bom", APACHE),
        LicenseEntry("Firebase Cloud Messaging", "$FB_GROUP:firebase-messaging", APACHE)
    )
}
