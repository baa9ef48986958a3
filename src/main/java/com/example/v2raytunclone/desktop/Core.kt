/*
 * Runs an external core executable as child processes: short runs query its capabilities and list
 * subscription locations, and a long-lived run holds the connection. connect builds the command
 * line, starts the process and spawns a daemon thread that logs every output line. That thread
 * feeds startup telemetry and the callbacks only while the run's generation number and process
 * reference are still current. disconnect bumps the generation and clears the process before
 * stopping the core, so the thread goes silent and a new connect is allowed. dropRoutes reads the
 * network mode of the last connect to choose between restoring the system proxy and deleting
 * routes.
 */
package com.example.v2raytunclone.desktop

import com.example.v2raytunclone.telemetry.StartupReceipt
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Обёртка над внешним ядром RealityVPN.exe.
 *
 * Ядро запускается дочерним процессом, его вывод читается построчно (UTF-8).
 *
 * Остановка: закрываем stdin ядра и ждём завершения; если ядро не вышло вовремя,
 * процесс убивается, а оставшиеся маршруты (в том числе ::/1 и 8000::/1) снимаются явно. */
class Core(private val exe: File) {
    /**
     * Built by parseLocation: ping is -1 when the field is not a number, and isWhitelist is true
     * only when kind is exactly "wl".
     */
    data class Location(val index: Int, val title: String, val ping: Int, val kind: String) {
        val isWhitelist get() = kind == "wl"
    }

    /**
     * Non-null while a connection run counts as current. connect sets it; disconnect clears it, or
     * the reader thread does when the current run exits.
     */
    @Volatile private var process: Process? = null
    /**
     * Each successful connect takes a fresh number, and disconnect also increments it. A reader
     * thread whose attempt no longer matches stops reporting.
     */
    private val generation = AtomicLong(0)
    private val startupReceipt = StartupReceipt()
    @Volatile
    var capabilities: CoreCapabilities = CoreCapabilities()
        private set
    /**
     * Network mode of the last started connection; dropRoutes consults it.
     */
    private var activeNetworkMode: NetworkMode = NetworkMode.TUN

    val available get() = exe.isFile
    val running get() = process?.isAlive == true

    /** Сбрасывает возможности ядра и заново запрашивает их у RealityVPN.exe. */
    suspend fun refreshCapabilities(): CoreCapabilities = withContext(Dispatchers.IO) {
        // Reset before querying, so a missing executable or a query in progress leaves default
        // capabilities rather than stale ones.
        capabilities = CoreCapabilities()
        if (!available) return@withContext capabilities
        capabilities = CoreCapabilityQuery.read({
            ProcessBuilder(exe.absolutePath, "-capabilities")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        })
        capabilities
    }

    suspend fun locations(subLink: String): List<Location> = withContext(Dispatchers.IO) {
        if (!available) return@withContext emptyList()
        val proc = ProcessBuilder(exe.absolutePath, "-sub", subLink,
            "-hwid", Binding.deviceId(), "-list", "-tsv"
        ).redirectErrorStream(true).start()
        // Synchronized because the reader thread appends while this coroutine later copies the
        // list; only lines starting with "LOC" and a tab are kept.
        val lines = Collections.synchronizedList(mutableListOf<String>())
        val reader = Thread {
            runCatching { proc.inputStream.bufferedReader().useLines { sequence ->
                sequence.forEach { line -> if (line.startsWith("LOC\t")) lines += line }
            } }
        }.apply { isDaemon = true; start() }
        try {
            // On the 120-second timeout this returns an empty list, and the finally block still
            // kills the process.
            if (!proc.waitFor(120, TimeUnit.SECONDS)) {
                CoreLog.append("[SUBSCRIPTION] Список локаций не получен за 120 секунд")
                return@withContext emptyList()
            }
            // The join is bounded to 2 seconds, so the tail of the output is collected without
            // hanging if the stream stays open.
            reader.join(2_000)
        } finally {
            // Killing the process and closing its stream unblocks the reader thread if it is still
            // waiting.
            if (proc.isAlive) proc.destroyForcibly()
            runCatching { proc.inputStream.close() }
        }
        // A non-zero exit code discards any LOC lines already collected.
        if (proc.exitValue() != 0) return@withContext emptyList()
        synchronized(lines) { lines.toList() }.mapNotNull(Companion::parseLocation)
    }

    /** Запуск. onLine вызывается с фонового потока на каждую строку вывода текущего запуска ядра. */
    fun connect(
        subLink: String, name: String, kind: String,
        auto: Boolean, mode: String, link: String = "",
        networkMode: NetworkMode = NetworkMode.TUN,
        onLine: (String) -> Unit, onExit: (Int) -> Unit
    ): Boolean {
        // Refuses a second start while a process is still recorded, even one that has exited but
        // whose reader thread has not cleared it yet.
        if (!available || process != null) return false
        val args = CoreConnectionSelection.arguments(
            name, kind, auto, mode, link, capabilities
        ) ?: return false
        val command = listOf(exe.absolutePath, "-sub", subLink,
            "-hwid", Binding.deviceId(),
            "-watch-parent") + args + listOf("-network-mode", networkMode.value)
        // A failure loading split-tunnel rules aborts before any process starts.
        val splitArguments = runCatching { SplitTunnelSettings.load().arguments(networkMode) }
            .getOrElse { CoreLog.append("[SPLIT] Проверьте режим и правила программ в настройках"); return false }
        val arguments = command + splitArguments
        val current = runCatching {
            ProcessBuilder(arguments).redirectErrorStream(true).start()
        }.getOrNull() ?: return false
        // The generation advances only after the process has actually started, so a failed start
        // invalidates no running reader.
        val attempt = generation.incrementAndGet()
        // Kind is mapped to a fixed label set, for example "jitsi" to "olcrtc-jitsi" and any
        // unlisted kind to "other".
        DesktopTelemetry.startup(startupReceipt.begin(attempt, when (kind) {
            "awg" -> "awg"
            "jitsi" -> "olcrtc-jitsi"
            "naive" -> "naive"
            "xhttp" -> "xhttp"
            else -> "other"
        }))
        process = current
        UpdateTransport.started(current)
        activeNetworkMode = networkMode
        CoreLog.start(arguments)
        Thread {
            try {
                current.inputStream.bufferedReader().forEachLine { line ->
                    CoreLog.append(line)
                    // Lines from a superseded run are still logged, but they no longer reach
                    // telemetry or onLine.
                    if (generation.get() == attempt && process === current) {
                        UpdateTransport.observe(current, line)
                        if (line.startsWith("[TRANSPORT] ")) {
                            val transport = line.removePrefix("[TRANSPORT] ")
                            // Only transport names in this set are recorded; any other value after
                            // the prefix is ignored.
                            if (transport in setOf("xhttp", "awg", "naive", "olcrtc-jitsi",
                                    "olcrtc-wbstream", "olcrtc-vk", "olcrtc-telemost", "other")) {
                                startupReceipt.transport(attempt, transport)
                            }
                        }
                        desktopStartupStage(line)?.let { startupReceipt.stage(attempt, it) }
                        // A line that confirms the connection closes the startup receipt with
                        // "ok".
                        if (confirmsConnectionState(line, false)) {
                            DesktopTelemetry.startup(startupReceipt.finish(attempt, "ok"))
                        }
                        // A failing onLine callback is logged and swallowed, so the loop keeps
                        // reading the core's output.
                        runCatching { onLine(line) }.onFailure {
                            CoreLog.append("[GUI] Ошибка обработки состояния ядра; чтение лога продолжается")
                        }
                    }
                }
            } catch (error: Exception) {
                // Closing stdin asks the core to stop; if it has not exited within 15 seconds, it
                // is killed and leftover routes are removed.
                CoreLog.append("[CORE_IO] Потеряно чтение вывода собственного ядра; запрошен корректный останов")
                runCatching { current.outputStream.close() }
                if (!current.waitFor(15, TimeUnit.SECONDS)) {
                    current.destroyForcibly()
                    dropRoutes()
                }
            }
            // Waits for the exit code, using -1 if the wait itself fails.
            val code = runCatching { current.waitFor() }.getOrDefault(-1)
            UpdateTransport.stopped(current)
            // After disconnect the generation has changed, so a stop requested by the user never
            // reaches onExit or the "core_error" receipt.
            if (generation.get() == attempt && process === current) {
                process = null
                DesktopTelemetry.startup(startupReceipt.finish(attempt, "core_error"))
                onExit(code)
            }
        }.apply { isDaemon = true; start() }
        return true
    }

    /** Корректная остановка: закрываем stdin ядра, по таймауту завершаем процесс и снимаем маршруты */
    fun disconnect(reason: String = "user") {
        val current = process ?: return
        // Any reason outside the allowed set is logged as "user"; for example, "crash" becomes
        // "user".
        val safeReason = reason.takeIf {
            it in setOf("user", "exit", "unbind", "update")
        } ?: "user"
        CoreLog.append("[GUI_STOP] reason=$safeReason")
        DesktopTelemetry.startup(startupReceipt.cancel())
        UpdateTransport.stopped(current)
        // The generation is bumped and the process cleared before waiting, so remaining output and
        // the exit are treated as stale by the reader thread.
        generation.incrementAndGet()
        process = null
        runCatching { current.outputStream.close() }
        // Route cleanup happens only on the timeout path; a core that exits within 15 seconds gets
        // no cleanup here.
        if (current.waitFor(15, TimeUnit.SECONDS)) return
        current.destroy()
        // Escalates from a normal destroy to a forced kill after 5 more seconds.
        if (!current.waitFor(5, TimeUnit.SECONDS)) current.destroyForcibly()
        dropRoutes()
    }

    /** В режиме системного прокси восстанавливает настройки прокси. Иначе снимает
     *  half-default маршруты 0.0.0.0/1 и 128.0.0.0/1 (через tun 10.7.0.1), IPv6-маршруты
     *  ::/1 и 8000::/1 и адрес интерфейса RealityVPN, которые могли остаться после убитого ядра. */
    fun dropRoutes() {
        // In system-proxy mode only the proxy settings are restored; no routes are touched.
        if (activeNetworkMode == NetworkMode.SYSTEM_PROXY) {
            restoreSystemProxy()
            return
        }
        listOf("0.0.0.0", "128.0.0.0").forEach { h ->
            runCatching { ProcessBuilder("route", "delete", h, "mask", "128.0.0.0", "10.7.0.1")
                .redirectErrorStream(true).start().waitFor(10, TimeUnit.SECONDS) }
        }
        listOf("::/1", "8000::/1").forEach { prefix ->
            runCatching {
                // Each IPv6 half prefix is removed from the active store of the RealityVPN
                // interface, and netsh is killed if it takes longer than 10 seconds.
                ProcessBuilder("netsh", "interface", "ipv6", "delete", "route",
                    "prefix=$prefix", "interface=RealityVPN", "nexthop=::", "store=active")
                    .redirectErrorStream(true).start().run {
                        if (!waitFor(10, TimeUnit.SECONDS)) destroyForcibly()
                    }
            }
        }
        runCatching {
            ProcessBuilder("netsh", "interface", "ipv6", "delete", "address",
                "interface=RealityVPN", "address=fd72:6561:6c69:7479::2", "store=active")
                .redirectErrorStream(true).start().run {
                    if (!waitFor(10, TimeUnit.SECONDS)) destroyForcibly()
                }
        }
    }

    fun restoreSystemProxy() {
        if (!available) return
        // Does nothing when LOCALAPPDATA is unset or no backup file exists.
        val local = System.getenv("LOCALAPPDATA") ?: return
        val backup = File(local, "RealityVPN/system-proxy.json")
        if (!backup.isFile) return
        runCatching {
            val restore = ProcessBuilder(exe.absolutePath, "-restore-system-proxy")
                .redirectErrorStream(true).start()
            val finished = restore.waitFor(10, TimeUnit.SECONDS)
            if (!finished) {
                restore.destroyForcibly()
                CoreLog.append("[SYSTEM_PROXY] Восстановление настроек превысило время ожидания; резервная копия сохранена")
            } else {
                // The restore tool's output is read into the log only after it has finished within
                // the time limit.
                restore.inputStream.bufferedReader().forEachLine(CoreLog::append)
            }
        }
    }

    companion object {
        /** Разбирает строку вида LOC<TAB>index<TAB>kind<TAB>ping<TAB>title. */
        fun parseLocation(line: String): Location? {
            // For example, "LOC\t3\twl\t45\t Node A " yields Location(3, "Node A", 45, "wl"). A
            // non-numeric index or blank title gives null, and a ping of "n/a" gives -1.
            val f = line.split('\t')
            if (f.size < 5 || f[0] != "LOC") return null
            return Location(f[1].toIntOrNull() ?: return null,
                f[4].trim().ifEmpty { return null }, f[3].toIntOrNull() ?: -1, f[2])
        }

        /** Находит RealityVPN.exe.
         *  Сначала рядом с запущенным EXE (путь берётся из jpackage.app-path),
         *  затем относительно рабочего каталога. */
        fun locate(): File {
            // Candidates are checked in insertion order: the launcher's directory first, then
            // paths under the working directory.
            val candidates = mutableListOf<File>()
            System.getProperty("jpackage.app-path")?.let { launcherPath ->
                // jpackage кладёт сам EXE в <app>\app\; ядро может лежать и там.
                File(launcherPath).parentFile?.let { appDirectory ->
                    candidates += File(appDirectory, "RealityVPN.exe")
                    candidates += File(appDirectory, "app/RealityVPN.exe")
                }
            }
            val base = File(System.getProperty("user.dir"))
            candidates += File(base, "RealityVPN.exe")
            candidates += File(base, "dist/windows/RealityVPN.exe")
            candidates += File(base, "../../dist/windows/RealityVPN.exe").normalize()
            // When no candidate exists, the first candidate is returned anyway, so available
            // reports false. The list always holds at least three entries, so first() cannot fail.
            return candidates.firstOrNull(File::isFile) ?: candidates.first()
        }
    }
}
