/*
 * Tracks one startup attempt at a time, keyed by an attempt id. Calls with a stale id are ignored.
 * begin closes any open attempt as cancelled, and finish or cancel turn it into a Result with
 * elapsed milliseconds. Each public method is synchronized.
 */
package com.example.v2raytunclone.telemetry

/** Tracks the outcome of one startup attempt at a time. */
class StartupReceipt(private val clock: () -> Long = System::nanoTime) {
    data class Result(val transport: String, val outcome: String, val stage: String, val ms: Int)

    private var id: Long? = null
    private var started = 0L
    private var transport = "other"
    private var stage = "core"

    @Synchronized
    fun begin(attempt: Long, kind: String): Result? {
        // The open attempt, if any, is reported before the new one replaces it.
        val previous = finishLocked("cancelled")
        id = attempt
        started = clock()
        transport = kind
        stage = "core"
        return previous
    }

    @Synchronized
    fun stage(attempt: Long, value: String) {
        // Stage names outside this set are dropped.
        if (id == attempt && value in setOf("network", "permission", "interface", "dns", "room", "channel", "https", "core")) stage = value
    }

    @Synchronized
    fun transport(attempt: Long, value: String) {
        if (id == attempt) transport = value
    }

    @Synchronized
    fun finish(attempt: Long, outcome: String): Result? = if (id == attempt) finishLocked(outcome) else null

    @Synchronized
    fun cancel(): Result? = finishLocked("cancelled")

    // Elapsed time is converted from nanoseconds to milliseconds and clamped to Int.
    private fun finishLocked(outcome: String): Result? {
        if (id == null) return null
        // Clearing id makes a repeated finish or cancel return null.
        id = null
        // An "ok" outcome always reports stage "https", whatever stage was recorded.
        return Result(transport, outcome, if (outcome == "ok") "https" else stage,
            ((clock() - started).coerceAtLeast(0) / 1_000_000).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    companion object {
        /**
         * Gives the time left in a 60_000 window: now 100_000 and lastFlush 70_000 give 30_000,
         * and a gap of a minute or more gives 0.
         */
        fun deliveryDelay(now: Long, lastFlush: Long): Long = (60_000L - (now - lastFlush).coerceAtLeast(0)).coerceIn(0, 60_000L)
    }
}
