package com.lanrito.javser.setup

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Picks a folder off the main thread and keeps the choice. Cancelling keeps the one shown. */
internal suspend fun pickInstallFolder(target: File, onChoose: (File) -> Unit) {
    // onChoose runs back on the caller's context, and never with null.
    withContext(Dispatchers.IO) { chooseInstallFolder(target) }?.let(onChoose)
}
