/*
 * Describes a Telegram proxy endpoint and derives its tg: link, https link and host:port label
 * from the three fields.
 */
package com.example.v2raytunclone.desktop

internal data class TgProxy(val host: String, val port: Int, val secret: String) {
    /**
     * Fields are inserted as they are, without URL encoding.
     */
    val deeplink: String get() = "tg://proxy?server=$host&port=$port&secret=$secret"
    val weblink: String get() = "https://t.me/proxy?server=$host&port=$port&secret=$secret"
    val label: String get() = "$host:$port"
}
