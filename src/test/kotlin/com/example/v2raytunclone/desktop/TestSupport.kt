package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import java.util.prefs.Preferences

/** Empties the program's Preferences (keys only, so nodes that objects already hold stay valid). */
fun wipePreferences(node: Preferences = Preferences.userRoot().node("online/realityvpn")) {
    node.childrenNames().forEach { wipePreferences(node.node(it)) }
    node.clear()
}

/**
 * The shell as the program joins it. The background animates for ever, so the test clock is
 * stepped by hand instead of waiting for idle.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showShell() {
    mainClock.autoAdvance = false
    setContent { Theme { AppShell { it() } } }
}

/** Steps the clock until [condition] holds (real time, so background work can finish). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        mainClock.advanceTimeBy(50)
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMillis ms" }
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, timeoutMillis: Long = 20_000) =
    await(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
