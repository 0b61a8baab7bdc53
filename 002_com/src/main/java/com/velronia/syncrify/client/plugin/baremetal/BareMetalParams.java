package com.velronia.syncrify.client.plugin.baremetal;

import errors.SyncException;
import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.HttpPoster;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import app.util.FileUtils2;
import com.velronia.logging.Logger2;

/**
 * This class should know about which drive letter the user wants to backup and what path does
 * the actual script lives in. If the script does not exist, it downloads a template script
 * from the server, and writes the actual script file, which the users can edit and include all
 * the parameters they want to include. 
 */
public final class BareMetalParams {

	/**
	 * Holds drive strings as listed by the dialogs, such as "C:\". generateScript needs at least
	 * two characters here, because it keeps the first two ("C:").
	 */
	private String sourceDrive;
	private String destinationDrive;
	
	public final String getSourceDrive() {
		return sourceDrive;
	}

	public final void setSourceDrive(String sourceDrive) {
		this.sourceDrive = sourceDrive;
	}

	public final String getDestinationDrive() {
		return destinationDrive;
	}

	public final void setDestinationDrive(String destinationDrive) {
		this.destinationDrive = destinationDrive;
	}

	public BareMetalParams() {
		
	}
	
	/**
	 * Creates the BareMetalScripts directory under the application directory if needed and returns its path
	 */
	private static String scriptDirectory() {
		// The folder sits under the client config folder and holds both the template and every
		// generated script.
		File scriptDirectory = new File (ClientEnvironment.getInstance().getConfigFolder(), "BareMetalScripts");
		if (!scriptDirectory.exists()) {
			scriptDirectory.mkdirs();
		}
		return scriptDirectory.getAbsolutePath();
	}
	
	/**
	 * The method configures the template script and saves that in the BareMetalScripts directory.
	 * The script is named after the first letters of the source and target drives, e.g. with
	 * C: as source and D: as target the script name is BareMetal_C2D.cmd.
	 * An existing script is returned as it is.
	 */
	public final File generateScript() throws SyncException {
		if (sourceDrive == null || sourceDrive.isEmpty() || destinationDrive == null || destinationDrive.isEmpty()) {
			throw new SyncException("Cannot get actual script path if source or destination drive is not set.");
		}
		
		// With source "C:\" and destination "D:\", this yields "BareMetal_C2D.cmd". There is one
		// script per pair of drive letters.
		String actualScriptFileName = "BareMetal_" + sourceDrive.charAt(0) + "2" + destinationDrive.charAt(0) + ".cmd";		
		File actualScript = new File(scriptDirectory(), actualScriptFileName);
		
		// Reused without regeneration, so user edits are kept and template changes do not apply to
		// it.
		if(actualScript.exists()) {
			return actualScript;
		}
		
		// Make sure the template file is available locally, downloading it if needed
		if (!downloadTemplate()) {
			throw new SyncException("Unable to download script file for bare-metal backup");
		}
		
		String templateContent = "";
		try {
			templateContent = FileUtils2.readFile(templateFile());
		} catch (IOException e) {
			throw new SyncException("Unable to read template file for bare-metal backup");
		}
		
		// Drive letter with colon, e.g. D:
		String sourceDriveLetter = sourceDrive.substring(0,  2);
		
		Hashtable<String, String> replacements = new Hashtable<>();		
		replacements.put("BackupTargetDriveLetter", destinationDrive.substring(0, 2));
		replacements.put("SourceDriveLetterWithColon", sourceDriveLetter);
		String systemDrive = System.getenv("SystemDrive"); 
		// The -allCritical value is used when SystemDrive is unset, shorter than two characters,
		// or starts with the source letter. With SystemDrive "C:", source "C:\" gets -allCritical
		// and source "D:\" gets a single space.
		if (systemDrive == null || systemDrive.length()<2 || systemDrive.startsWith(sourceDriveLetter)) {
			replacements.put("IsCritical", "-allCritical");
		} else {
			replacements.put("IsCritical", " ");
		}

		String actualScriptContent = FileUtils2.replaceKeywords(templateContent, replacements);
		FileUtils2.writeFile(actualScript, actualScriptContent);
		
		return actualScript;
	}

	private File templateFile() {
		return new File(scriptDirectory(), "BareMetalBackup.txt");
	}
	
	/**
	 * Downloads the template from the server and saves it on disk for further
	 * customization.
	 */
	private boolean downloadTemplate() {
		File scriptFile = templateFile();

		// Denotes success in obtaining the script
		boolean ok = true;
		
		// A template already on disk is always reused and never refreshed from the server.
		if (scriptFile.exists()) {
			return ok;
		}

		HttpPoster fd = new HttpPoster();
		String serverURL = "https://vendor.example/files/BareMetalBackup.txt";
		
		try {
			if (fd.download(scriptFile, serverURL)) {
				// A successful download call alone is not enough: the file must also exist on
				// disk.
				ok = scriptFile.exists();
			} else {
				Logger2.log(Logger2.ERROR, this, "Unable to download script for BareMetal backup. ");
				ok = false;
			}
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to download script for BareMetal backup. " + e.getMessage());
			ok = false;
		}
		return ok;
	}

}
