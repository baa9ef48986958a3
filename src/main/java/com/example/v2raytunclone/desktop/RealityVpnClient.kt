/*
 * Starts a payment on the panel and sends the user to its pay page in the browser. Panel.checkout
 * is called with a fixed payment method and the device fields, and the first problem found becomes
 * a failed Result.
 */
package com.example.v2raytunclone.desktop

/** Оплата с компьютера: счёт CisPay (СБП) на панели, страница оплаты открывается в браузере. */
object RealityVpnClient {
    suspend fun openCisPayInvoice(
        tier: String,
        terms: String,
        devices: Int,
        deviceLabel: String,
        platform: String,
        noKeySync: Boolean,
        invite: String?,
        pubKey: String?,
    ): Result<Unit> {
        val checkout = Panel.checkout(
            tier, terms, devices, "cispay_sbp",
            mapOf(
                "device_label" to deviceLabel,
                "platform" to platform,
                "no_key_sync" to noKeySync,
                "invite" to invite,
                "pub_key" to pubKey,
            ),
        )
        // Checks run in order: a panel error, then an empty pay URL, then a browser that would not
        // open; success is returned only when all three pass.
        val failure = when {
            checkout.error != null -> checkout.error
            checkout.payUrl.isEmpty() -> "Не удалось выставить счёт"
            !openUrl(checkout.payUrl) -> "Не удалось открыть браузер: ${checkout.payUrl}"
            else -> return Result.success(Unit)
        }
        return Result.failure(IllegalStateException(failure))
    }
}
