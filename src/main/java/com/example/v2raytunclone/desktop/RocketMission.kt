/*
 * Pairs each phase with a flight target and a caption; .65 is where RocketFlightScene finishes its
 * ascent, and only Launching and Defending count as working.
 */
package com.example.v2raytunclone.desktop

/** View phases derived from [ConnectionVisualState]. */
internal enum class RocketMission(val target: Float, val caption: String) {
    Ready(0f, "Готова к старту"),
    Launching(.65f, "Устанавливаем связь"),
    Defending(.65f, "Восстанавливаем связь"),
    Landed(1f, "Protected"),
    Returning(0f, "Возвращаемся домой"),
    Failed(.65f, "Не удалось подключиться");

    val working: Boolean get() = this == Launching || this == Defending
}
