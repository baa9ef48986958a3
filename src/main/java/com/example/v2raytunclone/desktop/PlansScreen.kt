/*
 * Loads the plan list once, keeps only plans whose quote passes PlansSelectionPolicy.validQuote,
 * and shows a plan only when exactly one remains; otherwise it shows a card linking to the
 * Telegram bot. PlansScreen owns all state: the loaded plans, the chosen term code, and three
 * payment flags that drive the button label, the success line and the error line. PlanCard keeps
 * no state and reports term clicks through onPickTerm, which writes selectedTerm. Pressing pay
 * reads stored identity material from SecretStore and asks RealityVpnClient to open an invoice,
 * folding the Result into either paid or payError.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Тарифы: единственный тариф с выбором срока и оплатой через СБП,
 * либо заглушка, если подходящего тарифа нет.
 */
@Composable
fun PlansScreen() {
    // Stays empty until the effect finishes; afterwards it holds either exactly one plan or none.
    var plans by remember { mutableStateOf<List<Panel.Plan>>(emptyList()) }
    // Starts true so the first frame shows the loading text instead of the unavailable card, which
    // would otherwise appear briefly because plans begins empty.
    var loading by remember { mutableStateOf(true) }
    // Only a preferred starting code; the effect replaces it with what termCode returns for the
    // loaded plan.
    var selectedTerm by remember { mutableStateOf("3m") }

    // Blocks a second invoice request while one is in flight; it also disables the button and
    // switches its label.
    var paying by remember { mutableStateOf(false) }
    // Failure text shown under the button; null hides it.
    var payError by remember { mutableStateOf<String?>(null) }
    // Set only after the invoice call succeeds and cleared at the start of each new attempt.
    var paid by remember { mutableStateOf(false) }
    // Bound to this composable, so the invoice coroutine launched from the click handler is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so plans are fetched once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A null result from Panel.plans() counts as no plans, so the screen ends on the
        // unavailable card.
        loading = true
        // Оставляем только тарифы с корректной ценой.
        plans = (Panel.plans() ?: emptyList()).filter { plan ->
            PlansSelectionPolicy.validQuote(
                plan.tier,
                plan.devices,
                plan.terms.map { PlansSelectionPolicy.TermQuote(it.code, it.title, it.months, it.price) },
            )
        }
        // Показываем тариф, только если он единственный.
        if (plans.size != 1) plans = emptyList()
        // termCode receives the codes of the single plan (an empty list when there is none) plus
        // the current choice; a null result is turned into an empty string by orEmpty.
        selectedTerm = PlansSelectionPolicy.termCode(plans.singleOrNull()?.terms?.map { it.code } ?: emptyList(), selectedTerm).orEmpty()
        // Cleared only after plans and selectedTerm are both set, so the branches below never see
        // a half-updated state.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        ScreenTitle(
            "Тарифы",
            "Оплата через СБП (CisPay). Подписка общая с ботом и телефоном",
        )

        Text(
            "Выберите срок подписки. Цена и условия тарифа указаны ниже.",
            color = Brand.textMuted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(20.dp))

        // Order matters: loading is checked first, so the empty list during loading does not show
        // the unavailable card.
        when {
            loading -> Text(
                "Загружаем тарифы…",
                color = Brand.textMuted,
                fontSize = 14.sp,
            )
            // Reached when loading returned nothing, no plan passed validQuote, or more than one
            // did; for example, two valid plans are both dropped and this card appears.
            plans.isEmpty() -> Card {
                Text(
                    "Тарифы сейчас недоступны. Один ключ можно выпустить бесплатно через Telegram-бота.",
                    color = Brand.textMuted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                // Opens the bot link, the only action offered without a plan.
                PillButton("Выпустить тестовый ключ", enabled = true) {
                    openUrl(Binding.BOT)
                }
            }
            else -> {
                // In this branch plans holds one element, so singleOrNull returns it; term clicks
                // in the card write straight into selectedTerm.
                plans.singleOrNull()?.let { plan ->
                    PlanCard(plan, selectedTerm) { selectedTerm = it }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "СБП (CisPay)",
                    color = Brand.textMuted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))

                // Recomputed on every recomposition, so a term click immediately updates the total
                // and the button.
                val curPlan = plans.singleOrNull()
                // Null when selectedTerm names no term of the plan, which hides the total and
                // disables payment.
                val curTerm = curPlan?.terms?.firstOrNull { it.code == selectedTerm }
                // A non-null curTerm implies a non-null curPlan, so curPlan.title needs no null
                // check here.
                if (curTerm != null) {
                    Text(
                        "Итого: ${curTerm.price} ₽ — ${curPlan.title}, ${curTerm.title}",
                        color = Brand.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // Количество устройств для оплаты; null — оплата недоступна.
                val bundleDevices = curPlan?.let { PlansSelectionPolicy.singleDevice(it.tier, it.devices) }
                // Enabled only when plan, term and device count all resolved and no request is
                // running.
                PillButton(
                    if (paying) "Выставляем счёт…" else "Оплатить",
                    enabled = !paying && curPlan != null && curTerm != null && bundleDevices != null,
                ) {
                    // The handler re-checks the same conditions and binds them to locals, so the
                    // coroutine works with the values seen at click time.
                    if (paying) return@PillButton
                    val plan = curPlan ?: return@PillButton
                    val term = curTerm ?: return@PillButton
                    val count = bundleDevices ?: return@PillButton
                    // Flags reset before launching so a success or error line from a previous
                    // attempt disappears at once.
                    paying = true
                    payError = null
                    paid = false
                    scope.launch {
                        // The identity key from stored storage takes priority over the stored
                        // invite; the device public key is loaded independently and passed
                        // alongside.
                        val sync = SecretStore.loadStorage()?.identityKey
                        val pubKey = SecretStore.loadDeviceKey()
                        val invite = sync ?: SecretStore.loadInvite()
                        // The request is skipped only when neither an invite nor a device key
                        // exists; otherwise it goes out with whichever is present.
                        when {
                            invite == null && pubKey == null ->
                                payError = "Сначала привяжите компьютер в настройках — оплата привязывается к аккаунту"
                            else -> RealityVpnClient.openCisPayInvoice(
                                tier = plan.tier,
                                terms = term.code,
                                devices = count,
                                deviceLabel = SettingsScreen.desktopDeviceName,
                                platform = "desktop",
                                noKeySync = true,
                                invite = invite,
                                pubKey = pubKey,
                            ).fold(
                                onSuccess = { paid = true },
                                onFailure = { payError = it.message ?: "Не удалось выставить счёт" },
                            )
                        }
                        // Runs after either branch, re-enabling the button whether the request
                        // succeeded, failed or was skipped.
                        paying = false
                    }
                }

                if (paid) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Счёт открыт в браузере",
                        color = Brand.success,
                        fontSize = 13.sp,
                    )
                }
                payError?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Brand.danger, fontSize = 13.sp)
                    // The extra hint appears only for messages containing this phrase; neither the
                    // local binding message nor the fallback text contains it, so it can only come
                    // from the invoice failure's own message.
                    if (it.contains("не привязан")) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Привяжите компьютер в настройках — оплата привязывается к аккаунту",
                            color = Brand.textMuted,
                            fontSize = 12.sp,
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text(
                    "После оплаты вернитесь сюда — подписка обновится сама. Она общая с ботом и телефоном: там она тоже станет активной.",
                    color = Brand.textMuted,
                    fontSize = 12.sp,
                )

                Spacer(Modifier.height(8.dp))
                // Alternative payment path through the bot, shown regardless of the in-app payment
                // state.
                Text(
                    "Оплатить в боте →",
                    modifier = Modifier.clickable { openUrl(Binding.BOT) },
                    color = Brand.blueLight,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Renders the plan header and one selectable row per term; the row whose code equals selectedTerm
 * gets the highlighted background, blue border and light title, and clicking any row passes its
 * code to onPickTerm, the card holding no selection of its own.
 */
@Composable
private fun PlanCard(plan: Panel.Plan, selectedTerm: String, onPickTerm: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brand.surfaceHi)
            .border(1.dp, Brand.blue, RoundedCornerShape(18.dp))
            .padding(18.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) with one line and ellipsis keeps a long title from widening the header.
            Text(
                plan.title,
                modifier = Modifier.weight(1f),
                color = Brand.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            plan.note,
            color = Brand.textMuted,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        // Карточки сроков: название, выгода, цена пакета и цена в месяц.
        for (t in plan.terms) {
            // Compared by code; if no term matches, every row renders inactive.
            val active = selectedTerm == t.code
            // clip comes before clickable so the ripple follows the rounded shape, and clickable
            // comes before the inner padding so the padded area also responds to clicks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) Brand.surface else Brand.ink)
                    .border(
                        1.dp,
                        if (active) Brand.blue else Color.Transparent,
                        RoundedCornerShape(12.dp),
                    )
                    .clickable { onPickTerm(t.code) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        t.title,
                        color = if (active) Brand.blueLight else Brand.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The saving line appears only for positive percentages; zero or negative
                    // values show nothing.
                    if (t.savingPercent > 0) {
                        Text(
                            "выгоднее на ${t.savingPercent}%",
                            color = Brand.success,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.End) {
                    // No wrapping and a single line keep the price intact; the weighted left
                    // column absorbs the squeeze instead.
                    Text(
                        "${t.price} ₽",
                        color = Brand.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        softWrap = false,
                    )
                    // perMonth is shown as the term provides it; nothing is computed from price
                    // here.
                    Text(
                        "${t.perMonth} ₽/мес за пакет",
                        color = Brand.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}
