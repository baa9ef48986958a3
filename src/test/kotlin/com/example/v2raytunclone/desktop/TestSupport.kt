/*
 * Helpers for Compose UI tests that step the clock by hand: after showShell turns off
 * auto-advance, every wait goes through await, which steps test time and sleeps real time until a
 * condition holds. awaitText, click and the Home helpers build on it. scrollTo scrolls through a
 * semantics action and polls until the node stops moving. wipePreferences resets stored state
 * between tests.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.util.prefs.Preferences

/** Empties the program's Preferences (keys only, so nodes that objects already hold stay valid). */
fun wipePreferences(node: Preferences = Preferences.userRoot().node("online/realityvpn")) {
    // Depth-first: each descendant's keys are cleared before this node's own, and no node is
    // removed.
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
    // The deadline is wall-clock time, since the test clock only moves when stepped.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        mainClock.advanceTimeBy(50)
        if (condition()) return
        // The check comes after the condition, so a condition met on the last pass still succeeds.
        check(System.currentTimeMillis() < deadline) { "Condition not met in $timeoutMillis ms" }
        // Each pass takes at least 20 ms real time, so the default 20 000 ms allows at most about
        // 1000 passes, about 50 000 ms of test time.
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, timeoutMillis: Long = 20_000) =
    await(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.click(text: String) {
    awaitText(text)
    // onNodeWithText matches exact text and needs exactly one node, so the click fails if several
    // match.
    onNodeWithText(text).performClick()
}

/** Home's connect button, then the headline of the connection that is up. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.connectOnHome(headline: String = "Защищено") {
    click("Главная")
    click("Запустить VPN")
    awaitText(headline)
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.disconnectOnHome() {
    click("Отключить VPN")
    awaitText("Отключено")
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrollClick(text: String) {
    scrollTo(text)
    onNodeWithText(text).performClick()
}

/**
 * Scrolls the text into its screen's view. performScrollTo waits for a scroll animation that the
 * hand-stepped clock never finishes, so the clock is stepped here.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrollTo(text: String) {
    awaitText(text)
    val node = onNodeWithText(text)
    // The first scrollable container in tree order that holds the text anywhere beneath it.
    val container = onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(text)))[0]
    fun visible(): Boolean {
        val view = container.fetchSemanticsNode().boundsInRoot
        // Unclipped, so a node scrolled out of view still has its place.
        val bounds = node.fetchSemanticsNode().let { Rect(it.positionInRoot, it.size.toSize()) }
        // Only vertical containment is checked.
        return bounds.top >= view.top && bounds.bottom <= view.bottom
    }
    if (!visible()) {
        val view = container.fetchSemanticsNode().boundsInRoot
        // A node at y = 900 in a view centred at y = 400 gives a scroll of 500, bringing the
        // node's top to the centre.
        val offset = node.fetchSemanticsNode().positionInRoot.y - view.center.y
        container.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, offset) }
        // Waits for the scroll to settle, so the click does not land on moving content.
        var last = Float.NaN
        // last starts as NaN, which equals nothing, so at least two polls must see the same y.
        await { visible() && node.fetchSemanticsNode().positionInRoot.y.let { (it == last).also { _ -> last = it } } }
    }
}
