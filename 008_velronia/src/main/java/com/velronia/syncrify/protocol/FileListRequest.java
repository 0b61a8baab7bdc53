package com.velronia.syncrify.protocol;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.ParamParser;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.BackupLogEntry;
import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Carries the job parameters and the list of files found under the root
 * folder. The file list ends with an end-of-list marker.
 */
public final class FileListRequest extends ProtocolMessage {

	/**
	 * Name sent to the server; set either directly or derived from a directory by setFolder.
	 */
	private String folderName;

	private List exclusions = new ArrayList();

	private long filesSent = 0; // number of files written to the stream so far

	private int flags;

	private String filter;

	private List errors = new ArrayList();

	private String userId;

	private String password;

	private File rootFolder;

	private String profileName;

	public FileListRequest(int jobNumber) {
		super(jobNumber, 0L);
	}

	/**
	 * Adds the given bits to the flags.
	 * 
	 * @param s
	 *            bits to add
	 */
	public final void addFlags(int flags) {
		this.flags |= flags;
	}

	/**
	 * Adds a set of exclusions
	 * 
	 * @param s
	 *            absolute paths to exclude
	 */
	public final void addExclusions(Collection s) {
		if (s != null) {
			exclusions.addAll(s);
		}
	}

	/**
	 * Sets the folder name. When path is empty, the name is derived from dir.
	 * 
	 * @param dir
	 *            folder used when no path is given
	 * @param path
	 *            folder name
	 */
	public final void setFolder(File dir, String path) {
		if (path != null && path.length()!= 0) {
			folderName = path;
		} else {
			folderName = getDisplayName(null, dir);
		}
	}

	/**
	 * @return List Returns a list of errors found while local folders were
	 *         being enumerated, such as folders whose contents could not be
	 *         listed.
	 */
	public final List getErrors() {
		return errors;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getHeaderText()
	 */
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#getOperationCode()
	 */
	@Override
	public final int getOperationCode() {
		return 9;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFields(java.io.InputStream)
	 */
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException {
		flags = readInt(in);
		userId = readString(in);
		password = readString(in);
		profileName = readString(in);
		folderName = readString(in);
		filter = readString(in);
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readText(java.lang.String)
	 */
	@Override
	protected final void setPayload(String s) {
		// nothing needs to be set
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setFilter(String filter) {
		this.filter = filter;
	}

	public final void setRootFolder(File source) {
		rootFolder = source;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeFields(java.io.OutputStream)
	 */
	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		writeInt(out, flags);

		writeString(out, userId);

		writeString(out, password);

		writeString(out, profileName);

		writeString(out, folderName);

		writeString(out, filter);

		// Each file is written to the stream as soon as it is found, so the
		// whole list is never held in memory

		// A root path already ends with a separator, so one character less
		// is cut from the file paths
		int baseLength;
		// For a root folder such as "C:\" the absolute path already ends in a separator, so the
		// base is one shorter; the later substring(baseLength + 1) then cuts exactly the root
		// prefix.
		if (CommonUtils.isRootDirectory(rootFolder)) {
			baseLength = rootFolder.getAbsolutePath().length() - 1;
		} else {
			baseLength = rootFolder.getAbsolutePath().length();
		}

		FileNameFilter nameFilter = null;
		if (filter != null && filter.length() > 0) {
			ParamParser parser = new ParamParser();
			// The filter text is parsed into an ExtensionFilter only when it is non-empty; a null
			// filter lists every child.
			nameFilter = parser.parseParams(filter, 3);
		}
		addFilesFrom(baseLength, out, rootFolder, nameFilter);

		if (progressListener != null) {
			progressListener.onMessage("File list is ready to be sent to the server.");
		}

		// End by signifying the end-of-list marker
		FileStatInfo entry = new FileStatInfo();
		entry.setName("");
		entry.setSize(-1L);
		entry.setLastModified(0L);
		entry.writeTo(out);
	}

	// NOTE: This method is recursive
	private void addFilesFrom(int folderNameLen, OutputStream ds, File parent, FileNameFilter filter) {

		ActivityLog.log(ActivityLog.DEBUG, "InitialFolderRequestFromClient", "Handling " + parent.getAbsolutePath());

		File[] children;

		if (filter == null){
			children = parent.listFiles();
		}else{
			children = parent.listFiles(filter);
		}

		// The folder could not be listed
		if (children == null) {
			String message = "Unable to get sub folders for " + parent.getAbsolutePath() + ". This path will be ignored.";
			ActivityLog.log(ActivityLog.INFO, this, message);

			// Keep the error so it can be reported later
			BackupLogEntry errorEntry = new BackupLogEntry();
			errorEntry.setAbsFileName(message);
			errorEntry.setBackupType(6);
			errorEntry.setTransferredByteCount(0L);
			errors.add(errorEntry);
			return; // Nothing more to do
		}

		// loop through the files in the parent folder
		for (int i = 0; i < children.length; i++) {
			// Exclusions match whole absolute paths exactly, so an excluded folder is skipped with
			// everything below it.
			if (exclusions.contains(children[i].getAbsolutePath())) {
				ActivityLog.log(ActivityLog.DEBUG, "InitialFolderRequestFromClient", "Excluding " + children[i].getAbsolutePath());
			} else {
				if (children[i].isDirectory()) {
					// Send its files
					addFilesFrom(folderNameLen, ds, children[i], filter);
				} else {
					String path = children[i].getAbsolutePath();

					// Path relative to the root folder
					path = path.substring(folderNameLen + 1);

					FileStatInfo entry = new FileStatInfo();
					entry.setName(path);
					entry.setSize(children[i].length());

					long lastModified = children[i].lastModified();
					// A negative date is replaced with the current time, and the file on disk is
					// updated too, so later runs see the same value.
					if (lastModified < 0) {// Replace an invalid date with the current time
						lastModified = System.currentTimeMillis();
						children[i].setLastModified(lastModified);
						ActivityLog.log(ActivityLog.WARN, this, "File: " + children[i].getAbsolutePath() + " had an invalid last modified date.");
					}

					entry.setLastModified(lastModified);

					entry.writeTo(ds);

					// Every 500 files, flush the stream and report progress
					filesSent++;
					// Flushing and progress reports happen only when a listener is set; a failed
					// flush is logged but does not stop the listing.
					if (filesSent % 500 == 0 && progressListener != null) {
						try {
							ds.flush();
						} catch (IOException e) {
							ActivityLog.log(ActivityLog.ERROR, this, "Wanted to flush file list. Error: " + e.getMessage());
						}
						progressListener.onMessage(Messages.getInstance().getFormatted("STS_GATHERING_FILE_LIST_FOUND", Long.valueOf(filesSent)));
					}

				}
			}
		}
	}

}
