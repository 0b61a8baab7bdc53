package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class PowerShellExecutor {

    private static PowerShellExecutor instance = null;

    private File powerShellFile = null;

    public static PowerShellExecutor getInstance() {
        if (instance == null) {
            instance = new PowerShellExecutor();
        }
        return instance;
    }

    private PowerShellExecutor() {
    }

    public final int runScript(String scriptPath, StringBuffer b, StringBuffer errorBuffer, boolean closeStdIn) {

        // An empty path returns 0, not an error code, and the reason goes into errorBuffer.
        if (scriptPath == null || scriptPath.length() == 0) {
            errorBuffer.append("Script path is either null or empty. Cannot run.");
            return 0;
        }

        if (powerShellFile == null) {
            isAvailable();
        }
        if (powerShellFile == null) {
            errorBuffer.append("PowerShell is only available on Windows. Cannot run.");
            return -1;
        }

        ProcessRunner runner = new ProcessRunner();
        // This needs powerShellFile to be set, which isAvailable does and is called above
        // when needed. The pieces are joined with "|"
        // and split again, so a script path that contains "|" becomes several arguments.
        String cmd = powerShellFile.getAbsolutePath()
            + "|-OutputFormat|XML"
            + "|-ExecutionPolicy|ByPass|-File|"
            + scriptPath;
        String[] args = new TokenList(cmd, "|").toArray(true);
        ByteArrayOutputStream stdoutStream = new ByteArrayOutputStream();
        ByteArrayOutputStream stderrStream = new ByteArrayOutputStream();

        LoggingFW.log(LoggingFW.DEBUG, "PowerShellExecutor", "About to run: " + scriptPath);

        // Close the process's stdin once it has started.
        runner.enableStdinClose();
        // Stdin is closed once the process starts, so a script that reads input gets end of file
        // and does not hang waiting.
        int exitCode = runner.execute(args, stdoutStream, stderrStream, null);
        LoggingFW.log(LoggingFW.DEBUG, "PowerShellExecutor", "Exit code for: " + scriptPath + " is " + exitCode);
        // Output may still be arriving from the pumper threads when waitFor returns, so these
        // buffers may miss the last lines.
        b.append(stdoutStream.toString());
        errorBuffer.append(stderrStream.toString());
        return exitCode;
    }

    /**
     * Return true on Windows if powershell.exe is found under the <code>windir</code> folder
     */
    final public boolean isAvailable() {
        if (OsDetector.isWindows() == false) {
            return false;
        }
        // The path is resolved once and cached, even when it points nowhere.
        if (powerShellFile == null) {
            String sysRoot = System.getenv().get("windir");
            if (sysRoot == null) {
                // With no windir variable, a path that does not exist is used, so exists() below
                // returns false.
                powerShellFile = new File("SomeInvalidPath.notfound");
            } else {
                sysRoot += "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
                powerShellFile = new File(sysRoot);
            }
        }
        return powerShellFile.exists();
    }
}
