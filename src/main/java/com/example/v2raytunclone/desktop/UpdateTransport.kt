/*
 * Tracks the current VPN core process and the local SOCKS port it reports in its log, so downloads
 * can be routed through it. Callers report started, each log line through observe, and then
 * stopped. Only the process registered last can set or clear the port. route gives a direct
 * connection when no process is registered; otherwise it gives a SOCKS proxy plus a check to run
 * later. All state is guarded by this object's lock.
 */
package com.example.v2raytunclone.desktop

import java.net.InetSocketAddress
import java.net.Proxy

internal object UpdateTransport {
    private var owner: Process? = null
    private var port: Int? = null
    /**
     * The whole line must match, and only the first number is captured as the port.
     */
    private val listener = Regex("""\[ЯДРО] Локальные порты: sing-box (\d{1,5}), движок \d{1,5}""")

    internal fun parsePort(line: String): Int? {
        val match = listener.matchEntire(line) ?: return null
        val value = match.groupValues[1].toIntOrNull() ?: return null
        // An out-of-range value such as 99999 gives null instead of a port.
        return value.takeIf { it in 1..65_535 }
    }

    @Synchronized
    fun started(process: Process) {
        owner = process
        // The port is cleared so a port from the previous process is not used before the new one
        // reports its own.
        port = null
    }

    @Synchronized
    fun observe(process: Process, line: String) {
        // Identity comparison ignores log lines from a process that has already been replaced.
        if (owner === process) parsePort(line)?.let { port = it }
    }

    @Synchronized
    fun stopped(process: Process) {
        if (owner === process) {
            owner = null
            port = null
        }
    }

    data class Route(
        val proxy: Proxy,
        val checkActive: () -> Unit,
    )

    @Synchronized
    fun route(): Route {
        /**
         * When no process is registered, the download goes direct and the check does nothing.
         */
        val process = owner ?: return Route(Proxy.NO_PROXY) {}
        check(process.isAlive) { "Ядро VPN остановлено. Повторите загрузку после подключения." }
        val activePort = checkNotNull(port) {
            "VPN ещё запускается. Повторите загрузку после подключения."
        }
        val proxy = Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress("127.0.0.1", activePort),
        )
        return Route(proxy) {
            // Inside the lambda, this is the object itself, so the check takes the same lock as
            // the synchronized methods. It fails if the process was replaced or died, or if the
            // port changed.
            synchronized(this) {
                check(owner === process && process.isAlive && port == activePort) {
                    "Подключение VPN изменилось во время загрузки. Повторите попытку."
                }
            }
        }
    }
}
