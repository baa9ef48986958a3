/*
 * Renders a desktop settings card for per-program split tunneling and persists each change before
 * showing it. SplitTunnelCard loads the stored SplitConfig once and keeps it, plus a status note,
 * in remembered state. Mode changes, removals and additions all go through the private save, which
 * checks the next config, writes it, and only then replaces the displayed config. Programs come
 * from a process picker or an AWT file dialog and pass through the local add, which rejects
 * invalid paths and case-insensitive duplicates. Editing is blocked while enabled is false, and
 * every mode except off also needs TUN network mode.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

@Composable
fun SplitTunnelCard(enabled: Boolean, network: NetworkMode) {
    // Loading is wrapped in runCatching so corrupt stored rules cannot crash composition, and
    // remember runs it only once per card instance.
    val restored = remember { runCatching { SplitTunnelSettings.load() } }
    // If loading failed, the card falls back to a default SplitConfig.
    val config = remember { mutableStateOf(restored.getOrDefault(SplitConfig())) }
    // The note starts as a corruption warning only when loading failed. Otherwise it is empty and
    // hidden by the isNotBlank check at the bottom.
    val note = remember {
        mutableStateOf(
            if (restored.isFailure) {
                "Правила повреждены: выберите режим заново для сохранения."
            } else {
                ""
            }
        )
    }
    var picker by remember { mutableStateOf(false) }

    fun add(path: String) {
        // Additions are dropped while enabled is false, even if a picker or dialog callback still
        // fires.
        if (enabled) {
            when {
                !SplitConfig.validApp(path) ->
                    note.value = "Выберите локальный файл .exe."
                // Duplicates are matched ignoring case, so C:\App.exe and c:\app.exe count as one
                // program. Removal, by contrast, uses the exact stored string.
                config.value.apps.any {
                    it.equals(path, ignoreCase = true)
                } -> note.value = "Программа уже добавлена."
                else -> save(
                    note,
                    config,
                    config.value.copy(apps = config.value.apps + path),
                )
            }
        }
    }

    // The picker closes as soon as enabled becomes false, even if picker is still true.
    if (picker && enabled) {
        ProcessPicker(
            onDismiss = { picker = false },
            onSelect = { path ->
                add(path)
                picker = false
            },
        )
    }

    Card {
        Text(
            "Раздельное туннелирование",
            color = Brand.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Правила по полному пути EXE для TCP и UDP, IPv4 и IPv6. " +
                "Дочерний EXE нужно добавить отдельно. DNS и " +
                "неопределённые процессы остаются в VPN. " +
                "Прямой IPv6 требует поддержки IPv6 вашей сетью.",
            color = Brand.textMuted,
            fontSize = 12.sp,
        )
        listOf(
            "off" to "Все программы через VPN",
            "exclude" to "Выбранные программы без VPN",
            "include" to "Только выбранные программы через VPN",
        ).forEach { (mode, text) ->
            Row {
                // While enabled, off can always be chosen. The exclude and include modes also
                // require TUN, so in any other network mode only off is clickable.
                RadioButton(
                    selected = config.value.mode == mode,
                    onClick = {
                        save(note, config, config.value.copy(mode = mode))
                    },
                    enabled = enabled &&
                        (mode == "off" || network == NetworkMode.TUN),
                )
                Text(text, Modifier.padding(top = 12.dp), color = Brand.textPrimary, fontSize = 12.sp)
            }
        }
        if (!enabled) {
            Text("Сначала отключите VPN для изменения правил.", color = Brand.warn, fontSize = 12.sp)
        }
        if (network != NetworkMode.TUN) {
            Text(
                "Разделение работает только в режиме TUN, не системного прокси.",
                color = Brand.warn,
                fontSize = 12.sp,
            )
        }
        config.value.apps.forEach { app ->
            Row(Modifier.fillMaxWidth()) {
                Text(app, Modifier.weight(1f).padding(top = 12.dp), color = Brand.textMuted, fontSize = 11.sp)
                // remember(app) keeps one lambda per path. It reads config.value at click time, so
                // it removes the path from the current list, not from a stale copy.
                val remove = remember(app) {
                    {
                        save(
                            note,
                            config,
                            config.value.copy(apps = config.value.apps - app),
                        )
                    }
                }
                TextButton(onClick = remove, enabled = enabled) { Text("Убрать") }
            }
        }
        // At most 32 programs can be added
        val addEnabled = enabled && config.value.apps.size < 32
        val showPicker = remember { { picker = true } }
        PillButton(
            "Выбрать из запущенных процессов",
            addEnabled,
            showPicker,
        )
        Spacer(Modifier.height(8.dp))
        // Keying on enabled rebuilds the lambda when enabled changes, so it captures an add that
        // sees the current value.
        val browse: () -> Unit = remember(enabled) {
            {
                val dialog = FileDialog(
                    null as Frame?,
                    "Выберите исполняемый файл",
                    FileDialog.LOAD,
                )
                try {
                    // The dialog is modal and blocks until closed. Its file is null on cancel, so
                    // nothing is added.
                    dialog.isVisible = true
                    // canonicalPath normalizes the path before the validity and duplicate checks
                    // run.
                    dialog.file?.let { add(File(dialog.directory, it).canonicalPath) }
                } catch (_: Exception) {
                    note.value = "Не удалось открыть файл программы. Выберите её из процессов."
                } finally {
                    // Disposing in finally releases the native dialog even after an exception.
                    dialog.dispose()
                }
            }
        }
        PillButton(
            "Выбрать файл EXE вручную",
            addEnabled,
            browse,
        )
        if (note.value.isNotBlank()) {
            Text(note.value, color = Brand.textMuted, fontSize = 12.sp)
        }
    }
}

private fun save(
    note: MutableState<String>,
    config: MutableState<SplitConfig>,
    next: SplitConfig,
) {
    // A rejected config is neither written nor shown, so the previous rules stay in place.
    if (!next.valid()) {
        note.value = "Выберите программы (до 32) либо выключите разделение."
        return
    }
    runCatching {
        SplitTunnelSettings.save(next)
    }.onSuccess {
        // The shown config changes only after a successful write, so the UI never displays rules
        // that were not persisted.
        config.value = next
        note.value = "Сохранено. Применится при следующем подключении."
    }.onFailure {
        note.value = "Не удалось сохранить правила."
    }
}
