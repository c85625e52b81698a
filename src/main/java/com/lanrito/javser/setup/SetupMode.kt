package com.lanrito.javser.setup

import java.io.File

/** What this invocation is for, read from the filesystem and the command line. */
internal data class SetupMode(
    val existing: Install.Existing?,
    val source: File?,
    val silent: Boolean,
    val waitFor: Long?,
) {
    companion object {
        /**
         * Only the first `--wait=` counts. A missing or non-numeric value gives a null waitFor.
         */
        fun of(args: Array<String>) = SetupMode(
            existing = Install.existing(),
            source = Install.sourceImage(),
            silent = args.any { it == "--update" },
            waitFor = args.firstOrNull { it.startsWith("--wait=") }
                ?.substringAfter('=')?.toLongOrNull(),
        )
    }
}
