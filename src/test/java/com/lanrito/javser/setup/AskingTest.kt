/*
 * UI tests of the setup screen when no install is found: picking a folder through the real Swing
 * chooser, an install refused or failing, and cancelling. Each test renders SetupScreen with
 * onQuit setting a flag. changeFolder clicks CHANGE, finds the chooser dialog among the open
 * windows and drives it on the Swing thread.
 */
package com.lanrito.javser.setup

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.Window
import java.io.File
import java.nio.file.Files
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Jobs 2, 5, 6 and 7: the asking view of a fresh install. */
class AskingTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Set by onQuit; cancelQuits expects it true, and the refused install expects it still false.
     */
    private var quit = false

    private fun start(mode: SetupMode = SetupMode.of(emptyArray())) =
        rule.setContent { SetupScreen(mode, onQuit = { quit = true }) }

    /** Clicks CHANGE, then hands the open folder dialog to [answer] on the Swing thread. */
    private fun changeFolder(answer: (JFileChooser) -> Unit) {
        rule.onNodeWithText("CHANGE").performClick()
        var dialog: JDialog? = null
        // The dialog opens asynchronously after the click, so poll for up to 10 s for a showing
        // JDialog with the chooser's title.
        rule.waitUntil(10_000) {
            dialog = Window.getWindows().filterIsInstance<JDialog>()
                .firstOrNull { it.isShowing && it.title == "Install JAVser in" }
            dialog != null
        }
        // The chooser is the dialog's only content component, and Swing components must be touched
        // on the Swing thread.
        SwingUtilities.invokeAndWait { answer(dialog!!.contentPane.components.single() as JFileChooser) }
    }

    @Test
    fun changeShowsTheChosenFolderAndCancelKeepsIt() {
        start()
        val chosen = Files.createTempDirectory("pick").toFile()
        changeFolder { it.selectedFile = chosen; it.approveSelection() }
        rule.waitForText(chosen.absolutePath)
        // Cancelling, even with another folder selected, must leave the earlier choice on screen.
        changeFolder { it.selectedFile = File("/"); it.cancelSelection() }
        rule.waitForIdle()
        rule.onNodeWithText(chosen.absolutePath).assertExists()
    }

    @Test
    fun installOutsideASetupBuildSaysSoAndKeepsAsking() {
        start()
        rule.onNodeWithText("INSTALL").performClick()
        rule.waitForText("This is not a setup build, so there is nothing to install.")
        rule.onNodeWithText("Install JAVser").assertExists()
        rule.onNodeWithText("INSTALL").assertExists()
        assertFalse(quit)
    }

    @Test
    fun aFailedInstallShowsItsErrorAndInstallTriesAgain() {
        // A real setup build, so the install is attempted; the target is then put under a plain
        // file so that creating it fails.
        start(SetupMode(null, setupBuild(Files.createTempDirectory("build").toFile()), silent = false, waitFor = null))
        val blocker = Files.createTempFile("plain", "").toFile()
        changeFolder { it.selectedFile = File(blocker, "JAVser"); it.approveSelection() }
        rule.onNodeWithText("INSTALL").performClick()
        // The file system's own error text is shown, and the view stays on asking.
        rule.waitForText("(Not a directory)", substring = true)
        rule.onNodeWithText("Install JAVser").assertExists()
        // With the plain file gone, the retry can create the folder and copy the build.
        blocker.delete()
        rule.onNodeWithText("INSTALL").performClick()
        rule.waitForText("JAVser is installed")
        assertTrue(File(blocker, "JAVser/JAVser.exe").isFile)
    }

    @Test
    fun cancelQuits() {
        start()
        rule.onNodeWithText("CANCEL").performClick()
        rule.waitForIdle()
        assertTrue(quit)
    }
}
