package util;

import java.io.File;
import java.io.IOException;

/**
 * Starts another program and leaves it running on its own (the status viewer, the updater, the
 * client itself after a patch).
 */
public final class ProcessLauncher {

	/**
	 * @param command		The program and its arguments
	 * @param workingDir	Folder to start it in, null for the current one
	 * @return				true when the program was started
	 */
	public final boolean launch(String[] command, File workingDir) {
		try {
			new ProcessBuilder(command).directory(workingDir)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Same as {@link #launch(String[], File)}. */
	public final boolean execute(String[] command, File workingDir) {
		return launch(command, workingDir);
	}

	/** Same as {@link #launch(String[], File)}. */
	public final boolean start(String[] command, File workingDir) {
		return launch(command, workingDir);
	}
}
