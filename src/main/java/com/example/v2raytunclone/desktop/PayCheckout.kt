/*
 * Runs one checkout and reports through the caller's states: paying is reset first, then either an
 * error is set or the payment page is opened.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.runtime.MutableState

/** Создаёт платёж, открывает страницу оплаты, при ошибке показывает её. */
internal suspend fun payCheckout(
    plan: Panel.Plan,
    term: Panel.Term,
    count: Int,
    paying: MutableState<Boolean>,
    payError: MutableState<String>,
    paid: MutableState<Boolean>,
) {
    val result = Panel.checkout(plan.tier, term.code, count, "cispay_sbp")
    paying.value = false
    when {
        result.error != null -> payError.value = result.error
        result.payUrl.isNotEmpty() -> {
            // paid is true only if the browser opened; otherwise the error text carries the
            // payment URL.
            paid.value = openUrl(result.payUrl)
            if (!paid.value) payError.value = "Не удалось открыть браузер: ${result.payUrl}"
        }
        else -> payError.value = "Платёжка не ответила"
    }
}
