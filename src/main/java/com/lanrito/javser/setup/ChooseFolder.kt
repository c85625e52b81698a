/*
 * Runs a directory-only JFileChooser on the Swing event thread and blocks until it closes,
 * returning the approved folder or null.
 */
package com.lanrito.javser.setup

import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/** A modal folder dialog titled [title], opening at [start]. Null when it is cancelled. */
internal fun chooseFolder(title: String, start: File): File? {
    var chosen: File? = null
    // invokeAndWait blocks, so chosen is set before the return.
    SwingUtilities.invokeAndWait {
        val chooser = JFileChooser(start).apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chosen = chooser.selectedFile
    }
    return chosen
}
