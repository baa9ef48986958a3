/*
 * Shows a card for binding the subscription link to a website account. When a token exists, it
 * first checks whether the link is already bound. The button starts a pairing ticket and opens its
 * URL in the system browser, and a second effect polls that ticket until it is confirmed or time
 * runs out. All state is keyed on subLink, so a new link resets linked, busy, ticket and message.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun WebsiteBindingCard(subLink: String) {
    val scope = rememberCoroutineScope()
    var linked by remember(subLink) { mutableStateOf(false) }
    var busy by remember(subLink) { mutableStateOf(false) }
    var ticket by remember(subLink) { mutableStateOf<WebsitePairing.Ticket?>(null) }
    var message by remember(subLink) { mutableStateOf("") }

    // Runs once per subLink and is skipped when there is no token, so linked stays false until a
    // check succeeds.
    LaunchedEffect(subLink) {
        if (WebsitePairing.token(subLink) != null) {
            try {
                linked = WebsitePairing.linked(subLink)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Keep the previous state when the check fails
            }
        }
    }

    // Polls every 5 seconds for up to 3 minutes
    LaunchedEffect(ticket, subLink) {
        val t = ticket ?: return@LaunchedEffect
        // The delay comes before each poll, so the first check happens 5 s after the ticket
        // appears, and the last after 36 × 5000 ms = 180 s.
        repeat(36) {
            delay(5000)
            try {
                if (WebsitePairing.poll(t)) {
                    // Clearing ticket restarts this effect, but the null check at its top returns
                    // at once, which ends polling and re-enables the button.
                    linked = true; ticket = null
                    message = "Связь с кабинетом подтверждена. Ссылка подписки сохранена."
                    return@LaunchedEffect
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Try again on the next round
            }
        }
        // Reached only when all 36 polls returned false or threw.
        ticket = null
        message = "Подтверждение не получено. Создайте новый переход."
    }

    Card {
        Text(
            "Личный кабинет на сайте",
            color = Brand.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (linked) "Привязка подтверждена сайтом."
            else "Войдите на сайте с тем же Telegram-владельцем и подтвердите связь. Переход действует 3 минуты.",
            color = Brand.textMuted,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(10.dp))
        PillButton(
            when {
                busy -> "Создаём переход…"
                ticket != null -> "Ждём подтверждения…"
                else -> "Привязать к сайту"
            },
            enabled = !busy && ticket == null && WebsitePairing.token(subLink) != null
        ) {
            busy = true
            // The link is captured at click time; if the saved link differs after start returns,
            // check throws and the failure message is shown instead.
            val originalSubLink = subLink
            scope.launch {
                try {
                    val pairing = WebsitePairing.start(originalSubLink)
                    check(Binding.savedSubLink() == originalSubLink) { "Подписка изменилась" }
                    // The browser is opened on Dispatchers.IO, and ticket is set only after it
                    // opens, so a failed open never starts polling.
                    withContext(Dispatchers.IO) { Desktop.getDesktop().browse(URI(pairing.url)) }
                    ticket = pairing
                    message = "Подтвердите привязку в браузере."
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    message =
                        "Не удалось открыть привязку. Проверьте подписку, сеть и браузер."
                } finally {
                    // The finally block clears busy on success, failure or cancellation alike.
                    busy = false
                }
            }
        }
        if (message.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(message, color = Brand.textMuted, fontSize = 12.sp)
        }
    }
}
