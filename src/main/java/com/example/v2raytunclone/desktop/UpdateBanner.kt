/*
 * Shows an available update in a compact row and runs its download and install when the button is
 * pressed. progress and note are Compose state keyed on info, so a different update resets both.
 * The second text line shows, in priority order, an error note, the download percentage, or the
 * release notes. The button launches a coroutine that downloads through Update.download, then
 * disconnects and starts the installer on an IO thread. The process exits only once the installer
 * has started.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A found update: its version and notes, and «Обновить» (download, then the installer). */
@Composable
internal fun UpdateBanner(info: Update.Info, app: AppState) {
    val scope = rememberCoroutineScope()
    var progress by remember(info) { mutableStateOf<Int?>(null) }
    var note by remember(info) { mutableStateOf<String?>(null) }
    // Sits in the title bar, so a banner that appears does not move the screen below it.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.widthIn(max = 420.dp)) {
            Text("Доступна версия ${info.version}", color = Brand.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(
                note ?: progress?.let { "Загружаем… $it%" } ?: info.notes,
                color = if (note != null) Brand.warn else Brand.textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The button is disabled while progress is non-null, so a second press cannot start a
        // parallel download. Setting progress to 0 disables it at once, before the coroutine even
        // runs.
        PillButton("Обновить", enabled = progress == null) {
            progress = 0
            note = null
            scope.launch {
                // Progress is the integer percentage of the known total: 5,000,000 of 20,000,000
                // bytes gives 25. A total of 0 or less leaves the shown value unchanged.
                val file = Update.download(info) { done, total ->
                    if (total > 0) progress = (done * 100 / total).toInt()
                }
                // Cleared whatever the outcome, so the button becomes enabled again for a retry.
                progress = null
                if (file == null) {
                    note = "Не удалось скачать обновление. Попробуйте позже."
                    return@launch
                }
                // Disconnecting and starting the installer both run on Dispatchers.IO, and the
                // tunnel is taken down before the installer starts.
                val started = withContext(Dispatchers.IO) {
                    app.disconnect("update")
                    Update.install(file)
                }
                // The app ends with code 0 only after the installer has started; otherwise it
                // keeps running and shows the failure note.
                if (started) exitProcess(0)
                note = "Не удалось запустить установщик обновления."
            }
        }
    }
}
