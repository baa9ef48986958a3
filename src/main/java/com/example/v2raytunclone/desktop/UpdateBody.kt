/*
 * Provides helpers for downloading an installer: turning an already checked address into a URL,
 * deciding how long the body should be, and copying it under a hard size cap. copyUpdateBody calls
 * updateBodyLength before reading anything. So a length mismatch, or a server length over the
 * maximum, fails before any byte is read.
 */
package com.example.v2raytunclone.desktop

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL

/** The installer address to open; [UpdatePolicy.trustedInstaller] has already checked it. */
internal fun trustedUpdateUrl(value: String): URL = URI(value).toURL()

/**
 * The expected body length: the server's Content-Length when it sent one, else the manifest size
 * when above 0, else -1 (unknown). A server length that contradicts the manifest, or one over
 * [UpdatePolicy.MAX_INSTALLER_BYTES], fails.
 */
internal fun updateBodyLength(contentLength: Long, size: Long): Long {
    val expected = when {
        contentLength >= 0 -> contentLength
        size > 0 -> size
        else -> -1L
    }
    // Worked cases: manifest size 1000 with Content-Length 999 fails. Content-Length -1 with size
    // 1000 yields 1000 and passes. A size of 0 accepts any server length.
    check(size <= 0 || expected == size) { "Размер инсталлятора не совпадает с манифестом" }
    check(expected <= UpdatePolicy.MAX_INSTALLER_BYTES) { "Инсталлятор слишком большой" }
    return expected
}

/**
 * Copies the body in chunks, calling [checkActive] before each and reporting progress after it.
 * Fails as soon as the body passes the expected length or the maximum; returns the bytes copied.
 */
internal fun copyUpdateBody(
    input: InputStream,
    output: OutputStream,
    contentLength: Long,
    size: Long,
    checkActive: () -> Unit,
    onProgress: (done: Long, total: Long) -> Unit,
): Long {
    val total = updateBodyLength(contentLength, size)
    // When the length is unknown (-1), the cap falls back to MAX_INSTALLER_BYTES, so a body with
    // no stated length still stops at the maximum. In that case onProgress receives a total of -1.
    val limit = if (total >= 0) total else UpdatePolicy.MAX_INSTALLER_BYTES
    val buffer = ByteArray(64 * 1024)
    var done = 0L
    while (true) {
        checkActive()
        val read = input.read(buffer)
        if (read < 0) return done
        done += read
        // The check runs before writing, so the chunk that crosses the limit never reaches output.
        check(done <= limit) { "Инсталлятор больше ожидаемого" }
        output.write(buffer, 0, read)
        onProgress(done, total)
    }
}
