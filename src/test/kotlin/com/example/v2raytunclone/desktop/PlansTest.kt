/*
 * Tests paying for a plan from the Тарифы screen, checking both the screen's messages and the
 * invoices recorded in Stubs.state. With a linked computer, pressing Оплатить must create exactly
 * one unpaid invoice for the account named in the subscription link. Without a usable link, the
 * screen must explain what to do and no invoice may be created.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class PlansTest {
    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
    }

    @Test
    fun linkedComputerPaysThePanelsPlan() = runComposeUiTest {
        val link = Stubs.link()
        showShell()
        onNodeWithText("Тарифы").performClick()
        awaitText("Один компьютер")
        awaitText("Итого: 537 ₽")
        onNodeWithText("Оплатить").performClick()
        // No browser here: the invoice exists and its page is named.
        awaitText("Не удалось открыть браузер: https://panel.example/pay/")
        val invoices = Stubs.state().getJSONObject("invoices")
        assertEquals(1, invoices.length())
        val invoice = invoices.getJSONObject(invoices.keys().next())
        // The invoice's account is the last path segment of the subscription link.
        assertEquals(link.substringAfterLast('/'), invoice.getString("account"))
        // The amount matches the 537 ₽ total shown on the screen.
        assertEquals(537, invoice.getInt("amount"))
        assertEquals("cispay_sbp", invoice.getString("method"))
        assertEquals(false, invoice.getBoolean("paid"))
    }

    @Test
    fun unlinkedComputerIsToldToLinkFirst() = runComposeUiTest {
        showShell()
        onNodeWithText("Тарифы").performClick()
        awaitText("Один компьютер")
        onNodeWithText("Оплатить").performClick()
        awaitText("Сначала привяжите компьютер в настройках")
        // A saved link that names no account: the panel refuses and the screen explains.
        Binding.rememberSubLink("${Binding.PANEL}/api/sub/NoSuchAccount0000")
        onNodeWithText("Оплатить").performClick()
        awaitText("Компьютер не привязан к аккаунту")
        awaitText("Привяжите компьютер в настройках — оплата привязывается к аккаунту")
        // Neither refused press left an invoice behind.
        assertEquals(0, Stubs.state().getJSONObject("invoices").length())
    }
}
