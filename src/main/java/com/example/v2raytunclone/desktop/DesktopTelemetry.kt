/*
 * Queues VPN startup results as JSON events in user Preferences and uploads them in batches from
 * one daemon thread. startup appends a tagged event, trims the queue, saves it and asks the worker
 * to flush, and the worker also flushes every 60 seconds. flush copies the queue under the lock
 * and sends it as one POST through the UpdateTransport route. On a 2xx reply it deletes only the
 * ids it sent, so events added meanwhile are kept.
 */
package com.example.v2raytunclone.desktop

import com.example.v2raytunclone.telemetry.StartupReceipt
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Копит события запуска VPN в Preferences и пачками отправляет их на сервер.
 */
object DesktopTelemetry {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop/telemetry")
    private val lock = Any()
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "telemetry").apply { isDaemon = true }
    }
    /**
     * Read and written only by flush, which runs only on the single worker thread.
     */
    private var lastTry = 0L

    init { worker.scheduleWithFixedDelay({ flush() }, 60, 60, TimeUnit.SECONDS) }

    fun startup(result: StartupReceipt.Result?) {
        result ?: return
        runCatching {
            synchronized(lock) {
                val q = readQueue()
                q.put(JSONObject().apply {
                    put("kind", "vpn_start")
                    put("transport", result.transport)
                    put("outcome", result.outcome)
                    put("stage", result.stage)
                    put("ms", result.ms)
                    put("at", System.currentTimeMillis())
                    put("_id", java.util.UUID.randomUUID().toString())
                })
                // очередь не резиновая: лимит событий и байт
                while (q.length() > 24 || q.toString().length > 7500) q.remove(0)
                prefs.put("queue", q.toString())
                prefs.flush()
            }
            worker.execute { flush() }
        }
    }

    private fun readQueue(): JSONArray = runCatching { JSONArray(prefs.get("queue", "[]")) }.getOrDefault(JSONArray())

    private fun flush() {
        val now = System.currentTimeMillis()
        // A flush within 60 s of the last attempt is skipped, so the flush queued by startup may
        // wait for a later scheduled run.
        if (now - lastTry < 60_000) return
        val q = synchronized(lock) { readQueue() }
        if (q.length() == 0) return
        // Set before sending, so a failed attempt also starts the 60 s wait.
        lastTry = now
        runCatching {
            val events = JSONArray(); val acked = LinkedHashSet<String>()
            for (i in 0 until q.length()) {
                val e = q.getJSONObject(i)
                acked.add(e.getString("_id"))
                events.put(JSONObject(e.toString()).apply {
                    // The absolute time becomes an age in seconds clamped to 0..86400; e.g. an
                    // event stamped 90 500 ms ago gets 90.
                    put("ago", ((now - getLong("at")) / 1000).coerceIn(0, 86400))
                    remove("at"); remove("_id")
                })
            }
            val route = UpdateTransport.route(); route.checkActive()
            val conn = (URL("https://api.example/api/v1/mobile/telemetry")
                .openConnection(route.proxy) as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 10000
                instanceFollowRedirects = false; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val body = JSONObject().put("app_ver", CLIENT_VERSION).put("events", events).toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Non-2xx replies and exceptions leave the queue as it was, so the same events are
                // sent again later.
                if (conn.responseCode in 200..299) {
                    synchronized(lock) {
                        val keep = JSONArray()
                        // Re-reads rather than reusing q, because startup may have added or
                        // trimmed events during the request.
                        val cur = readQueue()
                        for (i in 0 until cur.length()) {
                            val e = cur.getJSONObject(i)
                            if (e.getString("_id") !in acked) keep.put(e)
                        }
                        prefs.put("queue", keep.toString()); prefs.flush()
                    }
                }
            } finally { conn.disconnect() }
        }
    }
}
