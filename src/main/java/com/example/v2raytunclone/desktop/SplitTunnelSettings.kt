/*
 * Stores one split config as JSON in user preferences; save rejects invalid configs, and load
 * returns the default "off" config when nothing is stored but throws if stored text fails parsing.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences

internal object SplitTunnelSettings {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")

    fun load(): SplitConfig = prefs.get("split_tunnel_v1", SplitConfig().json())
        .let(SplitConfig::parse)
        ?: error("Правила разделения повреждены. Пересохраните их в настройках.")

    fun save(config: SplitConfig) {
        require(config.valid())
        prefs.put("split_tunnel_v1", config.json())
    }
}
