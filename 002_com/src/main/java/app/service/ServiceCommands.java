package app.service;

import java.io.File;

/**
 * Holds the OS commands that can be run to start and stop the Client 
 *
 */
public final class ServiceCommands {

	public final String[] getStartCommand() {
		String[] cmd;
		File f;
		
		// Both commands return null when the init script is absent, so callers must check for
		// null.
		f = getServiceFile();
		if ( f.exists() == false) {
			return null;
		}
		// Runs the script with a single argument, e.g. {"/etc/init.d/syncrifyclient", "start"}.
		cmd = new String[2];
		cmd[0] = f.getAbsolutePath();
		cmd[1] = "start";
		return cmd;
		
	}

	public final String[] getStopCommand() {
		String[] cmd;
		File f;
		
		f = getServiceFile();
		if ( f.exists() == false) {
			return null;
		}
		cmd = new String[2];
		cmd[0] = f.getAbsolutePath();
		cmd[1] = "stop";
		return cmd;

	}
	
	private static File getServiceFile() {
		return new File("/etc/init.d/syncrifyclient");
	}
}
