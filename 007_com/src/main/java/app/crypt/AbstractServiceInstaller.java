package app.crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import com.velronia.commons.exception.VelroniaException;
import logging.Logger;

/**
 * Abstract service installer class that is capable of installing Apache Procrun-based
 * services on Windows. Subclasses provide the service name, executable, classes,
 * classpath, log directory and extra parameters.
 * <p>
 * All information about an operation is encoded into a command line string. The
 * {@link #buildCommandLine(boolean install) buildCommandLine()} method returns it with
 * its elements separated by blanks; installing and uninstalling encode it with
 * a <code>CommandLineEncoder</code>.
 *
 * @see #buildCommandLine(boolean)
 */
public abstract class AbstractServiceInstaller {

	/**
	 * Don't call method directly, use {@link #buildCommandLine(boolean install) buildCommandLine()}
	 * instead. The method generates the command line needed by the Apache Procrun tool.
	 */
	private void appendInstallParams(StringBuffer commandLine, String paramSeparator) throws VelroniaException {

		commandLine
		.append(getExePath()).append(paramSeparator)
		.append("//IS//").append(getServiceName()).append(paramSeparator)
		.append("--DisplayName=" + getDisplayName()).append(paramSeparator)
		.append("--Install=" + getExePath()).append(paramSeparator)

		// set jvm ------------------------------------------------------------------------
		.append("--Jvm=");

			// attempt to locate jvm.dll in the jdk subfolders
			File f = new File("jre\\bin\\client\\jvm.dll");
			// Relative paths resolve against the working directory; the client VM is tried before
			// the server VM.
			if (f.exists()) { commandLine.append(f.getAbsolutePath()); }
			else {
				f = new File("jre\\bin\\server\\jvm.dll");
				if (f.exists()) {
					commandLine.append(f.getAbsolutePath());
				}
				else {
					Logger.log(Logger.WARN, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
					// "auto" leaves the choice of VM to procrun.
					commandLine.append("auto");
				}
			}

		commandLine.append(paramSeparator);

		// ---------------------------------------------------------------------------------


		commandLine
		.append("--Startup=auto").append(paramSeparator)
		.append("--StartMode=jvm").append(paramSeparator)
		.append("--StopMode=jvm").append(paramSeparator)

		// service main/stop classes
		.append("--StartClass=" + getStartClass()).append(paramSeparator)
		.append("--StopClass=" + getStopClass()).append(paramSeparator)

		// service main/stop method
		.append("--StartMethod=start").append(paramSeparator)
		.append("--StopMethod=stop").append(paramSeparator)

		.append("--Classpath=" + getClasspath()).append(paramSeparator)

		.append("--LogPath=" + getLogDir()).append(paramSeparator)
		.append("--LogPrefix=").append(getServiceName()).append(paramSeparator)
		.append("--StdOutput=" + getLogDir() + "\\SrvStdOut.log").append(paramSeparator)
		.append("--StdError=" + getLogDir() + "\\SrvStdErr.log").append(paramSeparator)

		.append("--PidFile=" + getPidFileName())

		.append(getExtraParams(paramSeparator))

		.append(paramSeparator);

		// --JavaHome
		File javaHomeFile = new File("jre/bin");
		// Only the jre/bin directory is checked, not java.exe; when it is present its absolute
		// path is appended.
		if (javaHomeFile.exists()) {
			commandLine.append("--JavaHome=" + javaHomeFile.getAbsolutePath());
		} else {
			Logger.log(Logger.INFO, "ProcrunInstaller", "jre/bin/java.exe not found. Skipping JavaHome parameter.");
		}

	}

	/**
	 *
	 * @param commandLine Command line
	 * @param paramSeparator Command line separator
	 * @throws VelroniaException on any error
	 */
	private void appendUninstallParams(StringBuffer commandLine, String paramSeparator) throws VelroniaException {
		commandLine.append(getExePath()).append(paramSeparator).append("//DS//").append(getServiceName()).append(paramSeparator);
	}

	/** Called by the installer after the PID file parameter while building the install command line */
	protected abstract String getExtraParams(String paramSeparator);

	/**
	 * Builds and returns the JvmOptions expression that will be passed to procrun package during
	 * installation phase. Properties are searched for the "additional.options." key prefix.
	 * Properties are processed in the order of their keys' enumeration.
	 * The resulting expression looks like this:
	 * <code>|--JvmOptions=-Duid=someuid|++JvmOptions=-Dsysproperty=sysvalue.</code>
	 *
	 * @param paramSeparator Command line separator
	 * @param properties Properties
	 * @return a <code>String</code> with the expression
	 */
	protected static String buildJvmOptions(String paramSeparator, Properties properties) {

		StringBuffer answer = new StringBuffer();
		Enumeration<?> keys = properties.keys();
		while (keys.hasMoreElements()) {

			// find all additional.options.*
			String oneKey = keys.nextElement().toString();
			if (!oneKey.startsWith("additional.options."))
				continue;

			String finalKeyValue = properties.getProperty(oneKey);
			// The first option uses "--", which replaces the list; later ones use "++", which
			// append to it. The order follows the Properties enumeration, which is not sorted.
			if (answer.length() == 0)
				answer.append(paramSeparator)
				.append("--JvmOptions=").append(finalKeyValue);
			else
				answer.append(paramSeparator)
				.append("++JvmOptions=").append(finalKeyValue);

		}

		return answer.toString();

	}

	/**
	 * Ask this class to prepare for a run. Called before the install command line is built.
	 */
	protected abstract void prepare();

	/**
	 * Builds and return the command line from the values returned by this installer.
	 * The resulting string elements are separated by a single blank space. Elements are not quoted. Caller
	 * should take appropriate steps toward quoting.
	 *
	 * @param install Should this call build a command line for installing or for uninstalling a service?
	 */
	public final String buildCommandLine(boolean install) {

		StringBuffer buf = new StringBuffer();
		String sep = " ";

		try {

			if (install)
				appendInstallParams(buf, sep);
			else
				appendUninstallParams(buf, sep);

		} catch (VelroniaException e) {
			// On error the partial command line built so far is still returned.
			Logger.log(Logger.ERROR, this, "Unable to build command line: " + e.getMessage());
		}

		return buf.toString();
	}

	private static void runCommand(String[] cmdLine) {
		Logger.log(Logger.INFO, "ProcrunInstaller", "Executing: " + ClientUtils.join(cmdLine, " "));
		ProcessRunner starter = new ProcessRunner();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Stdout and stderr share one buffer, so their lines can be interleaved.
		starter.run2(cmdLine, bos, bos, null);
		Logger.log(Logger.INFO, "ProcrunInstaller", "Service installer output:\r\n" + bos.toString());
	}

	/**
	 * Builds and return the full path of the service executable.
	 *
	 * @throws VelroniaException if the executable does not exist
	 */
	private String getExePath() throws VelroniaException {

		File f = new File(getExecutablePath());
		// A missing executable stops the whole command line with code 1.
		if (!f.exists())
			throw new VelroniaException("Unable to locate " + getExecutablePath(), 1);
		return f.getAbsolutePath();

	}

	/**
	 * Returns a classpath string. Implementations should take care of special requirements
	 * such as adding the loader jar into the classpath.
	 */
	protected abstract String getClasspath() throws VelroniaException;

	/** Returns the directory into which the installer should place its logs */
	protected abstract String getLogDir();

	/** Returns the name of the file where the service PID will be placed */
	protected String getPidFileName() { return "Service.pid"; }

	/**
	 * Returns the name of the service as will appear in the services panel.
	 *
	 * @return Display name value
	 */
	protected abstract String getDisplayName();

	/**
	 * Returns the path of the service executable.
	 *
	 * @return the service executable
	 */
	protected abstract String getExecutablePath();

	// service/install method signature-related methods
	/** Builds and returns the name of the installed service */
	protected abstract String getServiceName();
	protected abstract String getStartClass();
	protected abstract String getStopClass();

	/**
	 * Install the service after building the command line. This method
	 * also starts the service after installing it.
	 *
	 * @param startAfterInstallation not used, the service is always started
	 * @return 2 when done, the exception's code when it is positive, or 4 on an unexpected error
	 */
	public final int install(boolean startAfterInstallation) {
		try {
			// build install command line
			prepare();
			StringBuffer install = new StringBuffer();
			// "|" separates the arguments so that values containing spaces, such as paths, stay
			// single tokens when encoded.
			String sep = "|";
			appendInstallParams(install, sep);
			CommandLineEncoder encoder = new CommandLineEncoder(install.toString(), sep);
			runCommand(encoder.encode());
			// The service is started whether or not procrun succeeded; its exit code is not
			// checked.
			controlService(true);

		} catch (VelroniaException lsie) {
			Logger.log(Logger.ERROR, this, lsie.getMessage());
			// A VelroniaException with a code of zero or less falls through and reports 2, as
			// success does.
			if (lsie.getCode() > 0)
				return lsie.getCode();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			return 4;
		}

		return 2;
	}

	/**
	 * Starts or stops the service.
	 *
	 * @param start Should the service be started?
	 */
	public final void controlService(boolean start) {
		ProcessRunner starter = new ProcessRunner();
		String[] cmd = new String[3];
		cmd[0] = "net";
		cmd[1] = start ? "start" : "stop";
		// The name is passed as a separate argument to "net start" or "net stop" without any
		// quoting.
		cmd[2] = getServiceName();

		OutputStream bos = new ByteArrayOutputStream(4096);
		starter.run2(cmd, bos, bos, null);
		Logger.log(Logger.INFO, "ProcrunInstaller", "Service " + cmd[1] + "\r\n" + bos.toString());

	}

	/**
	 * Uninstall the service after building the command line.
	 *
	 * @return 2 when done, the exception's code when it is positive, or 4 on an unexpected error
	 */
	public final int uninstall() {

		StringBuffer uninstall = new StringBuffer();
		String sep = "|";
		try {
			appendUninstallParams(uninstall, sep);
			CommandLineEncoder encoder = new CommandLineEncoder(uninstall.toString(), sep);
			runCommand(encoder.encode());

		} catch (VelroniaException lsie) {
			Logger.log(Logger.ERROR, this, lsie.getMessage());
			if (lsie.getCode() > 0)
				return lsie.getCode();
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, e.getMessage());
			return 4;
		}

		return 2;

	}


}
