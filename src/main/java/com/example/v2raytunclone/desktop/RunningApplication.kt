package com.example.v2raytunclone.desktop

import java.io.File

/** A running executable path and the number of processes started from it. */
data class RunningApplication(val path: String, val processes: Int) {
    /**
     * The last path segment, split on the platform separator.
     */
    val name: String get() = File(path).name
}
