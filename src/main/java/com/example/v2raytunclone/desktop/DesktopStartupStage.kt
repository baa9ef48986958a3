package com.example.v2raytunclone.desktop

/** Maps core log lines to the startup stages shown by the desktop UI. */
fun desktopStartupStage(line: String): String? = when {
    // The first matching branch wins.
    line.startsWith("[READY]") -> "https"
    line.startsWith("[STARTUP] stage=carrier_") -> "channel"
    line.startsWith("[STARTUP] stage=routing_") -> "interface"
    line.startsWith("[STARTUP] stage=endpoint_") -> "network"
    line.startsWith("[STARTUP] stage=core_failed") -> "core"
    // The spaces around the stage name stop longer stage names from matching.
    line.contains("[TRACE]") && line.contains(" stage=room_dns ") -> "room"
    line.contains("[TRACE]") && line.contains(" stage=naive_subscription ") -> "network"
    else -> null
}
