/*
 * Carries a folder rename request. The client fills the fields through the setters, writePayload
 * sends them in a fixed order, and readPayload reads them back in that order on the server before
 * process runs. process finds the folder either by its exact name (mode 0) or as the first
 * subdirectory matching a pattern (mode 1). It then checks that both the old and new paths resolve
 * inside the profile's parent folder before changing anything. Each outcome is answered with an OK
 * StringResponse or a code 2 ErrorResponse.
 */
package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Renames a folder in a user's share on the server, falling back to copying when renaming fails.
 */
public final class RenameFolderHandler extends ProtocolMessage {
	
	private String oldFolderName;
	private String newFolderName;
	/**
	 * 0 treats oldFolderName as an exact name and 1 treats it as a pattern; process rejects any
	 * other value with an error.
	 */
	private int searchOption;
	private String password;
	private String profileId;
	private String parentFolder;
	private String userId;

	public RenameFolderHandler(final int jobNumber) {
		super(jobNumber, 0);
		this.clientVersion = VersionManager.getInstance().getBuildNumber();
	}

	/*
	 * Client side (the bare metal plugin): the folder matching the pattern under the parent
	 * folder of the profile is renamed to the given name (mode 1), or the named folder (mode 0).
	 */
	public final void setUserName(final String userName) {
		this.userId = userName;
	}

	public final void setPassword(final String password) {
		this.password = password;
	}

	public final void setProfileId(final String profileId) {
		this.profileId = profileId;
	}

	public final void setParentFolder(final String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public final void setFolderPattern(final String folderPattern) {
		this.oldFolderName = folderPattern;
	}

	public final void setFolderName(final String folderName) {
		this.newFolderName = folderName;
	}

	public final void setMode(final int mode) {
		this.searchOption = mode;
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 34;
	}

	@Override
	public final void writeStatus(final OutputStream os, final int chunkerNumber, final String digest) {
		// Nothing to be processed here
	}

	@Override
	public final void process(final HttpServletRequest hsr, final InputStream is, final OutputStream os) throws IOException {

		final SyncManager sm = RegexUtil.createSyncManager();
		
		File rootFolder = null;
		File newFolder = null;
		File existingFolder = null;
		
		rootFolder = sm.getAbsoluteFile(this.userId, profileId, parentFolder, "");
		
		if (searchOption == 0) {
			existingFolder = sm.getAbsoluteFile(this.userId, profileId, parentFolder, oldFolderName);
		} else if (searchOption == 1) {
			final List<String> dirs = FileCipher.listSubdirectories(rootFolder, "/", oldFolderName);
			// Finding no match is not an error: the client gets OK and nothing changes.
			if (dirs.size() == 0) {
				// There is nothing to be renamed
				sendOk(os);
				return;
			}
			// When several subdirectories match, only the first one in the returned list is
			// renamed.
			existingFolder = sm.getAbsoluteFile(this.userId, profileId, parentFolder, dirs.get(0));
		} else {
			sendError("Invalid search option specified. Cannot perform duty.", os);
			return;
		}
		
		newFolder = sm.getAbsoluteFile(this.userId, profileId, parentFolder, newFolderName);
		
		// Both paths are compared in canonical form, so names that use .. or links to leave the
		// root are rejected before any rename or copy.
		if (!isWithin(rootFolder, existingFolder) || !isWithin(rootFolder, newFolder)) {
			sendError("Invalid folder name specified. Cannot perform duty.", os);
			return;
		}
		
		if (existingFolder.renameTo(newFolder)) {
			sendOk(os);
			return;
		}
		
		LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename: "+existingFolder.getAbsolutePath()+ " to " + newFolder.getAbsoluteFile()+". Will try copying the folder.");
				
		// Nothing here removes the existing folder after copying. Any non-negative count,
		// including 0, is reported as success.
		final int fileCount = GenericUtils.copyFiles(existingFolder, newFolder, null, true);
		
		LoggingFW.log(LoggingFW.INFO, this, "Copied "+existingFolder+" to "+newFolder+". File count: "+fileCount);

		if (fileCount >= 0) {
			sendOk(os);
		} else {
			sendError("Unable to rename folder "+oldFolderName+" to "+newFolderName+ " on the server.", os);
		}
	}
	
	/**
	 * Base /data/u1 gives the prefix /data/u1/, so /data/u1/docs passes, while /data/u10 and
	 * /data/u1 itself fail.
	 */
	private static boolean isWithin(final File base, final File candidate) throws IOException {
		final String basePath = base.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return candidate.getCanonicalPath().startsWith(prefix);
	}

	private static void sendOk(final OutputStream os) throws IOException {
		// Job number and token are 0 because this request is not tied to a sync token.
		final StringResponse output = new StringResponse(0, 0);
		output.setMessage("OK");
		output.send(os);
	}

	private static void sendError(final String msg, final OutputStream os) throws IOException {
		final ErrorResponse er = new ErrorResponse(0, 0);
		er.setCodeAndMessage(2, msg);
		er.send(os);
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		
		// The order must match writePayload exactly, and each string is read with a limit of
		// 1024<<10 = 1048576.
		userId = readString(in, 1024<<10);
		password = readString(in, 1024<<10);
		profileId = readString(in, 1024<<10);
		parentFolder = readString(in, 1024<<10);
		oldFolderName = readString(in, 1024<<10);
		newFolderName = readString(in, 1024<<10);
		searchOption = readInt(in);
	}

	@Override
	protected final void setPayload(String payload) {
		// Nothing to be done here
	}

	@Override
	protected final void writePayload(final OutputStream os) throws IOException {
		writeString(os, userId);
		writeString(os, password);
		writeString(os, profileId);
		writeString(os, parentFolder);
		writeString(os, oldFolderName);
		writeString(os, newFolderName);
		writeInt(os, searchOption);
	}
}
