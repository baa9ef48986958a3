/*
 * Three location orderings, each carrying a title string.
 */
package com.example.v2raytunclone.desktop

enum class LocationOrder(val title: String) {
    ORIGINAL("Как в подписке"),
    LATENCY("По задержке"),
    NAME("По названию"),
}
