package com.example.v2raytunclone.desktop

import java.net.InetAddress

object SettingsScreen {
    /** This computer's name for invoices, from its host name. */
    val desktopDeviceName: String
        get() = (System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
            ?.takeIf { it.isNotBlank() } ?: "Компьютер"
}
