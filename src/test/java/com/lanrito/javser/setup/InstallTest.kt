/*
 * Tests of Install against a fake setup build. One runs a full install through the screen and
 * checks the copied files, the shortcuts and the registry values. Another checks that launch runs
 * the executable from its own folder. A third checks that progress is reported by byte share and
 * that an earlier install's files are removed.
 */
package com.lanrito.javser.setup

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Jobs 3 and 4, with the stand-ins of reg and powershell on PATH. */
class InstallTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun installCopiesEveryFileRegistersAndLinks() {
        val build = setupBuild(temp.newFolder("build"))
        // Read before installing, since the screen installs there when no folder is chosen.
        val target = Install.defaultTarget()
        rule.setContent { SetupScreen(SetupMode(null, build, silent = false, waitFor = null), onQuit = {}) }
        // Ticks the desktop option, so both shortcuts are expected.
        rule.onNodeWithText("Add to desktop").performClick()
        rule.onNodeWithText("INSTALL").performClick()
        rule.waitForText("JAVser is installed")

        // Every file, the empty one included, must match byte for byte at the same relative path.
        build.walkTopDown().filter { it.isFile }.forEach {
            assertTrue(it.readBytes().contentEquals(File(target, it.relativeTo(build).path).readBytes()))
        }
        assertTrue(startMenuLink.isFile)
        assertTrue(desktopLink.isFile)
        val key = uninstallKey()
        assertTrue(key, key.contains("    DisplayVersion    REG_SZ    0.5.2\n"))
        assertTrue(key, key.contains("    InstallLocation    REG_SZ    ${target.absolutePath}\n"))
        assertTrue(key, key.contains("    UninstallString    REG_SZ    \"${File(target, "JAVser.exe").absolutePath}\" --uninstall\n"))
        // The 3000-byte build is recorded as 2, matching the fixture's 2 KB.
        assertTrue(key, key.contains("    EstimatedSize    REG_DWORD    0x2\n"))
    }

    @Test
    fun launchStartsTheExecutableInItsFolder() {
        val dir = temp.newFolder("installed")
        // A shell script under the executable's name writes its working directory, which shows
        // where launch started it.
        File(dir, "JAVser.exe").apply { writeText("#!/bin/sh\npwd > started\n"); setExecutable(true) }
        Install.launch(dir)
        val started = File(dir, "started")
        val deadline = System.currentTimeMillis() + 5_000
        // launch returns without waiting, so poll for up to 5 s for the script's output.
        while (!started.isFile && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(dir.canonicalPath, started.readText().trim())
    }

    @Test
    fun progressGoesByBytesAndAnEarlierInstallIsReplaced() {
        val build = temp.newFolder("sized")
        // 1000 bytes in all, so the shares are 0.1, 0.2 and 0.7, which the rounding turns into
        // 100, 200 and 700.
        listOf(100, 200, 700).forEach { File(build, "f$it").writeBytes(ByteArray(it)) }
        val target = temp.newFolder("target")
        // A file from an earlier install must be gone afterwards, so the target is replaced rather
        // than merged.
        File(target, "stale.txt").writeText("old")
        val reports = mutableListOf<Float>()
        Install.install(build, target, desktopShortcut = false) { reports += it }
        // Files are walked in the file system's order, so each step is one file's share.
        val steps = (listOf(0f) + reports).zipWithNext { a, b -> Math.round((b - a) * 1000) }
        assertEquals(listOf(100, 200, 700), steps.sorted())
        // The final report is exactly 1, with no rounding short of done.
        assertEquals(1f, reports.last())
        assertFalse(File(target, "stale.txt").exists())
    }
}
