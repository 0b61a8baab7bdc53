package com.velronia.syncrify.client;

/**
 * Holds a restore request's settings. Every field starts at its Java default except options, which
 * starts at SKIP_NEWER_FILES, so a caller that never calls setOptions gets the skip behaviour.
 */
public class RestoreOptions {
	
	public static final short SKIP_NEWER_FILES 	= 1;
	public static final short COPY_NEWER_FILES 	= 2;

	private long dateToGoBack;
	/**
	 * Defaults to SKIP_NEWER_FILES. setOptions stores any short it is given without checking it
	 * against the two constants.
	 */
	private short options = SKIP_NEWER_FILES;
	private String originalFolderPath;
	private boolean recursive;
	private boolean restoreFolderChanged;
	private String restoreFolderPath;
	private boolean versioningEnabled;
	
	
	/**
	 * @return long which represents a date to restore file versions to
	 */
	public long getDateToGoBack() {
		return dateToGoBack;
	}
	
	/**
	 * Options to use while restoring. Possible values are
	 * {@link RestoreOptions#SKIP_NEWER_FILES} or {@link RestoreOptions#COPY_NEWER_FILES}.
	 * @return a short to indicate what options to apply
	 */
	public short getOptions() {
		return options;
	}
	
	/**
	 * @return the original folder path that is to be or has been restored.
	 */	
	public String getOriginalFolderPath() {
		return originalFolderPath;
	}
	
	/**
	 * @return restore folder path
	 */
	public String getRestoreFolderPath() {
		return restoreFolderPath;
	}
	
	/**
	 * @return <code>true</code> if the the original folder that is being restored has sub-folders
	 */
	public boolean isRecursive() {
		return recursive;
	}
	
	public boolean isRestoreFolderChanged() {
		return restoreFolderChanged;
	}
	
	public boolean isVersioningEnabled() {
		return versioningEnabled;
	}
	
	/**
	 * 
	 * @param dateToGoBack
	 *            date (in milliseconds) to restore files to
	 */
	public void setDateToGoBack(long dateToGoBack) {
		 // Milliseconds, as described above. Nothing here checks the range, and zero is stored
		 // like any other value.
		 this.dateToGoBack= dateToGoBack;
	}
	
	/**
	 * Sets the options to perform a restore operation with.<br>
	 * 
	 * @param options
	 *            a short representing which options to apply during restore.
	 */
	public void setOptions(short options) {
		this.options = options;
	}
	
	/**
	 * Sets the original folder that is being restored
	 * @param originalFolderPath
	 */
	public void setOriginalFolderPath(String originalFolderPath) {
		this.originalFolderPath = originalFolderPath;
	}
	
	/**
	 * @param recursive
	 *            <code>true</code> if the folder that is being restored has sub-folders
	 */
	public void setRecursive(boolean recursive) {
		this.recursive= recursive;
	}
	
	public void setRestoreFolderChanged(boolean restoreFolderChanged) {
		this.restoreFolderChanged = restoreFolderChanged;
	}
	
	/**
	 * @param restoreFolderPath
	 *            a string which represents folder to which files are to be restored.
	 */
	public void setRestoreFolderPath(String restoreFolderPath) {
		this.restoreFolderPath= restoreFolderPath;
	}
	
	public void setVersioningEnabled(boolean versioningEnabled) {
		this.versioningEnabled = versioningEnabled;
	}
}
