/*
 * Checks a remote JSON manifest for a newer client build, downloads the matching installer with a
 * SHA-256 check, removes stale installers and starts the chosen one with elevated rights. A caller
 * uses check(), which runs fetch, parse and isNewer on the IO dispatcher and yields an Info, then
 * passes that Info to download, which streams the file through fetchInstaller into a temporary
 * file and moves it into place only after validDownload accepts it. The file from download then
 * goes to install. destination and cleanup share the update folder beside the core log file and
 * the same prefix-version-.exe naming. Failures become null or false, except that coroutine
 * cancellation still propagates.
 */
package com.example.v2raytunclone.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Update {
    private const val MANIFEST_URL = "https://updates.example/app/win-update.json"
    private const val INSTALLER_PREFIX = "RealityVPN-Setup-"

    /**
     * size is 0 when the manifest omits it; parse always stores sha256 in lowercase so it can be
     * compared with the lowercase hex digest built in fetchInstaller.
     */
    data class Info(
        val version: String,
        val url: String,
        val notes: String,
        val sha256: String,
        val size: Long = 0,
    )

    /**
     * Задержка первой проверки манифеста после старта, интервал повтора после
     * ошибки и интервал плановой проверки.
     */
    const val FIRST_CHECK_MS = 15_000L
    /**
     * 15 minutes is 900,000 ms, and the scheduled interval of 6 hours is 21,600,000 ms.
     */
    const val RETRY_EVERY_MS = 15L * 60_000L
    const val CHECK_EVERY_MS = 6L * 60L * 60_000L

    /**
     * Разбирает ответ манифеста. Всё, что возвращает null, клиент тихо игнорирует:
     * сбой обновления не должен ломать сам VPN.
     */
    fun parse(text: String): Info? {
        // The early returns inside this lambda leave parse itself, and runCatching turns malformed
        // JSON or any other thrown error into null.
        return runCatching {
            // The limit applies to UTF-8 bytes, not characters, so it matches the byte count read
            // in fetch.
            if (text.toByteArray(Charsets.UTF_8).size > UpdatePolicy.MAX_MANIFEST_BYTES) {
                return null
            }
            val o = JSONObject(text)
            // A field that is present but not a string, for example a number, yields null just
            // like a missing field.
            val version = (o.opt("version") as? String)?.trim() ?: return null
            val url = (o.opt("url") as? String)?.trim() ?: return null
            val sha256 = (o.opt("sha256") as? String)?.trim() ?: return null
            // A missing key gives an empty string, while an explicit JSON null arrives as
            // JSONObject.NULL, which falls into the else branch and rejects the whole manifest.
            val notes = when (val raw = o.opt("notes")) {
                null -> ""
                is String -> raw.trim()
                else -> return null
            }
            if (!UpdatePolicy.trustedInstaller(url, version) ||
                !UpdatePolicy.validHash(sha256) || notes.length > 4096) return null
            // A fractional size such as 1.5 arrives as a Double and is rejected.
            val size = when (val raw = o.opt("size")) {
                null -> 0L
                is Long -> raw
                is Int -> raw.toLong()
                else -> return null
            }
            // The accepted range is 0 to 512 MiB inclusive.
            if (size !in 0..UpdatePolicy.MAX_INSTALLER_BYTES) return null
            Info(version, url, notes, sha256.lowercase(), size)
        }.getOrNull()
    }

    /**
     * Сравнивает "5.0.4" и "5.0.10". Школьный `>` проиграл бы тут, потому что строкой
     * "10" меньше "9".
     */
    fun isNewer(remote: String, local: String): Boolean {
        // Each segment is compared numerically: for "5.0.10" against "5.0.4", the third segments
        // give 10 > 4, so the result is true.
        val r = remote.split('.')
        val l = local.split('.')
        // A shorter version is padded with zeros, so "5.0" against "5.0.0" never differs and the
        // result is false.
        for (i in 0 until maxOf(r.size, l.size)) {
            val a = leadingNumber(r.getOrNull(i))
            val b = leadingNumber(l.getOrNull(i))
            if (a != b) return a > b
        }
        // Equal versions are not newer.
        return false
    }

    /**
     * Only leading digits count, so "3-beta" reads as 3. A segment with no digits, or one too
     * large for Int, reads as 0.
     */
    private fun leadingNumber(part: String?): Int =
        part?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    suspend fun check(): Info? {
        return withContext(Dispatchers.IO) {
            val info = fetch() ?: return@withContext null
            if (isNewer(info.version, CLIENT_VERSION)) info else null
        }
    }

    private fun fetch(): Info? {
        var conn: HttpURLConnection? = null
        try {
            // The route supplies the proxy and is rechecked after reading, before the body is
            // parsed.
            val route = UpdateTransport.route()
            // The timestamp query parameter makes each request URL unique, which defeats
            // intermediate caches alongside the no-cache header.
            conn = (URL(
                "$MANIFEST_URL?t=${System.currentTimeMillis()}"
            ).openConnection(route.proxy) as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
                // Redirects are not followed, so the final URL checked below is the one that was
                // requested.
                instanceFollowRedirects = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val manifestUrl = conn.url.toString()
            if (!UpdatePolicy.trustedManifest(manifestUrl) ||
                conn.contentLengthLong > UpdatePolicy.MAX_MANIFEST_BYTES) {
                return null
            }
            // readNBytes ограничивает объём чтения; маршрут проверяется уже после
            // чтения, до разбора ответа.
            val body = conn.inputStream.use { it.readNBytes(UpdatePolicy.MAX_MANIFEST_BYTES + 1) }
            route.checkActive()
            if (body.size > UpdatePolicy.MAX_MANIFEST_BYTES) return null
            return parse(String(body, Charsets.UTF_8))
        } catch (_: Exception) {
            return null
        } finally {
            conn?.disconnect()
        }
    }

    private fun destination(version: String): File {
        // mkdirs is needed because createTempFile in fetchInstaller requires this folder to exist.
        val dir = File(CoreLog.file.parentFile, "update").apply { mkdirs() }
        return File(dir, "$INSTALLER_PREFIX$version.exe")
    }

    /**
     * Удаляет скачанные ранее инсталляторы версий не новее текущей. Файлы с
     * посторонними именами не трогаются.
     */
    suspend fun cleanup() {
        withContext(Dispatchers.IO) {
            val dir = File(CoreLog.file.parentFile, "update")
            // listFiles returns null when the folder does not exist yet, which orEmpty turns into
            // no work.
            for (f in dir.listFiles().orEmpty()) {
                if (!f.isFile || !f.name.startsWith(INSTALLER_PREFIX) ||
                    !f.name.endsWith(".exe")) continue
                val version = f.name.removePrefix(INSTALLER_PREFIX).removeSuffix(".exe")
                // Names whose middle part fails validVersion are left alone even if they carry the
                // prefix and suffix.
                if (UpdatePolicy.validVersion(version) &&
                    !isNewer(version, CLIENT_VERSION)) {
                    f.delete()
                }
            }
        }
    }

    /** Скачивает инсталлятор и сверяет SHA-256. При любом расхождении файл стирается. */
    suspend fun download(
        info: Info,
        onProgress: (done: Long, total: Long) -> Unit,
    ): File? {
        return withContext(Dispatchers.IO) {
            // The context is captured here so the blocking copy loop can call ensureActive on it.
            val context = currentCoroutineContext()
            try {
                fetchInstaller(info, onProgress) { context.ensureActive() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
        }
    }

    private fun fetchInstaller(
        info: Info,
        onProgress: (Long, Long) -> Unit,
        checkActive: () -> Unit,
    ): File? {
        // The Info is checked again because download can be called with an Info that did not come
        // from parse.
        if (!(UpdatePolicy.trustedInstaller(info.url, info.version) &&
                UpdatePolicy.validHash(info.sha256))) return null
        val endpoint = trustedUpdateUrl(info.url)
        val dest = destination(info.version)
        // Временный файл создаётся в той же папке, чтобы затем переместить его на место.
        val part = Files.createTempFile(dest.parentFile.toPath(), "installer-", ".part")
            .toFile()
        var conn: HttpURLConnection? = null
        try {
            val route = UpdateTransport.route()
            conn = (endpoint.openConnection(route.proxy) as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept-Encoding", "identity")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // Итоговый адрес ответа тоже должен быть из белого списка.
            if (!UpdatePolicy.trustedInstaller(conn.url.toString(), info.version)) {
                return null
            }

            // total is the length that validDownload compares with the bytes actually copied.
            val total = updateBodyLength(conn.contentLengthLong, info.size)
            val sha = MessageDigest.getInstance("SHA-256")
            val started = System.nanoTime()
            val body = conn.inputStream.use { input ->
                DigestOutputStream(part.outputStream(), sha).use { out ->
                    copyUpdateBody(
                        input,
                        out,
                        conn.contentLengthLong,
                        info.size,
                        {
                            // This callback is invoked by copyUpdateBody, and each check either
                            // throws or returns; error throws IllegalStateException, which
                            // download maps to null.
                            checkActive()
                            route.checkActive()
                            // The 20-minute limit counts wall time since the request, regardless
                            // of progress.
                            if (System.nanoTime() - started >= TimeUnit.MINUTES.toNanos(20)) {
                                error("Время загрузки истекло")
                            }
                        },
                        onProgress,
                    )
                }
            }
            // The hex string uses %02x, so it is lowercase and matches the lowercased hash from
            // parse.
            if (!validDownload(
                    total,
                    body,
                    info.sha256,
                    sha.digest().joinToString("") { "%02x".format(it) },
                )
            ) return null

            // Корутина могла быть отменена после проверки хеша, но раньше rename.
            // Такой путь тоже должен стереть написанный .part.
            checkActive()
            route.checkActive()
            // REPLACE_EXISTING overwrites an earlier copy of the same version.
            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return dest
        } finally {
            conn?.disconnect()
            // On success the part file has already been moved, so this delete only clears
            // leftovers from failed or cancelled runs.
            part.delete()
        }
    }

    internal fun validDownload(
        total: Long,
        done: Long,
        expectedHash: String,
        actualHash: String,
    ): Boolean = UpdatePolicy.validDownload(
        total,
        done,
        expectedHash,
        actualHash,
    )

    /**
     * Запускает инсталлятор через PowerShell с повышением прав (`-Verb RunAs`).
     */
    fun install(file: File): Boolean {
        return runCatching {
            // Doubling single quotes escapes them inside the PowerShell single-quoted path
            // literal.
            val absolute = file.absolutePath.replace("'", "''")
            val proc = ProcessBuilder(
                "powershell", "-NoProfile", "-WindowStyle", "Hidden", "-Command",
                "Start-Process -FilePath '$absolute' -ArgumentList '/SP-' -Verb RunAs"
            ).start()
            // Ждём завершения PowerShell не дольше минуты.
            if (proc.waitFor(60, TimeUnit.SECONDS)) {
                // Start-Process returns once the elevated process is launched, so exit code 0
                // reports a successful launch, not a finished installation.
                proc.exitValue() == 0
            } else {
                // After the timeout the PowerShell process is destroyed and the launch is reported
                // as failed.
                proc.destroy()
                false
            }
        }.getOrDefault(false)
    }
}
