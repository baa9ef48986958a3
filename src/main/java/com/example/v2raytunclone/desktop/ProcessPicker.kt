/*
 * Shows a dialog listing running applications, filters them by a typed query and hands the chosen
 * program's path to onSelect. The composable remembers the rows, query, busy flag and error text
 * and passes them to refresh. refresh loads a snapshot on the IO dispatcher and writes the result
 * back into that state. The busy flag disables the refresh button and blocks overlapping loads.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
fun ProcessPicker(onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    val rows = remember { mutableStateOf(emptyList<RunningApplication>()) }
    val query = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the first load runs once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh(scope, busy, error, rows) }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onDismiss) { Text("Закрыть") } }, title = { Text("Выбор запущенной программы") }, text = {
        Column(Modifier.widthIn(min = 320.dp, max = 640.dp), verticalArrangement = Arrangement.Top) {
            Text("Выбирается путь программы, а не временный PID. Некоторые системные процессы могут быть недоступны.", fontSize = 12.sp)
            // Input is capped at 100 characters; pasting 150 characters keeps only the first 100.
            OutlinedTextField(query.value, { query.value = it.take(100) }, Modifier.fillMaxWidth(), label = { Text("Поиск по имени или пути") }, singleLine = true)
            TextButton({ refresh(scope, busy, error, rows) }, enabled = !busy.value) { Text(if (busy.value) "Читаем процессы…" else "Обновить список") }
            if (error.value.isNotBlank()) Text(error.value, color = Brand.warn)
            // Matching ignores case and accepts a hit in either name or path; an empty query
            // matches every row.
            val visible = rows.value.filter { it.name.contains(query.value, true) || it.path.contains(query.value, true) }
            // Suppressed while loading, so the not-found text does not appear before the snapshot
            // arrives.
            if (!busy.value && visible.isEmpty()) Text("Программа не найдена. Запустите её и обновите список либо выберите EXE вручную.")
            LazyColumn(Modifier.heightIn(max = 340.dp).fillMaxWidth()) {
                // LazyColumn needs unique keys, and these are lowercased paths, so the rows must
                // not hold two paths that differ only in case.
                items(visible, key = { it.path.lowercase(Locale.ROOT) }) { app ->
                    TextButton({ onSelect(app.path) }) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) { Text(app.name); Text(app.path, fontSize = 11.sp) }
                    }
                }
            }
        }
    })
}

// Reloads the process list in the background; ignored while a load is already running.
private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    rows: MutableState<List<RunningApplication>>
) {
    if (busy.value) return
    // Set before launching, so a second call arriving before the coroutine starts already returns
    // early.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            // If the snapshot throws, rows keep their previous contents.
            rows.value = withContext(Dispatchers.IO) { RunningApplications.snapshot() }
        } catch (cancelled: CancellationException) {
            // Rethrown so that leaving composition ends the coroutine instead of showing the error
            // text; finally still clears busy.
            throw cancelled
        } catch (_: Exception) {
            error.value = "Не удалось прочитать процессы. Попробуйте обновить список."
        } finally { busy.value = false }
    }
}
