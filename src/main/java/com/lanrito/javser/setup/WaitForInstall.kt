package com.lanrito.javser.setup

/** Waits on the `--wait=` value through [Install.waitFor] with its default settings. */
suspend fun waitForInstall(waitFor: Long) {
    // The value passes through unchanged, with no range check here.
    Install.waitFor(waitFor)
}
