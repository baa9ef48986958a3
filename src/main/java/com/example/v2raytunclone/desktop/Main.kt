/*
 * Boots the desktop app. An exact single --runtime-self-test argument only checks that two classes
 * resolve, then exits with code 42. Otherwise it creates Core, restores the system proxy, may hand
 * off to an elevated copy in TUN mode, and then opens the window.
 */
package com.example.v2raytunclone.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.contentEquals(arrayOf("--runtime-self-test"))) {
        // The classes are loaded without initialising them, so a missing one throws here.
        Class.forName("androidx.compose.ui.window.ApplicationScope", false, Thread.currentThread().contextClassLoader)
        Class.forName("org.json.JSONObject", false, Thread.currentThread().contextClassLoader)
        println("REALITY_RUNTIME_OK ${System.getProperty("java.version")}")
        exitProcess(42)
    }

    val core = Core(Core.locate())
    // Восстанавливаем системный прокси до входа в UI.
    core.restoreSystemProxy()

    // В режиме TUN без прав администратора перезапускаемся с повышением прав.
    if (NetworkMode.restore() == NetworkMode.TUN &&
        !Elevation.isElevated() &&
        Elevation.appPath() != null &&
        Elevation.relaunchAsAdmin()
    ) {
        // The elevated copy has taken over, so this process ends without a UI. If relaunch returns
        // false, the UI opens here instead.
        return
    }

    ui()
}

private fun ui() {
    application {
        // The window is frameless, transparent and fixed at 1000×680, and closing it exits the
        // application.
        Window(
            onCloseRequest = ::exitApplication,
            title = "RealityVPN",
            icon = WindowIcons.mainIcon(),
            state = rememberWindowState(width = 1000.dp, height = 680.dp),
            undecorated = true,
            transparent = true,
            resizable = false,
        ) {
            Theme { AppRoot() }
        }
    }
}
