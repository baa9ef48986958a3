/*
 * Pairs this app with a website account over HTTPS. A subscription link is checked by token and,
 * together with the device id, becomes the proof body that request POSTs through the route
 * supplied by UpdateTransport. start turns the reply into a Ticket, poll asks about that ticket
 * using its code and secret, and linked asks about the link itself. Each request checks that the
 * route is still active before writing and again before parsing the reply.
 */
package com.example.v2raytunclone.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Owns the complete website-to-app binding handshake without exposing its bearer material. */
object WebsitePairing {
    const val BASE = "https://vpn-service.example/site-preview"

    /** Accepts only the exact canonical TLS subscription origin and path form. */
    fun token(link: String): String? {
        // A malformed URI gives null rather than an exception.
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        // A port of -1 means no explicit port, so both the bare host and an explicit :443 are
        // accepted.
        if (uri.scheme != "https" || uri.host != "vpn-service.example" || uri.userInfo != null ||
            uri.port !in setOf(-1, 443) || uri.rawQuery != null || uri.rawFragment != null
        ) return null
        val path = uri.rawPath ?: ""
        // The whole path must match, so any extra segment or a token outside 16–256 characters
        // gives null.
        return Regex("""^/api/sub/([A-Za-z0-9_-]{16,256})$""").matchEntire(path)?.groupValues?.get(1)
    }

    class Ticket(val url: String, val code: String, val secret: String) {
        /**
         * Keeps the code and secret out of logs and string output.
         */
        override fun toString() = "WebsitePairingTicket(redacted)"
    }

    private fun valid(value: String) = value.matches(Regex("""[A-Za-z0-9_-]{40,64}"""))

    /** Verifies the website's exact app bridge link and the code/secret format. */
    fun ticket(json: JSONObject): Ticket {
        val code = json.getString("code")
        val url = json.getString("url")
        val secret = json.getString("poll_secret")
        // The url must match BASE exactly with the same code, otherwise this throws
        // IllegalStateException.
        check(valid(code) && valid(secret) && url == "$BASE/app-link?code=$code") { "Некорректный переход сайта" }
        return Ticket(url, code, secret)
    }

    private fun proof(link: String) = JSONObject()
        .put("sub_token", requireNotNull(token(link))).put("device_id", Binding.deviceId())

    private fun request(path: String, body: JSONObject): JSONObject {
        val route = UpdateTransport.route()
        route.checkActive()
        val connection = URL("$BASE/api/app-link/$path").openConnection(route.proxy) as HttpURLConnection
        return try {
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000; connection.readTimeout = 10000
            connection.requestMethod = "POST"; connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            route.checkActive()
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != 200) error("Привязка недоступна или переход истёк")
            // Reading one byte past the limit detects an oversized reply: getting 8193 bytes fails
            // the check.
            val bytes = connection.inputStream.use { it.readNBytes(8193) }
            check(bytes.size <= 8192)
            route.checkActive()
            JSONObject(String(bytes))
        } finally { connection.disconnect() }
    }

    suspend fun start(link: String) = withContext(Dispatchers.IO) { ticket(request("start", proof(link))) }

    suspend fun linked(link: String) = withContext(Dispatchers.IO) { request("status", proof(link)).getBoolean("linked") }

    /**
     * Uses only the ticket's code and secret, so it needs no subscription link.
     */
    suspend fun poll(ticket: Ticket) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", ticket.code).put("poll_secret", ticket.secret)
        request("poll", body).getBoolean("linked")
    }
}
