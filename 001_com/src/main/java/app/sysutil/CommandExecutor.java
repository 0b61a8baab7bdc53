package app.sysutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a command, waits for it to end and hands back what it wrote. A command given as one
 * string is split on blanks.
 */
public final class CommandExecutor {

	/**
	 * @param command		The program and its arguments
	 * @param stdout		Gets the output, may be null
	 * @param stderr		Gets the error output, may be null
	 * @param workingDir	Folder to run in, null for the current one
	 * @return				The exit code, -1 when the command could not be run
	 */
	public final int run(String[] command, OutputStream stdout, OutputStream stderr, File workingDir) {
		String[] cmd = command.length == 1 ? command[0].trim().split("\\s+") : command;
		try {
			final Process p = new ProcessBuilder(cmd).directory(workingDir).start();
			p.getOutputStream().close();
			Thread err = pump(p.getErrorStream(), stderr);
			Thread out = pump(p.getInputStream(), stdout);
			int rc = p.waitFor();
			out.join();
			err.join();
			return rc;
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * @return	The exit code, -1 when the command could not be run
	 */
	public final int execute(String[] command, StringBuffer stdout, StringBuffer stderr) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int rc = run(command, out, err, null);
		if (stdout != null)
			stdout.append(out.toString());
		if (stderr != null)
			stderr.append(err.toString());
		return rc;
	}

	/**
	 * @return	true when the command ran and ended with exit code 0
	 */
	public final boolean execute(String[] command, File workingDir) {
		return run(command, null, null, workingDir) == 0;
	}

	private static Thread pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) > 0) {
						if (out != null)
							out.write(buf, 0, n);
					}
				} catch (IOException e) {
					// The process ended; what it wrote so far is kept.
				}
			}
		});
		t.start();
		return t;
	}
}
