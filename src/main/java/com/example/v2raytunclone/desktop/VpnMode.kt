/*
 * Defines the three VPN modes, the location kinds each one lists, and whether each mode is
 * available for the core's capabilities. It also stores the chosen mode and the auto-selection
 * flag in user preferences. A missing or unknown stored mode restores as WEBRTC.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences

enum class VpnMode(val preferenceValue: String, val title: String) {
    XHTTP("xhttp", "VLESS · XHTTP"),
    NAIVE("naive", "Naive"),
    WEBRTC("webrtc", "WebRTC"),
    ;

    /**
     * WEBRTC lists locations of kind "jitsi", not "webrtc".
     */
    fun shows(location: Core.Location) = when (this) {
        XHTTP -> location.kind == "xhttp"
        NAIVE -> location.kind == "naive"
        WEBRTC -> location.kind == "jitsi"
    }

    /**
     * Only NAIVE depends on capabilities; the other modes are always available.
     */
    fun isAvailable(capabilities: CoreCapabilities) = when (this) {
        NAIVE -> capabilities.naive
        WEBRTC, XHTTP -> true
    }

    companion object {
        private const val KEY = "vpn_mode"
        private const val AUTO_KEY = "auto_selection_v1"
        private val prefs: Preferences = Preferences.userRoot().node("online/realityvpn/desktop")

        fun restore(): VpnMode {
            val saved = prefs.get(KEY, WEBRTC.preferenceValue)
            return entries.firstOrNull { it.preferenceValue == saved } ?: WEBRTC
        }

        /**
         * This does not depend on the mode: "wl" locations are offered even though no mode lists
         * them, and unknown kinds are never offered.
         */
        fun isOfferedLocation(location: Core.Location, capabilities: CoreCapabilities) =
            when (location.kind) {
                "wl" -> true
                "jitsi" -> true
                "naive" -> capabilities.naive
                "xhttp" -> true
                else -> false
            }

        fun remember(mode: VpnMode) {
            prefs.put(KEY, mode.preferenceValue)
        }

        fun restoreAuto(): Boolean {
            // Until AUTO_KEY has been written, the answer comes from ConnectionSelectionMode's
            // stored choice. After that the stored boolean decides, and an unparseable value reads
            // as true.
            prefs.get(AUTO_KEY, null) ?: return ConnectionSelectionMode.restore() == ConnectionSelectionMode.AUTO
            return prefs.getBoolean(AUTO_KEY, true)
        }

        /**
         * Both stores are written, so the old store agrees with the new flag.
         */
        fun rememberAuto(enabled: Boolean) {
            prefs.putBoolean(AUTO_KEY, enabled)
            ConnectionSelectionMode.remember(enabled)
        }
    }
}
