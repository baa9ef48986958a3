/*
 * Checks update metadata before it is used: version strings, 64-digit hex hashes, manifest and
 * installer URLs pinned to one HTTPS host and an exact path, and the size and hash of a finished
 * download.
 */
package com.example.v2raytunclone.desktop

import java.net.URI

internal object UpdatePolicy {
    const val MAX_MANIFEST_BYTES: Int = 65_536
    const val MAX_INSTALLER_BYTES: Long = 512L * 1024L * 1024L

    /**
     * Two to four dot-separated numeric parts, each at most nine digits: "1.2.3" passes, but "1"
     * and "1.2.3.4.5" fail.
     */
    private val versionPattern = Regex("""^[0-9]{1,9}(?:\.[0-9]{1,9}){1,3}$""")
    private val hashPattern = Regex("""^[0-9a-fA-F]{64}$""")

    fun validVersion(value: String) = versionPattern.matches(value)
    fun validHash(value: String) = hashPattern.matches(value)

    /**
     * Any exception, such as a malformed URI or a missing authority, gives false. Only manifest
     * URLs may carry a query, and it must be "t=" plus 1 to 20 digits, such as "?t=17".
     */
    private fun trusted(value: String, path: String, manifest: Boolean) = runCatching {
        val location = URI(value)
        location.scheme.equals("https", true) &&
            location.host.equals("updates.example", true) &&
            location.rawAuthority.lowercase() in setOf("updates.example", "updates.example:443") &&
            location.userInfo == null &&
            location.port in setOf(-1, 443) &&
            location.rawPath == path &&
            location.rawFragment == null &&
            (location.rawQuery == null || manifest && location.rawQuery.matches(Regex("""^t=[0-9]{1,20}$""")))
    }.getOrDefault(false)

    fun trustedManifest(value: String) =
        trusted(value, "/app/win-update.json", manifest = true)

    /**
     * The version is checked first, so only digits and dots are spliced into the expected path.
     */
    fun trustedInstaller(value: String, version: String): Boolean =
        validVersion(version) && trusted(value, "/app/RealityVPN-Setup-$version.exe", manifest = false)

    /**
     * A total of -1 means the length is unknown. Otherwise it must equal done, and done is at
     * least one byte. For example, total 100 and done 99 fail even when the hashes match.
     */
    fun validDownload(total: Long, done: Long, expectedHash: String, actualHash: String): Boolean =
        total in -1..MAX_INSTALLER_BYTES && done in 1..MAX_INSTALLER_BYTES &&
            (total == -1L || total == done) &&
            validHash(expectedHash) && validHash(actualHash) &&
            expectedHash.equals(actualHash, ignoreCase = true)
}
