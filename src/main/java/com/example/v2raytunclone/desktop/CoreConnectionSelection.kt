/*
 * Chooses core launch arguments from a selection. It tries auto mode first, then a saved link,
 * then a named server, and returns null for anything else.
 */
package com.example.v2raytunclone.desktop

import java.net.URI

// Builds the core's command-line arguments; null means the selection cannot be launched.
object CoreConnectionSelection {
    fun arguments(
        name: String,
        kind: String,
        auto: Boolean,
        mode: String,
        link: String,
        capabilities: CoreCapabilities
    ): List<String>? = when {
        // Auto mode ignores name, kind, link and the given mode.
        auto -> listOf("-mode", "auto", "-auto")
        link.isNotBlank() -> {
            val saved = listOf("-mode", mode, "-link", link)
            if (link.startsWith("olcrtc://") || link.startsWith("vk://") || isXhttpTlsLink(link)) saved else null
        }
        name.isNotBlank() -> {
            // NaïveProxy is only offered when the core reports support for it.
            if (kind !in setOf("xhttp", "jitsi", "naive", "wl")) null
            else if (kind == "naive" && !capabilities.naive) null
            else listOf("-mode", mode, "-name", name, "-kind", kind)
        }
        else -> null
    }

    private fun isXhttpTlsLink(link: String): Boolean {
        // A link that cannot be parsed counts as not matching rather than throwing.
        val uri = runCatching { URI(link) }.getOrNull() ?: return false
        if (!uri.scheme.equals("vless", ignoreCase = true) || uri.userInfo.isNullOrBlank() || uri.host.isNullOrBlank()) {
            return false
        }
        // The first occurrence of each query key wins.
        val query = linkedMapOf<String, String>()
        (uri.rawQuery ?: "").split('&').forEach { pair ->
            val key = pair.substringBefore('=', "").lowercase()
            // Keys and values are lowercased, so "Type=XHTTP&security=TLS" matches. A pair without
            // '=' has an empty key and is skipped.
            if (key.isNotBlank() && key !in query) query[key] = pair.substringAfter('=', "").lowercase()
        }
        return (query["type"] == "xhttp" || query["type"] == "splithttp") && query["security"] == "tls"
    }

}
