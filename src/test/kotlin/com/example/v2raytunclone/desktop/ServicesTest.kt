/*
 * Checks that a choice made on the Сервисы screen is what the home screen connects with. Every
 * test links the computer in setup. One test picks a listed service and checks the core's start
 * arguments. The other creates an own room from a call link, passing the empty-link and
 * unrecognised-link messages first, then checks the room on the home screen and in the core's
 * READY line.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ServicesTest {
    @BeforeTest
    fun servers() {
        Stubs.start()
        wipePreferences()
        Stubs.link()
    }

    @Test
    fun aPickedServiceIsWhatHomeConnectsWith() = runComposeUiTest {
        showShell()
        onNodeWithText("Сервисы").performClick()
        awaitText("VK Звонки")
        onNodeWithText("Телемост").performClick()
        // Picking a service turns off automatic choice, as picking a location does.
        assertFalse(VpnMode.restoreAuto())
        connectOnHome()
        assertTrue(CoreLog.tail().any { "-name Телемост -kind wl" in it })
        disconnectOnHome()
    }

    @Test
    fun anOwnRoomIsWhatHomeConnectsWith() = runComposeUiTest {
        showShell()
        onNodeWithText("Сервисы").performClick()
        awaitText("Создать комнату")
        onNodeWithText("Создать комнату").performClick()
        // Pressing with an empty field only prompts for a link.
        awaitText("Вставьте ссылку на звонок.")
        onNodeWithText("Ссылка на звонок").performTextInput("https://example.org/call/1")
        onNodeWithText("Создать комнату").performClick()
        awaitText("Ссылка на звонок не распознана")
        onNodeWithText("Ссылка на звонок").performTextReplacement("https://telemost.yandex.ru/j/12345678")
        onNodeWithText("Создать комнату").performClick()
        awaitText("Комната готова: Телемост")
        connectOnHome()
        awaitText("Своя комната · Телемост")
        // The room id from the call link, 12345678, reaches the core's READY line.
        assertTrue(CoreLog.tail().any { "[READY] olcrtc://telemost/12345678" in it })
        disconnectOnHome()
    }
}
