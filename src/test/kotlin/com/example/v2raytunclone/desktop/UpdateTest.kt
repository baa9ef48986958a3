/*
 * Exercises the update flow against the stub servers. The first test runs the shell: the first
 * check, then the download, then a failed attempt to start the installer. The second calls Update
 * directly: it checks that a wrong hash or size is rejected and that a download goes through a
 * running core's SOCKS5 proxy. Before each test, the stubs are started, preferences are wiped and
 * any installer left behind is deleted.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class UpdateTest {
    /**
     * The installer is written under update/ next to the core's log file.
     */
    private val installer = File(CoreLog.file.parentFile, "update/RealityVPN-Setup-5.1.0.exe")
    /**
     * The expected bytes are read relative to the working directory.
     */
    private val served = File("data/RealityVPN-Setup-5.1.0.exe").readBytes()

    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
        // Without this, the existence check after the rejected downloads could see a file left by
        // an earlier test.
        installer.delete()
    }

    @Test
    fun theShellFindsDownloadsAndTriesToInstallTheUpdate() = runSkikoComposeUiTest(Size(256f, 192f), Density(0.25f)) {
        // Every frame up to the first check is drawn: the same layout in dp, at a sixteenth of the pixels.
        Stubs.link()
        showShell()
        // The first check comes FIRST_CHECK_MS after the start.
        mainClock.advanceTimeBy(Update.FIRST_CHECK_MS)
        awaitText("Доступна версия 5.1.0")
        connectOnHome()
        onNodeWithText("Обновить").performClick()
        // No PowerShell on this machine: the downloaded installer cannot be started.
        awaitText("Не удалось запустить установщик обновления.")
        // The download finished in full even though the launch failed.
        assertContentEquals(served, installer.readBytes())
        // The update stopped the core, and Home says so.
        awaitText("Отключено")
    }

    @Test
    fun downloadChecksHashAndSizeAndGoesThroughTheRunningCore() = runBlocking {
        val info = assertNotNull(Update.check())
        assertEquals("5.1.0", info.version)
        // A changed sha256 makes download return null.
        assertNull(Update.download(info.copy(sha256 = "0".repeat(64))) { _, _ -> })
        // A size one byte short is rejected as well, and neither rejection leaves an installer
        // file.
        assertNull(Update.download(info.copy(size = info.size - 1)) { _, _ -> })
        assertFalse(installer.exists())

        val core = Core(File("RealityVPN.exe"))
        val connected = CountDownLatch(1)
        // The latch opens on the first output line that starts with the connected marker.
        assertTrue(core.connect(Stubs.link(), "", "", true, "xhttp", onLine = {
            if (it.startsWith("[CONNECTED] ")) connected.countDown()
        }, onExit = {}))
        // Waits at most 20 s real time for the core to report the connection.
        assertTrue(connected.await(20, TimeUnit.SECONDS))
        try {
            // The route is now the core's local SOCKS5 proxy.
            assertTrue(UpdateTransport.route().proxy.type() == java.net.Proxy.Type.SOCKS)
            // Downloaded through the proxy route, the file must still match the served bytes.
            val file = assertNotNull(Update.download(info) { _, _ -> })
            assertContentEquals(served, file.readBytes())
        } finally {
            // Runs even if an assertion fails, so the core is stopped before the test ends.
            core.disconnect("user")
        }
    }
}
