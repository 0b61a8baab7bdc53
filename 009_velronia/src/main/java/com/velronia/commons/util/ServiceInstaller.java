package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * This is the base class for OS specific installers
 *
 */
public abstract class ServiceInstaller {

    /**
     * Appends the arguments required to install the service.
     *
     * @param buffer Buffer to append the args to
     * @param delim Delimiter to use between arguments.
     * @throws VelroniaException if the executable cannot be found
     */
    final protected void appendInstallParams(StringBuffer buffer, String delim) throws VelroniaException {

        // Throws, and nothing more is appended, when the executable does not exist. Paths are
        // resolved against the current directory.
        buffer.append(resolveInstallPath()).append(delim);

        // "//IS//" followed by the service name makes the install command.
        buffer.append("//IS//").append(getServiceName()).append(delim);

        String name = getDisplayName();
        buffer.append("--DisplayName=" + name).append(delim);
        buffer.append("--Install=" + resolveInstallPath()).append(delim);
        buffer.append("--Jvm=");

        // Use the bundled client JVM, then the bundled server JVM, else "auto".
        File f = new File("jre\\bin\\client\\jvm.dll");
        if (f.exists()) {
            buffer.append(f.getAbsolutePath());
        } else {
            f = new File("jre\\bin\\server\\jvm.dll");
            if (f.exists()) {
                buffer.append(f.getAbsolutePath());
            } else {
                LoggingFW.log(LoggingFW.WARN, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
                buffer.append("auto");
            }
        }
        buffer.append(delim);
        buffer.append("--Startup=auto").append(delim);
        buffer.append("--StartMode=jvm").append(delim);
        buffer.append("--StopMode=jvm").append(delim);
        buffer.append("--StartClass=").append(getStartClass()).append(delim);
        buffer.append("--StopClass=").append(getStopClass()).append(delim);
        buffer.append("--StartMethod=start").append(delim);
        buffer.append("--StopMethod=stop").append(delim);
        buffer.append("--Classpath=").append(getClasspath()).append(delim);
        buffer.append("--LogPath=").append(getLogDir()).append(delim);
        buffer.append("--LogPrefix=").append(getServiceName()).append(delim);
        buffer.append("--StdOutput=").append(getLogDir()).append("\\SrvStdOut.log").append(delim);
        buffer.append("--StdError=").append(getLogDir()).append("\\SrvStdErr.log").append(delim);
        // The suffix comes from the subclass and is given the delimiter, so it can add more
        // arguments of its own.
        buffer.append("--PidFile=Service.pid" + getPidSuffix(delim)).append(delim);

        // JavaHome is passed only when a bundled JRE is present.
        File jreBin = new File("jre/bin");
        if (jreBin.exists()) {
            buffer.append("--JavaHome=" + jreBin.getAbsolutePath());
        } else {
            LoggingFW.log(LoggingFW.INFO, "ProcrunInstaller", "jre/bin/java.exe not found. Skipping JavaHome parameter.");
        }
    }

    /**
     * Append the arguments required for deletion of service
     */
    final protected void appendDeleteParams(StringBuffer sb, String delim) throws VelroniaException {
        sb.append(resolveInstallPath()).append(delim);
        // "//DS//" followed by the service name makes the delete command.
        sb.append("//DS//").append(getServiceName()).append(delim);
    }

    /**
     * @return text appended to the PidFile argument
     */
    protected abstract String getPidSuffix(String delim);

    /**
     * Runs the installer command and logs its output.
     *
     * @param cmdArgs the command and its arguments
     */
    private static void executeCommand(String[] cmdArgs) {
        LoggingFW.log(LoggingFW.INFO, "ProcrunInstaller", "Executing: " + GenericUtils.join(cmdArgs, " "));
        ProcessRunner p = new ProcessRunner();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // stdout and stderr go to the same buffer, so their lines may be interleaved. The exit
        // code is ignored.
        p.execute(cmdArgs, output, output, null);
        LoggingFW.log(LoggingFW.INFO, "ProcrunInstaller", "Service installer output:\r\n" + output.toString());
    }

    final private String resolveInstallPath() throws VelroniaException {
        File f = new File(getExecutablePath());
        if (!f.exists()) {
            // Error code 1 is what startService and deleteService return for a missing executable.
            throw new VelroniaException("Unable to locate " + getExecutablePath(), 1);
        } else {
            return f.getAbsolutePath();
        }
    }

    abstract protected String getClasspath();

    abstract protected String getLogDir();

    abstract protected String getDisplayName();

    abstract protected String getExecutablePath();

    abstract protected String getServiceName();

    abstract protected String getStartClass();

    abstract protected String getStopClass();

    /**
     * Installs the service and starts it.
     *
     * @param waitForOutput not used
     */
    final public int startService(boolean waitForOutput) {

        try {
            StringBuffer buffer = new StringBuffer();
            // The arguments are joined with "|" and split again, so none of them may contain "|".
            String token = "|";
            appendInstallParams(buffer, token);
            executeCommand(new TokenList(buffer.toString(), token).toArray());

            // Use the NET START to start the process. 
            String[] s = { "net", "start", getServiceName() };
            ProcessRunner pr = new ProcessRunner();
            ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
            pr.execute(s, output, output, null);
            // s[1] is "start", so the message reads "Service start".
            String m = "Service " + s[1] + "\r\n" + output.toString();
            LoggingFW.log(LoggingFW.INFO, "ProcrunInstaller", m);

        } catch (VelroniaException se) {
            LoggingFW.log(LoggingFW.ERROR, this, se.getMessage());
            // A VelroniaException with code 0 or less falls through and returns 2.
            if (se.getErrorCode() > 0) {
                return se.getErrorCode();
            }
        } catch (Throwable e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
            // 4 is returned for any other failure. 2 is returned after the commands run, whatever
            // their exit codes.
            return 4;
        }
        return 2;
    }

    /**
     * Delete the service
     */
    final public int deleteService() {
        StringBuffer buffer = new StringBuffer();
        String token = "|";
        try {
            this.appendDeleteParams(buffer, token);
            executeCommand(new TokenList(buffer.toString(), token).toArray());

        } catch (VelroniaException se) {
            LoggingFW.log(LoggingFW.ERROR, this, se.getMessage());
            if (se.getErrorCode() > 0) {
                return se.getErrorCode();
            }
        } catch (Throwable e) {
            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
            return 4;
        }
        return 2;
    }

}
