/*
 * Starts the servers.py process once per test JVM and lets tests call it and read its state. start
 * is synchronized and returns early once a process exists, so every test class can call it in
 * setup. The process gets a fresh temporary state directory, must print ready as its first line,
 * and is destroyed at JVM shutdown. link combines pressBotStart with Binding.check, so a test gets
 * a saved subscription link the same way the program does.
 */
package com.example.v2raytunclone.desktop

import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The stand-in servers (stubs/servers.py) for this test JVM, with state of their own. */
object Stubs {
    private var servers: Process? = null

    @Synchronized
    fun start() {
        if (servers != null) return
        val process = ProcessBuilder("python3", "servers.py", "--watch-stdin")
            .apply { environment()["STUB_STATE"] = Files.createTempDirectory("stub-state").toString() }
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val first = output.readLine()
        check(first == "ready") { "The stand-in servers did not start: $first ${output.readText()}" }
        // A daemon thread copies the remaining output to stderr, which keeps the pipe drained so
        // the process does not block on writing.
        Thread { output.forEachLine { System.err.println("[servers] $it") } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        servers = process
    }

    /** A request from outside the program: a person in the browser, or a test's own control call. */
    fun call(url: String, method: String = "GET", form: String? = null): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (form != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        // Responses of 400 and above are read from the error stream, so a refusal comes back as
        // text instead of an exception.
        return (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
    }

    fun state(): JSONObject = JSONObject(call("https://panel.example/_stub/state"))

    /** Presses Start in the bot for this computer. */
    fun pressBotStart() {
        call("https://t.me/example_bot?start=link_${Binding.deviceId()}")
    }

    /** Links this computer through the bot and saves its subscription link, as the program does. */
    fun link(): String {
        pressBotStart()
        // The !! throws if the check yields no link, failing the test during setup.
        return runBlocking { Binding.check() }!!
    }
}
