/*
 * Caches one subscription's parsed locations in locations.json beside the log file, keyed by a
 * SHA-256 fingerprint of the link. save overwrites the whole file, so only the latest subscription
 * is kept. load returns entries only for the same link and only within seven days, and clear
 * removes the file. Every failure is swallowed, and a failed load gives an empty list.
 */
package com.example.v2raytunclone.desktop

import java.io.File
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/** Сохранённый парсинг подписки. */
object LocationCache {
    internal var file = File(CoreLog.file.parentFile, "locations.json")
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * Hex SHA-256 of the trimmed link, so leading or trailing whitespace does not change the key.
     */
    private fun fingerprint(subLink: String): String =
        MessageDigest.getInstance("SHA-256").digest(subLink.trim().toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun save(subLink: String, locations: List<Core.Location>) {
        if (subLink.isBlank() || locations.isEmpty()) return
        runCatching {
            val array = JSONArray()
            locations.forEach { l ->
                array.put(
                    JSONObject()
                        .put("index", l.index)
                        .put("title", l.title)
                        .put("ping", l.ping)
                        .put("kind", l.kind),
                )
            }
            file.writeText(
                JSONObject()
                    .put("sub", fingerprint(subLink))
                    .put("saved", System.currentTimeMillis())
                    .put("latency_schema", 2)
                    .put("locations", array)
                    .toString(),
            )
        }
    }

    fun load(subLink: String): List<Core.Location> {
        if (subLink.isBlank() || !file.isFile) return emptyList()
        return runCatching {
            val root = JSONObject(file.readText())
            if (root.optString("sub") != fingerprint(subLink)) return emptyList()
            if (System.currentTimeMillis() - root.optLong("saved") > MAX_AGE_MS) return emptyList()
            val array = root.optJSONArray("locations") ?: return emptyList()
            (0 until array.length()).mapNotNull { i ->
                val node = array.getJSONObject(i)
                // An entry with no title is dropped instead of failing the whole load.
                val title = node.optString("title").ifBlank { return@mapNotNull null }
                Core.Location(
                    index = node.optInt("index"),
                    title = title,
                    ping = if (node.optString("kind") == "awg" && root.optInt("latency_schema", 1) < 2) -3
                    else node.optInt("ping", -1),
                    kind = node.optString("kind"),
                )
            }
        }.getOrElse { emptyList() }
    }

    fun clear() {
        runCatching { file.delete() }
    }
}
