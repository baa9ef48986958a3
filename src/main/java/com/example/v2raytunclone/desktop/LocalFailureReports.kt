/*
 * Saves opt-in failure reports, each a header plus the recent core log tail, as text files beside
 * the core log. capture checks the consent flag kept in Preferences and takes the tail on the
 * caller's thread. It then queues write on one daemon thread, so reports are written one after
 * another, and failures there are only logged.
 */
package com.example.v2raytunclone.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.prefs.Preferences

object LocalFailureReports {
    private val prefs = Preferences.userRoot().node("online/realityvpn/desktop")
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "local-failure-report").apply { isDaemon = true }
    }

    val directory: File
        get() = File(CoreLog.file.parentFile, "failure-reports")

    fun enabled(): Boolean = prefs.getBoolean("local_failure_reports_v1", false)

    fun remember(value: Boolean) {
        prefs.putBoolean("local_failure_reports_v1", value)
    }

    fun capture(header: String) {
        if (!enabled()) return
        val lines = CoreLog.tail(MAX_LOG_LINES)
        worker.execute {
            runCatching { write(true, directory, header, lines) }
                .onFailure { CoreLog.append("[REPORT] Не удалось сохранить локальный отчёт") }
        }
    }

    @Synchronized
    internal fun write(consent: Boolean, folder: File, header: String, lines: List<String>): File? {
        if (!consent || Files.isSymbolicLink(folder.toPath())) return null
        Files.createDirectories(folder.toPath())
        // Считаются только собственные отчёты, без перехода по ссылкам.
        val existing = folder.listFiles()?.count {
            it.name.matches(Regex("failure-[0-9a-f-]{36}\\.txt")) &&
                Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS)
        } ?: 0
        // Once MAX_REPORTS files exist, nothing new is written and null comes back; older reports
        // are not removed here.
        if (existing >= MAX_REPORTS) return null
        var kept = lines.takeLast(MAX_LOG_LINES)
        var body = DesktopDiagnostics.report(header, kept)
        // Past MAX_CHARS the oldest lines go first, so the newest ones, closest to the failure, stay.
        while (body.length > MAX_CHARS && kept.isNotEmpty()) {
            var excess = body.length - MAX_CHARS
            // Lines drop from the front until their lengths plus one newline each cover the
            // excess. With an excess of 10 and lines of 4, 4 and 4 characters, two lines drop. The
            // loop then rebuilds and rechecks the body.
            kept = kept.dropWhile { line -> (excess > 0).also { excess -= line.length + 1 } }
            body = DesktopDiagnostics.report(header, kept)
        }
        val file = File(folder, "failure-${UUID.randomUUID()}.txt")
        // CREATE_NEW makes the write throw rather than overwrite an existing name.
        Files.writeString(
            file.toPath(),
            "Локальный автоотчёт · ${Instant.now()}\n${body.take(MAX_CHARS)}",
            Charsets.UTF_8,
            StandardOpenOption.CREATE_NEW,
        )
        return file
    }

    private const val MAX_REPORTS = 8
    private const val MAX_LOG_LINES = 4000
    private const val MAX_CHARS = 32_000
}
