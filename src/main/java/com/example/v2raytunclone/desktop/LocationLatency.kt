/*
 * Maps kind and ping to a label, checked in order; for example, awg with ping -1 skips the -3 and
 * -2 cases and gets "Пинг не получен".
 */
package com.example.v2raytunclone.desktop

fun locationLatencyLabel(kind: String, ping: Int): String = when {
    kind == "naive" && ping < 0 -> "Проверка при подключении"
    kind == "awg" && ping >= 0 -> "$ping мс · ICMP"
    kind == "awg" && ping == -3 -> "Ждёт замера"
    kind == "awg" && ping == -2 -> "Замер недоступен"
    kind == "awg" -> "Пинг не получен"
    ping >= 0 -> "$ping мс"
    else -> "н/д"
}
