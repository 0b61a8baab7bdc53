package com.velronia.syncrify.client.plugin;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.ClientProfile;

import java.io.File;
import java.io.FilenameFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Contract for plug-ins that back up and restore through a dump file in a folder.
 */
public interface RestorePlugin {

	/**
	 * Builds a backup job for this plug-in
	 * @return a backup job
	 */
	public BackupJob buildHolder();

	
	/**
	 * @return the file to be backed up
	 */
	public File getFolder();


	/**
	 * @return the sub path of the backup job
	 */
	public String getSubPath();


	/**
	 * The sort order of the plug-in in the overall list.
	 * @return a sort index
	 */
	public int getSortOrder();

	
	/**
	 * @return a displayable string
	 */
	public String getDisplayName();

	
	/**
	 * @return a displayable description
	 */
	public String getDescription();

	/**
	 * Text of the restore menu item on this plugin's node, or null to keep the folder label.
	 */
	public default String getRestoreMenuText() {
		return null;
	}

	/**
	 * Where the versions of this plugin's data are kept on the server (its sub-path), or null
	 * when the plugin keeps no data to restore from.
	 */
	public default String getVersioningInfo(ClientProfile profile) {
		return getSubPath();
	}

	
	/**
	 * @return the identifier of this implementation
	 */
	public String getIdentifier();


	/**
	 * @return true if the plug-in is enabled, false otherwise
	 */
	public boolean isEnabled();
	
	

	/**
	 * Reads the configuration from the given XML node.
	 * 
	 * @param doc the XML document that we're reading from
	 * @param configFileIn the node to read the configuration from
	 * @return the result of reading the configuration
	 */
	public boolean readConfig(Document doc, Node configFileIn);
	

	/**
	 * Writes the current settings to the given XML node.
	 * 
	 * @param doc the XML document that we're writing to
	 * @param fileConfigIn the node to write the configuration to
	 * @return true if write is successful
	 */
	public boolean writeConfig(Document doc, Node fileConfigIn);


	/**
	 * Enables or disables the plug in.
	 * @param enabled true if it is enabled
	 */
	public void setActive(boolean enabled);
	
	
	/**
	 * Performs the backup.
	 * @param profile a reference to the client profile 
	 * @param jobType the code for the reason to initiate a backup
	 * @param output the console output to report progress back to user
	 * @param listener a listener to notify of file backup operations
	 * @param threadId the thread id
	 * @return true if all commands and tasks succeeded, false otherwise
	 */
	public boolean performBackup(final ClientProfile profile, final int jobType, 
			final StringBuffer output, final BackupListener listener, int threadId);


	/**
	 * Performs the restore.
	 *  @param jobType  the code for the reason to initiate the job
	 *  @param status the status of the restore
	 *  @param output the console output to report progress back to user
	 *  @param listener a listener to notify of file operations
	 *  @return true if all commands and tasks succeeded, false otherwise
	 */
	boolean performRestore(final int jobType, final ResultStatus status, 
			final StringBuffer output, final BackupListener listener);


	/**
	 * Given a name of a database, return a File object representing where on the local machine the dump
	 * will be stored.
	 * @param plainName the name of the database 
	 * @return a File instance
	 */
	public File resolveDumpFile(String plainName);


	/**
	 * @return the filter to apply on the backup job
	 */
	public FilenameFilter getFileFilter();


	/**
	 * Outcome of performRestore. TDS_SUCCESS_WITH_ERRORS stands for a restore that finished with
	 * some errors.
	 */
	public enum ResultStatus {
		TDS_UNKNOW,
		TDS_SUCCESS,
		TDS_FAILURE, TDS_SUCCESS_WITH_ERRORS;
	};


}
