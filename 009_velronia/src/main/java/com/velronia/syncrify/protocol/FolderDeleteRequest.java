package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Asks whether the requested file, or any folder above it, has been deleted on the server since
 * the client's copy was modified.
 */
public final class FolderDeleteRequest extends ProtocolMessage {

	private String userId, password, profileName, selectionFilter, path, baseFolder, relativePath;
	private long modifiedDate;
	private String machineName;
	
	public FolderDeleteRequest(int jobNumber) {
		super(jobNumber, 0L);
	}

	/*
	 * Client side: the fields in the order they travel. The server path and the relative path
	 * name the folder as SyncManager.getAbsoluteFile takes them; the selection filter and the
	 * base folder fill the two slots the server reads but does not use, the machine name goes
	 * in the header's extra information.
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setSelectionFilter(String selectionFilter) {
		this.selectionFilter = selectionFilter;
	}

	public final void setServerPath(String serverPath) {
		this.path = serverPath;
	}

	public final void setBaseFolder(String baseFolder) {
		this.baseFolder = baseFolder;
	}

	public final void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public final void setLastModified(long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public final void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	/**
	 * Walks from the file up to the filesystem root, looking for a "._synDeletedDir" marker at
	 * each level.
	 */
	private boolean isFolderDeleted(File localFile, FolderDeleteResponse response) {
		
		File parentFolder = localFile;
		while (parentFolder != null) {
			// The marker name is appended straight onto the path with no separator added.
			File deletedDir = new File(parentFolder + ("._synDeletedDir"));
			if (deletedDir.exists() == true) {

				// The folder counts as deleted unless the client's copy is newer than the deletion marker.
				if (modifiedDate <= deletedDir.lastModified()) {
					LoggingFW.log(LoggingFW.DEBUG, "FolderDeleteTWSRequest", "Deleted folder found: " + deletedDir.getAbsolutePath());
					response.setDeletedTime(deletedDir.lastModified());
					return true;		
				} 
				// The client holds a newer copy, so the stale marker is removed and the walk goes
				// on to the parent folders.
				deletedDir.delete();
				LoggingFW.log(LoggingFW.DEBUG, "FolderDeleteTWSRequest", "Removing " + deletedDir + ". A newer version found on the client.");
			} 
			parentFolder = parentFolder.getParentFile();
		}
		
		return false;
	}
	
	@Override
	protected final String getExtraInfo() {
		return machineName == null ? "" : machineName;
	}

	@Override
	public final int getOperationCode() {
		return 27;
	}

	/**
	 * Transaction status is not written here. The status will be sent to the client
	 * as a response.
	 */
	@Override
	public final void writeStatus(OutputStream emptyOut, int statusCode, String message) 
	{
		// Do nothing
	}
	
	@Override
	public final void process(HttpServletRequest request, InputStream in, OutputStream out) throws IOException {
		
		SyncManager syncManager = RegexUtil.createSyncManager();

		StringBuffer buffer = new StringBuffer();
		if (syncManager.isAcceptable(userId, password, profileName, path, relativePath, buffer) == false) {
			ErrorResponse errorResponse = new ErrorResponse(jobNumber, 0L);
			errorResponse.setCodeAndMessage(3, buffer.toString());
			errorResponse.send(out);
			return;
		}

		File file = syncManager.getAbsoluteFile(userId, profileName, path, relativePath);
		FolderDeleteResponse eResponse = new FolderDeleteResponse(jobNumber);
		eResponse.setFolderDeleted(isFolderDeleted(file, eResponse));
		eResponse.send(out);
		
	}

	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		userId = readString(in, 1048576);
		password = readString(in, 1048576);
		profileName = readString(in, 1048576);
		selectionFilter = readString(in, 1048576);
		path = readString(in, 1048576);
		baseFolder = readString(in, 1048576);
		relativePath = readString(in, 1048576);
		
		// Clients from version 779 on send the modified date.
		if (clientVersion >= 779) {
			modifiedDate = readLong(in);
		}
	}

	/**
	 * This message does not support "thread name"
	 */
	@Override
	protected final void setPayload(String threadName) {
	}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		writeString(out, userId);
		writeString(out, password);
		writeString(out, profileName);
		writeString(out, selectionFilter);
		writeString(out, path);
		writeString(out, baseFolder);
		writeString(out, relativePath);
		
		// Clients from version 779 on expect the modified date.
		if (clientVersion >= 779) {
			writeLong(out, modifiedDate);
		}
	}
}
