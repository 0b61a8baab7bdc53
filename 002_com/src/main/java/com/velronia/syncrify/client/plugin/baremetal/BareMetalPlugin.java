/*
 * Adds bare-metal backups to the pre/post plugin type: a script writes a system image to the
 * destination drive, and that drive's WindowsImageBackup folder is backed up. The drives live in
 * BareMetalParams, loaded and saved through BareMetalConfigXml together with the inherited
 * settings, and getFolder derives the drive from them. On direction 0, performBackup runs the
 * inherited script, checks that a .vhd or .vhdx file was written after the script started, and
 * then asks the server to rename the dated backup folder. Other directions and restores only log
 * and report success.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.syncrify.protocol.ErrorResponse;
import com.velronia.syncrify.protocol.RenameFolderHandler;
import com.velronia.syncrify.protocol.ProtocolMessage;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import app.util.ExtensionFileFilter;
import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;
import com.velronia.logging.Logger2;

/**
 * Plugin for bare-metal backups. The backup script is run through the pre/post parent class,
 * and the resulting WindowsImageBackup folder on the destination drive is backed up.
 */
public final class BareMetalPlugin extends PrePostPlugin implements RestorePlugin {

	/**
	 * Shared with the dialog controller, which writes the selected drives into this object.
	 */
	private BareMetalParams params;
	

	public BareMetalPlugin() {
		params = new BareMetalParams();
	}

	@Override
	public final BackupJob buildHolder() {
		// The job covers WindowsImageBackup on the destination root, for example
		// "D:\WindowsImageBackup".
		File folder = new File(getFolder(), "WindowsImageBackup");
		BackupJob holder = new BackupJob(folder.getAbsolutePath(), "WindowsImageBackup", "");
		// Recursive, so the nested image folders are included.
		holder.setRecursive(true);
		holder.setMandatory(true);
		return holder;
	}

	public final BareMetalParams getParams() {
		return params;
	}

	@Override
	public final File getFolder() {
		// The destination root, such as "D:\", serves as the plugin's folder.
		return new File(params.getDestinationDrive());
	}

	@Override
	public final String getSubPath() {
		// The friendly name, for example "BareMetal_C", set by BareMetalDialog.saveScriptParams.
		return settings.getFriendlyName();
	}

	@Override
	public final int getSortOrder() {
		return 5;
	}

	@Override
	public final String getIdentifier() {
		// The HTML is looked up relative to this class's package. If it is absent, an empty
		// summary is returned.
		InputStream is = getClass().getResourceAsStream("QuickInfoBareMetal.htm");
		if(is == null) {
			Logger2.log(Logger2.ERROR, this, "Unable to read QuickInfoBareMetal.htm from JAR");
			return "";
		}

		String html = FileUtils2.readStream(is);
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("PluginType", getDisplayName());
		h.put("lblFriendlyName", Messages.getInstance().getString("LBL_FRIENDLY_NAME"));

		h.put("lblSourceDrive", Messages.getInstance().getString("LBL_BARE_METAL_SOURCE"));
		h.put("lblTargetDrive", Messages.getInstance().getString("LBL_BARE_METAL_DESTINATION"));

		h.put("txtFriendlyName", getSettings().getFriendlyName());
		h.put("txtSourceDrive", this.params.getSourceDrive());
		// String concatenation turns a null destination into the text "null".
		h.put("txtTargetDrive", "" + this.params.getDestinationDrive());
		
		// Substitutes the keys above into the HTML, passing "##" as the keyword marker.
		return FileUtils2.replaceKeywords(html, h, "##");
	}

	
	@Override
	public final boolean readConfig(Document d, Node baseNode) {
		// Fills both params and settings from the XML node and always reports success.
		BareMetalConfigXml rdc = new BareMetalConfigXml();
		rdc.load(d, baseNode, params, settings);
		return true;
	}
	
	@Override
	public final boolean writeConfig(Document d, Node baseNode) {
		BareMetalConfigXml rdc = new BareMetalConfigXml();
		rdc.save(d, baseNode, params, settings);
		return true;
	}

	public final void setParams(BareMetalParams params) {
		this.params = params;
	}

	/**
	 * After the file transfers, runs the bare-metal script, checks that a new image file was
	 * written and asks the server to rename the backup folder.
	 */
	@Override
	public final boolean performBackup(ClientProfile profile, int direction,
			StringBuffer errorMsg, BackupListener viewer, int buildNumberOnServer) {

		// A server build of 841 or lower is rejected. Build 842 passes.
		if (buildNumberOnServer < 842) {
			Logger2.log(Logger2.ERROR, this, "The server's build number must be greater than 842 in order for BareMetal backups.");
			return false;
		}
		
		Logger2.log(Logger2.INFO, this, "setupPlugin called for BareMetal. Direction = " + direction);

		// Only direction 0 does any work; every other direction returns true at once.
		if (direction == 0) {
			boolean scriptCompleted;
			// Taken before the script runs, so the filter below counts only images written by this
			// run.
			long startTime = System.currentTimeMillis();
			
			// A failed script ends the backup before any check or rename.
			scriptCompleted = runScript(errorMsg, viewer);
			if (!scriptCompleted) {
				return false;
			}
			
			// Look for image files written since the script was started
			ExtensionFileFilter filter = new ExtensionFileFilter();
			filter.addExtension(".vhd");
			filter.addExtension(".vhdx");
			filter.setModifiedAfter(startTime);
			filter.setIgnoreCase(true);
			filter.setFileType(3);

			File localBackupFolder = new File(getFolder(), "WindowsImageBackup");
			// A result of 0 means no new image was found, so the backup fails with the bare-metal
			// error message.
			long biggestFile = FileUtils.findLargestFileSize(localBackupFolder, true, filter);

			boolean success = biggestFile > 0;
			if (!success) {
				errorMsg.append(Messages.getInstance().getString("ERROR_BAREMETAL_BACKUP"));
			}
			
			if (success) {
				// The rename is attempted only after an image has been confirmed.
				success = renameBackupFolder(profile, viewer);
			}
			
			return success;
		}
			
		return true;
	}
	
	
	/**
	 * Finds the name of the folder, which is supposed to be in the format <pre>WindowsImageBackup/Backup YYYY-DD-MM hhmmss/</pre>,
	 * and sends a rename request for it to the server.
	 */
	private boolean renameBackupFolder(ClientProfile profile, BackupListener viewer) {
		String folderPath, unnormalizedFolderName;
		
		File backupRootFolder = new File(getFolder(), "WindowsImageBackup");
		if (!backupRootFolder.exists()) {
			Logger2.log(Logger2.ERROR, this, backupRootFolder.getAbsolutePath() + " not found on disk");
			unnormalizedFolderName = null;
		} else {		
			// Matches names such as "Backup ####-##-## ######", with digits in place of each #.
			List<String> foundFolders = FileUtils.listMatchingFolders(backupRootFolder, FileUtils2.separator, "Backup [\\d]{4}-[\\d]{2}-[\\d]{2} [\\d]{6}");
			if (foundFolders.size() == 0) {
				Logger2.log(Logger2.ERROR, this, "Backup YYYY-DD-MM hhmmss folder not found in the backup");
				unnormalizedFolderName = null;
			} else {
				// With several matches the first one listed is used, and all names are logged.
				if (foundFolders.size() != 1) {
					Logger2.log(Logger2.WARN, this, "More than one backup folder found matching Backup YYYY-DD-MM hhmmss. Will use the first one. Names are: " 
							+ FileUtils2.join(foundFolders, ","));
				}
				unnormalizedFolderName = foundFolders.get(0);
			}
		}

		folderPath = unnormalizedFolderName;
		if (folderPath == null) {
			return false;
		}

		HttpURLConnection conn;
		String baseURL;

		// The server address is picked by the viewer's preferred host index.
		baseURL = BackupRunner.buildBrowseUrl(profile.getServerUrlForHost(viewer.getPreferredHostIndex()));
		RenameFolderHandler sop;
		InputStream in;
		ProtocolMessage sr;
		int responseCode;

		try {
			// Perform the rename
			sop = new RenameFolderHandler(0);
			// The local folder name and the pattern are both sent, together with the parent
			// WindowsImageBackup and the profile credentials.
			sop.setFolderName(unnormalizedFolderName);
			sop.setFolderPattern("Backup [\\d]{4}-[\\d]{2}-[\\d]{2} [\\d]{6}");
			sop.setMode(1);
			sop.setUserName(profile.getUserEmail());
			sop.setPassword(profile.getWorkingPassword());
			sop.setParentFolder("WindowsImageBackup");
			sop.setProfileId(profile.getServerHost());
			conn = BackupRunner.openConnection(baseURL, 60000);
			
			sop.send(conn.getOutputStream());

			in = conn.getInputStream();
			sr = ProtocolMessage.read(in);
			responseCode = sr.getOperationCode();

			// An operation code of 1 carries an ErrorResponse whose message is logged. Code 5
			// means success, and any other code fails.
			if (responseCode == 1) {
				ErrorResponse err = (ErrorResponse)sr;
				Logger2.log(Logger2.ERROR, this, err.getMessage());
				return false;
			} 
			
			if (responseCode == 5) {
				return true;
			} 
			
			Logger2.log(Logger2.ERROR, this, "Server responded unexpectedly for protocol " + 34);
			return false;
			
		} catch (Exception e) {
			// Any exception, whether from connecting, writing, reading or casting the reply, turns
			// into a false result.
			Logger2.log(Logger2.ERROR, this, "Unable to send rename request to server. " + e.getMessage());
			return false;
		} 
	}
	
	/**
	 * Only logs the call
	 */
	@Override
	public final boolean performRestore(int direction, ResultStatus status, StringBuffer errorMsg, BackupListener viewer) {
		// Nothing is restored; the call is logged and reported as successful.
		Logger2.log(Logger2.INFO, this, "tearPlugin called for BareMetal backup. Direction = " + direction + " - " + status.name());
		return true;
	}
}
