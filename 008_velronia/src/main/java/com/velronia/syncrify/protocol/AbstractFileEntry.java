package com.velronia.syncrify.protocol;

import java.io.File;

import com.velronia.logging.ActivityLog;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.support2.Md5Cache;

/**
 * File/Path entry for a file.
 * 
 * @see ProtocolMessage
 */
public abstract class AbstractFileEntry extends ProtocolMessage {

	/**
	 * File name, relative to the root where applicable
	 */
	protected String fileName;

	/**
	 * Path of the file
	 */
	protected String filePath;

	/**
	 * Last modified date of the file
	 */
	protected long fileDate;

	/**
	 * User ID under which this sync is occurring
	 */

	protected String userId;

	/**
	 * Password for the user
	 */
	protected String password;

	/**
	 * Size of the file
	 */
	protected long fileSize;

	/**
	 * Profile name
	 */
	protected String profileName;

	/**
	 * MD5 signature of the file
	 */
	protected String md5Signature;

	/**
	 * Counter added to the current time so that no two entries get the same
	 * sync token
	 */
	private static long sequence = 0;

	/**
	 * Lock for sequence counter
	 */
	private static String lock = "mutex";

	/**
	 * Populates the name, path, date, size and MD5 signature of this entry and
	 * assigns a new sync token.
	 * 
	 * @param filePath
	 *            path to use; computed from root and file when null
	 * @param root
	 * @param file
	 *            file whose name and date are used
	 * @param dataFile
	 *            file whose size and signature are used
	 * @param computeMd5
	 *            true if the MD5 signature of dataFile should be computed
	 */
	public final void populate(String filePath, File root, File file, File dataFile, boolean computeMd5) {

		// The file name is relative to root. For root "/data" and file "/data/a/b.txt", the "+1"
		// skips the separator and gives "a/b.txt".
		if (root == null) {
			this.fileName = file.getName();

		} else if (FileUtils.isRootDirectory(root)) {
			// A root directory's path already ends in a separator, so nothing extra is skipped.
			// For example, "/" and "/a.txt" give "a.txt".
			this.fileName = file.getAbsolutePath().substring(root.getAbsolutePath().length());

		} else if (!root.equals(file)) {
			// A version copy next to a root file uses only its own name, since it does not lie
			// under root.
			if (!isVersionOf(file, root)) {
				this.fileName = file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
			} else {
				this.fileName = file.getName();
			}
		} else {//if file and root are same THEN fileName == name only
			this.fileName = file.getName();
		}

		if (filePath == null) {
			this.filePath = buildFilePath(root, file);
		} else {
			this.filePath = filePath;
		}

		if (file.exists()) {
			this.fileDate = file.lastModified();
		} else {
			this.fileDate = System.currentTimeMillis();
		}

		// A date of zero or less is replaced by the current time, and the file itself is re-dated
		// to match.
		if (this.fileDate <= 0) {
			this.fileDate = System.currentTimeMillis();
			file.setLastModified(this.fileDate);
			ActivityLog.logger.log(30000, this, "File: " + file.getAbsolutePath() + " had an invalid date. Will assign the current date to the file.");
		}
		this.fileSize = dataFile.length();
		if (computeMd5) {
			this.md5Signature = new Md5Cache().computeSignature(dataFile);
		} else {
			this.md5Signature = "NO_MD5_REQUIRED";
		}
		// A null signature is sent as an empty string, so the MD5 field is never null.
		if (this.md5Signature == null) {
			this.md5Signature = "";
		}

		// generate sync id
		synchronized (this.lock) {
			this.syncToken = System.currentTimeMillis() + this.sequence;
			this.sequence++;
		}
	}

	/*
	 * Returns true if file is a "ver..._name" copy that sits next to root,
	 * root being a file
	 */
	private static boolean isVersionOf(File file, File root) {
		String name;
		if (!root.isDirectory() && (name = file.getName()).startsWith("ver") && name.indexOf('_') > 0) {
			int indexOf = name.indexOf('_');
			return new File(file.getParent(), name.substring(indexOf + 1)).equals(root);
		}
		return false;
	}

	/**
	 * MD5 signature of the fileName
	 */
	public final void setMd5Signature(String md5Signature) {
		this.md5Signature = md5Signature;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}
}
