/*
 * Reads stored account values: two keys from the user Preferences node and the invite token from
 * the saved link. Blank stored values count as absent.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences

/** Account secrets this computer holds, read from the app's Preferences node. */
internal object SecretStore {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")

    data class Storage(val identityKey: String?)

    fun loadStorage(): Storage? = prefs.get("identity_key", null)?.takeIf { it.isNotBlank() }?.let { Storage(it) }

    fun loadDeviceKey(): String? = prefs.get("device_key", null)?.takeIf { it.isNotBlank() }

    /** The token of the panel subscription link that linking saved; null when the computer is not linked. */
    fun loadInvite(): String? =
        Binding.savedSubLink().takeIf { it.startsWith("${Binding.PANEL}/api/sub/") }
            ?.removePrefix("${Binding.PANEL}/api/sub/")
            ?.takeIf { it.isNotBlank() }
}
