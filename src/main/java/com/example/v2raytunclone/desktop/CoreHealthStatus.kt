/*
 * Classifies single core log lines into connection facts. Traffic lines are spotted first, trace
 * lines are accepted only for a session that is already up, and session tags map to signals. The
 * connected headline is picked from two flags. All of these are pure string tests, read by
 * afterCoreLine and the Home screen.
 */
package com.example.v2raytunclone.desktop

// Recognises core log lines that report traffic flowing through the tunnel.
internal fun confirmsTunnelTraffic(line: String): Boolean {
    // Only the plain message tolerates leading spaces; tagged lines must start at column 0, and
    // both trace tokens must be whole space-separated words.
    return line.trimStart().startsWith("Готово, трафик идёт через туннель.") ||
        line.startsWith("[CONNECTED] ") ||
        (line.startsWith("[TRACE] ") && line.split(' ').toSet().let { "stage=health" in it && "result=ready" in it })
}

// A [TRACE] health line only confirms a session that is already connected.
internal fun confirmsConnectionState(line: String, alreadyConnected: Boolean): Boolean =
    confirmsTunnelTraffic(line) && (alreadyConnected || !line.startsWith("[TRACE] "))

// Maps the core's structured session lifecycle lines to UI signals.
internal fun sessionSignal(line: String): SessionSignal? = when {
    // Each prefix includes a trailing space, so a bare tag does not match.
    line.startsWith("[SESSION_WAIT] ") -> SessionSignal.WAITING
    line.startsWith("[SESSION_RETRY] ") -> SessionSignal.RETRYING
    // afterCoreLine turns READY into a connected but still unverified state.
    line.startsWith("[SESSION_READY] ") -> SessionSignal.READY
    else -> null
}

/**
 * Unverified takes precedence over proxy-only.
 */
internal fun connectedSessionHeadline(proxyOnly: Boolean, unverified: Boolean): String = when {
    unverified -> "Сессия сохранена — проверяем связь"
    proxyOnly -> "Прокси подключён"
    else -> "Защищено"
}
