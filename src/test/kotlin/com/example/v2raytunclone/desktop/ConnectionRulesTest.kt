/*
 * Checks how ConnectionVisualState.afterCoreLine moves the on-screen connection state as core log
 * lines arrive. Each call takes a line plus a Boolean flag and returns the next state with the
 * next flag. walk feeds a sequence of lines through it, threading both values, so a test can
 * compare the whole path of states at once.
 */
package com.example.v2raytunclone.desktop

import com.example.v2raytunclone.desktop.ConnectionVisualState.Connected
import com.example.v2raytunclone.desktop.ConnectionVisualState.Idle
import com.example.v2raytunclone.desktop.ConnectionVisualState.Negotiating
import com.example.v2raytunclone.desktop.ConnectionVisualState.Preparing
import com.example.v2raytunclone.desktop.ConnectionVisualState.Reconnecting
import com.example.v2raytunclone.desktop.ConnectionVisualState.Resolving
import com.example.v2raytunclone.desktop.ConnectionVisualState.StartingTunnel
import com.example.v2raytunclone.desktop.ConnectionVisualState.Verifying
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionRulesTest {
    /**
     * Starts with the flag false and returns one pair per line, each computed from the pair before
     * it.
     */
    private fun walk(from: ConnectionVisualState, vararg lines: String): List<Pair<ConnectionVisualState, Boolean>> {
        var current = from to false
        return lines.map { line -> current.first.afterCoreLine(line, current.second).also { current = it } }
    }

    @Test
    fun startUpLinesWalkTheStatesToConnected() {
        // Lines that carry no stage change, such as the transport line and the local-ports line,
        // keep the previous state. That is why Resolving and StartingTunnel each appear twice.
        assertEquals(
            listOf(Resolving, Resolving, Negotiating, StartingTunnel, StartingTunnel, Verifying, Connected),
            walk(
                Preparing,
                "[STARTUP] stage=endpoint_resolve", "[TRANSPORT] xhttp", "[STARTUP] stage=carrier_ready",
                "[STARTUP] stage=routing_ready", "[ЯДРО] Локальные порты: sing-box 1, движок 2", "[READY] x",
                "[CONNECTED] x",
            ).map { it.first },
        )
    }

    @Test
    fun sessionSignalsAndTrafficConfirmation() {
        val health = "[TRACE] ts=1 stage=health result=ready"
        // A health trace does not confirm a connection still starting.
        assertEquals(Verifying to false, Verifying.afterCoreLine(health, false))
        // SESSION_WAIT drops a live connection to Reconnecting, and SESSION_READY restores
        // Connected with the flag set. A following health trace clears the flag while the state
        // stays Connected.
        assertEquals(
            listOf(Reconnecting to false, Connected to true, Connected to false),
            walk(Connected, "[SESSION_WAIT] lost", "[SESSION_READY] back", health),
        )
        // Lines after a stop or before a start change nothing.
        assertEquals(Idle to false, Idle.afterCoreLine("[CONNECTED] late", false))
    }
}
