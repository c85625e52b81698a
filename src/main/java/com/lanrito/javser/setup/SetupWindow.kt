/*
 * Draws the installer's single card and moves it through asking, copying and done phases, with a
 * separate removal branch. SetupScreen keeps all state in remembered Compose values. The install
 * button sets phase to Working, and an effect keyed on phase then calls runInstall, which works on
 * the IO dispatcher and reports percent and error back through callbacks. A silent run skips the
 * asking and installs from its own effect, and silentPending stops the phase effect from starting
 * a second run at the same time. Destination and DataChoice hold no state of their own and report
 * the user's choice back through lambdas.
 */
package com.lanrito.javser.setup

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The whole setup flow on one card.
 */
@Composable
internal fun SetupScreen(mode: SetupMode, startRemoving: Boolean = false, onQuit: () -> Unit) {
    // Starts at the existing install's location if there is one, else at the default target; a
    // folder picked through Destination replaces it and survives recomposition.
    var target by remember { mutableStateOf(mode.existing?.location ?: Install.defaultTarget()) }
    var wipeData by remember { mutableStateOf(false) }
    var desktopShortcut by remember { mutableStateOf(false) }
    // A silent run starts in Working, so the phase effect below must skip it until the silent
    // install is over, or the install would run twice.
    var phase by remember { mutableStateOf(if (mode.silent) Phase.Working else Phase.Asking) }
    // True only until the silent effect's runInstall returns, so the phase effect ignores the
    // silent run's initial Working phase.
    var silentPending by remember { mutableStateOf(mode.silent) }
    var percent by remember { mutableStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf(startRemoving) }
    // JvProgress draws bar, not percent, so progress jumps from the install callbacks are animated
    // over Jv.motionMs.
    val bar by animateFloatAsState(percent, tween(Jv.motionMs), label = "installBar")

    // A silent run first waits on waitFor, if given, then installs without
    // asking and opens the installed program.
    LaunchedEffect(mode.silent) {
        if (!mode.silent) return@LaunchedEffect
        // Waiting runs on the IO dispatcher and must finish before the install starts.
        mode.waitFor?.let { withContext(Dispatchers.IO) { waitForInstall(it) } }
        val ok = runInstall(mode.source, target, desktopShortcut, { percent = it }) { error = it }
        // Cleared before phase changes, so after a silent failure a later Install click sets
        // Working with silentPending false and the phase effect runs it.
        silentPending = false
        phase = if (ok) Phase.Done else Phase.Asking
        // On success the installed program opens and setup closes; on failure the card stays in
        // Asking with the error shown.
        if (ok) {
            Install.launch(target)
            onQuit()
        }
    }

    // The effect restarts on every phase change, so the install runs once each time phase switches
    // to Working.
    LaunchedEffect(phase) {
        if (phase == Phase.Working && !silentPending) {
            val ok = runInstall(mode.source, target, desktopShortcut, { percent = it }) { error = it }
            // On failure back to asking, so the rare case has a Cancel escape.
            phase = if (ok) Phase.Done else Phase.Asking
        }
    }

    val shape = RoundedCornerShape(Jv.radiusLg)
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(Jv.surface)
            .border(1.dp, Jv.line, shape),
    ) {
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Branch order matters: removing wins over every phase, and Done comes before the
            // version checks so a finished update reads as installed.
            Text(
                when {
                    removing -> "Remove JAVser"
                    phase == Phase.Done -> "JAVser is installed"
                    mode.existing == null -> "Install JAVser"
                    mode.existing.sameVersion -> "JAVser 0.5.2 is already installed"
                    mode.existing.newer -> "A newer JAVser is installed"
                    else -> "Update JAVser to 0.5.2"
                },
                color = Jv.inkHeading,
                style = Jv.h5,
            )
            val note: String? = when {
                removing -> "The program is removed from ${target.absolutePath}."
                phase == Phase.Done -> "It is on the Start menu, and about to open."
                mode.existing == null -> null
                mode.existing.sameVersion -> "Reinstalling replaces the program. Favourites and sign-in are kept."
                mode.existing.newer ->
                    "This machine has ${mode.existing.version}, which is newer than the 0.5.2 in this installer."
                else -> "Version ${mode.existing.version} is here now. Favourites, settings and sign-in are kept."
            }
            if (note != null) Text(note, color = Jv.inkSecondary, style = Jv.body)

            // The folder can be chosen only on a fresh install; updates and reinstalls keep the
            // existing location.
            when {
                removing -> DataChoice(wipeData) { wipeData = !wipeData }
                phase == Phase.Asking && mode.existing == null ->
                    Destination(target) { target = it }

                // The bar appears only while copying.
                phase == Phase.Working -> JvProgress(bar)
            }

            // The desktop option is offered only while asking, so the value passed to runInstall
            // is fixed before Working begins.
            if (phase == Phase.Asking && !removing) {
                JvCheckbox(desktopShortcut, "Add to desktop") { desktopShortcut = !desktopShortcut }
            }
            // The error from the last failed run stays visible until the next Install click clears
            // it.
            error?.let { Text(it, color = Jv.inkSecondary, style = Jv.caption) }

            // A weighted spacer pushes the button row to the bottom of the card.
            Box(Modifier.weight(1f))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weighted spacer pushes the buttons to the right edge.
                Box(Modifier.weight(1f))
                when {
                    phase == Phase.Done ->
                        JvButton("Open JAVser", primary = true) { Install.launch(target); onQuit() }
                    phase == Phase.Working ->
                        Text("Copying files", color = Jv.inkSecondary, style = Jv.caption)
                    // Remove passes the wipeData toggle to uninstall and then quits; Keep it only
                    // clears removing, which returns the card to the view the current phase shows.
                    removing -> {
                        JvButton("Remove", primary = true) { Install.uninstall(target, wipeData); onQuit() }
                        JvButton("Keep it", primary = true) { removing = false }
                    }
                    else -> {
                        JvButton(
                            when {
                                mode.existing == null -> "Install"
                                mode.existing.sameVersion -> "Reinstall"
                                mode.existing.newer -> "Install anyway"
                                else -> "Update"
                            },
                            primary = true,
                        ) {
                            // The old message is cleared first so a retry starts clean; the
                            // Working phase then triggers the effect above.
                            error = null
                            phase = Phase.Working
                        }
                        // Uninstall is offered only when an install already exists.
                        if (mode.existing != null) JvButton("Uninstall", primary = true) { removing = true }
                        JvButton("Cancel", primary = true, onClick = onQuit)
                    }
                }
            }
        }
    }
}

/** Where to install, on one row: the path, then Change. */
@Composable
private fun Destination(target: File, onChoose: (File) -> Unit) {
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Where", color = Jv.inkHeading, style = Jv.bodyMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JvPathBox(target.absolutePath, Modifier.weight(1f))
            // The picker runs in this composable's coroutine scope, so it is cancelled if
            // Destination leaves the composition; the chosen folder goes back through onChoose.
            JvButton("Change", primary = true) { scope.launch { pickInstallFolder(target, onChoose) } }
        }
    }
}

/** What to do with the data on removal: the choice, then where the data lives. */
@Composable
private fun DataChoice(wipe: Boolean, onToggle: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Favourites, settings and sign-in", color = Jv.inkHeading, style = Jv.bodyMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JvButton(if (wipe) "Delete them" else "Keep them", primary = true, onClick = onToggle)
            // The data folder is shown whichever choice is set.
            Text(Install.dataDir().absolutePath, color = Jv.inkSecondary, style = Jv.caption)
        }
    }
}

/**
 * Turns Install.install into a Boolean. A null source or a thrown exception gives false and one
 * onError message; otherwise it gives true. onProgress is passed straight through, so it is called
 * from inside the IO context.
 */
private suspend fun runInstall(
    source: File?,
    target: File,
    desktopShortcut: Boolean,
    onProgress: (Float) -> Unit,
    onError: (String) -> Unit,
): Boolean {
    if (source == null) {
        onError("This is not a setup build, so there is nothing to install.")
        return false
    }
    val result = withContext(Dispatchers.IO) {
        runCatching { Install.install(source, target, desktopShortcut, onProgress) }
    }
    // The exception's own message is used, or a fixed text when it has none.
    result.exceptionOrNull()?.let { onError(it.message ?: "That could not be installed.") }
    return result.isSuccess
}
