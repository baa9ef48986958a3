package com.example.v2raytunclone.desktop

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Проверка и запрос прав администратора на Windows.
 *
 * Проверка идёт через `whoami /groups`.
 */
object Elevation {
    /**
     * Well-known Windows mandatory-label SIDs for the High and System integrity levels. Any lower
     * level counts as not elevated.
     */
    private const val SID_HIGH_INTEGRITY = "S-1-16-12288"
    private const val SID_SYSTEM_INTEGRITY = "S-1-16-16384"

    /**
     * Возвращает true, если процесс запущен с высоким или системным уровнем целостности.
     */
    fun isElevated(): Boolean {
        return runCatching {
            val process = ProcessBuilder("whoami", "/groups")
                .redirectErrorStream(true)
                .start()
            // Output is read to EOF before waiting, so a full pipe cannot stall the child. Any
            // failure yields false.
            val output = process.inputStream.bufferedReader(Charsets.ISO_8859_1).readText()
            process.waitFor(10, TimeUnit.SECONDS)
            SID_HIGH_INTEGRITY in output || SID_SYSTEM_INTEGRITY in output
        }.getOrDefault(false)
    }

    fun appPath(): File? = System.getProperty("jpackage.app-path")
        ?.let(::File)
        ?.takeIf(File::isFile)

    /**
     * Перезапускает тот же packaged exe с UAC-подтверждением.
     */
    fun relaunchAsAdmin(): Boolean {
        val appPath = appPath() ?: return false
        return runCatching {
            // Одинарные кавычки внутри строки PowerShell экранируются удвоением.
            val quotedPath = appPath.absolutePath.replace("'", "''")
            val process = ProcessBuilder(
                "powershell",
                "-NoProfile",
                "-WindowStyle",
                "Hidden",
                "-Command",
                "Start-Process -FilePath '$quotedPath' -Verb RunAs",
            ).start()
            // The wait covers the UAC prompt. On timeout the helper is killed and false is
            // returned.
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroy()
                return@runCatching false
            }
            process.exitValue() == 0
        }.getOrDefault(false)
    }
}
