/*
 * Starts the program in a separate JVM for its runtime self test. It also opens the support screen
 * without starting Stubs and checks that the built-in proxy is offered.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class StartTest {
    @Test
    fun runtimeSelfTestPrintsMarkerAndExits42() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"),
            "com.example.v2raytunclone.desktop.MainKt", "--runtime-self-test",
        ).redirectErrorStream(true).start()
        // All output is read before waitFor, so the child cannot block on a full output pipe.
        val output = process.inputStream.bufferedReader().readText()
        // Both the exit code 42 and the leading marker must match.
        assertEquals(42, process.waitFor())
        assertTrue(output.startsWith("REALITY_RUNTIME_OK"), output)
    }

    @Test
    fun supportFallsBackToBuiltInProxyWhenPanelDoesNotAnswer() = runComposeUiTest {
        // This class never starts Stubs, and preferences are wiped first, so the screen is
        // expected to show the built-in proxy.
        wipePreferences()
        showShell()
        onNodeWithText("Поддержка").performClick()
        awaitText("запасной, панель не ответила")
    }
}
