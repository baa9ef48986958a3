/*
 * Drives the home screen in Compose UI tests, with the Stubs servers running and preferences
 * wiped. The first test picks a mode and a location, checks what is persisted and which arguments
 * reach the core log, then connects and disconnects. The second builds AppState by hand, with a
 * core path that does not exist and a cached location list. The third fills the core log before a
 * failing connect, then checks the failure screen and the local failure report.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class HomeTest {
    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
    }

    @Test
    fun choosesALocationConnectsAndDisconnects() = runComposeUiTest {
        Stubs.link()
        showShell()
        // Waiting for this row confirms the location list has loaded before a mode is clicked.
        awaitText("Jitsi · Европа")
        onNodeWithText("VLESS · XHTTP").performClick()
        awaitText("Германия")
        // The chosen mode is stored at once, before any connect.
        assertEquals(VpnMode.XHTTP, VpnMode.restore())
        // Search narrows the rows; an empty query shows them all again.
        onNodeWithText("Поиск локации").performTextInput("гер")
        // Waits until the filter has removed the row, instead of checking right after typing.
        await { onAllNodesWithText("Нидерланды").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Поиск локации").performTextReplacement("")
        awaitText("Нидерланды")
        onNodeWithText("Германия").performClick()
        // Selecting a location by hand turns off automatic choice.
        assertFalse(VpnMode.restoreAuto())
        connectOnHome()
        // The core's start line carries the chosen location, its kind and the tun network mode.
        assertTrue(CoreLog.tail().any { "-name Германия -kind xhttp -network-mode tun" in it })
        disconnectOnHome()
        assertTrue(CoreLog.tail().last().contains("[GUI_STOP] reason=user"))
    }

    @Test
    fun withoutTheCoreTheCachedListShowsAndConnectingStaysOff() = runComposeUiTest {
        val link = "${Binding.PANEL}/api/sub/CachedOnly000000"
        // Saves a link and its cached list directly, so the screen has locations without asking
        // the panel.
        Binding.rememberSubLink(link)
        LocationCache.save(link, listOf(Core.Location(0, "Из кэша", 7, "jitsi")))
        mainClock.autoAdvance = false
        setContent {
            val scope = rememberCoroutineScope()
            // The path names a file that does not exist, so the screen must report the missing
            // executable and keep connecting disabled.
            val app = remember { AppState(Core(File("missing/RealityVPN.exe")), scope) }
            LaunchedEffect(app) { app.start() }
            Theme { HomeScreen(app) {} }
        }
        awaitText("Из кэша")
        awaitText("RealityVPN.exe не найден")
        onNodeWithText("Запустить VPN").assertIsNotEnabled()
    }

    @Test
    fun aCoreThatExitsMakesTheConnectionFail() = runComposeUiTest {
        Stubs.link()
        VpnMode.remember(VpnMode.XHTTP)
        LocalFailureReports.remember(true)
        LocalFailureReports.directory.deleteRecursively()
        // 4,000 ordinary lines come before the failing run. A report that kept old lines instead
        // of the newest would therefore miss the core start.
        repeat(4_000) { CoreLog.append("[core] ordinary status line $it, nothing unusual here") }
        showShell()
        // The stand-in core cannot reach Финляндия and exits.
        awaitText("Финляндия")
        onNodeWithText("Финляндия").performClick()
        onNodeWithText("Запустить VPN").performClick()
        awaitText("Не удалось подключиться")
        // The core's exit code, 2, is shown in the reason.
        awaitText("Ядро завершилось (код 2)")
        // The reason does not push the button out of view.
        onNodeWithText("Попробовать снова").assertIsDisplayed()
        // The report keeps the newest log lines, the start of the failed core among them.
        await { LocalFailureReports.directory.listFiles()?.singleOrNull()?.readText()?.contains("запуск ядра") == true }
    }
}
