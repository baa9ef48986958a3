/*
 * Keeps a per-install device ID and a subscription link in Java user preferences, and ties the
 * device to a panel account by polling. openBot opens a chat link carrying the device ID.
 * waitForBinding then calls check repeatedly until the panel's link-status reply reports the
 * device as linked and gives a sub_token, which check saves as a PANEL/api/sub/ link. refresh
 * reuses check only for links already built on PANEL. Network errors and non-200 replies all end
 * as null.
 */
package com.example.v2raytunclone.desktop

import java.awt.Desktop
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object Binding {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")
    const val PANEL = "https://panel.example"
    const val BOT = "https://t.me/example_bot"

    /**
     * The ID is created on the first call and stored, so later calls and the bot link reuse it.
     */
    fun deviceId(): String =
        prefs.get("device_id", null) ?: UUID.randomUUID().toString().also { prefs.put("device_id", it) }

    fun savedSubLink(): String = prefs.get("sub_link", "")

    private fun saveSubLink(token: String): String {
        val link = "$PANEL/api/sub/$token"
        prefs.put("sub_link", link)
        return link
    }

    fun rememberSubLink(link: String) = prefs.put("sub_link", link.trim())

    fun forget() = prefs.remove("sub_link")

    /** Returns a new subscription link if the panel now reports a different one, otherwise null. */
    suspend fun refresh(current: String): String? {
        // Links from other hosts, which rememberSubLink may store, are never refreshed.
        if (!current.startsWith("$PANEL/api/sub/")) return null
        val fresh = check() ?: return null
        return fresh.takeIf { it != current }
    }

    suspend fun check(): String? = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL("$PANEL/api/v1/mobile/link-status/${deviceId()}")
            val c = url.openConnection() as HttpURLConnection
            c.connectTimeout = 5000
            c.readTimeout = 5000
            val body = try {
                // This return only leaves the runCatching lambda, and the finally block still
                // disconnects.
                if (c.responseCode != 200) return@runCatching null
                c.inputStream.bufferedReader().use { it.readText() }
            } finally {
                c.disconnect()
            }
            // The check matches substrings in the raw body and accepts only these two spacings.
            if (!body.contains("\"linked\": true") && !body.contains("\"linked\":true")) return@runCatching null
            val token = Regex("\"sub_token\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            if (token.isNullOrBlank()) null else saveSubLink(token)
        }.getOrNull()
    }

    fun openBot() {
        val link = "$BOT?start=link_${deviceId()}"
        // Browse failures are swallowed, and on unsupported desktops nothing happens.
        runCatching { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(URI(link)) }
    }

    /**
     * A delay also follows the last failed attempt, so the default 60 attempts wait 180 s in
     * delays alone, plus up to 10 s of timeouts per request.
     */
    suspend fun waitForBinding(attempts: Int = 60): String? {
        repeat(attempts) {
            check()?.let { return it }
            delay(3000)
        }
        return null
    }
}
