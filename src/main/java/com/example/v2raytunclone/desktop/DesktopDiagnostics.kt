/*
 * Builds a support report from the core log tail, scrubs it and sends it to the clipboard or to a
 * file the user picks. report puts header lines before the log lines and then runs the whole text
 * through sanitize. sanitize passes a per-line transform to DiagnosticTraceSanitizer.sanitize. The
 * transform replaces a whole line that names a credential. Otherwise it swaps URLs, UUIDs,
 * key=value identifiers, long opaque tokens, host names and IP addresses for placeholders, in a
 * fixed order.
 */
package com.example.v2raytunclone.desktop

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

object DesktopDiagnostics {
    private val credentials = Regex("""(?i)\b(?:cookie|authorization|private_?key|preshared_?key|header_?protection_?key|password|pwd|secret|clientToken|serverToken|access_token|refresh_token)\b""")
    private val urls = Regex("""(?i)\b[a-z][a-z0-9+.-]*://[^\s<>"']+""")
    private val uuid = Regex("""(?i)\b[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}\b""")
    private val identifiers = Regex("""(?i)\b(?:token|key|uuid|user_id|device_id|hwid|room|roomid)\s*[:=]\s*[^\s,;]+""")
    /**
     * Runs of 24 or more base64- or URL-style characters that are not touching word characters.
     */
    private val opaque = Regex("""(?<!\w)[A-Za-z0-9_+/=-]{24,}(?!\w)""")
    private val host = Regex("""(?i)(?<![\p{L}\p{N}_-])(?:[\p{L}\p{N}_-]+\.)+(?:[\p{L}]{2,63}|xn--[\p{L}\p{N}-]+)(?![\p{L}\p{N}_-])""")
    private val ipv4 = Regex("""\b(?:\d{1,3}\.){3}\d{1,3}\b""")
    private val ipv6 = Regex("""(?i)(?<![\w:])(?:[a-f0-9]{0,4}:){2,}[a-f0-9:.%_-]*(?!\w)""")

    /**
     * URLs are replaced before hosts, so a link becomes one [URL] with no [host] left inside it.
     * Because of precedence, a credential line skips every other replacement. In the IPv6 step a
     * match is kept unless it has "::" or at least three colons. So a time such as 12:30:45
     * survives, while fe80::1 becomes [IP].
     */
    fun sanitize(raw: String): String =
        DiagnosticTraceSanitizer.sanitize(raw) { line ->
            if (credentials.containsMatchIn(line)) "[credential line removed]" else line
                .replace(urls, "[URL]")
                .replace(uuid, "[ID]")
                .replace(identifiers, "[identifier removed]")
                .replace(opaque, "[opaque value]")
                .replace(host, "[host]")
                .replace(ipv4, "[IP]")
                .replace(ipv6) { match ->
                    if (match.value.contains("::") || match.value.count { it == ':' } >= 3) "[IP]" else match.value
                }
        }

    /**
     * The default of 4,000 lines equals CoreLog's memory cap, so it takes the whole tail; the
     * header lines are sanitized too.
     */
    fun report(header: String, lines: List<String> = CoreLog.tail(4_000)): String {
        return buildString {
            appendLine(header)
            appendLine("Собрано UTC: ${java.time.Instant.now()}")
            appendLine("TRACE c/a — номера соединений и попыток только внутри этого отчёта.")
            appendLine("── последние ${lines.size} строк ядра (не более 4000) ──")
            lines.forEach { appendLine(it) }
        }.let(::sanitize)
    }

    fun copy(header: String) {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(report(header)), null)
    }

    /**
     * The report is built on the calling thread, and the dialogs run on the Swing event thread.
     * result is called only after a write is attempted; cancelling or declining to overwrite gives
     * no callback.
     */
    fun save(header: String, result: (String) -> Unit) {
        val contents = report(header)
        SwingUtilities.invokeLater {
            val chooser = JFileChooser().apply {
                dialogTitle = "Сохранить диагностику Reality VPN"
                // The suggested name carries a local yyyyMMdd-HHmmss stamp, so repeated saves get
                // distinct defaults.
                selectedFile = File(
                    "RealityVPN-diagnostics-" +
                        java.time.LocalDateTime.now()
                            .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) +
                        ".txt",
                )
            }
            if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@invokeLater
            val target = chooser.selectedFile
            if (
                target.exists() &&
                JOptionPane.showConfirmDialog(null, "Заменить существующий файл?", "Диагностика", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION
            ) return@invokeLater

            result(
                runCatching {
                    target.writeText(contents, Charsets.UTF_8)
                    "Отчёт сохранён — прикрепите TXT в поддержку"
                }.getOrDefault("Не удалось сохранить отчёт"),
            )
        }
    }
}
