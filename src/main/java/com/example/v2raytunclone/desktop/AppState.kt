/*
 * Holds the connection model as Compose state, so every tab that reads it recomposes when it
 * changes. The link and locations come first from saved settings and the cache, then from the
 * core. The choice is picked again through SubscriptionRefreshPolicy whenever the locations or the
 * mode change. toggle starts or stops the core. The core reports back through onLine, which runs
 * afterCoreLine, and through onExit, which marks the connection failed. disconnect blocks on the
 * core, so callers run it on Dispatchers.IO.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The state the Home, Services and Settings tabs share: the core, the subscription link, its
 * locations, the choice to connect with and the connection state.
 */
internal class AppState(val core: Core, private val scope: CoroutineScope) {
    /**
     * Setters are private, so every change goes through the methods below, which keep the link,
     * the cached locations and the choice consistent with each other.
     */
    var link by mutableStateOf(Binding.savedSubLink())
        private set
    /**
     * Default capabilities hold until start asks the core for its own.
     */
    var capabilities by mutableStateOf(CoreCapabilities())
        private set
    var locations by mutableStateOf(emptyList<Core.Location>())
        private set
    /**
     * Guards refreshLocations against a second overlapping call and drives the refresh button's
     * label.
     */
    var refreshing by mutableStateOf(false)
        private set
    /**
     * Read from saved settings at construction and saved again on every change, like auto below.
     */
    var mode by mutableStateOf(VpnMode.restore())
        private set
    var auto by mutableStateOf(VpnMode.restoreAuto())
        private set
    var choice by mutableStateOf<Core.Location?>(null)
        private set
    /** An own call room's link (olcrtc:// or vk://) and its service, when that is the choice. */
    var room by mutableStateOf<Panel.OwnRoom?>(null)
        private set
    var state by mutableStateOf(ConnectionVisualState.Idle)
        private set
    /**
     * True after a session-ready line until a traffic line confirms the connection; the Home
     * headline shows it.
     */
    var unverified by mutableStateOf(false)
        private set
    /**
     * Set at connect from the network mode; it only changes the connected headline.
     */
    var proxyOnly by mutableStateOf(false)
        private set
    /**
     * Set only by connect and onExit, and cleared at the next connect.
     */
    var failure by mutableStateOf<String?>(null)
        private set

    /** Locations this core can connect to. */
    val offered: List<Core.Location> get() = locations.filter { VpnMode.isOfferedLocation(it, capabilities) }

    /** Choices are locked while a connection starts, runs or stops. */
    val locked: Boolean get() = state.locksConnectAction || state == ConnectionVisualState.Connected

    /**
     * Auto needs neither a choice nor a room; otherwise one of them must be set. Example: link
     * set, core available, auto off, choice and room null gives false, so the connect action stays
     * disabled.
     */
    val canConnect: Boolean
        get() = core.available && link.isNotBlank() && (auto || choice != null || room != null)

    /** What a connect would use, for the status line. */
    val choiceTitle: String
        get() = when {
            auto -> "Автовыбор локации"
            room != null -> "Своя комната · ${room?.service}"
            else -> choice?.title ?: "Локация не выбрана"
        }

    /** At start: the core's capabilities, a newer subscription link, the cached then the core's locations. */
    suspend fun start() {
        // Capabilities come first, so the offered filter used by showCached already knows what
        // this core supports.
        capabilities = core.refreshCapabilities()
        // A null from Binding.refresh keeps the current link.
        Binding.refresh(link)?.let { link = it }
        showCached()
        refreshLocations()
    }

    /** A new saved link (linked, pasted or forgotten): its locations replace the old ones. */
    fun linkChanged() {
        link = Binding.savedSubLink()
        // The old choice belongs to the old link's locations, so it is dropped before the new
        // link's cache is shown.
        choice = null
        showCached()
        // Launched rather than awaited, so callers on the UI thread return at once.
        scope.launch { refreshLocations() }
    }

    /** Forgets the subscription: the core stops, the link and the cached locations go. */
    fun unbind() {
        // On IO because disconnect waits for the core; linkChanged then runs from this IO
        // coroutine.
        scope.launch(Dispatchers.IO) {
            disconnect("unbind")
            Binding.forget()
            LocationCache.clear()
            linkChanged()
        }
    }

    private fun showCached() {
        locations = LocationCache.load(link)
        choice = SubscriptionRefreshPolicy.selection(choice, offered, mode)
    }

    /**
     * Reads link once into source; if the link changes while the core answers, accept compares
     * source with the current link and can drop the stale result.
     */
    suspend fun refreshLocations() {
        val source = link
        // A refresh already in flight makes this call a no-op rather than a second core request.
        if (source.isBlank() || !core.available || refreshing) return
        refreshing = true
        // finally clears refreshing even when core.locations throws; the exception still reaches
        // the caller.
        val fresh = try { core.locations(source) } finally { refreshing = false }
        if (!SubscriptionRefreshPolicy.accept(source, link, fresh)) return
        locations = fresh
        // Saved under source, the link these locations were fetched for.
        LocationCache.save(source, fresh)
        choice = SubscriptionRefreshPolicy.selection(choice, offered, mode)
    }

    fun selectMode(value: VpnMode) {
        mode = value
        VpnMode.remember(value)
        // The new mode may hide the current choice, so selection picks it again for this mode.
        choice = SubscriptionRefreshPolicy.selection(choice, offered, value)
    }

    fun selectAuto(value: Boolean) {
        auto = value
        VpnMode.rememberAuto(value)
    }

    /** A location picked by hand: a manual choice, so auto selection goes off. */
    fun choose(location: Core.Location) {
        choice = location
        room = null
        // selectAuto also saves the value, so a hand pick keeps auto off on later launches too.
        selectAuto(false)
    }

    /** An own call room becomes the choice to connect with. */
    fun chooseRoom(value: Panel.OwnRoom) {
        room = value
        // choice stays set but is ignored while room is set, because connect then sends no
        // location.
        selectAuto(false)
    }

    /** The one connect action of the button and the orb. */
    fun toggle() {
        // A state whose action stops the tunnel takes priority; otherwise a connect starts only if
        // the state allows it and canConnect holds.
        if (state.connectActionStopsTunnel) stop()
        else if (state.connectActionEnabled(canConnect)) connect()
    }

    private fun connect() {
        val network = NetworkMode.restore()
        state = ConnectionVisualState.Preparing
        unverified = false
        failure = null
        // Fixed at connect time; changing the network setting later has no effect on it until the
        // next connect.
        proxyOnly = network == NetworkMode.SYSTEM_PROXY
        // A room wins over a location: with room set, title and kind go out empty and the room
        // link is sent instead.
        val location = choice.takeIf { room == null }
        val started = core.connect(
            link, location?.title.orEmpty(), location?.kind.orEmpty(), auto, mode.preferenceValue,
            room?.link.orEmpty(), network, ::onLine, ::onExit,
        )
        // A false return is turned into Failed here, with its own message.
        if (!started) {
            state = ConnectionVisualState.Failed
            failure = "Ядро не запустилось"
        }
    }

    /**
     * Synchronized so that a line and an exit reported at once cannot interleave between reading
     * and writing state and unverified.
     */
    @Synchronized
    fun onLine(line: String) {
        val (next, stillUnverified) = state.afterCoreLine(line, unverified)
        state = next
        unverified = stillUnverified
    }

    @Synchronized
    fun onExit(code: Int) {
        state = ConnectionVisualState.Failed
        failure = "Ядро завершилось (код $code)"
        // The report is captured with the header as it stands at exit time.
        LocalFailureReports.capture(diagnosticsHeader(core))
    }

    fun stop() {
        // Disconnecting shows at once; disconnect sets Idle once the core has stopped.
        state = ConnectionVisualState.Disconnecting
        // disconnect can wait up to 15 s for the core, so it runs off the UI thread.
        scope.launch(Dispatchers.IO) { disconnect("user") }
    }

    /** Stops the core for [reason] (user, unbind, update) and shows it stopped; waits for the core. */
    fun disconnect(reason: String) {
        core.disconnect(reason)
        // Idle is set even when the core had already exited with Failed, so a stop clears the
        // failed look.
        state = ConnectionVisualState.Idle
        unverified = false
    }
}

/**
 * The connection state and the "unverified" flag after one line of the core: start-up stages move a
 * connecting state on, a traffic line confirms the connection, session lines wait or resume it.
 */
internal fun ConnectionVisualState.afterCoreLine(line: String, unverified: Boolean): Pair<ConnectionVisualState, Boolean> {
    // Only a connecting or connected state reacts; Idle, Failed and Disconnecting keep their state
    // and flag for any line.
    if (!isConnecting() && this != ConnectionVisualState.Connected) return this to unverified
    // A trace health line confirms only a state that is already Connected, and it clears
    // unverified. Example: Connected plus a line "[TRACE] stage=health result=ready" gives
    // Connected and false.
    if (confirmsConnectionState(line, this == ConnectionVisualState.Connected)) return ConnectionVisualState.Connected to false
    when (sessionSignal(line)) {
        // Waiting and retrying keep the unverified flag as it was.
        SessionSignal.WAITING, SessionSignal.RETRYING -> return ConnectionVisualState.Reconnecting to unverified
        // A ready session counts as connected but stays unverified until traffic confirms it.
        SessionSignal.READY -> return ConnectionVisualState.Connected to true
        null -> Unit
    }
    val stage = when (desktopStartupStage(line)) {
        "network" -> ConnectionVisualState.Resolving
        "room", "channel" -> ConnectionVisualState.Negotiating
        "interface" -> ConnectionVisualState.StartingTunnel
        "https" -> ConnectionVisualState.Verifying
        else -> null
    }
    // Stages only move a connecting state; Connected ignores them. Example: Resolving plus a line
    // that desktopStartupStage maps to "interface" gives StartingTunnel.
    return (if (stage != null && isConnecting()) stage else this) to unverified
}

/** The header of a support or failure report: versions, modes and the core's state. */
internal fun diagnosticsHeader(core: Core): String = listOf(
    "RealityVPN Desktop $CLIENT_VERSION",
    "ОС: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
    "Режим VPN: ${VpnMode.restore().title}",
    "Сеть: ${NetworkMode.restore().title}",
    "Ядро: ${if (core.available) "найдено" else "не найдено"}, ${if (core.running) "запущено" else "не запущено"}",
    "Соединение: ${CoreLog.latestConnectionId() ?: "нет"}",
).joinToString("\n")
