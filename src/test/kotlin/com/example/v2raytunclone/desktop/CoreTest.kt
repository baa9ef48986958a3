/*
 * Runs Core against the servers that Stubs starts. It covers the location list, a successful
 * connect and disconnect, and a connect whose selection the core rejects. Each test starts Stubs
 * and wipes stored preferences first, and the tests link the computer through Stubs.link so the
 * subscription link names a known account. Results arrive through the onLine and onExit callbacks
 * on other threads, so the tests wait on a CountDownLatch with a 20-second limit.
 */
package com.example.v2raytunclone.desktop

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The program's Core driving the stand-in core against the stand-in panel. */
class CoreTest {
    /**
     * The path is relative, so the executable is looked up in the test's working directory.
     */
    private val core = Core(File("RealityVPN.exe"))

    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
    }

    @Test
    fun listsTheSubscriptionsEntries() = runBlocking {
        val link = Stubs.link()
        // The expected kinds below include naive, and this asserts the capability check reports
        // naive support.
        assertTrue(core.refreshCapabilities().naive)
        val locations = core.locations(link)
        assertEquals(7, locations.size)
        assertEquals(listOf("xhttp", "xhttp", "xhttp", "jitsi", "naive", "wl", "wl"), locations.map { it.kind })
        assertTrue(locations.first { it.title == "Нидерланды" }.ping >= 0)
        // The test expects -1 for this entry, while the other entry must have a ping of zero or
        // more.
        assertEquals(-1, locations.first { it.title == "Финляндия" }.ping)
        // A link the panel does not know gives no list.
        assertEquals(emptyList(), core.locations("${Binding.PANEL}/api/sub/NoSuchAccount0000"))
    }

    @Test
    fun connectReachesConnectedAndDisconnectStopsTheCore() {
        val link = Stubs.link()
        val lines = CopyOnWriteArrayList<String>()
        val connected = CountDownLatch(1)
        var exited = false
        assertTrue(core.connect(link, "Германия", "xhttp", false, "xhttp", onLine = {
            lines += it
            if (it.startsWith("[CONNECTED] ")) connected.countDown()
        }, onExit = { exited = true }))
        // On timeout, the collected lines become the failure message.
        assertTrue(connected.await(20, TimeUnit.SECONDS), lines.toString())
        assertTrue(core.running)
        assertTrue("[TRANSPORT] xhttp" in lines)
        core.disconnect("user")
        assertFalse(core.running)
        // Gives any late onExit call time to arrive before the test asserts it never came.
        Thread.sleep(300)
        // A user stop is not a failure.
        assertFalse(exited)
    }

    @Test
    fun unknownSelectionMakesTheCoreExit() {
        val link = Stubs.link()
        val exit = CountDownLatch(1)
        var code = 0
        assertTrue(core.connect(link, "Нет такой", "xhttp", false, "xhttp", onLine = {}, onExit = { code = it; exit.countDown() }))
        assertTrue(exit.await(20, TimeUnit.SECONDS))
        // Any nonzero exit code is accepted.
        assertTrue(code != 0)
        assertFalse(core.running)
    }
}
