package com.example.v2raytunclone.desktop

/**
 * Declaration order fixes each entry's ordinal, so reordering changes ordinals.
 */
enum class ConnectionVisualState {
    Idle,
    Preparing,
    Resolving,
    Negotiating,
    StartingTunnel,
    Verifying,
    Connected,
    Reconnecting,
    Disconnecting,
    Failed,
}
