/*
 * Renders the desktop support screen as one scrolling column with three parts: a Telegram proxy
 * card, a contact and diagnostics card, and a collapsible FAQ list. On first composition a silent
 * refresh fetches the proxy list through TgProxyRepo. When it finishes, it rewrites the proxy
 * state that the card's status line and buttons read. A single copyNote state is shared by the
 * refresh result, the support-link fallback and both diagnostics actions, so whichever ran last
 * decides the message shown under the buttons.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

const val SUPPORT_TG_URL = "https://t.me/example_support"

/**
 * Each pair is a question and its answer; the position in this list is the index the accordion
 * below stores to know which entry is expanded.
 */
private val FAQ = listOf(
    "Не подключается ни одна локация" to
        "Нажмите «Обновить локации» на главной — список мог устареть. Если не помогло, выберите другую локацию или сервис во вкладке «Сервисы». При повторении ошибки отправьте диагностику в поддержку.",
    "Пишет, что тоннель не поднялся" to
        "Клиент создаёт сетевой адаптер, а это умеет только администратор. Закройте окно и запустите Reality VPN правой кнопкой → «Запуск от имени администратора», либо нажмите «Перезапустить с правами» в настройках.",
    "Как оплатить подписку" to
        "Вкладка «Тарифы»: выберите тариф и срок, счёт откроется в браузере. Подписка общая с ботом и телефоном — оплата с компьютера включит её везде.",
    "Что находится во вкладке «Сервисы»" to
        "Здесь доступны варианты WebRTC-подключения через сервисы видеосвязи. Выберите сервис и подключитесь на главном экране. Доступность и скорость зависят от сети и выбранной локации.",
    "Telegram не открывается" to
        "Вверху этого экрана нажмите «Telegram не работает?» — включится прокси. Он бесплатный и работает без подписки и без VPN.",
    "После отключения пропал интернет" to
        "Такое бывает, если клиент завершили принудительно и маршруты остались висеть на исчезнувшем адаптере. Запустите Reality VPN снова и нажмите «Отключить» — маршруты снимутся. Если окно не открывается, поможет перезагрузка.",
    "Сколько устройств можно подключить" to
        "Зависит от тарифа — количество показано в настройках, в карточке подписки. Компьютер занимает один слот, как и телефон.",
    "Скорость упала или обрывается связь" to
        "Переключитесь в режим «Автоматически» и нажмите кнопку ещё раз — клиент заново проверит локации и выберет живую. Если повторяется, пришлите в поддержку диагностику отсюда же.",
)

@Composable
fun SupportScreen(diagnostics: () -> String) {
    // Seeded from the repository's current values so the card shows a proxy before the refresh
    // completes; a proxyCount of 0 selects the fallback wording in the status line.
    var proxy by remember { mutableStateOf(TgProxyRepo.current()) }
    var proxyCount by remember { mutableStateOf(TgProxyRepo.cached().size) }
    var proxyBusy by remember { mutableStateOf(false) }
    // Null hides the note entirely; any non-null string is shown under the diagnostics buttons.
    val copyNote = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // loud is false for the silent refresh on entry and true for the button, and only a loud
    // refresh writes the note. For example, a fresh list of 5 yields "Список обновлён: 5 шт.",
    // while a null result yields the keep-previous-list message.
    fun refreshProxies(loud: Boolean) {
        // Set before launching, so the status line switches to the updating text and the refresh
        // button is disabled at once rather than after the request.
        proxyBusy = true
        scope.launch {
            // A null result means the panel did not answer; proxy and count are re-read from the
            // repository in both cases so the UI matches whatever the cache now holds.
            val fresh = TgProxyRepo.refresh()
            proxy = TgProxyRepo.current()
            proxyCount = TgProxyRepo.cached().size
            proxyBusy = false
            if (loud) {
                copyNote.value = if (fresh != null) "Список обновлён: ${fresh.size} шт." else "Панель не ответила — оставили прежний список"
            }
        }
    }

    // Подтягиваем актуальный список с панели при входе на экран
    LaunchedEffect(Unit) { refreshProxies(false) }

    // Scrolling is needed because expanded FAQ answers can make the content taller than the
    // window.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Поддержка")

        // --- Telegram без VPN: прокси с панели ---
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Brand.surfaceHi)
                .border(1.dp, Brand.blue.copy(alpha = 0.35f), RoundedCornerShape(20.dp)).padding(horizontal = 18.dp, vertical = 16.dp),
        ) {
            // The whole row is the click target and opens whichever proxy is currently selected.
            Row(
                Modifier.fillMaxWidth().clickable { openTelegramProxy(proxy) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Telegram не работает?", color = Brand.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("Включить прокси — один клик, без VPN", color = Brand.textMuted, fontSize = 12.sp)
                }
                Text("›", color = Brand.blueLight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            // Priority is busy first, then a non-empty cache, then the fallback. With proxyCount 3
            // the line reads the proxy label followed by "с панели, 3 шт.".
            Text(
                if (proxyBusy) "Обновляем список…"
                else if (proxyCount > 0) "${proxy.label} · с панели, $proxyCount шт."
                else "${proxy.label} · запасной, панель не ответила",
                color = Brand.textMuted, fontSize = 11.sp,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Disabled while busy, so this button cannot start a second refresh on top of a
                // running one.
                PillButton("Обновить список", !proxyBusy) { refreshProxies(true) }
                // Shown only when more than one proxy is cached; it advances the repository's
                // selection and opens the new proxy immediately.
                if (proxyCount > 1) { Spacer(Modifier.width(8.dp)); PillButton("Другой прокси") { proxy = TgProxyRepo.next(); openTelegramProxy(proxy) } }
            }
        }

        Spacer(Modifier.height(16.dp))

        // --- Основной блок ---
        Card {
            Text("Центр поддержки", color = Brand.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("Свяжитесь с поддержкой через Telegram", color = Brand.textMuted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            PillButton("Написать в поддержку") {
                // openUrl reports whether opening succeeded; on false the address is put in the
                // note so the user can reach support manually.
                val ok = openUrl(SUPPORT_TG_URL)
                if (!ok) copyNote.value = "Не удалось открыть Telegram — адрес: $SUPPORT_TG_URL"
            }
            Spacer(Modifier.height(10.dp))
            // Копируем диагностику; итог показываем в заметке под кнопками
            PillButton("Скопировать диагностику") {
                // runCatching turns any exception from diagnostics() or the copy into the generic
                // failure note; on success the lambda's last expression becomes the note text.
                val r = runCatching { DesktopDiagnostics.copy(diagnostics()); "Диагностика скопирована — вставьте в чат" }
                copyNote.value = r.getOrElse { "Не удалось скопировать" }
            }
            Spacer(Modifier.height(10.dp))
            PillButton("Сохранить диагностику TXT") {
                // save reports its own outcome through the result callback, which writes straight
                // into the shared note.
                DesktopDiagnostics.save(diagnostics(), result = { copyNote.value = it })
            }
            copyNote.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Brand.textMuted, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(24.dp))

        // --- FAQ ---
        Text("Частые вопросы", color = Brand.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // -1 means every entry is collapsed; because only one index is stored, at most one answer
        // is open at a time.
        val openIndex = remember { mutableStateOf(-1) }
        FAQ.forEachIndexed { i, (q, a) ->
            val open = openIndex.value == i
            Column(
                Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(16.dp)).background(Brand.surface)
                    .border(1.dp, Brand.border, RoundedCornerShape(16.dp))
                    .clickable { openIndex.value = if (open) -1 else i }
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(q, modifier = Modifier.weight(1f), color = Brand.textPrimary, fontSize = 15.sp)
                    Spacer(Modifier.width(8.dp))
                    // The sign and its colour mirror the open state, so an expanded entry shows a
                    // highlighted minus.
                    Text(if (open) "−" else "+", color = if (open) Brand.blueLight else Brand.textMuted, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                if (open) {
                    Spacer(Modifier.height(10.dp))
                    Text(a, color = Brand.textMuted, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
