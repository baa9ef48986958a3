package com.example.v2raytunclone.desktop

/**
 * Derive the rocket mission from the connection state. While connecting, a
 * remembered retry or the `Reconnecting` state selects the defending mission.
 */
internal fun rocketMissionFor(
    state: ConnectionVisualState,
    retry: Boolean
): RocketMission = when {
    // Resolved states are matched first, so they win even while retry is set.
    state == ConnectionVisualState.Connected -> RocketMission.Landed
    state == ConnectionVisualState.Disconnecting -> RocketMission.Returning
    state == ConnectionVisualState.Failed -> RocketMission.Failed
    // A retry remembered from an earlier Reconnecting keeps later connecting states on Defending.
    state.isConnecting() && (retry || state == ConnectionVisualState.Reconnecting) ->
        RocketMission.Defending
    state.isConnecting() -> RocketMission.Launching
    else -> RocketMission.Ready
}

/** `Reconnecting` sets the retry flag; idle and resolved states clear it; other states keep it. */
internal fun nextRocketRetry(previous: Boolean, state: ConnectionVisualState): Boolean = when (state) {
    // Other states keep the previous flag, so a retry survives until the connection resolves,
    // fails, disconnects or goes idle.
    ConnectionVisualState.Reconnecting -> true
    ConnectionVisualState.Idle,
    ConnectionVisualState.Connected,
    ConnectionVisualState.Failed,
    ConnectionVisualState.Disconnecting -> false
    else -> previous
}
