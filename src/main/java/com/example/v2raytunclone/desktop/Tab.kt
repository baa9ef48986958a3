/*
 * Lists the app's navigation tabs with their Russian display titles.
 */
package com.example.v2raytunclone.desktop

internal enum class Tab(val title: String) {
    Plans("Тарифы"), Support("Поддержка"), Home("Главная"), Lists("Сервисы"), Settings("Настройки")
}
