@file:JvmName("DevUpdateFeatureKt")

package com.dalvitro.evomonitor.update

import androidx.activity.ComponentActivity

/**
 * Creates the development implementation of the update [UpdateFeature],
 * bound to the hosting [activity] (it needs the Activity context for the
 * install and notification permission flows).
 */
fun createUpdateFeature(activity: ComponentActivity): UpdateFeature = DevUpdateFeature(activity)
