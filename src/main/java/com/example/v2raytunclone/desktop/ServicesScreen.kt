/*
 * Lets the user choose what to connect through: a service from the subscription, or an own room
 * made from a pasted call link. Picking a service calls app.choose, just like a location row on
 * Home. A room is created by Panel.ownRoom and, on success, becomes the choice through
 * app.chooseRoom. Both paths are blocked while the connection is locked, and the connect itself
 * happens on Home.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Сервисы: WebRTC-подключение через сервисы видеосвязи из подписки или через свою комнату. */
@Composable
internal fun ServicesScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    // Local to this screen, so leaving the tab drops the pasted link, the busy flag and the note.
    var callUrl by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Сервисы", "Выберите сервис видеосвязи и подключитесь на главном экране.")
        if (app.locked) {
            Text("Сначала отключите VPN, чтобы сменить сервис.", color = Brand.warn, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        Card {
            Text("Сервисы из подписки", color = Brand.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Only offered locations flagged isWhitelist are listed as services.
            val services = app.offered.filter { it.isWhitelist }
            if (services.isEmpty()) {
                Text("В подписке пока нет сервисов.", color = Brand.textMuted, fontSize = 12.sp)
            }
            services.forEach { service ->
                val chosen = !app.auto && app.room == null && app.choice == service
                // As on Home, the chosen mark shows only for a manual pick, not under auto
                // selection or a room.
                Row(
                    Modifier.padding(bottom = 6.dp).choiceRow(chosen, enabled = !app.locked) { app.choose(service) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(service.title, Modifier.weight(1f), color = Brand.textPrimary, fontSize = 14.sp)
                    Text(locationLatencyLabel(service.kind, service.ping), color = Brand.textMuted, fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Card {
            Text("Своя комната", color = Brand.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Откройте звонок и вставьте ссылку на него: сервер зайдёт в комнату, это может занять до минуты.",
                color = Brand.textMuted,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                callUrl,
                { callUrl = it.take(512) },
                Modifier.fillMaxWidth(),
                label = { Text("Ссылка на звонок") },
                singleLine = true,
                enabled = !app.locked,
            )
            Spacer(Modifier.height(8.dp))
            // Disabled while busy, so only one room request runs at a time.
            PillButton(if (busy) "Заходим в комнату…" else "Создать комнату", enabled = !busy && !app.locked) {
                // Surrounding spaces are trimmed; an empty link only shows a note and sends
                // nothing.
                val url = callUrl.trim()
                if (url.isEmpty()) {
                    note = "Вставьте ссылку на звонок."
                    return@PillButton
                }
                busy = true
                note = null
                scope.launch {
                    // The request can take a while; busy keeps the button disabled until it
                    // answers.
                    val room = Panel.ownRoom(url)
                    busy = false
                    // On error the note shows the panel's message, and the current choice is left
                    // unchanged.
                    if (room.error != null) {
                        note = room.error
                    } else {
                        // chooseRoom turns auto off, and at connect the room wins over any chosen
                        // location.
                        app.chooseRoom(room)
                        note = "Комната готова: ${room.service}. Подключитесь на главном экране."
                    }
                }
            }
            note?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Brand.textMuted, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
