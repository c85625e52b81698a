/*
 * Opens a folder chooser titled for installing, starting at target, and returns its possibly null
 * result.
 */
package com.lanrito.javser.setup

import java.io.File

internal suspend fun chooseInstallFolder(target: File): File? =
    chooseFolder("Install JAVser in", target)
