package com.dalvitro.evomonitor.connection

/**
 * The chip the hub shows. `null` from [ConnectionSnapshot.label] means "show nothing".
 */
enum class ConnectionLabel { CONNECTING, RECONNECTING, OFFLINE, CONNECTED }
