package com.velronia.syncrify.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.ProcessRunner;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;

/**
 * This class wraps "launchctl", to be used with schedulred tasks in Mac OS X
 * <p>
 * For some odd reason, messages sent to stderr, are often redirected to stdin.
 * Not sure why this seemingly happens. For example, when I run "launchctl load
 * x", I see following output, captured by stdin
 *
 * Loading launch agent: /path/to/demo.plist
 * launchctl[21102]: in bootstrapping: mach_error_string(): i/o error (0x10)
 *
 */
public abstract class LaunchAgentBase {

	/**
	 * Should return a label unique to this file. getLabel() example:
	 * com.syncrify.profile.backups
	 */
	protected abstract String getLabel();

	/**
	 * Should return a location of a Mac plist file. For example
	 * ~/Library/LaunchAgents/com.syncrify.profile.demo.plist
	 */
	protected abstract File getPlistFile();

	/**
	 * Calls launchctl "load"
	 *
	 * @return true for "success" and false if it failed
	 */
	public final boolean loadAgent() {

		ActivityLog.log(ActivityLog.DEBUG, "MacPlist", "Loading profile through launchctl");
		return runLaunchctl("load");
	}

	/**
	 * Queries launchctl to find out status of a particular profile
	 *
	 * @return the first column of the matching "launchctl list" line when it
	 *         is numeric, -1 when it isn't or when the plist exists but isn't
	 *         listed, 0 when the plist doesn't exist
	 */
	public final int queryStatus() {

		// Run the command now
		String commands[] = new String[2];
		commands[0] = "launchctl";
		commands[1] = "list";

		// prepare streams to capture stdout and sterr
		ProcessRunner runner = new ProcessRunner();

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		// stdout and stderr are captured separately here. runLaunchctl captures stdout only.
		final int exitCode = runner.runProcess(commands, stdout, stderr, null);
		CommonUtils.sleepQuietly(1000); // Pause for a second after listing
		
		if (exitCode != 0)
			ActivityLog.log(ActivityLog.WARN, this, "Return code from launchctl list is " + exitCode);

		String result 	= stdout.toString();
		String sErr 	= stderr.toString();

		if (sErr != null && sErr.length() > 0)
			ActivityLog.log(ActivityLog.WARN, this, "launchctl list returned error. " + sErr);

		// Scan to find whether it's loaded or not
		LineNumberReader reader = new LineNumberReader(new StringReader(result));
		String tmp, label = getLabel();

		// The outer loop only repeats after an IOException. Finding the label returns, and
		// reaching end of input breaks out.
		while (true) {

			try {

				// This is a substring match, so a label that is contained in a longer label can
				// match the wrong line.
				while ((tmp = reader.readLine()) != null)
					if (tmp.indexOf(label) >= 0)
						break;

				if (tmp == null) // We didn't find whatchya looking for
					break;

				// replace all tabs with one single space. This is necessary
				// because you just can't tokenize the value with mixed
				// delimiters (tabs and spaces). At least i couldn't make it
				// work. Remember the default for launchctl list is tabbed
				tmp = tmp.replace('\t', ' ');
				// TokenList splits on a single delimiter, so tabs are folded into spaces first.
				TokenList tokens = new TokenList(tmp, " ");
				// The first column of a launchctl list line is the PID, or "-" when the job is not
				// running. A "-" maps to -1.
				return ((CommonUtils.isInteger(tokens.getValue(0))) ? Integer.parseInt(tokens.getValue(0)) : -1);

			} catch (IOException e) {
				ActivityLog.log(ActivityLog.ERROR, this, e.getMessage());
			}
		}
		final File plistFile = getPlistFile();
		return	(plistFile.exists() 
						? -1 	// Profile exists, but it hasn't been loaded yet
						: 0);	// Profile doesn't exist and is not loaded
	}

	/**
	 * Calles launchctl with whatever we pass as action
	 * @param action Use "load" to load or "unload to unload
	 * @return true when launchctl printed nothing
	 */
	protected final boolean runLaunchctl(String action) {

		// Run the command now
		String commands[] = new String[3];
		commands[0] = "launchctl";
		commands[1] = action; // Can be load or unload
		commands[2] = getPlistFile().getAbsolutePath();

		// prepare streams to capture stdout and sterr
		ProcessRunner runner = new ProcessRunner();
		ByteArrayOutputStream baOs = new ByteArrayOutputStream();
		// Only stdout is captured. Per the class note, launchctl errors also show up there.
		runner.runProcess(commands, baOs, null, null);

		// Now see what got past through. Again, any of this may simply be
		// thrown out. It's just for info (errors) sent back by launchctl
		String output = baOs.toString();

		// launchctl's exit code is not used; any printed output counts as failure.
		if (output == null || output.trim().length() <= 0)
			return true;

		ActivityLog.log(ActivityLog.WARN, this, "launchctl returned an error during " + action + ". Message:\r\n\r\n" + output);
		return false;
	}

	/**
	 * Calls launchctl "unload"
	 *
	 * @return true for "success" and false if it failed
	 */
	public final boolean unloadAgent() {

		ActivityLog.log(ActivityLog.DEBUG, "MacPlist", "Unloading profile through launchctl");
		return runLaunchctl("unload");
	}
}
