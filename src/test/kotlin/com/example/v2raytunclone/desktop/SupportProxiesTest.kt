/*
 * Starting from the stub servers and cleared preferences, the test opens the shell's tab, waits
 * for the first proxy line and asks for the list again.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SupportProxiesTest {
    @Test
    fun proxiesComeFromThePanelRefreshAndRotate() = runComposeUiTest {
        Stubs.start()
        wipePreferences()
        showShell()
        onNodeWithText("Поддержка").performClick()
        awaitText("tg1.panel.example:443 · с панели, 3 шт.")
        onNodeWithText("Обновить список").performClick()
        awaitText("Список обновлён: 3 шт.")
        onNodeWithText("Другой прокси").performClick()
        // Another proxy keeps the count at three but moves to the second stub host and port.
        awaitText("tg2.panel.example:8443 · с панели, 3 шт.")
    }
}
