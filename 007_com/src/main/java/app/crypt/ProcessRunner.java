package app.crypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;
import logging.Logger;

/**
 * Utility class that allows an external process to be started from an application.
 * The process may be waited for or not.
 *
 */
public final class ProcessRunner {

	private boolean closeStdin = false;

	/**
	 * Runs a process and capture the process output and error into the provided stream buffers.
	 *
	 * @param pathWithParams Args
	 * @param stdoutString Stdout buffer, can be null
	 * @param stderrString Strerr buffer, can be null
	 * @return the exit code of the process, or a negative value if an error occured
	 */
	public int runCapture(String[] pathWithParams, StringBuffer stdoutString, StringBuffer stderrString) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// No environment, no input and a 0 timeout, so this waits until the process exits.
		int rt = runProcess(pathWithParams, out, err, null, null, 0);
		if (rt >= 0) {
			// do a little sleep before checking the output in case the process is still writing some stuff
			ClientUtils.pause(500);
			if (stdoutString != null)
				stdoutString.append(new String(out.toByteArray()));
			if (stderrString != null)
				stderrString.append(err.toString());
		}
		return rt;
	}

	/** Use this method to instruct the ProcessStarter to close standard input */
	public void setCloseStdin() {
		this.closeStdin = true;
	}

	/**
	 * Runs a process and waits for it to complete.
	 *
	 * @param cmdLine The command line specified as an array of string tokens
	 * @param environmentVariables not used, the process inherits the current environment
	 * @return exit code of the process or -1 on error
	 */
	public int run2(String[] cmdLine, OutputStream stdout, OutputStream stderr, String[] environmentVariables) {
		// environmentVariables is ignored; passing null makes the child inherit this process's
		// environment.
		return runProcess(cmdLine, stdout, stderr, null, null, 0);
	}

	/**
	 * Runs an operating system process. The method blocks until either the process completes or
	 * <code>timeout</code> milliseconds elapse - whichever comes first. That is, if the process
	 * completes in X seconds and timeout is Y seconds (X &gt; Y) method will block only for Y
	 * seconds. After that, the process will continue running but method returns to caller.
	 * When a timeout occurs, the caller should decide what to do about that: destroy, suspend, etc.
	 *<p>
	 * If the caller does not specify a timeout, the method will wait indefinitely until the child
	 * process completes.
	 *
	 * @param cmdLine The command line specified as an array of string tokens
	 * @param stdout Output stream of the process. If null, no output is retained.
	 *        Follow with <code>ByteArrayOutputStream outStream = new ByteArrayOutputStream();</code>
	 *        to get the content of the stream.
	 * @param stderr Error stream of the process. If null, no error output is retained.
	 * @param environmentVariables An array of environment variable pair like follows:
	 *                <code>{"key1=key1value", "key2=key2value", "key3=key3value"}</code>
	 * @param processInput not used
	 * @param timeout The time to wait for the process to complete
	 * @return exit code of the process, -100 on timeout or -1 on error
	 */
	private int runProcess(String[] cmdLine, OutputStream stdout, OutputStream stderr, String[] environmentVariables, String[] processInput, int timeout) {

		Process proc;

		try {
			// A null environment array makes the child inherit the current environment.
			proc = Runtime.getRuntime().exec(cmdLine, environmentVariables);
			// Both pipes are drained on their own threads, so a child that fills one pipe's OS
			// buffer does not block while this thread waits.
			StreamGobbler err = new StreamGobbler(proc.getErrorStream(), "ERROR: ", stderr);
			StreamGobbler out = new StreamGobbler(proc.getInputStream(), "", stdout);

			// start the gobblers
			err.start(); out.start();

			try {
				if (closeStdin) {
					// Closing stdin gives the child end-of-file, so programs that read input do
					// not wait forever.
					proc.getOutputStream().close();
				}

				int rt = -1;
				if (timeout <= 0) {
					// no timeout was specified
					rt = proc.waitFor();
				} else {
					// wait for specified time
					if (proc.waitFor (timeout, TimeUnit.MILLISECONDS) == true)
						rt = proc.exitValue();
					else
						rt = -100;
				}

				return rt;
			} catch (InterruptedException ex1) {
				Logger.log(Logger.ERROR, this, ex1.getMessage(), ex1);
				return -1;
			}


		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
			return -1;
		}

	}

	/**
	 * Starts an operating system process without waiting for it to complete.
	 *
	 * @param cmdLine The command line specified as an array of string tokens
	 * @param environmentVariables not used, the process inherits the current environment
	 * @return <code>true</code> on successful process start, <code>false</code> on any error
	 */
	public boolean startDetached(String[] cmdLine, String[] environmentVariables) {

		try {

			// The streams of this process are never read, so a child that writes a lot of output
			// can block once the pipe buffers fill.
			Runtime.getRuntime().exec(cmdLine, null);
			return true;
		} catch (Exception e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
			return false;
		}

	}

	final class StreamGobbler extends Thread {

		private InputStream stream;
		private String prefix;
		private OutputStream redirect;

		/**
		 * @param redirect Specify this value if stream should also be redirected to
		 *        another stream in addition to being read
		 */
		StreamGobbler(InputStream is, String type, OutputStream redirect) {
			this.stream = is;
			this.prefix = type; // used to output to Log
			this.redirect = redirect;
		}

		@Override
		public void run() {

			InputStreamReader isr;
			BufferedReader br;
			try {
					PrintWriter pw = null;
					if (redirect != null)
						pw = new PrintWriter(redirect, true);

					isr = new InputStreamReader(stream);
					br = new BufferedReader(isr);

					String line = null;
					boolean needFlush=false;
					while ((line = br.readLine()) != null) {
						if (pw != null) {
							// Lines are written back with the platform line separator, so the
							// original line endings are not kept.
							pw.println(line);
							needFlush = true;
						}
						Logger.log(Logger.DEBUG, "ProcessStarter", prefix + line);
					}

					if (pw != null && needFlush)
						pw.flush();

			} catch (Exception ioe) {
				Logger.log(Logger.ERROR, this, ioe.getMessage(), ioe);
			}

		}

	}

}
