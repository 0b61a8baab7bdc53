/*
 * Swing main window of a sync client that restores server data to local folders, answers per-file
 * restore callbacks, writes an HTML file-difference report and saves form fields into a profile. A
 * restore runs restoreFromServer, then validateProfileForRestore, which checks credentials, asks
 * for the encryption password and reconciles the server profile with the local one. It then walks
 * the top-level tree nodes and calls restoreFolder or restoreFile for each, logging to a temporary
 * log file. The encryptionPassword field is set during validation and then read by every download.
 * The abortRequested flag and the progress widgets are shared by the restore loops, and
 * writeFileDiffReport recurses through local folders.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.errors.ArchiveException;
import b.StatusListener;
import com.velronia.archive.gui.model.FileStatusModel;
import com.velronia.http.BaseHttpClient;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugins.RunStatus;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.support2.SyncStats;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Main frame that also receives status, file, transfer, key and tree-expansion events; its
 * package-private fields are read and written directly by other classes in this package.
 */
public class SyncrifyClient extends JFrame implements StatusListener,
		FileCallback, TransferListener, KeyListener, TreeWillExpandListener {

	private static String abortingButtonText;
	static String backupButtonTooltip;
	private static String backupLabel;
	static String restoreButtonTooltip;
	private static String restoreLabel;

	static int lastStatusCode = -1;
	
	/** Schedule days */
	JCheckBox sundayBox;
	JCheckBox mondayBox;
	JCheckBox tuesdayBox;
	JCheckBox wednesdayBox; 
	JCheckBox thursdayBox;
	JCheckBox fridayBox;
	JCheckBox saturdayBox;
	/**
	 * Both combo values are parsed with Integer.parseInt in saveProfile and passed as the two
	 * arguments of setSchedulerTime, so each item's text must be a whole number.
	 */
	private JComboBox hourCombo       = new JComboBox<>();
	private JComboBox maxSizeComboBox = new JComboBox<>();
	/**
	 * Index 0 saves scheduling type 1 with weekday boxes and time, index 1 saves type 2 with a
	 * minute count, and index 2 saves type 3.
	 */
	JComboBox filterModeComboBox;
	/**
	 * Read as the minute interval for scheduling type 2; text that is not an integer is replaced
	 * with "0" before it is parsed.
	 */
	private JTextField filterDaysField;
	/**
	 * Copied into the profile's included objects on save, and used by restoreFolder to map server
	 * paths back to local file names.
	 */
	List includedFileHolders = new ArrayList<>();
	List excludedFolders     = new ArrayList<>();
	/**
	 * Saved as the profile's plugin list; its size is logged on every save.
	 */
	private List folderList = new ArrayList<>();
	/**
	 * Set by onFileRemoved; restoreFromServer and process declare local variables of the same name
	 * that hide this field.
	 */
	File backupLogFile;
	/**
	 * Its enabled state serves as the unsaved-changes flag: saveProfile disables it and
	 * confirmUnsavedProfile prompts only while it is enabled.
	 */
	JButton actionButton;
	private JMenuBar menuBar;
	FileStatusModel fileStatusModel = new FileStatusModel();
	private JPanel mainPanel = new JPanel();
	/**
	 * Children of the root node are the top-level restore selections walked by restoreFromServer.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	private JPopupMenu popupMenu;
	JMenu menu;
	JProgressBar progressBar;
	JLabel progressLabel;
	JTextField profileNameField;
	JTextField userIdField;
	JPasswordField passwordField;
	JPasswordField encPasswordField;
	private JPasswordField encPasswordConfirmField;
	/**
	 * In saveProfile: box 1 sets e-mail sending, 2 compression, 3 server deletion, 4 enables the
	 * encryption password fields, 5 keeps versions (10000000 or 0) and 7 sets VSS use.
	 */
	JCheckBox checkBox1 = null;
	private JCheckBox checkBox2 = null;
	JCheckBox checkBox3 = null;
	JCheckBox checkBox4 = null;
	JCheckBox checkBox5 = null;
	JCheckBox checkBox7 = null;
	JTextField emailRecipientField = null;
	private JTextArea messageArea;
	JComboBox backupDirectionCombo;
	/**
	 * Polled by restoreFolder before the server request and before each file; when it is true the
	 * folder returns an empty result and its counts are dropped.
	 */
	boolean abortRequested;
	/**
	 * Reset to "" at the start of validateProfileForRestore and set only when a prompted password
	 * matches; every later file-list request and download of the same restore passes it on.
	 */
	String encryptionPassword;
	
	/** Current instance of FileDiffReportDialog */
	FileDiffReportDialog activeTask;
	/**
	 * When true, the next successful saveProfile shares the data once and clears it.
	 */
	boolean shareDataPending;
	/**
	 * saveProfile reads its totals, error count, completed count, running flag and done flag into
	 * profile setters.
	 */
	TransferCounters currentProfile;	

	/** Exclude pattern used by the file-diff report */
	private String excludePattern;
	
	/**
	 * Passed to listFileStatuses and sendLastRunTime; restoreFromServer declares a local counter
	 * that hides this field.
	 */
	int counter;
	
	/**
	 * Restores selected folders/files from server. For each selected folder,
	 * files are downloaded one at a time.
	 */
	protected final void restoreFromServer() {

		String inputError;
		// Any validation error is shown with the fixed no-URL message rather than the text
		// validateInput returned.
		if ((inputError = validateInput()) != null) {
			GlobalUtils.showErrorMessage(this, Messages.getInstance()
					.getString("ERROR_NO_URL_B4_RESTORE"));
			return;
		}
		
		// Null means the profile was reconciled and encryptionPassword holds the password to use
		// for this restore.
		if ((inputError=validateProfileForRestore())!=null) {
			GlobalUtils.showErrorMessage(this, inputError);
			return;			
		}
		
		// If the temporary log file cannot be created, the error is only logged and writer stays
		// null.
		DataOutputStream writer = null;
		File backupLogFile = null;
		try {
			backupLogFile = TempFileManager.getInstance().newTempFile("sLog");
			writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogFile)));
		} catch (IOException e) {
			ActivityLog.log(40000, this, e.getMessage(), e);
		}

		long startTime = System.currentTimeMillis();

		// Called with false before the work starts; the two exits after this point both call it
		// again with true.
		runProfileLoadOnEdt(false, false);

		RestoreResult pasFileCount = new RestoreResult();
		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		// A missing root writes one log entry and reports a total of -1 so the report shows that
		// nothing could be walked.
		if (rootNode == null) {
			runProfileLoadOnEdt(true, false);
			BackupLogEntry entry = new BackupLogEntry(Messages.getInstance()
					.getString("ERROR_NO_TLF_B4_RESTORE"), 6, 0L);
			entry.write(writer, null);
			try {
				writer.close();
			} catch (IOException e) {
			}
			reportRestoreResult(-1, 0, 0L, backupLogFile);
			return;
		}
				
		Enumeration children = rootNode.children();
		int total = rootNode.getChildCount();
		// Each top-level child gets a slot of 100 progress units; with 3 children the maximum is
		// 300.
		progressBar.setMaximum(total * 100);
		// One-based index of the current child; it also counts skipped nodes, so each child keeps
		// its own progress slot.
		int counter = 0;
		
		while (children.hasMoreElements()) {
			counter++;
			FileTreeNode node = (FileTreeNode) children.nextElement();
			// Nodes with display state 1 are skipped but still use up their counter value.
			if (node.getDisplayState() == 1) {
				continue;
			}
			
			TreePath path = new TreePath(node.getPath());

			File file = null;
			// Kind 2 nodes carry a RestorePlugin, whose source file is the local target; a plugin
			// without a source file is skipped.
			if (node.getKind() == 2) {
				RestorePlugin plugin = (RestorePlugin) node.getUserObject();
				file = plugin.getSourceFile();
				if (file == null) {
					continue;
				}
			} else {
				// For other kinds, the node text is taken as the local path.
				file = new File(node.toString());
			}
			
			//Create missing local folders
			if (file.exists() == false && node.getKind() == 1) {
				file.mkdirs();
			}

			RestoreResult pas = null;
			if (file.isDirectory()) {
				pas = restoreFolder(path, file, writer, total, counter);
			} else {
				// A single file counts as one attempt and adds one success only if restoreFile
				// returns true.
				pas = new RestoreResult();
				pas.totalCount = 1;
				if (restoreFile(file, file, computeRelativePath(path, file), writer, null)) {
					pas.successCount = 1;
				} 
			}
			
			pasFileCount.totalCount = pasFileCount.totalCount + pas.totalCount;
			pasFileCount.successCount = pasFileCount.successCount + pas.successCount;
		}

		long endTime = System.currentTimeMillis();

		runProfileLoadOnEdt(true, false);

		// Closing flushes the buffered stream so the report reads the complete log.
		try { writer.close(); } catch(IOException e) {};
		
		// Totals cover all top-level children; elapsed time runs from before the profile load call
		// to the end of the loop.
		reportRestoreResult(pasFileCount.totalCount, pasFileCount.successCount, endTime - startTime, backupLogFile);
	}
	
	/**
	 * Fetches the profile from the server, asks for the encryption password if
	 * needed and reconciles the server profile with the local one.
	 * 
	 * @return null if operation can proceed, error message otherwise
	 */
	private String validateProfileForRestore() {
		String profileNameInForm = getProfileConfig();
		
		//Fetch existing profile from server 
		String profileProperties = fetchProfileDetails();
		// Cleared before any return so a failed or cancelled validation never leaves an earlier
		// password in place.
		encryptionPassword = "";				
		if (profileProperties == null) {
			ActivityLog.log(40000, this, "Unable to fetch existing profile from the server.");
			return Messages.getInstance().getString("ERROR_FETCHING_PROF_B4_RESTORE");

		} else if (profileProperties.trim().length() == 3) {
			if (profileProperties.trim().equals("001")) {
				return Messages.getInstance().getString("ERROR_INVALID_UIDPWD_B4_RESTORE");				
			} else if (profileProperties.trim().equals("100")) {
				return Messages.getInstance().getString("ERROR_CONNECTING_B4_RESTORE");								
			} else {
				return null;
			}
		}
		
		//Validate the encryption password
		try {
			// A throwaway profile parsed only to learn whether the server copy has an encryption
			// key.
			ClientProfile tProfileChecker = new ClientProfile(null);
			tProfileChecker.reloadFromString(profileProperties);

			String password;
			if (tProfileChecker.hasEncryptionKey()) {
				String tempPassword = GlobalUtils.askPassword(this,
						Messages.getInstance().getString("PROMPT_ENC_PASSWORD"),
						Messages.getInstance().getString("TTL_PASSWORD_PROMPT_4_ENC"));
				// The stored key is the text after its first seven characters, trimmed, and is
				// compared with the decimal String.hashCode of the typed password; for "abc" that
				// is "96354".
				String ekeyFromServer = tProfileChecker.getEncryptionKey().substring(7).trim();
				// A null password (cancelled prompt) skips the comparison and is handled below.
				if (tempPassword!=null && ekeyFromServer.equals("" + tempPassword.hashCode())==false) {
					throw new ArchiveException(Messages.getInstance().getString("ERROR_INCORRECT_PWD"), 1);
				}
				
				//Null means the user cancelled the prompt
				password = tempPassword;
				
			} else {
				password = "";
			}
			if (password==null) {
				return Messages.getInstance().getString("STS_RESTORING_CANCELLED");				
			} else if (password.length()>0) {
				encryptionPassword = password;
			}
		} catch (ArchiveException ae) {
			if (ae.getErrorCode()==1) {
				return Messages.getInstance().getString("ERROR_INCPWD_INCORRECT");		
			}
		}
		
		//Compare with the locally stored profile
		ClientProfile localProfile = new ClientProfile(profileNameInForm);
		// With no local copy, the server profile is written locally with the form name and
		// password, and the form is reloaded from it.
		if (localProfile.isLoaded()==false) {
			boolean confirmLoad = localProfile.reloadFromString(profileProperties);
			if (confirmLoad) {
				loadProfile(true);
				localProfile.setProfileName(profileNameInForm);
				localProfile.setEncryptionKey(encryptionPassword);				
				localProfile.saveProfile(false);
				return null;
			} else {
				return Messages.getInstance().getString("ERROR_FETCHING_PROF_META_B4_RESTORE");
			}
		}
		
		// The server copy is given the same password before comparing, so the password alone does
		// not make the profiles differ.
		ClientProfile profileOnServer = new ClientProfile(profileNameInForm);
		profileOnServer.reloadFromString(profileProperties);
		profileOnServer.setEncryptionKey(encryptionPassword);
		localProfile.setProfileName(profileNameInForm);
		if (profileOnServer.isSameAs(localProfile)==false) {
			// Answering yes replaces the local settings with the server's; the local profile is
			// saved either way.
			if (askYesNo(Messages.getInstance().getString("PROMPT_EXISTING_PROF_NO_MATCH"))) {
				localProfile.reloadFromString(profileProperties);
				localProfile.setEncryptionKey(encryptionPassword);				
			}
			localProfile.saveProfile(false);			
		}
		loadProfile(true);
		// Saves again only when the stored key differs from the password chosen here.
		if (localProfile.getEncryptionKey().equals(encryptionPassword)==false) {
			localProfile.setEncryptionKey(encryptionPassword);
			localProfile.saveProfile(false);
		}
		return null;
	}
	
	/**
	 * Builds a new BackupClient and reloads the profile from the configured name on every call,
	 * then downloads with the current encryptionPassword; true means success.
	 */
	private boolean restoreFile(File profileFile, File currentFile, String relativePath, DataOutputStream writer, FileEntry fileEntry) {		
		BackupClient bc = null; 
		bc = new BackupClient(this);
		return bc.restoreFile(new ClientProfile(getProfileConfig()), profileFile, currentFile, relativePath, writer, fileEntry, encryptionPassword);
	}

	@Override
	public final boolean process(File file, StringBuffer reportBuffer, FileEntry fileEntry) {
		DataOutputStream writer = null;
		File backupLogFile = null;
		try {
			backupLogFile = TempFileManager.getInstance().newTempFile("sLog");
			writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogFile)));
		} catch (IOException e) {
			ActivityLog.log(40000, this, e.getMessage(), e);
		}
		
		long startTime = System.currentTimeMillis();
		
		boolean taskStatus = false; 
		BackupClient backupClient = new BackupClient(this);
		taskStatus = backupClient.restoreEncrypted(new ClientProfile(getProfileConfig()), file, writer, fileEntry, encryptionPassword);

		long endTime   = System.currentTimeMillis();

		// The log is closed before the report is built so its content is flushed to disk.
		try { 
			writer.close();
		} catch (IOException e) {
			ActivityLog.log(40000, this, "Unable to close writer for " + backupLogFile.getAbsolutePath());
		}

		/* Create report and add it to the reportBuffer */
		ReportBuilder reportEngine = new ReportBuilder();
		reportBuffer.append(reportEngine.configure(true, backupLogFile, startTime, endTime, true, 2, 
				ClientProfile2.getInstance().isSendSummaryReport()).build());

		return taskStatus;
	}
	
	/**
	 * Asks the server for the file list of one folder, downloads every listed file whose local
	 * copy does not match and returns success and attempt counts; progress is reported within the
	 * folder's slot given by counter.
	 */
	private RestoreResult restoreFolder(TreePath path, File folder, DataOutputStream writer,  int totalFolders, int counter) {

		FileTreeNode currentDirectory = null;
		// If the last path element is not a FileTreeNode, the folder is handled as a plain folder.
		if (path.getLastPathComponent() instanceof FileTreeNode ) {
			currentDirectory = (FileTreeNode)path.getLastPathComponent();
		}		
		
		String folderName = null;
		RestorePlugin plugin = null;
		
		//If plugin in question, then don't use the folder object
		if (currentDirectory != null && currentDirectory.getKind() == 2) {
			plugin = (RestorePlugin)currentDirectory.getUserObject();
			folderName =  plugin.getSubPath();
		} else {
			folderName = computeRelativePath(path, folder); 
		}
		
		if (abortRequested) {
			GlobalUtils.showErrorMessage(this, Messages.getInstance()
					.getString("LM_BACKUP_ABORTED"));
			return new RestoreResult();
		}

		// Request the list of files in this folder from the server
		String response = null;
		try {
			ServerRequestClient client = new ServerRequestClient();
			response = client.fetchFileList(buildServerUrl(true),
					profileNameField.getText(), userIdField.getText().trim(),
					new String(passwordField.getPassword()), encryptionPassword, folderName, true, false);
			// A reply starting with "ERROR: " is shown to the user and the folder counts as zero
			// attempts.
			if (response != null && response.startsWith("ERROR: ")) {
				ActivityLog.log(40000, this,
						"Response returned from server while restoring folder: " + response);
				GlobalUtils.showErrorMessage(this,
						response);
				return new RestoreResult();
			}
		} catch (Throwable t) {
			ActivityLog.log(40000, this, t.getMessage(), t);
			GlobalUtils.showErrorMessage(this,
					Messages.getInstance().getString(
							"ERROR_UNABLE_TO_CONNECT_TO_SERVER")
							+ t.getMessage());
			return new RestoreResult();
		}

		// Parse one file status per line
		LineNumberReader reader = new LineNumberReader(new StringReader(
				response));
		String line;
		List fileStatuses = new ArrayList<>();
		while (true) {
			try {
				if (((line = reader.readLine()) == null) || line.length() == 0)
					break;
				fileStatuses.add(new FileStatus(line));
			} catch (IOException e) {
				ActivityLog.log(40000, this, e.getMessage());
			} catch (ArchiveException e) {
				ActivityLog.log(40000, this, e.getMessage());
			}
		}

		// Number of files successfully transferred
		int pasCount = 0;
		// Counts only files that needed downloading; files that already match are left out of both
		// counts.
		int totalFileCount = 0;
		ClientProfile clientProfile = new ClientProfile(profileNameField.getText());
		// Offset from the local profile, or 0 if none is loaded; it shifts server times both in
		// the comparison and when stamping files.
		int timeOffset = 0;
		if (clientProfile.isLoaded()==false) {
			timeOffset = 0;
		} else {
			timeOffset = clientProfile.getTimeZoneOffset();
		}
		FileEntry fileEntry = null;
		if (plugin != null) {
			// The job from the plugin is passed along with each download of this folder.
			fileEntry = plugin.createSyncJob();
		}
		
		for (int i = 0; i < fileStatuses.size(); i++) {
			if (abortRequested) {
				GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("STS_RESTORE_ABORTED"));
				return new RestoreResult();
			}

			// Example: 4 files, second file, third child of 3: (2*100)/4 = 50, plus (3-1)*100
			// gives 250 on the bar, and 250/3 = 83 percent on the label, all in integer division.
			int percentComplete = (int)((i + 1) * 100 / fileStatuses.size());
			int absPercent = percentComplete + (counter - 1) * 100; 
			progressBar.setValue(absPercent);
			progressLabel.setText(Messages.getInstance().getFormatted("STS_PERCENT_COMPLETE", Integer.valueOf(absPercent / totalFolders)));

			FileStatus fileStatus = (FileStatus) fileStatuses.get(i);
			String localFileName;
			File localRoot;
			if (plugin == null) {
				// Without a plugin, the local name is built from the included objects, the
				// top-level node under the root and the server path.
				localFileName = ClientProfile.joinServerPath(includedFileHolders, path.getPath()[1].toString(), fileStatus.getPath()); 
				localRoot = folder;
			} else {
				File pluginRoot = plugin.getSourceFile();
				if (pluginRoot == null) {
					continue;
				}
				// One leading slash or backslash is removed, then the sub-path length is cut off,
				// so "/db/x.bak" with sub-path "db" becomes "/x.bak" appended to the plugin root;
				// the path must start with the sub-path or substring throws.
				String relativePath = fileStatus.getPath();
				if (relativePath.startsWith("/") || relativePath.startsWith("\\")) {
					relativePath = relativePath.substring(1);
				}
				relativePath = relativePath.substring(plugin.getSubPath().length());
				localFileName = pluginRoot + relativePath;
				localRoot = pluginRoot;
			}
			
			File tempFile  = new File(localFileName);

			// Entries that resolve outside the folder being restored are logged and not written.
			if (!isWithinFolder(localRoot, tempFile)) {
				ActivityLog.log(40000, this, "Skipping file outside of restore folder: " + fileStatus.getPath());
				continue;
			}

			// Make sure parent exists
			if (tempFile.getParentFile() != null) {
				if (tempFile.getParentFile().exists() == false) {
					tempFile.getParentFile().mkdirs();
				}
			}			
			
			/* If file missing or appears to be different, re-download it */
			if (fileStatus.matchesFile(tempFile, timeOffset) == false) {

				/* If the file downloaded successfully */ 
				if (restoreFile(tempFile, tempFile, fileStatus.getPath(), writer, fileEntry)) {
					// The server time plus the same offset is stamped on the file, matching the
					// time used in the comparison above.
					long lmd = fileStatus.getModifiedTime() + timeOffset;
					ActivityLog.log(10000, "SyncrifyClient", "Setting last modified date to: " + GlobalUtils.formatDateTime(lmd));
					tempFile.setLastModified(lmd);
					pasCount++;
				} 
				totalFileCount++;
			} 			
		}
		// Teardown is always called with the success status; a failed teardown is written to the
		// restore log and the activity log but does not change the counts.
		if (plugin != null) {
			StringBuffer pluginError = new StringBuffer();
			if (plugin.tearPlugin(2, RunStatus.TDS_SUCCESS, pluginError, this) == false) {
				String logEntry = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", plugin.getSubPath(), pluginError.toString());
				BackupLogEntry entry = new BackupLogEntry(logEntry, 6, 0L);
				entry.write(writer, null);
				ActivityLog.log(40000, this, "Unable to restore " + plugin.getSubPath() + ". Error - " + pluginError.toString());
			}
		}		
		RestoreResult pas = new RestoreResult();
		pas.successCount = pasCount;
		pas.totalCount = totalFileCount;
		return pas;
	}

	/**
	 * Lexical containment test: both paths are made absolute and normalized, so "root/../x" is
	 * rejected, and Path.startsWith compares whole name elements, so "/data/restore2" is not
	 * inside "/data/restore"; a path that cannot be converted gives false.
	 */
	private static boolean isWithinFolder(File root, File candidate) {
		try {
			Path base = root.toPath().toAbsolutePath().normalize();
			Path target = candidate.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Shows the wait cursor and returns at once; the task runs on a new thread.
	 */
	private void startBackgroundTask(ClientProfile profile, File file,
			File fileToCache, RestoreTarget restoreTarget,
			RestorePlugin plugin) {
		GlobalUtils.setWaitCursor(this, true);

		ResultDisplayTask task = new ResultDisplayTask(this, profile,
				file, fileToCache, restoreTarget, plugin);
		new Thread(task).start();
	}

	/**
	 * Starts "Review changes" operation in separate thread
	 */
	public final void startRestoreThread() {
		// The wait cursor is set on the active report dialog, not on this frame, and the diff task
		// runs on its own thread.
		GlobalUtils.setWaitCursor(activeTask, true);
		FileDiffTask processThread = new FileDiffTask(this);
		new Thread(processThread).start();
	}
	
	/**
	 * Writes one HTML table row per changed file of the given folder, counts the
	 * changes in the statistics object and then descends into the sub-folders.
	 *
	 * @param writer PrintWriter used to write the report
	 * @param stats Statistics object
	 * @param profile Profile requested
	 * @param folder File instance for the folder being worked on currently
	 * @param serverRoot Server root for the profile
	 * @param supportOldDelete True if files with status 6 are only counted and not listed
	 * @throws ArchiveException
	 * @throws IOException
	 */
	final void writeFileDiffReport(PrintWriter writer, SyncStats stats,
			ClientProfile profile, File folder, String serverRoot, boolean supportOldDelete) throws ArchiveException, IOException {
		
		// Checked first in each recursive call, so once it returns true the remaining folders are
		// not visited.
		if (activeTask.isConfirmed()) {
			return;
		}

		// An excluded folder lists no rows, but its sub-folders are still visited by the recursion
		// below.
		if (profile.isExcludedFile(folder, excludePattern)) {
			ActivityLog.log(10000, "SyncrifyClient", "Skipping " + folder.toString());
		} else {
			setStatusText(Messages.getInstance().getFormatted("STS_PROCESSING", folder.getAbsolutePath()));

			List fileStatusHolders = profile.listFileStatuses(serverRoot, folder, counter);
			// A null list is logged and the folder adds no rows, but recursion continues.
			if (fileStatusHolders == null) {
				ActivityLog.log(40000, this, "Unable to run file-diff report.");
			} else {
				// For each file in this folder
				for (int fileCount = 0; fileCount < fileStatusHolders.size(); fileCount++) {
					
					//Ignore directories
					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFile().isDirectory()) {
						continue;
					}

					//Skip excluded files
					if (profile.isExcludedFile(((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFile(), excludePattern)) {
						ActivityLog.log(10000, "SyncrifyClient", "Skipping " + folder.toString());
						continue;
					}
					
					//Ignore system metadata files
					if (BaseHttpClient.isSystemMetadataFile(((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFile().getName())) {
						continue;
					}
					
					//Only count files with status 6 if the flag is set
					if (supportOldDelete && ((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 6) {
						stats.incrementUploadCount();
						continue;
					}
					
					// Compile list of pending tasks
					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 1) {
						stats.incrementConflictCount();
					}
					
					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 4) {
						stats.incrementDownloadCount();
					}

					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 3) {
						stats.incrementDeleteCount();
					}
					
					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 2) {
						stats.incrementRenameCount();
					}			
					
					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 5) {
						stats.incrementSkipCount();
					}			

					if (((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatus() == 6) {
						stats.incrementUploadCount();
					}

					String localPath = ((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFile().getAbsolutePath(); 
					String encFileAbsPath = GlobalUtils.transformString(localPath, null);
					// Six cells per row: path, direction, local size, remote size, local date and
					// remote date.
					writer.println("<tr>");
					writer.println("\t<td>" + encFileAbsPath+ "</td>");
					writer.println("\t<td>" + ((FileStatusHolder)fileStatusHolders.get(fileCount)).getStatusString4Html() + "</td>"); //Direction
					writer.println("\t<td>" + ((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFileSize() + "</td>");
					writer.println("\t<td>" + ((FileStatusHolder)fileStatusHolders.get(fileCount)).getRemoteFileSize() + "</td>");
					writer.println("\t<td>" + ((FileStatusHolder)fileStatusHolders.get(fileCount)).getLocalFileLMD() + "</td>");
					writer.println("\t<td>" + ((FileStatusHolder)fileStatusHolders.get(fileCount)).getRemoteFileLMD() + "</td>");
					writer.println("</tr>");
				}
			}
		}

		// listFiles returns null when the folder cannot be listed, which ends this branch;
		// otherwise sub-folders are handled depth-first.
		File[] subFolders = folder.listFiles();
		if (subFolders == null) {
			return;
		}
		for (int i = 0; i < subFolders.length; i++) {
			if (subFolders[i].isDirectory()) {
				writeFileDiffReport(writer, stats, profile, subFolders[i], serverRoot, supportOldDelete);				
			}
		}
	}
	
	/**
	 * Saves the data from the form fields into the current profile.
	 */
	protected final boolean saveProfile(boolean showMessage) {
		String inputError;
		// On a validation error the text is shown and nothing is saved.
		if ((inputError = validateInput()) != null) {
			GlobalUtils.showErrorMessage(this, inputError);
			return false;
		}
		
		String profileNameInForm = getProfileConfig();

		// A fresh profile object is filled from the form; each list is cleared before the form's
		// list is copied in, so earlier entries do not remain.
		ClientProfile profile = new ClientProfile(profileNameInForm);
		profile.setServerUrl(buildServerUrl(false));
		profile.setUserEmail(userIdField.getText().trim());
		profile.setPassword(new String(passwordField.getPassword()));
		profile.getExcludedObjects().clear();
		profile.getExcludedObjects().addAll(excludedFolders);
		profile.getIncludedObjects().clear();
		profile.getIncludedObjects().addAll(includedFileHolders);
		profile.getPlugins().clear();
		profile.getPlugins().addAll(folderList);
		// Set compression
		profile.setCompressFiles(checkBox2.isSelected());
		// Send e-mail when done
		profile.setSendEmail(checkBox1.isSelected());
		profile.setDeleteFromServer(checkBox3.isSelected());
		profile.setVersionsToKeep(checkBox5.isSelected() ? 10000000 : 0);
		profile.setDirection(backupDirectionCombo.getSelectedIndex());
		profile.setUseVss(checkBox7.isSelected());
		profile.setEmailRecipients(emailRecipientField.getText());

		// These calls come after the checkbox-based calls to setCompressFiles, setUseVss and
		// setDeleteFromServer, so the values passed here are the ones held when the profile is
		// saved.
		profile.setCompressFiles(currentProfile.getTotalFiles());
		profile.setUseVss(currentProfile.getErrorCount());

		profile.setDeleteFromServer(currentProfile.getCompletedFiles());

		profile.setUseClientCache(currentProfile.isRunning());
		profile.setDeleteFilesAfterBackup(currentProfile.isDone());
		
		// Scheduling is saved only when feature 15 is enabled; otherwise type 3 is stored.
		if (isFeatureEnabled(15)) {
			if (filterModeComboBox.getSelectedIndex() == 0) {
				profile.setSchedulingType(1);
				profile.setSchedule(sundayBox.isSelected(), mondayBox.isSelected(), tuesdayBox.isSelected(), wednesdayBox.isSelected(), thursdayBox.isSelected(), fridayBox.isSelected(), saturdayBox.isSelected());
				profile.setSchedulerTime(Integer.parseInt(hourCombo.getSelectedItem().toString()), Integer.parseInt(maxSizeComboBox.getSelectedItem().toString()));
			} else if (filterModeComboBox.getSelectedIndex() == 1){
				// The form field itself is reset to "0", so the parse below reads the corrected
				// text.
				if (GlobalUtils.isIntegerString(filterDaysField.getText()) == false) {
					filterDaysField.setText("0");
				}
				profile.setSchedulingType(2);
				profile.setSchedulerMinutes(Integer.parseInt(filterDaysField.getText()));
			} else if (filterModeComboBox.getSelectedIndex() == 2) {
				profile.setSchedulingType(3);  
			}
		} else {
			profile.setSchedulingType(3);
		}
		
		// The password must match its confirmation, be non-blank after trimming and be at most 16
		// characters counting spaces; any failure returns false before the profile is saved.
		if (checkBox4.isSelected()) {
			String pwd = new String(encPasswordField.getPassword());
			String pwd2 = new String(encPasswordConfirmField.getPassword());
			if (pwd.equals(pwd2) == false) {
				GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_ENC_PWD_NO_MATCH"));
				return false;
			}
			if (pwd.trim().length() == 0) {
				GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_ENC_PWD_BLANK"));
				return false;
			}
			
			if (pwd.length() > 16) {
				GlobalUtils.showErrorMessage(this, Messages.getInstance().getString("ERROR_ENC_PWD_GT16"));
				return false;				
			}
			profile.setEncryptionKey(pwd);
		} else {
			profile.setEncryptionKey("");
		}

		ActivityLog.log(10000, "SyncrifyClient",  "Plugin size: " + folderList.size());
		// The save is followed by sending the last-run time, and disabling actionButton marks the
		// form as saved.
		profile.saveProfile(showMessage);		
		profile.sendLastRunTime(counter, 0L);
		actionButton.setEnabled(false);
		
		if (shareDataPending) {
			GlobalUtils.setWaitCursor(this, true);
			ClientHome.getInstance().shareWindowsData();
			shareDataPending = false;
			GlobalUtils.setWaitCursor(this, false);			
		}
		return true;
	}
	
	/**
	 * If data was modified, it allows the user an option to save it.
	 * 
	 * Return process status: 0 = nothing to save or saved, 1 = user chose not to save, 2 = saving failed
	 */
	final int confirmUnsavedProfile() {
		// Returns 0 when nothing is unsaved or the save worked, 1 when the user declines, 2 when
		// the save fails.
		if (actionButton.isEnabled()) {
			if (askYesNo(Messages.getInstance().getString("PROMPT_TO_SAVE_PROF")) == false) {
				return 1;
			} else {
				if (!saveProfile(false)) {
					return 2;
				}
			}
		}
		return 0;
	}	
	
	/**
	 * Matches only the last name of the path against node text, so "/a/b/c.txt" looks for "c.txt";
	 * the first match wins and a null path gives null.
	 */
	private static FileTreeNode findNodeByName(List nodes, String path) {
		if (path == null) {
			return null;
		}
		
		File file = new File(path);
		String toFind = file.getName();
		for (int i=0; i<nodes.size(); i++) {
			if (((FileTreeNode)nodes.get(i)).toString().equals(toFind)) {
				return (FileTreeNode)nodes.get(i);
			}
		}
		return null;
	}
	
	private void setAppIcon() {
		// A file relative to the working directory is tried first, then the same path on the class
		// path; any failure is caught and the frame keeps its current icon.
		File file = new File("images/appicon.gif");
		if (file.exists()) {
			try {
				ImageIcon icon = new ImageIcon(file.getAbsolutePath());
				setIconImage(icon.getImage());
				return;
			} catch (Throwable t) {	}			
		}
		try {
			setIconImage(new ImageIcon(getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
		} catch (Throwable t) {}
	}

	@Override
	public final void onFileRemoved(File dataFile) {
		// Keeps the given file as the frame's log file.
		backupLogFile = dataFile;
	}	
	
	/**
	 * Instructs the API to display StatusViewer object
	 */
	final void showStatusViewer() {
		// When branding disables the viewer the call is only logged; otherwise the viewer task
		// runs on a new thread.
		if (Branding.getInstance().isStatusViewerDisabled()) {
			ActivityLog.log(20000, this,  "Status viewer is disabled");
			return;
		}
		DispatchTask viewerTask = new DispatchTask(this);
		new Thread(viewerTask).start();
	}
}
