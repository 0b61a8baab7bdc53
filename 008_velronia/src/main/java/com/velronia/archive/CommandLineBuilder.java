package com.velronia.archive;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.logging.ActivityLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Builds the argument lists for a service installer executable and runs them; subclasses supply
 * names, classes, paths and the executable.
 */
public abstract class CommandLineBuilder
{

	/**
	 * Returns the service name. It is also used as the log prefix.
	 * 
	 * @return Service name.
	 */
	protected abstract String getServiceName();

	protected String getPidFileName()
	{
		// The default PID file name; a subclass can override it.
		return "Service.pid";
	}

	/**
	 * Returns the display name.
	 * 
	 * @return Display name.
	 */
	protected abstract String getDisplayName();

	/**
	 * Installs the new service.
	 */
	public final int install(boolean skipRegistration)
	{
		try
		{
			// Subclass setup runs before any argument is built.
			prepare();

			StringBuffer tempBuff = new StringBuffer();
			// The pipe is used as the separator so that paths containing spaces stay as single
			// arguments once split.
			String token = "|";

			appendInstallArgs(tempBuff, token);

			TokenList tokens = new TokenList(tempBuff.toString(), token);
			String[] cmdLineArr = tokens.getValues();

			executeCommand(cmdLineArr);

			// Assuming that the install worked, start the service.
			controlService(true);
		} catch (VelroniaException e)
		{
			// An exit code of 0 or less falls through to the return of 2 at the end, the same
			// value as success.
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			if (e.getCode() > 0)
			{
				return e.getCode();
			}
		} catch (Throwable t)
		{
			// Returning here so that we don't attempt to start the service
			// automatically.
			ActivityLog.log(ActivityLog.ERROR, this, t.getMessage());
			// Returns 4 for any unexpected failure, and the service is not started.
			return 4;
		}
		// Returns 2 after a successful install and start, and also after an VelroniaException whose
		// exit code is not positive.
		return 2;
	}

	/**
	 * Start/stop the service
	 * 
	 * @param start
	 *          - If true, service is started. If false, service is stopped
	 */
	public final void controlService(boolean start)
	{
		// Runs "net start|stop <service name>" and logs its combined output.
		ProcessRunner pr = new ProcessRunner();
		String[] cmdLineArr = new String[3];
		cmdLineArr[0] = "net";
		cmdLineArr[1] = start ? "start" : "stop";
		cmdLineArr[2] = getServiceName();

		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		// Stdout and stderr go into the same buffer, so their lines may interleave.
		pr.runProcess(cmdLineArr, baos, baos, null);
		ActivityLog.log(ActivityLog.INFO, "ProcrunInstaller", "Service " + cmdLineArr[1] + "\r\n" + baos.toString());
	}

	/**
	 * Deletes the existing service.
	 */
	public final int uninstall()
	{
		// Uses the same exit code rules as install: 2 by default, the exception's code if
		// positive, and 4 for other failures.
		StringBuffer tempBuff = new StringBuffer();
		String token = "|";

		try
		{
			appendDeleteArgs(tempBuff, token);

			TokenList tokens = new TokenList(tempBuff.toString(), token);
			String[] cmdLineArr = tokens.getValues();
			executeCommand(cmdLineArr);
		} catch (VelroniaException e)
		{
			ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			if (e.getCode() > 0)
			{
				return e.getCode();
			}
		} catch (Throwable t)
		{
			ActivityLog.log(ActivityLog.ERROR, this, t.getMessage());
			return 4;
		}
		return 2;
	}

	/**
	 * Executes the command and waits for completion.
	 * 
	 * @param cmdLineArr
	 *          - Command line
	 */
	private static void executeCommand(String[] cmdLineArr)
	{
		// Logs the command joined with spaces, so arguments containing spaces cannot be told apart
		// in the log.
		ActivityLog.log(ActivityLog.INFO, "ProcrunInstaller", "Executing: " + CommonUtils.join(cmdLineArr, " "));
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		pr.runProcess(cmdLineArr, baos, baos, null);
		ActivityLog.log(ActivityLog.INFO, "ProcrunInstaller", "Service installer output:\r\n" + baos.toString());
	}

	/**
	 * Append values for the install command.
	 * 
	 * @param tempBuff
	 *          - Buffer the arguments are appended to
	 * @param token
	 *          - Separator between the arguments
	 * @throws VelroniaException
	 */
	private void appendInstallArgs(StringBuffer tempBuff, String token) throws VelroniaException
	{
		// 1, 2. Command and the installPath
		tempBuff.append(resolveExecutablePath()).append(token);
		// The service name follows "//IS//" directly, so it must not contain the separator.
		tempBuff.append("//IS//").append(getServiceName()).append(token);

		// 3. Display name
		tempBuff.append("--DisplayName=").append(getDisplayName()).append(token);
		// --Install is given the same resolved executable path as the first argument.
		tempBuff.append("--Install=").append(resolveExecutablePath()).append(token);
		tempBuff.append("--Jvm=");

		String jvm = "";
		// The relative paths resolve against the working directory; a client JVM is preferred over
		// a server JVM.
		File client = new File("jre\\bin\\client\\jvm.dll");
		if (client.exists())
		{
			jvm = client.getAbsolutePath();
		} else
		{
			File server = new File("jre\\bin\\server\\jvm.dll");
			if (server.exists())
			{
				jvm = server.getAbsolutePath();
			} else
			{
				ActivityLog.log(ActivityLog.WARN, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
				// "auto" is passed in place of a path when neither DLL exists.
				jvm = "auto";
			}
		}

		// Append JVM.DLL path and the remaining options.
		tempBuff.append(jvm).append(token);
		tempBuff.append("--Startup=").append("auto").append(token);
		tempBuff.append("--StartMode=").append("jvm").append(token);
		tempBuff.append("--StopMode=").append("jvm").append(token);

		// Start class and the start method.
		tempBuff.append("--StartClass=").append(getStartClass()).append(token);
		tempBuff.append("--StopClass=").append(getStopClass()).append(token);
		tempBuff.append("--StartMethod=").append("start").append(token);
		tempBuff.append("--StopMethod=").append("stop").append(token);

		// Classpath of the class being started
		tempBuff.append("--Classpath=").append(getClasspath()).append(token);

		// Log path
		tempBuff.append("--LogPath=").append(getLogPath()).append(token);
		tempBuff.append("--LogPrefix=").append(getServiceName()).append(token);
		tempBuff.append("--StdOutput=").append(getLogPath()).append("\\SrvStdOut.log").append(token);
		tempBuff.append("--StdError=").append(getLogPath()).append("\\SrvStdErr.log").append(token);
		// getExtraArgs is appended directly to the PID file name with no separator, so it must
		// begin with its own separator.
		tempBuff.append("--PidFile=").append(getPidFileName()).append(getExtraArgs()).append(token);

		File javaHome = new File("jre/bin");
		String javaHomeOpt = "";
		if (javaHome.exists())
		{
			javaHomeOpt = "--JavaHome=" + javaHome.getAbsolutePath();
		} else
		{
			ActivityLog.log(ActivityLog.INFO, "ProcrunInstaller", "jre/bin/java.exe not found. Skipping JavaHome parameter.");
		}

		// The last argument has no trailing separator; it is empty when jre/bin is missing.
		tempBuff.append(javaHomeOpt);
	}

	/**
	 * Append arguments to perform deletion of service.
	 * 
	 * @param tempBuff
	 *          - Buffer the arguments are appended to
	 * @param token
	 *          - Separator between the arguments
	 * @throws VelroniaException
	 */
	private void appendDeleteArgs(StringBuffer tempBuff, String token) throws VelroniaException
	{
		tempBuff.append(resolveExecutablePath()).append(token);
		tempBuff.append("//DS//").append(getServiceName()).append(token);
	}

	/**
	 * Returns the classpath for the class that is going to be started.
	 * 
	 * @return Classpath
	 */
	protected abstract String getClasspath() throws VelroniaException;

	/**
	 * Returns the path of the executable.
	 * 
	 * @return Path of the exe file.
	 */
	protected abstract String getExecutable();

	/**
	 * Returns the start class name.
	 * 
	 * @return Class name
	 */
	protected abstract String getStartClass();

	/**
	 * Returns the stop class name.
	 * 
	 * @return Class name
	 */
	protected abstract String getStopClass();

	/**
	 * Get Additional Arguments to be appended to the commandline
	 * 
	 * @return Additional arguments
	 */
	protected abstract String getExtraArgs();

	protected abstract String getLogPath();

	protected abstract void prepare();

	/**
	 * Returns the absolute path of the executable.
	 * 
	 * @return Full path to the exeutable.
	 * @throws VelroniaException
	 *           if the executable does not exist
	 */
	private String resolveExecutablePath() throws VelroniaException
	{
		File f = new File(getExecutable());
		if (!f.exists())
		{
			// Exit code 1 is what install and uninstall return for a missing executable.
			throw new VelroniaException("Unable to locate " + getExecutable(), 1);
		} else
		{
			return f.getAbsolutePath();
		}
	}

	/**
	 * Returns the arguments that are passed to the installer executable.
	 * 
	 * @param install
	 *          - Indicating whether installing or uninstalling. true - Install, false - Uninstall
	 * @return Command line
	 */
	public final String buildCommandLine(boolean install)
	{
		// The same arguments are joined with spaces for display; they are not split, so paths with
		// spaces stay ambiguous.
		StringBuffer tempBuff = new StringBuffer();
		String token = " ";

		try
		{
			if (install)
			{
				appendInstallArgs(tempBuff, token);
			} else
			{
				appendDeleteArgs(tempBuff, token);
			}
		} catch (VelroniaException e)
		{
			// On failure the partial command line built so far is returned.
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to build command line: " + e.getMessage());
		}

		return tempBuff.toString();
	}
}
