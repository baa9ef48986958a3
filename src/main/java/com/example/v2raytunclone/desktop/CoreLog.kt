package com.example.v2raytunclone.desktop

import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Лог ядра. Основной источник — файл на диске
 * (RealityVPN\core.log в %LOCALAPPDATA% или в домашней папке), он не пропадает при перезапуске.
 * Для UI хранится «хвост» в памяти (последние MAX_LINES строк).
 */
object CoreLog {
    private const val MAX_LINES = 4000
    /**
     * Size cap of 2,097,152 bytes; once it is crossed, the file shrinks to the lines held in
     * memory.
     */
    private const val MAX_FILE_BYTES = 2_097_152L
    private val lines = ArrayDeque<String>()
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss")
    internal var file: File
    /**
     * Absolute path the tail was read from; null makes the next ensureLoaded reread the file.
     */
    private var loadedPath: String? = null

    init {
        val base = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
        val dir = File(base, "RealityVPN")
        dir.mkdirs()
        file = File(dir, "core.log")
    }

    @Synchronized
    fun start(args: List<String>) {
        ensureLoaded()
        val secrets = setOf("-sub", "-link", "-hwid", "-split-config", "-split-config-b64")
        // Masks the argument after any secret flag, e.g. ["core", "-sub", "X"] becomes ["core",
        // "-sub", "<скрыто>"]; drop(1) then omits the first element.
        val safe = args.mapIndexed { i, a ->
            if (i > 0 && secrets.contains(args[i - 1])) "<скрыто>" else a
        }
        append("─── запуск ядра: " + safe.drop(1).joinToString(" "))
    }

    @Synchronized
    fun append(line: String) {
        if (line.isBlank()) return
        ensureLoaded()
        val stamped = LocalTime.now().format(timeFormat) + "  " + redactProfileLinks(line.trimEnd())
        lines.addLast(stamped)
        while (lines.size > MAX_LINES) lines.removeFirst()
        // Write failures are swallowed, so the line still stays in the memory tail.
        runCatching {
            file.parentFile?.mkdirs()
            // Дозапись строки; если файл перерос лимит, он перезаписывается хвостом из памяти.
            file.appendText(stamped + System.lineSeparator())
            if (file.length() > MAX_FILE_BYTES) persistTail()
        }
    }

    @Synchronized
    fun tail(count: Int = 400): List<String> {
        ensureLoaded()
        return lines.takeLast(count)
    }

    @Synchronized
    fun latestConnectionId(): String? {
        ensureLoaded()
        // Scans newest lines first and returns the latest 32-hex cid value, or null if none is
        // found.
        val pattern = Regex("\\bcid=([0-9a-f]{32})\\b")
        return lines.asReversed().firstNotNullOfOrNull { pattern.find(it)?.groupValues?.get(1) }
    }

    @Synchronized
    fun clear() {
        ensureLoaded()
        lines.clear()
        runCatching { file.writeText("") }
    }

    private fun ensureLoaded() {
        if (loadedPath == file.absolutePath) return
        lines.clear()
        if (file.isFile) {
            runCatching {
                file.bufferedReader(Charsets.UTF_8).useLines { sequence ->
                    sequence.forEach { line ->
                        if (line.isBlank()) return@forEach
                        // Lines from disk already carry timestamps, so they are only redacted
                        // again, not restamped.
                        lines.addLast(redactProfileLinks(line))
                        while (lines.size > MAX_LINES) lines.removeFirst()
                    }
                }
            }
        }
        loadedPath = file.absolutePath
        // A file already over the limit at load time is trimmed to the tail just read.
        if (file.length() > MAX_FILE_BYTES) runCatching { persistTail() }
    }

    private fun persistTail() {
        file.parentFile?.mkdirs()
        // The trailing separator is added only when lines exist, so an empty tail writes an empty
        // file.
        file.writeText(lines.joinToString(System.lineSeparator(), postfix = if (lines.isEmpty()) "" else System.lineSeparator()))
    }

    internal fun redactProfileLinks(value: String): String =
        value.replace(Regex("(?i)tt://\\?[^\\s\"'<>]+"), "tt://<redacted>")

    internal fun useFileForTests(target: File) {
        file = target
        loadedPath = null
        lines.clear()
    }
}
