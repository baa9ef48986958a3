/*
 * Decides whether refreshed subscription locations replace the current list, and which location to
 * select afterwards.
 */
package com.example.v2raytunclone.desktop

internal object SubscriptionRefreshPolicy {
    /**
     * Accepts only a non-empty result for a source that is still the current one.
     */
    fun accept(
        source: String,
        current: String,
        fresh: List<Core.Location>,
    ): Boolean = source.isNotBlank() && source == current && fresh.isNotEmpty()

    fun selection(
        previous: Core.Location?,
        fresh: List<Core.Location>,
        mode: VpnMode,
    ): Core.Location? = fresh.firstOrNull {
        // Keeps the previous location when one with the same title and kind is still shown by the
        // mode; otherwise picks the first shown location, or null.
        previous != null && it.title == previous.title && it.kind == previous.kind && mode.shows(it)
    } ?: fresh.firstOrNull { mode.shows(it) }
}
