/*
 * Holds a split-tunnelling rule (a mode plus a list of program paths), serializes it to JSON,
 * checks it against format and size limits, and turns it into command-line arguments. parse
 * applies the same limits through valid, so stored text is accepted only if a newly built config
 * with those values would pass too.
 */
package com.example.v2raytunclone.desktop

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

internal data class SplitConfig(
    val mode: String = "off",
    val apps: List<String> = emptyList(),
) {
    fun json(): String = JSONObject()
        .put("mode", mode)
        .put("apps", JSONArray(apps))
        .toString()

    /**
     * Mode "off" may have an empty list, but "include" and "exclude" need at least one path; the
     * JSON is capped both by character count and by UTF-8 byte count.
     */
    fun valid(): Boolean = mode in setOf("off", "include", "exclude") &&
        apps.size <= 32 && (mode == "off" || apps.isNotEmpty()) && apps.all { validApp(it) } &&
        json().length <= 7000 &&
        json().toByteArray(Charsets.UTF_8).size <= 8192

    /**
     * Returns nothing when off; otherwise requires TUN mode and passes the JSON as unpadded
     * URL-safe Base64 in a single flag/value pair.
     */
    fun arguments(network: NetworkMode): List<String> {
        require(valid()) { "Проверьте список программ для разделения" }
        if (mode == "off") return emptyList()
        require(network == NetworkMode.TUN) { "Разделение программ требует режима TUN" }
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(json().toByteArray())
        return listOf("-split-config-b64", encoded)
    }

    companion object {
        /**
         * Malformed JSON, a missing key, a non-string entry or a failed limit yields null instead
         * of throwing; the length is checked before parsing and the app count before mapping.
         */
        fun parse(raw: String): SplitConfig? = runCatching {
            require(raw.length <= 7000)
            val source = JSONObject(raw)
            val rawApps = source.getJSONArray("apps")
            require(rawApps.length() <= 32)
            val config = SplitConfig(
                mode = source.getString("mode"),
                apps = (0 until rawApps.length()).map { rawApps.getString(it) },
            )
            config.takeIf { it.valid() }
        }.getOrNull()

        // Accepts only absolute Windows .exe paths without control/wildcard characters or dot segments.
        fun validApp(path: String) = path.length in 7..512 &&
            path.toByteArray().size <= 512 &&
            path.matches(Regex("^[A-Za-z]:[\\\\/].*\\.exe$", RegexOption.IGNORE_CASE)) &&
            path.none { it in "\u0000\r\n*?\"" } &&
            path.split('\\', '/').none { it == ".." || it == "." }
    }
}
