/*
 * Lays out the Home tab in two equal columns. The left column shows the animation, orb, status
 * card and connect button, all driven by app.state. The right column is the location picker. The
 * orb and the button both call app.toggle and share the same connectActionEnabled test, so they
 * always agree. The picker keeps its search text, favourites filter and sort order in local state
 * and hands them to LocationBrowser.rows along with the mode-filtered offered locations. Picks and
 * refreshes go back to AppState, and favourites are loaded and saved per subscription link.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Главная: как подключаться (режим, автовыбор, локация) и сам запуск и остановка VPN. */
@Composable
internal fun HomeScreen(app: AppState, onOpenSettings: () -> Unit) {
    val state = app.state
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            RocketFlight(
                state,
                rememberBrandAnimationsEnabled(),
                Modifier.height(appleHeroHeight(680f).dp),
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ConnectOrb(
                    state = when {
                        state == ConnectionVisualState.Connected -> OrbState.Connected
                        state == ConnectionVisualState.Failed -> OrbState.Failed
                        state.locksConnectAction -> OrbState.Connecting
                        else -> OrbState.Idle
                    },
                    enabled = state.connectActionEnabled(app.canConnect),
                    onClick = app::toggle,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatusCard(
                        connected = state == ConnectionVisualState.Connected,
                        title = if (state == ConnectionVisualState.Connected) {
                            // Connected shows a headline built from proxyOnly and unverified;
                            // every other state uses its own title.
                            connectedSessionHeadline(app.proxyOnly, app.unverified)
                        } else {
                            state.title()
                        },
                        // Why it failed goes under the choice: as trailing text it would take the whole row.
                        subtitle = listOfNotNull(app.choiceTitle, app.failure.takeIf { state == ConnectionVisualState.Failed }).joinToString("\n"),
                        trailing = null,
                    )
                    HomeConnectAction(
                        state = state,
                        progress = when (state) {
                            ConnectionVisualState.Reconnecting, ConnectionVisualState.Disconnecting -> 0.5f
                            else -> state.ordinal / ConnectionVisualState.Connected.ordinal.toFloat()
                        },
                        onClick = app::toggle,
                        enabled = state.connectActionEnabled(app.canConnect),
                    )
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            // The picker fills the right half, and its list takes whatever height the controls
            // above it leave.
            LocationPicker(app, onOpenSettings)
        }
    }
}

@Composable
private fun ColumnScope.LocationPicker(app: AppState, onOpenSettings: () -> Unit) {
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            ModeToggle(
                current = app.mode,
                enabled = !app.locked,
                available = VpnMode.entries.filter { it.isAvailable(app.capabilities) },
                onChange = app::selectMode,
            )
        }
        Spacer(Modifier.width(10.dp))
        AutoSelectionToggle(app.auto, enabled = !app.locked) { app.selectAuto(!app.auto) }
    }
    Spacer(Modifier.height(12.dp))
    // At most one note shows: a missing core is reported before a missing link.
    when {
        !app.core.available -> Note("RealityVPN.exe не найден рядом с программой — подключение недоступно.")
        app.link.isBlank() -> Note("Подписки пока нет. Привяжите компьютер или вставьте ссылку в «Настройках» →", onOpenSettings)
    }
    var query by remember { mutableStateOf("") }
    var onlyFavorites by remember { mutableStateOf(false) }
    var order by remember { mutableStateOf(LocationOrder.ORIGINAL) }
    // Keyed on the link, so favourites reload when the subscription changes, while the search,
    // filter and order survive.
    var favorites by remember(app.link) { mutableStateOf(LocationBrowser.load(app.link)) }
    OutlinedTextField(
        query,
        { query = it.take(100) },
        Modifier.fillMaxWidth(),
        label = { Text("Поиск локации") },
        singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Chip("★ Избранные", onlyFavorites) { onlyFavorites = !onlyFavorites }
        LocationOrder.entries.forEach { Chip(it.title, order == it) { order = it } }
    }
    Spacer(Modifier.height(8.dp))
    // The offered locations are filtered by mode here; LocationBrowser then applies the search,
    // the favourites filter and the order.
    val rows = LocationBrowser.rows(app.offered.filter(app.mode::shows), query, favorites, onlyFavorites, order)
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Rows are keyed by LocationBrowser.id, the same id favourites are stored by.
        items(rows, key = { LocationBrowser.id(it) }) { row ->
            val id = LocationBrowser.id(row)
            // The chosen mark shows only for a manual pick: with auto selection or a room it is
            // hidden, even if choice still holds this row.
            val chosen = !app.auto && app.room == null && app.choice == row
            Row(
                Modifier.choiceRow(chosen, enabled = !app.locked) { app.choose(row) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(row.title, Modifier.weight(1f), color = Brand.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(locationLatencyLabel(row.kind, row.ping), color = Brand.textMuted, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                Text(
                    if (id in favorites) "★" else "☆",
                    Modifier.clickable {
                        // Replaces the set instead of changing it in place, so the state write
                        // triggers recomposition, then saves it under the current link.
                        favorites = if (id in favorites) favorites - id else favorites + id
                        LocationBrowser.save(app.link, favorites)
                    },
                    color = if (id in favorites) Brand.warn else Brand.textMuted,
                    fontSize = 18.sp,
                )
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    PillButton(
        if (app.refreshing) "Обновляем локации…" else "Обновить локации",
        enabled = !app.refreshing && app.link.isNotBlank() && app.core.available,
    ) { scope.launch { app.refreshLocations() } }
}

@Composable
private fun Note(text: String, onClick: (() -> Unit)? = null) {
    Text(
        text,
        Modifier.padding(bottom = 8.dp).let { if (onClick != null) it.clickable(onClick = onClick) else it },
        color = if (onClick != null) Brand.blueLight else Brand.warn,
        fontSize = 12.sp,
    )
}

@Composable
private fun Chip(text: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) Brand.surfaceHi else Color.Transparent)
            .border(1.dp, if (active) Brand.blue else Brand.border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (active) Brand.textPrimary else Brand.textMuted,
        fontSize = 11.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
    )
}
