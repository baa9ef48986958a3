/*
 * Saves and restores the server-selection mode as a string under connection_selection_mode, in the
 * same preferences node that Binding uses.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences

/**
 * Режим выбора сервера, сохраняется в настройках:
 * - [AUTO] — автоматический выбор;
 * - [MANUAL] — ручной выбор.
 */
enum class ConnectionSelectionMode(
    val value: String,
    val title: String,
) {
    AUTO(value = "auto", title = "Авто"),
    MANUAL(value = "manual", title = "Вручную")
    ;

    companion object {
        private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")

        /**
         * Null or unknown stored values fall back to AUTO.
         */
        fun fromValue(value: String?): ConnectionSelectionMode =
            entries.firstOrNull { it.value == value } ?: AUTO

        fun restore(): ConnectionSelectionMode =
            fromValue(prefs.get("connection_selection_mode", AUTO.value))

        fun remember(automatic: Boolean) {
            prefs.put("connection_selection_mode", if (automatic) AUTO.value else MANUAL.value)
        }
    }
}
