package com.lanrito.javser.setup

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File

/**
 * Polls for up to 10 s; a failing assertExists counts as not yet rather than failing the test.
 */
internal fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) {
        try {
            onNodeWithText(text, substring).assertExists().let { true }
        } catch (_: AssertionError) {
            false
        }
    }

/** A setup build of a few files, 3000 bytes in all (2 KB): JAVser.exe, app/ and an empty file. */
internal fun setupBuild(dir: File): File = dir.apply {
    // 1000 plus 2000 bytes make the 3000; the registry size checks in InstallTest rely on this
    // total.
    File(this, "JAVser.exe").writeText("x".repeat(1000))
    File(this, "app/lib/javser.jar").apply { parentFile.mkdirs() }.writeText("y".repeat(2000))
    // A zero-byte file checks that empty files are copied too.
    File(this, "app/empty.dat").createNewFile()
}

internal const val UNINSTALL_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\JAVser"

/** What the reg stand-in on PATH answers for the Uninstall key, or its error. */
internal fun uninstallKey(): String =
    ProcessBuilder("reg", "query", UNINSTALL_KEY)
        .redirectErrorStream(true).start().inputStream.bufferedReader().use { it.readText() }

/** The Start-menu and desktop shortcuts, where Install writes them with the stand-ins. */
internal val startMenuLink = File(System.getenv("APPDATA"), "Microsoft\\Windows\\Start Menu\\Programs/JAVser.lnk")
internal val desktopLink = File(System.getenv("HOME"), "Desktop/JAVser.lnk")
