/*
 * Builds the Settings tab as a scrolling stack of cards over AppState and saved settings.
 * Subscription status is fetched from the panel whenever the link changes. Linking and unlinking
 * go through Binding and then AppState.linkChanged or unbind, so Home sees the new link at once.
 * The network mode and failure reports are saved as soon as they are picked, and the core log card
 * polls the log every second while it is shown. Picks that would affect a running connection are
 * disabled while app.locked.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.InetAddress
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SettingsScreen {
    /** This computer's name for invoices, from its host name. */
    val desktopDeviceName: String by lazy {
        (System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
            ?.takeIf { it.isNotBlank() } ?: "Компьютер"
    }
}

/** Настройки: подписка, привязка, сеть, раздельное туннелирование, отчёты и лог ядра. */
@Composable
internal fun SettingsScreen(app: AppState) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Настройки")
        SubscriptionCard(app.link)
        Spacer(Modifier.height(12.dp))
        LinkCard(app)
        Spacer(Modifier.height(12.dp))
        WebsiteBindingCard(app.link)
        Spacer(Modifier.height(12.dp))

        // Starts from the saved mode and is saved again on every pick, so the card and NetworkMode
        // agree.
        var network by remember { mutableStateOf(NetworkMode.restore()) }
        var relaunchNote by remember { mutableStateOf<String?>(null) }
        // Starts as true, so the admin warning stays hidden until the check on IO says otherwise.
        val elevated by produceState(true) { value = withContext(Dispatchers.IO) { Elevation.isElevated() } }
        Card {
            CardTitle("Сеть")
            NetworkMode.entries.forEach { mode ->
                val active = mode == network
                Column(
                    Modifier.padding(top = 8.dp).choiceRow(active, enabled = !app.locked) {
                        network = mode
                        NetworkMode.remember(mode)
                    },
                ) {
                    Text(mode.title, color = Brand.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(mode.explanation, color = Brand.textMuted, fontSize = 11.sp)
                }
            }
            if (app.locked) Muted("Сначала отключите VPN, чтобы сменить режим.")
            // Admin rights matter only for TUN: the warning and the relaunch button appear only
            // for that mode and only when not elevated.
            if (network == NetworkMode.TUN && !elevated) {
                Spacer(Modifier.height(8.dp))
                Muted("Для TUN нужны права администратора.")
                Spacer(Modifier.height(6.dp))
                PillButton("Перезапустить с правами") {
                    scope.launch(Dispatchers.IO) {
                        // After a successful relaunch the core is stopped and this process exits,
                        // leaving the new one; otherwise a note is shown and the app keeps
                        // running.
                        if (Elevation.relaunchAsAdmin()) {
                            app.core.disconnect("exit")
                            exitProcess(0)
                        }
                        relaunchNote = "Не удалось перезапустить с правами администратора."
                    }
                }
            }
            relaunchNote?.let { Muted(it) }
        }
        Spacer(Modifier.height(12.dp))
        // The split tunnel card gets the mode picked above, so it follows a change at once.
        SplitTunnelCard(enabled = !app.locked, network = network)
        Spacer(Modifier.height(12.dp))

        var reports by remember { mutableStateOf(LocalFailureReports.enabled()) }
        Card {
            Row(
                Modifier.toggleable(reports) { reports = it; LocalFailureReports.remember(it) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    CardTitle("Локальные отчёты о сбоях")
                    Muted("Сохраняются только на этом компьютере: ${LocalFailureReports.directory}")
                }
                // With no handler of its own, the switch leaves clicks to the row's toggleable.
                Switch(reports, onCheckedChange = null)
            }
        }
        Spacer(Modifier.height(12.dp))
        CoreLogCard()
        Spacer(Modifier.height(12.dp))
        Muted("Версия $CLIENT_VERSION · ${SettingsScreen.desktopDeviceName}")
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun SubscriptionCard(link: String) {
    // Keyed on link, so a new link resets the card to loading and fetches the status again.
    var loaded by remember(link) { mutableStateOf(false) }
    var status by remember(link) { mutableStateOf<Panel.Status?>(null) }
    LaunchedEffect(link) {
        // A null status means the panel did not answer.
        status = Panel.status()
        loaded = true
    }
    Card {
        CardTitle("Подписка")
        val s = status
        when {
            !loaded -> Muted("Загружаем…")
            s == null -> Muted("Панель не ответила — статус подписки неизвестен.")
            !s.linked -> Muted("Компьютер не привязан к аккаунту.")
            else -> {
                Text(
                    "${s.tierText} · ${s.daysText} · устройств: ${s.deviceLimit}",
                    color = Brand.textPrimary,
                    fontSize = 13.sp,
                )
                Text(
                    if (s.active) "Активна" else "Не активна",
                    color = if (s.active) Brand.success else Brand.warn,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun LinkCard(app: AppState) {
    val scope = rememberCoroutineScope()
    var waiting by remember { mutableStateOf(false) }
    var pasted by remember { mutableStateOf("") }
    var note by remember { mutableStateOf<String?>(null) }
    Card {
        CardTitle("Привязка")
        // Without a link the card offers binding by bot or pasting a link; with one it shows the
        // link and an unbind button.
        if (app.link.isBlank()) {
            Muted("Привяжите компьютер через Telegram-бота или вставьте ссылку на подписку.")
            Spacer(Modifier.height(8.dp))
            PillButton(if (waiting) "Ждём подтверждения в Telegram…" else "Привязать через Telegram", enabled = !waiting) {
                waiting = true
                note = null
                // The bot is opened first, then waitForBinding waits; waiting disables the button
                // so a second attempt cannot start meanwhile.
                Binding.openBot()
                scope.launch {
                    // A non-null result calls linkChanged, which rereads the saved link and its
                    // locations; null shows a note.
                    if (Binding.waitForBinding() != null) app.linkChanged() else note = "Привязка не подтверждена. Попробуйте ещё раз."
                    waiting = false
                }
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                pasted,
                { pasted = it.take(2048) },
                Modifier.fillMaxWidth(),
                label = { Text("Ссылка на подписку") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            PillButton("Сохранить ссылку", enabled = pasted.isNotBlank()) {
                // Saved as typed; linkChanged then reads it back from storage.
                Binding.rememberSubLink(pasted)
                pasted = ""
                app.linkChanged()
            }
        } else {
            Text(app.link, color = Brand.textMuted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // unbind stops the core and clears the link and the location cache in the background.
            PillButton("Отвязать") { app.unbind() }
        }
        note?.let { Muted(it) }
    }
}

@Composable
private fun CoreLogCard() {
    // Filled from the last 200 lines at once, so the card is not empty before the first poll.
    var lines by remember { mutableStateOf(CoreLog.tail(200)) }
    LaunchedEffect(Unit) {
        // The loop polls on IO and ends when the card leaves the composition, because isActive
        // turns false on cancellation.
        withContext(Dispatchers.IO) {
            while (isActive) {
                lines = CoreLog.tail(200)
                delay(1000)
            }
        }
    }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CardTitle("Лог ядра", Modifier.weight(1f))
            PillButton("Очистить") {
                // The shown list is emptied at once; the next poll reads the log as cleared.
                CoreLog.clear()
                lines = emptyList()
            }
        }
        Spacer(Modifier.height(8.dp))
        // reverseScrolling starts the view at the bottom, so the newest lines are visible first.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 220.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Brand.ink)
                .verticalScroll(rememberScrollState(), reverseScrolling = true)
                .padding(10.dp),
        ) {
            if (lines.isEmpty()) Muted("Лог пуст.")
            lines.forEach { Text(it, color = Brand.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace) }
        }
    }
}

@Composable
private fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(bottom = 4.dp), color = Brand.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Muted(text: String) {
    Text(text, color = Brand.textMuted, fontSize = 12.sp)
}
