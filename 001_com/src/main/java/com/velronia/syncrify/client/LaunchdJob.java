package com.velronia.syncrify.client;

import app.sysutil.CommandExecutor;
import com.velronia.crypto.FileUtils;
import util.Tokenizer;
import logging.Logger;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

public abstract class LaunchdJob {
	
	/** Error message from last operation */
	protected String lastError;
	
	/**
	 * Returns the label to be used during installation of the
	 * current service.
	 */
	protected abstract String getLabel();
	
	/**
	 * Returns the file object of the launchd plist file
	 */
	protected abstract File getPlistFile();

	/** Uses launchctl to load the current profile */
	public final boolean load() {
		Logger.log(Logger.DEBUG, "MacPlist", "Loading profile through launchctl");
		return runLaunchctl("load");
	} 

	/** Returns the last error message */
	public final String getLastError() {
		return lastError;
	}
	
	/**
	 * Returns the status of the given profile running under launchd
	 * @return Returns the status of the profile. A -1 indicates there
	 * was a problem while the status was being calculated. A 0 means the job
	 * is not running. A number other than 0 means the job is running.
	 */
	public final int queryStatus() {

		String cmdArgs[] = new String[2];
		cmdArgs[0] = "launchctl";
		cmdArgs[1] = "list";

		CommandExecutor pStarter = new CommandExecutor();
		ByteArrayOutputStream outputS = new ByteArrayOutputStream();
		ByteArrayOutputStream errorS  = new ByteArrayOutputStream();

		int returnCode = pStarter.run(cmdArgs, outputS, errorS, null);
		// A one-second pause follows every status query, so calling this in a loop is slow.
		FileUtils.sleep(1000);

		if ( returnCode != 0 ) {
			Logger.log(Logger.WARN, this, "Return code from launchctl list is " + returnCode);
		}
		
		String returnedData = outputS.toString();
		String error		= errorS.toString();

		if ( error != null && error.length() > 0 ) {
			Logger.log(Logger.WARN, this, "launchctl list returned error. "  + error);
		}
		LineNumberReader reader = new LineNumberReader(new StringReader(returnedData));
		String searchFor = getLabel();
		
		String t;
		while (true) {
			/* A read error is logged and reading goes on */
			try {
				if ( (t = reader.readLine()) == null ) {
					break;
				}
				// A substring match, so a label that is a prefix of another label can match the
				// wrong line.
				if ( t.indexOf(searchFor) >= 0 ) {
					
					t = t.replace('\t', ' ');
					Tokenizer pPair = new Tokenizer(t, " "); 
					
					// The first column is the PID; a non-numeric value such as "-" means loaded
					// but not running and yields -1.
					if ( FileUtils.isNumber( pPair.getToken(0)) ) {
						return Integer.parseInt(pPair.getToken(0));
					} else {
						return -1;
					}
				}
			} catch (IOException e) {
				Logger.log(Logger.ERROR, this, e.getMessage());
			}
		}
		File plist = getPlistFile();
		if ( plist.exists() ) {
			// A plist on disk that launchctl does not list is reported as a problem rather than
			// not running.
			return -1;
		}
		return 0;
	}
	
	protected final boolean runLaunchctl(String command) {
		String cmdArgs[] = new String[3];
		cmdArgs[0] = "launchctl";
		cmdArgs[1] = command;
		cmdArgs[2] = getPlistFile().getAbsolutePath();

		CommandExecutor pStarter = new CommandExecutor();
		ByteArrayOutputStream outputS = new ByteArrayOutputStream();

		/* Any output from launchctl is treated as an error */
		pStarter.run(cmdArgs, outputS, null, null);
		String error = outputS.toString();
		if ( error != null && error.trim().length() > 0 ) {
			String msg = "launchctl returned an error during " + command + ". Message:\r\n\r\n" + error;
			Logger.log(Logger.WARN, this, msg);
			return false;
		}
		return true;
	}

	/** Uses launchctl to unload the profile */
	public final boolean unload() {
		Logger.log(Logger.DEBUG, "MacPlist", "Unloading profile through launchctl");
		return runLaunchctl("unload");
	}

}
