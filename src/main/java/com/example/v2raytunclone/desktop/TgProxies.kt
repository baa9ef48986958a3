/*
 * Opens a Telegram proxy by trying its tg: deeplink first and falling back to the web link if that
 * cannot be opened.
 */
package com.example.v2raytunclone.desktop

import java.awt.Desktop
import java.net.URI

internal fun openTelegramProxy(proxy: TgProxy) {
    if (!openUrl(proxy.deeplink)) openUrl(proxy.weblink)
}

/**
 * Returns false instead of throwing when desktop browsing is unsupported or the URI cannot be
 * parsed or opened.
 */
internal fun openUrl(url: String): Boolean = runCatching {
    if (!Desktop.isDesktopSupported()) return@runCatching false
    Desktop.getDesktop().browse(URI(url))
    true
}.getOrDefault(false)
