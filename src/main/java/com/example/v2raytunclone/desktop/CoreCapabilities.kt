/*
 * Turns the core's short capability record into flags. It tries the schema 2 pattern before schema
 * 1 and returns null for any other text.
 */
package com.example.v2raytunclone.desktop

/** Schemas 1 and 2 are accepted; the record must match one of them exactly. */
data class CoreCapabilities(
    val trustTunnel: Boolean = false,
    val naive: Boolean = false
) {
    companion object {
        fun parse(raw: String): CoreCapabilities? {
            // Input over 256 characters is rejected before either regex runs.
            if (raw.length > 256) return null
            CORE_CAPABILITIES_V2.matchEntire(raw)?.let {
                return CoreCapabilities(naive = it.groupValues[1] == "true")
            }
            val match = CORE_CAPABILITIES_V1.matchEntire(raw) ?: return null
            return CoreCapabilities(
                trustTunnel = match.groupValues[1] == "true"
            )
        }
    }
}

private val CORE_CAPABILITIES_V1 = Regex(
    """\s*\{\s*"schema"\s*:\s*1\s*,\s*"trusttunnel"\s*:\s*(true|false)\s*}\s*"""
)
/**
 * Schema 2 matches only when trusttunnel is false, so a schema 2 record never sets trustTunnel.
 */
private val CORE_CAPABILITIES_V2 = Regex(
    """\s*\{\s*"schema"\s*:\s*2\s*,\s*"trusttunnel"\s*:\s*false\s*,\s*"naive"\s*:\s*(true|false)\s*}\s*"""
)
