/*
 * Keeps per-subscription favourite locations in Preferences and filters and sorts location rows
 * for display. Locations and subscriptions are keyed by lowercase hex SHA-256 digests, and load
 * and save accept only strings of that shape.
 */
package com.example.v2raytunclone.desktop

import java.security.MessageDigest
import java.util.prefs.Preferences

/** Локальные закладки и представление списка локаций. */
object LocationBrowser {
    internal var prefs = Preferences.userRoot().node("online/realityvpn/desktop/location-browser")

    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Стабильный id для сохранения закладок. */
    fun id(row: Core.Location): String = digest("${row.kind}\u0000${row.title}")

    fun key(subscription: String): String = digest(subscription.trim())

    /**
     * A missing key yields "", which splits to one empty entry that the filter drops, giving an
     * empty set.
     */
    fun load(subscription: String): Set<String> =
        prefs.get(key(subscription), "")
            .split(',')
            .filter { it.matches(Regex("[0-9a-f]{64}")) }
            .toSet()

    fun save(subscription: String, ids: Set<String>) {
        // The 100 ids kept are the first in sorted order, not the most recently added.
        prefs.put(key(subscription), ids.filter { it.matches(Regex("[0-9a-f]{64}")) }.sorted().take(100).joinToString(","))
    }

    fun rows(rows: List<Core.Location>, query: String, favorites: Set<String>, onlyFavorites: Boolean, order: LocationOrder): List<Core.Location> {
        val needle = query.trim().lowercase()
        val filtered = rows.filter { row ->
            (!onlyFavorites || id(row) in favorites) &&
                (needle.isEmpty() || row.title.lowercase().contains(needle))
        }
        return when (order) {
            LocationOrder.ORIGINAL -> filtered
            LocationOrder.NAME -> filtered.sortedBy { it.title.lowercase() }
            // A negative ping sorts as Int.MAX_VALUE, so pings 120, -1 and 40 come out as 40, 120,
            // -1. The sort is stable, so equal pings keep their input order.
            LocationOrder.LATENCY -> filtered.sortedBy { row -> row.ping.takeIf { it >= 0 } ?: Int.MAX_VALUE }
        }
    }
}
