/*
 * Plugin that runs one external command around a backup or restore step, as configured in a
 * PrePostSettings. A pre-script runs only from runBeforeStep and a post-script only from
 * runAfterStep. Either one runs when the step's direction equals the stored direction, or when the
 * stored direction is 1. loadFromXml fills the current settings object in place and saveToXml
 * writes it, both through PrePostXmlSerializer. setSettings swaps in a different object.
 */
package com.velronia.syncrify.client.prepost;

import com.velronia.archive.DigestUtils;
import com.velronia.archive.ProcessRunner;
import com.velronia.logging.Logger2;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.RestoreEntry;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class PrePostTask
implements RestorePlugin {

	private PrePostSettings settings = new PrePostSettings();

	public final RestoreEntry getSchedule() {
		return null;
	}

	public final File getLogFile() {
		return null;
	}

	public final String getFriendlyName() {
		return settings.getFriendlyName();
	}

	public final PrePostSettings getSettings() {
		return settings;
	}

	public final int getType() {
		return 2;
	}

	public final String getTypeName() {
		return "PrePost";
	}

	public final boolean isEnabled() {
		return settings.isEnabled();
	}


	public final boolean loadFromXml(Document document, Node plugin) {
		PrePostXmlSerializer serializer = new PrePostXmlSerializer();
		serializer.readSettings(document, plugin, settings);
		return true;
	}

	public final boolean saveToXml(Document document, Node parentNode) {
		PrePostXmlSerializer serializer = new PrePostXmlSerializer();
		serializer.writeSettings(document, parentNode, settings);
		return true;
	}

	public final void setEnabled(boolean selected) {
		settings.setEnabled(selected); 
	}


	public final void setSettings(PrePostSettings settings) {
		this.settings = settings;
	}

	public final boolean runBeforeStep(int direction, StringBuffer note, BackupListener callback) {
		if (!settings.isPreScript()) {
			return true;
		}

		// Example: a stored direction of 2 with a step direction of 0 skips the script and returns
		// true. A stored direction of 1 runs the script for any step direction.
		if (direction == settings.getDirection() || settings.getDirection() == 1) {
			// If two-way then do both, or if matches the specified 
			return runScript(note);
		}
		return true;

	}

	private boolean runScript(StringBuffer note) {
		String cmdLine[];
		ProcessRunner pr = new ProcessRunner();
		// The script path is split with "|" as the separator through DigestUtils, and the
		// resulting array is the command line handed to ProcessRunner.
		DigestUtils toks = new DigestUtils(settings.getScriptPath(), "|");
		cmdLine = toks.toArray(true);
		OutputStream out = null;
		try {

			// The log file is opened in append mode, and the same stream is passed for both output
			// arguments. With a null or empty log path, both are null.
			if (settings.getLogPath() != null && settings.getLogPath().length() > 0) {
				out = new FileOutputStream(new File(settings.getLogPath()), true);
			}
			int ret = pr.runProcess(cmdLine, out, out, null);
			// The exit code is only logged: runScript returns true whatever the code is. It
			// returns false only when an IOException occurs, after appending the exception's
			// message to note.
			Logger2.log(20000, this, "Exit code for: " + settings.getScriptPath() + " is " + ret);
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			Logger2.log(40000, this, "Unable to spawn pre-post script. " + e.getMessage());
			note.append(e.getMessage());
			return false;
		}
		return true;
	}
	public final boolean runAfterStep(int direction, StringBuffer note, BackupListener callback) {
		if (settings.isPreScript()) {
			return true;
		}

		if (direction == settings.getDirection() || settings.getDirection() == 1) {
			// If two-way then do both, or if matches the specified 
			return runScript(note);
		}
		return true;
	}
	
	@Override
	public final String toString() {
		return settings.getFriendlyName();
	}
	

}
