package com.example.v2raytunclone.desktop

/**
 * Lists the connection states shown in the UI and derives, for each state, the status title and
 * the main button's label, its enabled flag and whether a press stops the tunnel. isConnecting
 * groups the six in-progress states, and the other helpers build on it.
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

// These helpers keep Connect/Cancel/Retry and Disconnect mutually exclusive for
// every state.
internal fun ConnectionVisualState.isConnecting(): Boolean =
    this == ConnectionVisualState.Preparing ||
        this == ConnectionVisualState.Resolving ||
        this == ConnectionVisualState.Negotiating ||
        this == ConnectionVisualState.StartingTunnel ||
        this == ConnectionVisualState.Verifying ||
        this == ConnectionVisualState.Reconnecting

internal val ConnectionVisualState.locksConnectAction: Boolean
    get() = isConnecting() || this == ConnectionVisualState.Disconnecting

/**
 * When this is true the button cancels or disconnects. Idle and Failed start a connection instead.
 */
internal val ConnectionVisualState.connectActionStopsTunnel: Boolean
    get() = isConnecting() || this == ConnectionVisualState.Connected

/**
 * For example, Idle with canConnect false is disabled, but Verifying with canConnect false stays
 * enabled because a press stops the tunnel. Disconnecting is always disabled.
 */
internal fun ConnectionVisualState.connectActionEnabled(canConnect: Boolean): Boolean =
    this != ConnectionVisualState.Disconnecting && (connectActionStopsTunnel || canConnect)

internal fun ConnectionVisualState.connectActionLabel(): String = when {
    isConnecting() -> "Отменить"
    this == ConnectionVisualState.Connected -> "Отключить VPN"
    // Disconnecting shows its status title, "Отключаем VPN", while the button is disabled.
    this == ConnectionVisualState.Disconnecting -> title()
    this == ConnectionVisualState.Failed -> "Попробовать снова"
    else -> "Запустить VPN"
}

/**
 * The when has no else branch, so a new enum entry will not compile until it gets a title here.
 */
internal fun ConnectionVisualState.title(): String = when (this) {
    ConnectionVisualState.Idle -> "Отключено"
    ConnectionVisualState.Preparing -> "Подготавливаем VPN"
    ConnectionVisualState.Resolving -> "Ищем доступную локацию"
    ConnectionVisualState.Negotiating -> "Согласовываем соединение"
    ConnectionVisualState.StartingTunnel -> "Запускаем защищённый канал"
    ConnectionVisualState.Verifying -> "Проверяем доступ в интернет"
    ConnectionVisualState.Connected -> "Подключено"
    ConnectionVisualState.Reconnecting -> "Восстанавливаем соединение"
    ConnectionVisualState.Disconnecting -> "Отключаем VPN"
    ConnectionVisualState.Failed -> "Не удалось подключиться"
}
