/*
 * Defines two capture modes and stores the chosen one's value string under network_mode in the
 * user Preferences.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences

enum class NetworkMode(
    val value: String,
    val title: String,
    val explanation: String,
) {
    TUN(
        "tun",
        "TUN — весь трафик",
        "Перехватывает TCP и UDP. Нужны права администратора.",
    ),
    SYSTEM_PROXY(
        "system-proxy",
        "Системный прокси",
        "Без TUN. Только приложения, использующие прокси Windows. Игры, UDP и прочие приложения могут идти напрямую.",
    ),
    ;

    companion object {
        private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")

        /**
         * Defaults to TUN when nothing was saved.
         */
        fun restore(): NetworkMode =
            fromValue(prefs.get("network_mode", TUN.value))

        /**
         * An unknown stored string also falls back to TUN.
         */
        fun fromValue(value: String): NetworkMode =
            entries.firstOrNull { it.value == value } ?: TUN

        fun remember(mode: NetworkMode) {
            prefs.put("network_mode", mode.value)
        }
    }
}
