/*
 * Runs the core to read its capability record within a three-second budget, and returns default
 * capabilities on any failure, timeout or child that is not reaped. The try block waits for the
 * child and parses its output. The finally block closes the streams, kills a live child and waits
 * out the rest of the budget.
 */
package com.example.v2raytunclone.desktop

import java.util.concurrent.TimeUnit
import kotlin.math.max

object CoreCapabilityQuery {
    fun read(
        spawn: () -> Process,
        clock: () -> Long = System::nanoTime
    ): CoreCapabilities {
        val deadline = clock() + TimeUnit.SECONDS.toNanos(3)
        var process: Process? = null
        var capabilities = CoreCapabilities()
        // Set only once the child process is known to have terminated.
        var reaped = false
        try {
            process = spawn()
            process.outputStream.close()
            // One second of the budget is held back so the finally block has time to kill and reap
            // the child. For example, if spawn took 0.5 s, waitFor gets about 1.5 s.
            val waitNanos = deadline - TimeUnit.SECONDS.toNanos(1) - clock()
            if (waitNanos > 0 &&
                process.waitFor(waitNanos, TimeUnit.NANOSECONDS) &&
                process.exitValue() == 0
            ) {
                // Only bytes already buffered are read, so output that is not yet available is
                // ignored. An empty stream or one over 256 bytes yields defaults.
                val size = process.inputStream.available()
                if (size in 1..256) {
                    val bytes = process.inputStream.readNBytes(size)
                    capabilities = CoreCapabilities.parse(String(bytes, Charsets.UTF_8)) ?: CoreCapabilities()
                }
            }
        } catch (e: Exception) {
            capabilities = CoreCapabilities()
        } finally {
            process?.let { child ->
                runCatching { child.inputStream.close() }
                runCatching { child.errorStream.close() }
                runCatching { child.outputStream.close() }
                if (child.isAlive) runCatching { child.destroyForcibly() }
                reaped = runCatching {
                    !child.isAlive || child.waitFor(
                        max(1L, deadline - clock()),
                        TimeUnit.NANOSECONDS
                    )
                }.getOrDefault(false)
            }
        }
        // Even a parsed result is dropped if the child outlived its reap or the clock passed the
        // deadline.
        return if (reaped && clock() < deadline) capabilities else CoreCapabilities()
    }
}
