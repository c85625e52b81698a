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

/** Jobs 2, 5 and 7: the asking view of a run that is not from a setup build. */
class AskingTest {
    @get:Rule
    val rule = createComposeRule()

    private var quit = false

    private fun start() = rule.setContent { SetupScreen(SetupMode.of(emptyArray()), onQuit = { quit = true }) }

    /** Clicks CHANGE, then hands the open folder dialog to [answer] on the Swing thread. */
    private fun changeFolder(answer: (JFileChooser) -> Unit) {
        rule.onNodeWithText("CHANGE").performClick()
        var dialog: JDialog? = null
        rule.waitUntil(10_000) {
            dialog = Window.getWindows().filterIsInstance<JDialog>()
                .firstOrNull { it.isShowing && it.title == "Install JAVser in" }
            dialog != null
        }
        SwingUtilities.invokeAndWait { answer(dialog!!.contentPane.components.single() as JFileChooser) }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    @Test
    fun changeShowsTheChosenFolderAndCancelKeepsIt() {
        start()
        val chosen = Files.createTempDirectory("pick").toFile()
        changeFolder { it.selectedFile = chosen; it.approveSelection() }
        waitForText(chosen.absolutePath)
        changeFolder { it.selectedFile = File("/"); it.cancelSelection() }
        rule.waitForIdle()
        rule.onNodeWithText(chosen.absolutePath).assertExists()
    }

    @Test
    fun installOutsideASetupBuildSaysSoAndKeepsAsking() {
        start()
        rule.onNodeWithText("INSTALL").performClick()
        waitForText("This is not a setup build, so there is nothing to install.")
        rule.onNodeWithText("Install JAVser").assertExists()
        rule.onNodeWithText("INSTALL").assertExists()
        assertFalse(quit)
    }

    @Test
    fun cancelQuits() {
        start()
        rule.onNodeWithText("CANCEL").performClick()
        rule.waitForIdle()
        assertTrue(quit)
    }
}
