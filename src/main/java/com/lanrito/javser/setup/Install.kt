package com.lanrito.javser.setup

import com.lanrito.javser.settings.javserConfigDir
import com.lanrito.javser.settings.javserLocalDir
import java.io.File

/**
 * Installs, registers and removes JAVser for the current Windows user.
 */
object Install {

    data class Existing(val location: File, val version: String?) {
        val sameVersion: Boolean get() = version == "0.5.2"
        /**
         * A null version is neither older nor newer, and it is not sameVersion.
         */
        val older: Boolean get() = version != null && compareVersions(version, "0.5.2") < 0
        val newer: Boolean get() = version != null && compareVersions(version, "0.5.2") > 0
    }

    private const val UNINSTALL_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\JAVser"

    const val APP = "JAVser"
    const val EXE = "JAVser.exe"

    val windows: Boolean
        get() = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

    /**
     * The install recorded in the registry. An entry whose folder no longer holds the executable is ignored.
     */
    fun existing(): Existing? {
        if (!windows) return null
        val values = registryValues(UNINSTALL_KEY)
        // A blank InstallLocation counts as no install.
        val location = values["InstallLocation"]?.takeIf { it.isNotBlank() } ?: return null
        val dir = File(location)
        if (!File(dir, EXE).isFile) return null
        return Existing(dir, values["DisplayVersion"])
    }

    /** Under the user's local app data, or the home folder when that is not set. */
    fun defaultTarget(): File =
        File(System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() } ?: System.getProperty("user.home"), APP)

    fun dataDir(): File = javserConfigDir
    private fun localDataDir(): File = javserLocalDir

    /**
     * The folder of the running executable, if it holds an install image: the executable and an `app` folder.
     */
    fun sourceImage(): File? {
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
        val dir = File(exe).parentFile ?: return null
        return dir.takeIf { File(it, EXE).isFile && File(it, "app").isDirectory }
    }

    /**
     * Copies every file of [source] into a fresh [target], reporting progress by bytes, then registers
     * the install and creates the shortcuts.
     */
    fun install(source: File, target: File, desktopShortcut: Boolean, onProgress: (Float) -> Unit) {
        require(source.isDirectory) { "There is nothing here to install." }
        val files = source.walkTopDown().filter { it.isFile }.toList()
        // At least 1 so a source of only empty files does not divide by zero. For files of 100,
        // 200 and 700 bytes, progress reports 0.1, 0.3 and 1.0.
        val total = files.sumOf { it.length() }.coerceAtLeast(1)
        var copied = 0L
        // Files left by an earlier install would otherwise survive next to the new ones.
        if (target.exists()) target.deleteRecursively() // replaced wholesale
        target.mkdirs()
        for (file in files) {
            val dest = File(target, file.relativeTo(source).path)
            dest.parentFile?.mkdirs()
            file.copyTo(dest, overwrite = true)
            copied += file.length()
            onProgress(copied.toFloat() / total)
        }
        register(target)
        shortcut(startMenuDir(), target)
        if (desktopShortcut) desktopDir()?.let { shortcut(it, target) }
    }

    /** Hands the removal to a detached script, so it can go on after this program has exited. */
    fun uninstall(target: File, alsoData: Boolean) {
        val script = File(System.getProperty("java.io.tmpdir"), "javser-uninstall.cmd")
        script.writeText(uninstallScript(target, alsoData))
        // The empty argument fills the window-title slot of `start`, so a quoted script path is
        // not taken as the title.
        ProcessBuilder("cmd", "/c", "start", "/min", "", script.absolutePath)
            .directory(File(System.getProperty("java.io.tmpdir")))
            .start()
    }

    fun launch(target: File) {
        ProcessBuilder(File(target, EXE).absolutePath).directory(target).start()
    }

    fun waitFor(pid: Long, timeoutMs: Long = 20_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline)
            // Returns as soon as the process is gone or the pid is unknown. After timeoutMs it
            // returns without error.
            if (ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) Thread.sleep(50) else break
    }

    private fun register(target: File) {
        // Integer division, so 1,500,000 bytes gives 1464 KB.
        val sizeKb = target.walkTopDown().filter { it.isFile }.sumOf { it.length() } / 1024
        listOf(
            "DisplayName" to APP,
            "DisplayVersion" to "0.5.2",
            "Publisher" to APP,
            "InstallLocation" to target.absolutePath,
            "DisplayIcon" to File(target, EXE).absolutePath,
            "UninstallString" to "\"${File(target, EXE).absolutePath}\" --uninstall"
        ).forEach { (name, value) ->
            runProcess("reg", "add", UNINSTALL_KEY, "/v", name, "/t", "REG_SZ", "/d", value, "/f")
        }
        runProcess("reg", "add", UNINSTALL_KEY, "/v", "EstimatedSize", "/t", "REG_DWORD", "/d", sizeKb.toString(), "/f")
        listOf("NoModify", "NoRepair").forEach {
            runProcess("reg", "add", UNINSTALL_KEY, "/v", it, "/t", "REG_DWORD", "/d", "1", "/f")
        }
    }

    private fun shortcut(folder: File, target: File) {
        val link = File(folder, "JAVser.lnk").apply { parentFile?.mkdirs() }
        val exe = File(target, EXE).absolutePath
        // The .lnk file is written through WScript.Shell in PowerShell; quotes in paths are doubled
        // to stay inside the single-quoted strings.
        val script = "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut('${link.absolutePath.replace("'", "''")}'); " +
                "\$s.TargetPath = '${exe.replace("'", "''")}'; \$s.WorkingDirectory = '${target.absolutePath.replace("'", "''")}'; \$s.Save()"
        runProcess("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
    }

    private fun startMenuDir(): File {
        val appdata = System.getenv("APPDATA") ?: System.getProperty("user.home")
        return File(appdata, "Microsoft\\Windows\\Start Menu\\Programs")
    }

    /** The desktop folder as Windows reports it, or null when it cannot be found. */
    private fun desktopDir(): File? {
        return try {
            val process = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-Command",
                "[Environment]::GetFolderPath('Desktop')"
            ).redirectErrorStream(true).start()
            val path = process.inputStream.bufferedReader().use { it.readText() }.trim()
            process.waitFor()
            // Blank output or a missing folder gives null, and install then skips the desktop
            // shortcut.
            File(path).takeIf { path.isNotEmpty() && it.isDirectory }
        } catch (_: Throwable) {
            null
        }
    }

    // A batch file that retries removing the install folder up to 40 times, a second apart, then removes
    // the shortcuts, the registry entry and, if asked, the data folders, and finally deletes itself.
    private fun uninstallScript(target: File, alsoData: Boolean): String {
        val shortcut = File(startMenuDir(), "JAVser.lnk")
        val data = dataDir().absolutePath
        val localData = localDataDir().absolutePath
        return buildString {
            appendLine("@echo off")
            appendLine("setlocal")
            appendLine("set TRIES=0")
            appendLine(":retry")
            appendLine("rmdir /s /q \"${target.absolutePath}\"")
            appendLine("if exist \"${target.absolutePath}\" (")
            appendLine("  set /a TRIES+=1")
            appendLine("  if %TRIES% GEQ 40 goto giveup")
            appendLine("  timeout /t 1 /nobreak >nul")
            appendLine("  goto retry")
            appendLine(")")
            // The loop also falls through to here when the folder is gone, and the cleanup below
            // runs even after 40 failed tries.
            appendLine(":giveup")
            appendLine("del /f /q \"${shortcut.absolutePath}\" >nul 2>&1")
            appendLine("""powershell -NoProfile -NonInteractive -Command "Remove-Item ([Environment]::GetFolderPath('Desktop') + '\JAVser.lnk') -ErrorAction SilentlyContinue" >nul 2>&1""")
            appendLine("reg delete \"$UNINSTALL_KEY\" /f >nul 2>&1")
            if (alsoData) {
                appendLine("rmdir /s /q \"$data\" >nul 2>&1")
                appendLine("rmdir /s /q \"$localData\" >nul 2>&1")
            }
            // %~f0 is the full path of this batch file, so the script deletes itself last.
            appendLine("del \"%~f0\"")
        }
    }

    private fun registryValues(key: String): Map<String, String> {
        return try {
            val process = ProcessBuilder("reg", "query", key).redirectErrorStream(true).start()
            // The output is read before waitFor so a full pipe cannot stall the child.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            output.lineSequence()
                .mapNotNull { parseRegistryLine(it) }
                .toMap()
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    // The columns of `reg query` output are separated by runs of spaces; a single space can be part of a value.
    private fun parseRegistryLine(line: String): Pair<String, String>? {
        // With limit 3, a value holding two or more spaces stays whole. The key header line splits
        // into one part and is dropped.
        val parts = line.trim().split(Regex("\\s{2,}"), limit = 3)
        return if (parts.size == 3 && parts[1].startsWith("REG_")) parts[0] to parts[2] else null
    }

    private fun runProcess(vararg command: String) {
        try {
            // Each command is awaited so the registry writes happen in order. Failures are
            // ignored.
            ProcessBuilder(*command).redirectErrorStream(true).start().waitFor()
        } catch (_: Throwable) {
        }
    }

    // Dotted versions compared part by part; missing or non-numeric parts count as 0.
    private fun compareVersions(a: String, b: String): Int {
        // "1.2" and "1.2.0" compare equal, and "0.5.10" is newer than "0.5.2". A part like "2-rc"
        // counts as 0, so "0.5.2-rc" sorts before "0.5.2".
        val left = a.split('.').map { it.toIntOrNull() ?: 0 }
        val right = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
