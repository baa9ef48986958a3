/*
 * Exercises the settings screen: linking through the Telegram bot and unlinking, saving a pasted
 * link and the failure report switch, and how network mode and split tunnel choices reach the
 * core. Each test starts Stubs and wipes preferences. scrollClick and scrollTo reach controls
 * below the first screenful. Results are checked both on screen and in Binding, LocationCache,
 * SplitTunnelSettings, LocalFailureReports and CoreLog.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
    }


    @Test
    fun unlinkedComputerLinksThroughTheBotThenUnlinks() = runComposeUiTest {
        showShell()
        click("Настройки")
        awaitText("Компьютер не привязан к аккаунту.")
        scrollClick("Привязать через Telegram")
        awaitText("Ждём подтверждения в Telegram…")
        // Presses Start in the bot for this computer's id, as a user would, while the screen is
        // waiting.
        Stubs.pressBotStart()
        // A longer wait of 30,000 is allowed for the screen to pick up the confirmation and load
        // the plan.
        awaitText("Бесплатный · срок неизвестен · устройств: 1", 30_000)
        val link = Binding.savedSubLink()
        assertTrue(link.startsWith("${Binding.PANEL}/api/sub/"))
        // Home's list follows the new link.
        await { LocationCache.load(link).size == 7 }
        scrollClick("Отвязать")
        awaitText("Привязать через Telegram")
        // Unlinking stores an empty link and deletes the location cache file.
        assertEquals("", Binding.savedSubLink())
        assertFalse(LocationCache.file.exists())
    }

    @Test
    fun pastedLinkIsKeptAndTheReportSwitchPersists() = runComposeUiTest {
        showShell()
        click("Настройки")
        awaitText("Ссылка на подписку")
        onNodeWithText("Ссылка на подписку").performTextInput("https://vpn-service.example/api/sub/Pasted0000000000")
        scrollClick("Сохранить ссылку")
        // Saving a link brings up the unlink button, as a linked computer shows.
        awaitText("Отвязать")
        assertEquals("https://vpn-service.example/api/sub/Pasted0000000000", Binding.savedSubLink())
        scrollClick("Локальные отчёты о сбоях")
        await { LocalFailureReports.enabled() }
    }

    @Test
    fun networkModeSplitRulesAndTheLogFollowTheConnects() = runComposeUiTest {
        Stubs.link()
        // An include rule is saved before the screen opens, so the test can watch it change to off
        // and then to exclude.
        SplitTunnelSettings.save(SplitConfig("include", listOf("C:\\Games\\game.exe")))
        showShell()
        click("Настройки")
        scrollClick("Системный прокси")
        assertEquals(NetworkMode.SYSTEM_PROXY, NetworkMode.restore())
        // The split radio buttons: off, exclude, include. System proxy takes no split rules.
        scrollTo("Все программы через VPN")
        // Index 0 is the off button, in the order noted above; the wait confirms the choice was
        // saved.
        onAllNodes(isSelectable())[0].performClick()
        await { SplitTunnelSettings.load().mode == "off" }
        // A system proxy connect is recognised by its own success text.
        connectOnHome("Прокси подключён")
        assertTrue(CoreLog.tail().any { "-network-mode system-proxy" in it })
        disconnectOnHome()

        click("Настройки")
        scrollClick("TUN — весь трафик")
        scrollTo("Выбранные программы без VPN")
        onAllNodes(isSelectable())[1].performClick()
        await { SplitTunnelSettings.load().mode == "exclude" }
        connectOnHome()
        click("Настройки")
        // The core logged the exclude rule with the saved program path, showing that split rules
        // reach a TUN connect.
        awaitText("[SPLIT] mode=exclude apps=C:\\Games\\game.exe")
        scrollClick("Очистить")
        awaitText("Лог пуст.")
        // Clearing empties the stored log, not only the view.
        assertTrue(CoreLog.tail().isEmpty())
    }
}
