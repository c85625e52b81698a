/*
 * UI and unit tests of an install that is already present. They cover the view for an equal, newer
 * and older version, an update that keeps the old location, and how Install.existing reads the
 * registry. They also cover the silent update that waits for a process and then launches, the
 * retry after a failed silent install, and the rules for parsing arguments and comparing versions.
 */
package com.lanrito.javser.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Jobs 8 and 9: an install that is there already, and the silent update. */
class ExistingTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun eachVersionHasItsViewAndUpdateKeepsTheLocation() {
        val location = temp.newFolder("there")
        // Held in Compose state so that assigning a new mode recomposes the content.
        var mode by mutableStateOf(SetupMode(Install.Existing(location, "0.5.2"), null, silent = false, waitFor = null))
        // key(mode) rebuilds SetupScreen for each mode, so no remembered state carries over from
        // the previous view.
        rule.setContent { key(mode) { SetupScreen(mode, onQuit = {}) } }
        // As the expected texts show, the setup's own version is 0.5.2: equal gives reinstall,
        // higher gives install anyway, lower gives update.
        listOf(
            "0.5.2" to listOf("JAVser 0.5.2 is already installed", "Reinstalling replaces the program.", "REINSTALL"),
            "0.6.0" to listOf("A newer JAVser is installed", "This machine has 0.6.0, which is newer", "INSTALL ANYWAY"),
            "0.5.1" to listOf("Update JAVser to 0.5.2", "Version 0.5.1 is here now.", "UPDATE"),
        ).forEach { (version, texts) ->
            mode = SetupMode(Install.Existing(location, version), setupBuild(temp.newFolder()), silent = false, waitFor = null)
            texts.forEach { rule.onNodeWithText(it, substring = true).assertExists() }
            listOf("UNINSTALL", "CANCEL").forEach { rule.onNodeWithText(it).assertExists() }
            // An existing install keeps its folder, so no CHANGE button is offered.
            rule.onNodeWithText("CHANGE").assertDoesNotExist()
        }
        // The loop ends on 0.5.1, so the view now offers UPDATE with a real setup build.
        rule.onNodeWithText("UPDATE").performClick()
        rule.waitForText("JAVser is installed")
        assertTrue(File(location, "app/lib/javser.jar").isFile)
        // The registry still names the existing location rather than a default target.
        assertTrue(uninstallKey().contains("InstallLocation    REG_SZ    ${location.absolutePath}\n"))
    }

    @Test
    fun theRegistryNamesAnInstallOnlyWhereItsExecutableStands() {
        val location = temp.newFolder("registered")
        Install.install(setupBuild(temp.newFolder()), location, desktopShortcut = false) {}
        val osName = System.getProperty("os.name")
        // The registry lookup only runs on Windows, so os.name is faked here and restored in the
        // finally block.
        System.setProperty("os.name", "Windows 11")
        try {
            assertEquals(Install.Existing(location, "0.5.2"), Install.existing())
            // With the executable gone, existing() is null even though the registry key remains.
            File(location, "JAVser.exe").delete()
            assertNull(Install.existing())
            // A blank InstallLocation is likewise treated as no install.
            ProcessBuilder("reg", "add", UNINSTALL_KEY, "/v", "InstallLocation", "/t", "REG_SZ", "/d", "", "/f").start().waitFor()
            assertNull(Install.existing())
        } finally {
            System.setProperty("os.name", osName)
        }
    }

    @Test
    fun aSilentUpdateWaitsThenInstallsAndOpens() {
        val location = temp.newFolder("silent")
        // A one-second process stands in for the running program that the update must wait for.
        val sleeper = ProcessBuilder("sleep", "1").start()
        val mode = SetupMode(Install.Existing(location, "0.5.1"), setupBuild(temp.newFolder()), silent = true, waitFor = sleeper.pid())
        rule.setContent { SetupScreen(mode, onQuit = {}) }
        // Halfway through the wait, the process is alive and nothing has been copied yet.
        Thread.sleep(500)
        assertTrue(sleeper.isAlive)
        assertFalse(File(location, "JAVser.exe").exists())
        // The copied JAVser.exe has no run bit on Linux, so the launch that ends the update fails
        // there; the compose rule hands on what the effect threw when it next waits for idle.
        val launch = assertThrows(IOException::class.java) { repeat(100) { rule.waitForIdle(); Thread.sleep(100) } }
        assertTrue(File(location, "app/lib/javser.jar").isFile)
        // The failure names the copied executable, which shows that the launch came after the
        // copy.
        assertTrue(launch.message!!.contains("${File(location, "JAVser.exe")}"))
    }

    @Test
    fun aFailedSilentUpdateAsksAndTriesAgain() {
        // Silent mode with no setup build: the install fails and shows its error instead of
        // quitting.
        rule.setContent { SetupScreen(SetupMode(null, null, silent = true, waitFor = null), onQuit = {}) }
        rule.waitForText("This is not a setup build", substring = true)
        rule.onNodeWithText("INSTALL").performClick()
        rule.waitForIdle()
        // The retry fails the same way, so the error appears again and the view stays on asking.
        rule.waitForText("This is not a setup build", substring = true)
    }

    @Test
    fun argumentsAndVersionsFollowTheirRules() {
        // Only the first --wait counts; the later 34 is ignored.
        assertEquals(12L, SetupMode.of(arrayOf("--update", "--wait=12", "--wait=34")).waitFor)
        assertNull(SetupMode.of(arrayOf("--update", "--wait=")).waitFor)
        // A non-numeric first value gives null rather than falling back to a later one.
        assertNull(SetupMode.of(arrayOf("--wait=soon", "--wait=34")).waitFor)
        SetupMode.of(arrayOf("--update")).let { assertTrue(it.silent); assertNull(it.waitFor) }

        val here = File(".")
        // Parts compare as numbers against 0.5.2, so 0.5.10 is newer even though it sorts lower as
        // text.
        assertTrue(Install.Existing(here, "0.5.10").newer)
        // A suffixed 0.5.2-rc counts as older than 0.5.2, not the same version.
        assertTrue(Install.Existing(here, "0.5.2-rc").older)
        assertFalse(Install.Existing(here, "0.5.2-rc").sameVersion)
        // An unknown version is neither older, newer nor the same.
        Install.Existing(here, null).let { assertFalse(it.older || it.newer || it.sameVersion) }
    }
}
