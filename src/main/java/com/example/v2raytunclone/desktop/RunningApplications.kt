package com.example.v2raytunclone.desktop

/**
 * Snapshot of running executables. Paths are normalized only for grouping;
 * each group keeps the first path seen.
 */
object RunningApplications {
    /**
     * Paths that differ only by slash direction or letter case are counted as one. Groups are
     * sorted by lowercase name, then by path.
     */
    fun group(paths: List<String>): List<RunningApplication> =
        paths.asSequence()
            .filter(SplitConfig.Companion::validApp)
            .groupBy { it.replace('/', '\\').lowercase() }
            .map { (_, values) -> RunningApplication(values.first(), values.size) }
            .sortedWith(compareBy<RunningApplication> { it.name.lowercase() }.thenBy { it.path })

    fun snapshot(): List<RunningApplication> {
        val paths = mutableListOf<String>()
        ProcessHandle.allProcesses().use { stream ->
            val iterator = stream.iterator()
            var inspected = 0
            // At most 4096 processes are inspected.
            while (iterator.hasNext() && inspected++ < 4096) {
                val handle = iterator.next()
                // Processes whose command is unavailable or whose lookup throws are skipped.
                val command = runCatching { handle.info().command().orElse(null) }.getOrNull()
                if (command != null) paths.add(command)
            }
        }
        return group(paths)
    }
}
