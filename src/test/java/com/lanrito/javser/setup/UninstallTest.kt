/*
 * Tests of uninstalling from the screen opened with startRemoving. Each round installs a build,
 * fills the real data folders, chooses whether to keep the data, removes the install and then
 * waits for the uninstall script to finish. Afterwards the program folder, the shortcuts and the
 * registry key must be gone, and the data must remain only when kept.
 */
package com.lanrito.javser.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrito.javser.settings.javserConfigDir
import com.lanrito.javser.settings.javserLocalDir
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Job 10, with the stand-ins of cmd, reg and powershell on PATH. */
class UninstallTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * These are the real folders resolved from the environment; the test writes into them and
     * expects them gone or kept.
     */
    private val dataFolders = listOf(javserConfigDir, javserLocalDir)

    @Test
    fun removeTakesEverythingAndTheDataOnlyWhenAsked() {
        val location = File(temp.root, "JAVser")
        var quits = 0
        // Bumped each round so that key rebuilds SetupScreen with fresh state.
        var round by mutableStateOf(0)
        rule.setContent {
            // startRemoving opens straight on the remove confirmation, not the install view.
            key(round) { SetupScreen(SetupMode(Install.Existing(location, "0.5.2"), null, false, null), startRemoving = true) { quits++ } }
        }
        listOf("DELETE THEM", "KEEP THEM").forEachIndexed { i, choice ->
            Install.install(setupBuild(temp.newFolder()), location, desktopShortcut = true) {}
            dataFolders.forEach { File(it, "favourites").apply { parentFile.mkdirs() }.writeText("kept?") }
            round = i
            rule.onNodeWithText("The program is removed from ${location.absolutePath}.").assertExists()
            // The data choice starts on KEEP THEM, and clicking it switches to DELETE THEM.
            if (choice == "DELETE THEM") rule.onNodeWithText("KEEP THEM").performClick()
            rule.onNodeWithText(choice).assertExists()
            rule.onNodeWithText("REMOVE").performClick()
            // REMOVE quits at once; the deletion itself is left to the script.
            assertEquals(i + 1, quits)

            // The script deletes itself last.
            val script = File(System.getProperty("java.io.tmpdir"), "javser-uninstall.cmd")
            val deadline = System.currentTimeMillis() + 10_000
            // Wait for up to 10 s for the script to vanish before checking what it removed.
            while (script.exists() && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertFalse(location.exists() || startMenuLink.exists() || desktopLink.exists())
            // Querying a key that is gone answers with an error.
            assertTrue(uninstallKey().startsWith("ERROR"))
            dataFolders.forEach { assertEquals(choice == "KEEP THEM", it.exists()) }
        }
    }

    @Test
    fun keepItGoesBackToTheView() {
        rule.setContent { SetupScreen(SetupMode(Install.Existing(temp.root, "0.5.2"), null, false, null), startRemoving = true) {} }
        // Backing out returns to the existing-install view rather than quitting.
        rule.onNodeWithText("KEEP IT").performClick()
        rule.onNodeWithText("JAVser 0.5.2 is already installed").assertExists()
        rule.onNodeWithText("REINSTALL").assertExists()
    }
}
