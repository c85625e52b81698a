package com.lanrito.javser.settings

import java.io.File

/**
 * JAVser's data folders. Neither is, or lies inside, the install folder, which an install replaces
 * wholesale.
 */
private fun dataFolder(variable: String, name: String, fallback: String): File =
    System.getenv(variable)?.takeIf { it.isNotBlank() }?.let { File(it, name) }
        ?: File(System.getProperty("user.home"), fallback)

/** Favourites, settings and sign-in: `%APPDATA%\JAVser`, roaming with the user. */
val javserConfigDir: File = dataFolder("APPDATA", "JAVser", ".javser")

/** Data kept on this machine alone, under `%LOCALAPPDATA%` beside the install folder. */
val javserLocalDir: File = dataFolder("LOCALAPPDATA", "JAVser Data", ".javser-local")
