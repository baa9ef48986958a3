/*
 * Builds the window's whole UI. AppShell creates one AppState around the located core, tied to the
 * composition's coroutine scope, and starts it once. It also polls for updates in the background.
 * The title row is wrapped by whatever dragArea the caller passes; AppRoot passes window dragging.
 * That row shows the wordmark, an update banner once one is found, and a close button that stops
 * the core before the process exits. Below it the current tab fills the remaining space, and the
 * bottom navigation switches tabs. The tab is held only in this composition's state, so every
 * launch opens on Home.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The program's shell in its undecorated window: the title bar drags the window. */
@Composable
fun FrameWindowScope.AppRoot() = AppShell(dragArea = { WindowDraggableArea(content = it) })

/** Creates the program's objects and shows the current tab above the bottom navigation. */
@Composable
internal fun AppShell(dragArea: @Composable (@Composable () -> Unit) -> Unit) {
    val scope = rememberCoroutineScope()
    // remember keeps one AppState and one Core across recompositions; building new ones would lose
    // the connection state and the callbacks the running core reports to.
    val app = remember { AppState(Core(Core.locate()), scope) }
    val core = app.core
    var tab by remember { mutableStateOf(Tab.Home) }
    // Keyed on app, so start runs once for this AppState, in a coroutine that is cancelled when
    // the shell leaves the composition.
    LaunchedEffect(app) { app.start() }
    var update by remember { mutableStateOf<Update.Info?>(null) }
    // The update loop lives as long as the shell is shown: cleanup runs first, and the first check
    // waits FIRST_CHECK_MS.
    LaunchedEffect(Unit) {
        Update.cleanup()
        delay(Update.FIRST_CHECK_MS)
        while (true) {
            // check() gives null when it failed or found nothing newer: both try again sooner.
            val found = Update.check()
            // A later check that gives null keeps the banner of an earlier find instead of hiding
            // it.
            if (found != null) update = found
            delay(if (found != null) Update.CHECK_EVERY_MS else Update.RETRY_EVERY_MS)
        }
    }
    AuroraBackground(Modifier.clip(RoundedCornerShape(18.dp))) {
        Column(Modifier.fillMaxSize()) {
            dragArea {
                Row(
                    Modifier.fillMaxWidth().padding(start = 24.dp, end = 12.dp, top = 10.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BrandWordmark()
                    Spacer(Modifier.weight(1f))
                    update?.let { UpdateBanner(it, app) }
                    Text(
                        "✕",
                        modifier = Modifier
                            .semantics { contentDescription = "Закрыть" }
                            .clickable {
                                // Disconnecting can wait for the core, so it runs off the UI thread.
                                scope.launch(Dispatchers.IO) {
                                    // exitProcess runs only after disconnect returns, so the core
                                    // is told to stop before the JVM ends.
                                    core.disconnect("exit")
                                    exitProcess(0)
                                }
                            }
                            .padding(10.dp),
                        color = Brand.textMuted,
                        fontSize = 18.sp,
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp)) {
                when (tab) {
                    Tab.Plans -> PlansScreen()
                    Tab.Support -> SupportScreen { diagnosticsHeader(core) }
                    // Home's settings link only switches the tab; the Settings screen reads and
                    // changes the same AppState.
                    Tab.Home -> HomeScreen(app) { tab = Tab.Settings }
                    Tab.Lists -> ServicesScreen(app)
                    Tab.Settings -> SettingsScreen(app)
                }
            }
            // BottomNav reports the picked tab, and setting tab recomposes the when above.
            BottomNav(tab) { tab = it }
        }
    }
}
