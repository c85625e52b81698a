/*
 * Starts the setup program by parsing the arguments into a SetupMode once. It then shows
 * SetupScreen in a fixed 480 by 320, centred, borderless and transparent window, and closing the
 * window or quitting ends the application.
 */
package com.lanrito.javser.setup

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/** Reads the mode once, then opens one undecorated window sized to the setup card. */
fun main(args: Array<String>) {
    val mode = SetupMode.of(args)
    application {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(position = WindowPosition(Alignment.Center), size = DpSize(480.dp, 320.dp)),
            title = "JAVser Setup",
            undecorated = true,
            transparent = true,
            resizable = false,
        ) {
            // The uninstall flag is read straight from args, apart from the parsed mode.
            SetupScreen(mode, startRemoving = "--uninstall" in args, onQuit = ::exitApplication)
        }
    }
}
