/*
 * Keeps the Telegram proxy list and the index of the current entry in java.util.prefs, under one
 * user node. refresh fetches a list from Panel and stores it as JSON. cached parses that JSON
 * back, current picks the entry at the stored index, and next moves the index forward around the
 * list. Every read falls back in order: the stored index, then the first cached entry, then the
 * built-in FALLBACK. So a caller always gets a proxy, even before the panel has ever answered.
 */
package com.example.v2raytunclone.desktop

import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Прокси Telegram: последний удачный список с панели хранится в Preferences, текущий — по индексу.
 * Пока панель ни разу не ответила, используется встроенный запасной прокси.
 */
internal object TgProxyRepo {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")
    private const val LIST_KEY = "tg_proxies_v1"
    private const val CURRENT_KEY = "tg_proxy_current_v1"

    /** Built-in fallback, shown as «запасной». */
    private val FALLBACK = TgProxy("tg.panel.example", 443, "ee000000000000000000000000000000")

    /**
     * Any parse failure, such as malformed JSON or an entry missing a field, turns the whole cache
     * into an empty list instead of throwing.
     */
    fun cached(): List<TgProxy> = runCatching {
        val arr = JSONArray(prefs.get(LIST_KEY, "[]"))
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { TgProxy(it.getString("host"), it.getInt("port"), it.getString("secret")) }
        }
    }.getOrDefault(emptyList())

    fun current(): TgProxy {
        val list = cached()
        // The stored index can point past the end after a shorter list is saved; getOrNull then
        // returns null and the first entry is used instead.
        return list.getOrNull(prefs.getInt(CURRENT_KEY, 0)) ?: list.firstOrNull() ?: FALLBACK
    }

    /** Fresh list from the panel, kept as the cache; null when the panel did not answer (the old list stays). */
    suspend fun refresh(): List<TgProxy>? {
        val fresh = Panel.tgProxies()?.takeIf { it.isNotEmpty() } ?: return null
        // This is read before the new list is written, so indexOf below compares against the proxy
        // the user actually had. FALLBACK, or a proxy the panel no longer lists, gives -1, which
        // becomes index 0.
        val previous = current()
        prefs.put(
            LIST_KEY,
            JSONArray(fresh.map { JSONObject().put("host", it.host).put("port", it.port).put("secret", it.secret) }).toString(),
        )
        // The current proxy stays current while the panel still lists it.
        prefs.putInt(CURRENT_KEY, fresh.indexOf(previous).coerceAtLeast(0))
        return fresh
    }

    /** Moves to the next cached proxy, keeps it as current and returns it. */
    fun next(): TgProxy {
        val list = cached()
        if (list.isEmpty()) return FALLBACK
        // Finds the current proxy's position and wraps around: with 3 proxies and the current one
        // at index 2, (2 + 1) % 3 selects index 0.
        val index = (list.indexOf(current()) + 1) % list.size
        prefs.putInt(CURRENT_KEY, index)
        return list[index]
    }
}
