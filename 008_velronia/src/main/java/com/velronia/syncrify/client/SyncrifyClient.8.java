/*
 * Provides the main window of a backup client, where the user edits a profile (server, login,
 * included folders, exclusions and schedule days) and starts backups, restores, connection tests,
 * schedule changes and client updates. Long work runs on background task objects started on their
 * own threads, while callbacks such as setThreadCount and refreshOnUiThread run their UI changes
 * on the Swing event dispatch thread. The static helpers take the frame as an argument and work
 * directly on its package-visible fields. The abortRequested, stopRequested, mode and
 * selectedIndex fields are the state these helpers share with the instance methods.
 */
package com.velronia.syncrify.client;

import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import b.StatusListener;
import com.velronia.ui.dialog.TextDialog;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.OsDetector;
import util.ProcessLauncher;
import com.velronia.archive.TokenList;
import com.velronia.common.util.logging.AppLogger;
import com.velronia.syncrify.client.model.FileTreeNodeProperties;
import com.velronia.syncrify.support2.SyncStats;

public class SyncrifyClient extends JFrame implements StatusListener, FileCallback, TransferListener, KeyListener, TreeWillExpandListener {

	// text of the action buttons while a job is running
	static String cancelLabel;
	/**
	 * Shown on actionButton3 and menu2 while the direction combo is at index 0; stopLabel replaces
	 * it at any other index.
	 */
	static String backupButtonText;
	private static String aboutText;
	static String titleText;
	private static String helpText;
	static String previewLabel;
	private static String versionText;
	/**
	 * Put on actionButton1 by scheduleProfile once the handler reports the schedule as present.
	 */
	static String removeScheduleLabel;
	static String stopLabel;

	/**
	 * Read by applyScheduleDays in Sunday-to-Saturday order.
	 */
	JCheckBox sundayBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox;
	private JLabel nextRunLabel;
	/**
	 * Holds FileEntry objects for the top-level entries, matched by name against the second
	 * element of a tree path; the matching position is stored in selectedIndex.
	 */
	List includedFileHolders = new ArrayList();
	/**
	 * Absolute path strings that markExcludedNode compares against tree nodes, both exactly and as
	 * prefixes.
	 */
	List excludedFolders = new ArrayList();

	/**
	 * finishBackup builds the log text from this file and then deletes it.
	 */
	File backupLogFile;

	private JButton cancelButton;

	JButton actionButton;
	private JPanel buttonPanel;
	private JMenuBar menuBar;
	private JPanel rightPanel = new JPanel();
	/**
	 * Minus one when no top-level entry is selected, for example when the root itself is chosen.
	 */
	int selectedIndex = -1;

	/**
	 * The model starts with a null root, which is why updateTreeNodeStatus and testConnection
	 * check the root for null before walking it.
	 */
	private DefaultMutableTreeNode rootNode = null;
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

	private JPopupMenu popupMenu;
	private JMenuItem autoRunMenuItem;

	JMenu optionsMenu;
	private JMenu menu2;
	JProgressBar progressBar;
	JLabel progressLabel;
	JTextField profileNameField, serverField, pathField, userIdField;
	JPasswordField passwordField;

	JCheckBox checkBox1 = null;
	private JCheckBox checkBox2 = null;
	JCheckBox checkBox3 = null;
	JCheckBox checkBox4 = null;

	JTextField emailRecipientField = null;

	/**
	 * Used by the schedule helpers to add, update and remove the schedule named by
	 * getScheduleName.
	 */
	ScheduleManager handler = null;
	JButton actionButton1;
	private JTextArea logArea;
	JComboBox backupDirectionCombo;

	/**
	 * Written by setPriority.
	 */
	int completedCount;

	JButton actionButton3;
	JButton actionButton4;

	/**
	 * Cleared by startBackup and before a restore starts; set by confirmAndRestore when the
	 * restore button shows the cancel label; finishBackup reports an aborted backup when it is
	 * set.
	 */
	boolean abortRequested;
	/**
	 * Set by requestStop.
	 */
	boolean stopRequested;

	/**
	 * Put back to 0 by startBackup and by resetMode.
	 */
	int mode;

	/**
	 * Replaced only when editTransferSettings ends with a confirmed dialog.
	 */
	TransferCounters currentProfile;

	/**
	 * Polled by startBackup while more than one server address is configured.
	 */
	boolean clientReady;

	private String enableAutoRunText;
	private String disableAutoRunText;

	/**
	 * Must be true before onTreeSelectionChanged starts a file details lookup.
	 */
	private boolean canBackup;

	/**
	 * Checks run in order: unsaved profile, server readiness, input validation and profile tree;
	 * any failure returns before the profile is loaded or the task is built.
	 */
	private void startBackup(File syncStart, File syncStop, boolean forceRunNow, boolean forceRunLater) {

		// A positive result from confirmUnsavedProfile stops the backup without any message shown
		// here.
		if (confirmUnsavedProfile() > 0) {
			return;
		}

		// with more than one server address, wait up to 15 seconds for the client to become ready
		TokenList tList = new TokenList(getServerUrl(false), ",");
		if (tList.size() > 1) {

			// 30 sleeps of 500 ms give the 15 seconds; the loop leaves early once clientReady
			// turns true, and if it never does the backup goes on anyway after the last sleep.
			for (int ctr = 0; ctr < 30 && !clientReady; ctr++) {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException ee) {
				}
			}
		}

		// Cleared before validation so that an abort from an earlier run is not carried into this
		// one.
		abortRequested = false;

		String errorMsg = validateInput();
		if (errorMsg != null) {
			GlobalUtils.showErrorMessage(this, errorMsg);
			return;
		}

		if (!hasProfileTree())
			return;

		// The profile is loaded on the event dispatch thread before the task is built, so the task
		// starts from the current profile state.
		mode = 0;
		runProfileLoadOnEdt(false, true);

		Runnable r = new TimedSyncTask(this, syncStart, syncStop, forceRunNow);
		// With forceRunLater the task gets its own thread and the caller returns at once;
		// otherwise the task runs on the caller's thread and blocks it until it finishes.
		if ( forceRunLater )
			new Thread(r).start();
		else
			r.run();
	}

	
	/**
	 * The confirmation text is built from the home directory and a shared path chosen by operating
	 * system; on any system other than Windows or macOS the method returns without asking, and the
	 * move starts only after the user confirms.
	 */
	protected final void promptDiskFreeMove() {
		String message;
		if ( OsDetector.isWindows() )
			message = Messages.getInstance().getFormatted("PROMPT_CONFIRM_DF_MOVE", ClientHome.getInstance().getHomeDir(), ClientHome.getInstance().windowsSharedPath(false));
		else if ( OsDetector.isMacOs() )
			message = Messages.getInstance().getFormatted("PROMPT_CONFIRM_DF_MOVE", ClientHome.getInstance().getHomeDir(), ClientHome.macSharedPath(false));
		else
			// unsupported operating system. 
			return;
		if ( !GlobalUtils.confirm(this, message) )
			return;
		startDiskFreeMove();
	}
	
	/**
	 * The wait cursor is set on the frame before the task is handed to a new thread, so this
	 * method returns while the task is still running.
	 */
	private void startDiskFreeMove() {
		GlobalUtils.setWaitCursor(this, true);
		UpdateCheckTask r = new UpdateCheckTask(this, this);
		new Thread(r).start();
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent tee) {
	}

	/**
	 * One of the folders in the tree has been expanded. Get a bigger tree.
	 */
	@Override
	public void treeWillExpand(TreeExpansionEvent tee) {
		FileTreeNode node = null;
		File file;
		TreePath path = tee.getPath();
		Object[] objList = path.getPath(); // top to bottom list of objects up to and including selected node
		// The same top-level lookup as in onTreeSelectionChanged; if no included entry has a
		// matching name, selectedIndex keeps its previous value.
		if (objList != null && objList.length >= 2) {
			String str = objList[1].toString(); // top level folder name should be on index 1 (betw root node and the first actual top-level folder)
			for (int ctr = 0; ctr < includedFileHolders.size(); ctr++) {
				if (((FileEntry) includedFileHolders.get(ctr)).getName().equals(str)) {
					selectedIndex = ctr;
					break;
				}
			}

		} else {
			selectedIndex = -1;

		}

		if (path.getLastPathComponent() instanceof FileTreeNode) {
			node = (FileTreeNode) path.getLastPathComponent();
			file = pathToFile(node.getPath());

			/**
			 * A single placeholder child means the content of the folder has not been loaded yet.
			 */
			if (file != null && node instanceof FileTreeNode) {
				// Top-level nodes (indent 0) are filled lazily only when their single child is one
				// of the two placeholder texts; the contents are read from the node's own file
				// through createFilter, and the whole model is reloaded so the tree shows the new
				// children.
				if (node.getIndent() == 0
						&& (node.getChildCount() == 1)
						&& (node.getFirstChild().toString().equals("Totally Garbage Node") || node.getFirstChild().toString().equals(
								"Fetching files..."))) {
					node.removeAllChildren();
					fillTree(node, file, createFilter());
					treeModel.reload();
				} else if (node.getIndent() > 0 && node.getFirstChild().toString().equals("Totally Garbage Node")) {
					node.removeAllChildren();
					FileTreeNodeProperties props = (FileTreeNodeProperties) node.getUserObject();
					fillTree(node, new File(props.createSyncJob().getSourceFile()), (FileNameFilter) null);
				}
			}
		}
	}

	/**
	 * Update action buttons when backup mode changes
	 */
	final void updateActionButtons() {
		// Index 0 of the direction combo gives the backup label and enables actionButton4; any
		// other index gives the stop label and disables it.
		if (backupDirectionCombo.getSelectedIndex() == 0) {
			actionButton3.setText(backupButtonText);
			menu2.setText(backupButtonText);
			actionButton4.setEnabled(true);
		} else {
			actionButton3.setText(stopLabel);
			menu2.setText(stopLabel);
			actionButton4.setEnabled(false);
		}
	}

	@Override
	public final void setPriority(int ctr) {
		// Only stores the count; nothing else in the frame changes here.
		this.completedCount = ctr;
	}

	/**
	 * Shows when the profile runs next, or why it does not run.
	 */
	private void updateNextRunLabel(ClientProfile profile) {
		// Three reserved negative delays each map to a fixed label and return early; any other
		// value is taken as milliseconds from now, so a delay of 3,600,000 shows the time one hour
		// ahead.
		long delta = profile.getNextScheduledDelay(0L);
		if ( delta == -9223372036854775707L ) {
			nextRunLabel.setText(Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
			return;
		} else if ( delta == -9223372036854775705L ) {
			nextRunLabel.setText(Messages.getInstance().getString("LOG_ERROR"));
			return;
		} else if ( delta == -9223372036854775706L ) {
			nextRunLabel.setText("N/A");
			return;
		}
		long nextRun = System.currentTimeMillis() + delta; 
		nextRunLabel.setText(GlobalUtils.formatDateTime(nextRun));
	}

	@Override
	public final void setThreadCount(int ctr) {
		// Runs the task at once when already on the event dispatch thread, otherwise queues it
		// there, so callers on worker threads never touch Swing components directly.
		Runnable r = new IndexTask(this, ctr);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	protected final void onTreeSelectionChanged(TreePath path) {
		if (path.getLastPathComponent() instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();

			// Status 2, 3 and 4 each show their own mismatch message; any other status clears the
			// message with an empty string.
			if (node.getStatus() == 2) {
				showError(Messages.getInstance().getString("STS_NOT_ON_SERVER"));
			} else if (node.getStatus() == 3) {
				showError(Messages.getInstance().getString("STS_NOT_ON_CLIENT"));
			} else if (node.getStatus() == 4) {
				showError(Messages.getInstance().getString("STS_DOES_NOT_MATCH"));
			} else {
				showError("");
			}

			FileTreeNode selectedNode = node;
			// File details are fetched on their own thread only for nodes of kind 0, and only when
			// backups are allowed and file info is turned on in the global profile.
			if (selectedNode != null && selectedNode.getKind() == 0 && canBackup == true) {
				if (ClientProfile2.getInstance().isFileInfoEnabled()) {
					FileDetailsRunner r = new FileDetailsRunner(this, selectedNode);
					new Thread(r).start();
				}
			}
		}

		// below set UI response based on selection
		Object[] objList = path.getPath(); // top to bottom list of objects up to and including selected node
		if (objList != null && objList.length >= 2) {
			String str = objList[1].toString(); // top level folder name should be on index 1 (betw root node and the first actual top-level folder)
			for (int ctr = 0; ctr < includedFileHolders.size(); ctr++) {
				if (((FileEntry) includedFileHolders.get(ctr)).getName().equals(str)) {
					// A top-level entry with a null or empty path gets a unique name built from
					// its file and the other included entries before it is shown, so the field is
					// never left blank for a matched entry.
					if (((FileEntry) includedFileHolders.get(ctr)).getPath() == null
							|| ((FileEntry) includedFileHolders.get(ctr)).getPath().length() == 0) {
						((FileEntry) includedFileHolders.get(ctr)).setPath(ClientProfile.uniqueTopLevelName(new File(str), this.includedFileHolders));
					}
					pathField.setText(((FileEntry) includedFileHolders.get(ctr)).getPath());

					// the path of a top-level entry that is a single file cannot be edited
					File file = new File(str);
					// A top-level name that does not exist on disk, or is a folder, leaves the
					// path editable.
					if (file.exists() && file.isFile()) {
						pathField.setEditable(false);
					} else {
						pathField.setEditable(true);
					}

					selectedIndex = ctr;
					break;
				}
			}

		} else {
			// Selecting the root, or anything with a path shorter than two elements, clears and
			// locks the path field.
			pathField.setText("");
			pathField.setEditable(false);
			selectedIndex = -1;

		}
	}

	private void refreshAutoRunMenuText() {
		// Only macOS has a launch agent here; on other systems the menu text is left unchanged.
		if (!OsDetector.isMacOs()) {
			return;
		}
		int status;
		MacLaunchAgent launchAgent = new MacLaunchAgent();
		status = launchAgent.queryStatus();
		// A status of 0 offers the disable text; any other status offers the enable text.
		if ( status == 0 )
			autoRunMenuItem.setText(disableAutoRunText);
		else
			autoRunMenuItem.setText(enableAutoRunText);
	}

	private void updateTreeNodeStatus() {
		// Reads the model's current root rather than the field, since the model's root can change
		// after construction.
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
		if (rootNode == null)
			return;
		FileTreeNode treeNode;

		// Only the direct children of the root are visited; markExcludedNode does not descend into
		// their children.
		for (int ctr = 0; ctr < rootNode.getChildCount(); ctr++) {
			treeNode = (FileTreeNode) rootNode.getChildAt(ctr);
			markExcludedNode(treeNode);
		}
	}

	/**
	 * Returns true if the node itself is excluded from being backed up
	 */
	private boolean markExcludedNode(FileTreeNode treeNode) {
		String nodePath;
		String treeNodePath;

		// Nodes of kind 2 are never marked and never counted.
		if (treeNode.getKind() == 2) {
			return false;
		}
		
		// Each exclusion either matches the node exactly, which sets check state 1 and ends the
		// scan, or starts with the node's path, which adds one pending mark; with exclusions
		// /data/tmp and /data/logs, node /data gets two pending marks and the method returns
		// false.
		nodePath = pathToFile(treeNode.getPath()).getAbsolutePath();
		for (int ctr = 0; ctr < excludedFolders.size(); ctr++) {
			treeNodePath = (String) excludedFolders.get(ctr);
			if (treeNodePath.equals(nodePath)) {
				treeNode.setCheckState(1);
				return true; // don't bother looking at the children
			}

			if (treeNodePath.startsWith(nodePath)) {
				treeNode.incrementPending(1);
			}
		}
		return false;
	}

	final String validateInput() {
		try {
			// Only the first comma-separated server address is checked; any exception while
			// parsing it becomes an invalid URL message carrying the exception text.
			URL url = new URL(ClientProfile.getCommaSeparatedPart(getServerUrl(false), 0));
			if (url.getHost() == null || url.getHost().trim().length() == 0) {
				return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
			}
		} catch (Throwable t) {
			return Messages.getInstance().getFormatted("ERROR_INVALID_URL", t.getMessage());
		}

		// Errors are returned in a fixed order (server, user id, password), so only the first
		// problem found is reported; null means the input passed.
		if (userIdField.getText() == null || userIdField.getText().trim().length() == 0) {
			return Messages.getInstance().getString("ERROR_LOGIN_LEFT_BLANK");
		}

		if (passwordField.getPassword() == null || passwordField.getPassword().length == 0) {
			return Messages.getInstance().getString("ERROR_PWD_LEFT_BLANK");
		}
		return null;
	}

	private void writeDiffReportFooter(PrintWriter pw, SyncStats counters) {
		// When the footer template resource cannot be found, nothing is written to the writer.
		InputStream is = this.getClass().getResourceAsStream(resolveResourcePath("/resources/FileDiffReportFooter.htm"));
		// Counters are printed with grouping separators, so 1234567 becomes 1,234,567.
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###,###");
		if (is != null) {
			String html = GlobalUtils.readStream(is);
			Hashtable table = new Hashtable();
			table.put("NewOnClient", formatter.format(counters.getConflictCount()));
			table.put("NotFoundOnClient", formatter.format(counters.getRenameCount()));
			table.put("NewerOnClient", formatter.format(counters.getDownloadCount()));
			table.put("NewerOnServer", formatter.format(counters.getDeleteCount()));
			table.put("MatchedFiles", formatter.format(counters.getUploadCount()));
			table.put("GrandTotal", formatter.format(counters.getTotalCount()));

			// A non-empty stats message is wrapped in an error block; otherwise the placeholder
			// becomes a single space.
			if (counters.getMessage() != null && counters.getMessage().length() > 0) {
				table.put("ErrorMessage", "<div class='errorMessage'><b>ERROR:</b> " + counters.getMessage() + "</div>");
			} else {
				table.put("ErrorMessage", " ");
			}

			// Placeholders in the template are delimited by ## and replaced from the table before
			// the footer is printed.
			html = GlobalUtils.expandVariables(html, table, "##");

			pw.println(html);
		}
	}

	/**
	 * Asks whether the window may close while a backup is running. Returns true if it must stay open.
	 */
	static boolean confirmExitDuringBackup(SyncrifyClient client) {
		// The prompt appears only while actionButton3 shows the cancel label; answering no sets
		// DO_NOTHING_ON_CLOSE and returns true, while yes returns false and leaves the close
		// operation as it was.
		if (client.actionButton3.getText().equals(cancelLabel)) {
			String[] options = new String[2];
			options[0] = Messages.getInstance().getString("BTN_YES");
			options[1] = Messages.getInstance().getString("BTN_NO");
			if (!GlobalUtils.confirmWithOptions(client, Messages.getInstance().getString("LBL_QUESTION"),
					Messages.getInstance().getString("PROMPT_BACKUP_IN_PROGRESS"), options)) {
				client.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				return true;
			}
		}
		return false;
	}

	static int checkUnsavedProfile(SyncrifyClient client, boolean prompt) {
		return client.confirmUnsavedProfile();
	}

	static void scheduleProfile(SyncrifyClient client) {
		String scheduleName = client.getScheduleName();
		// When the schedule cannot be added an error is shown and the buttons are left alone;
		// after a successful add the button text changes only if the handler then reports the
		// schedule as present.
		if (client.handler.addSchedule(scheduleName)) {
			client.handler.updateSchedule(scheduleName);
			client.refreshScheduleButtons();
			if (client.handler.isScheduled(scheduleName)) {
				client.actionButton1.setText(removeScheduleLabel);
			}
		} else {
			GlobalUtils.showErrorMessage(client, Messages.getInstance().getString("ERROR_UNABLE_TO_ADD_SCHEDULE"));
		}
	}

	static void rescheduleProfile(SyncrifyClient client) {
		String scheduleName = client.getScheduleName();
		client.handler.updateSchedule(scheduleName);
		client.refreshScheduleButtons();
	}

	static void unscheduleProfile(SyncrifyClient client) {
		client.handler.removeSchedule(client.getScheduleName());
		client.refreshScheduleButtons();
	}

	static void refreshOnUiThread(SyncrifyClient client) {
		Runnable r = new UiRefreshTask(client, client);
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	static void finishBackup(SyncrifyClient client, boolean success, long startTime, int errorCount) {
		// Progress is forced to 100% whether the backup succeeded, failed or was aborted.
		client.progressBar.setValue(100);
		client.progressLabel.setText("100% complete");
		String logText;
		if (client.abortRequested) {
			logText = Messages.getInstance().getString("LM_BACKUP_ABORTED");
		} else {
			BackupLogBuilder builder = new BackupLogBuilder();
			// The elapsed time is the current time minus startTime, and the current time is passed
			// again as the end time.
			logText = builder.build(success, client.backupLogFile, System.currentTimeMillis() - startTime, System.currentTimeMillis(), true,
					errorCount, ClientProfile2.getInstance().getLogDetailLevel()).getText();
		}
		// Mail is sent only when notification is enabled in the global profile and checkBox1 is
		// selected, using the same user id and password as the backup.
		if (ClientProfile2.getInstance().isEmailNotificationEnabled()) {
			EmailSender sender = new EmailSender(null);
			new ServiceUrls();
			String serviceUrl = ServiceUrls.build(client.getServerUrl(true), "usps");
			String subject;
			if (success) {
				subject = Messages.getInstance().getFormatted("LM_BACKUP_EMAIL_SUBJECT_SUCCESS", client.profileNameField.getText());
			} else {
				subject = Messages.getInstance().getFormatted("LM_BACKUP_EMAIL_SUBJECT_FAILURE", client.profileNameField.getText());
			}
			if (client.checkBox1.isSelected()) {
				sender.send(serviceUrl, client.userIdField.getText().trim(), new String(client.passwordField.getPassword()),
						client.emailRecipientField.getText(), subject, logText);
			}
		}
		// The log dialog is offered only after a successful backup; the profile is then reloaded
		// and the temporary log file deleted, after its text has been read.
		if (success && client.promptYesNo(Messages.getInstance().getFormatted("PROMPT_WANNA_SEE_LOG", GlobalUtils.formatTimestamp(startTime)))) {
			TextDialog dialog = new TextDialog(client, "Backup Log", true);
			dialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
			dialog.setText(logText);
			dialog.setVisible(true);
		}
		client.runProfileLoadOnEdt(true, true);
		if (client.backupLogFile != null) {
			client.backupLogFile.delete();
		}
	}

	static void resetControls(SyncrifyClient client, boolean enabled) {
		client.updateControls(false);
	}

	/**
	 * Downloads the newest client jar and hands it to the external updater, then exits.
	 */
	static void installUpdate(SyncrifyClient client) {
		// The new jar is saved under patches in the client home directory, and the updater is
		// looked up in the working directory and given the patch file as source and the running
		// jar as target.
		String downloadUrl = client.getServerUrl(true) + "/app?operation=dnci&type=jar";
		String homeDir = ClientHome.getInstance().getHomeDir();
		File patchDir = new File(homeDir, "patches");
		File patchFile = new File(patchDir, "SyncrifyClient.jar");
		if (!patchDir.exists()) {
			patchDir.mkdirs();
		}
		if (GlobalUtils.downloadFile(patchFile, downloadUrl)) {
			String workingDir = System.getProperty("user.dir");
			File updater = new File(workingDir, "SyncUpdate.exe");
			if (updater.exists()) {
				String[] command = {updater.getAbsolutePath(), "-s", patchFile.getAbsolutePath(), "-t",
						workingDir + GlobalUtils.fileSeparator + "SyncrifyClient.jar"};
				ProcessLauncher launcher = new ProcessLauncher();
				AppLogger.log(20000, client, "Executing: " + Arrays.toString(command));
				launcher.execute(command, null);
				// The process exits right after the updater is launched, so the wait cursor reset
				// below is reached only when the download fails or the updater is missing.
				System.exit(0);
			} else {
				AppLogger.log(40000, client, "Unable to find " + updater.getAbsolutePath()
						+ ". Cannot copy SyncrifyClient.jar to " + workingDir);
			}
		} else {
			AppLogger.log(40000, client, "Unable to download " + downloadUrl);
			GlobalUtils.showErrorMessage(client, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
		}
		GlobalUtils.setWaitCursor(client, false);
	}

	static void startBackgroundCheck(SyncrifyClient client) {
		BackgroundCheckTask task = new BackgroundCheckTask(client, client);
		// The wait cursor is set before the check starts on its own thread.
		GlobalUtils.setWaitCursor(client, true);
		new Thread(task).start();
	}

	static void resetMode(SyncrifyClient client, int newMode) {
		client.mode = 0;
	}

	static void startBackupInBackground(SyncrifyClient client, File syncStart, File syncStop, boolean forceRunNow, boolean forceRunLater) {
		// Always passes no start or stop file, forceRunNow false and forceRunLater true, so the
		// backup task runs on a new thread.
		client.startBackup((File) null, (File) null, false, true);
	}

	/**
	 * Asks for confirmation, then starts a restore, or stops the one that is running.
	 */
	static void confirmAndRestore(SyncrifyClient client) {
		String questionPage = client.resolveResourcePath("/resources/RestoreQuestion.htm");
		ConfirmationDialog dialog = new ConfirmationDialog(client, Messages.getInstance().getString("TTL_ARE_YOU_SURE"), questionPage, true);
		// When the restore button shows the cancel label, confirming only sets abortRequested;
		// otherwise a new restore starts on its own thread with the flag cleared first.
		if (dialog.showDialog()) {
			if (client.actionButton4.getText().equals(cancelLabel)) {
				client.abortRequested = true;
				return;
			}
			RestoreTask task = new RestoreTask(client);
			client.abortRequested = false;
			new Thread(task).start();
		}
	}

	static void requestStop(SyncrifyClient client) {
		client.stopRequested = true;
	}

	/**
	 * Checks the connection and the credentials, and offers to pull the profile stored on the server.
	 */
	static void testConnection(SyncrifyClient client) {
		// The server is asked for its version with the user id and password as request parameters;
		// the reply is split on | and its first token must be 6, so 6|1 passes, 5|1 gives a
		// version mismatch and a non-numeric first token gives an unexpected response error.
		String errorMsg = client.validateInput();
		if (errorMsg != null) {
			GlobalUtils.showErrorMessage(client, errorMsg);
			return;
		}
		try {
			String serviceUrl = client.getServiceEndpoint(true);
			Map params = new HashMap();
			params.put("operation", "version");
			params.put("uid", client.userIdField.getText().trim());
			params.put("pwd", new String(client.passwordField.getPassword()));
			String response = new HttpFetcher().fetchUrl(serviceUrl, params);
			if (response != null) {
				TokenList tokens = new TokenList(response, "|");
				int serverVersion = Integer.parseInt(tokens.getToken(0).trim());
				if (serverVersion != 6) {
					GlobalUtils.showErrorMessage(client, Messages.getInstance().getString("ERROR_VERSION_MISMATCH"));
					return;
				}
				// A reply with a single token counts as success without checking login or looking
				// for a stored profile.
				if (tokens.size() >= 2) {
					if (tokens.getToken(1).trim().equals("0")) {
						GlobalUtils.showInfoMessage(client, Messages.getInstance().getString("ERROR_AUTH_FAILED"));
						return;
					}
					boolean profilePulled;
					// A stored profile is offered only when a profile name is entered, no local
					// profile of that name is saved, the server returns at least 5 non-blank
					// characters and the user agrees.
					if (client.profileNameField.getText().trim().length() == 0) {
						profilePulled = false;
					} else {
						ClientProfile localProfile = new ClientProfile(client.profileNameField.getText());
						if (localProfile.isSaved()) {
							profilePulled = false;
						} else {
							String profileText = client.downloadServerProfile(client.serverField.getText(), client.userIdField.getText(),
									new String(client.passwordField.getPassword()), client.profileNameField.getText(), true);
							if (profileText != null && profileText.trim().length() >= 5) {
								if (!client.promptYesNo(Messages.getInstance().getString("PROMPT_PULL_PROFILE"))) {
									profilePulled = false;
								} else {
									// The tree and both file lists are cleared before the server
									// profile is applied, so entries from the current profile are
									// not mixed with the pulled ones.
									DefaultMutableTreeNode root = (DefaultMutableTreeNode) client.treeModel.getRoot();
									if (root != null) {
										root.removeAllChildren();
										client.treeModel.reload();
									}
									client.includedFileHolders.clear();
									client.excludedFolders.clear();
									client.serverField.getText();
									client.userIdField.getText();
									new String(client.passwordField.getPassword());
									client.profileNameField.getText();
									client.applyServerProfile(profileText);
									ClientProfile pulledProfile = new ClientProfile(null);
									pulledProfile.importProfile(profileText);
									profilePulled = true;
								}
							} else {
								profilePulled = false;
							}
						}
					}
					if (!profilePulled) {
						GlobalUtils.showInfoMessage(client, Messages.getInstance().getString("STS_CONN_SUCCESS"));
					}
					return;
				}
				GlobalUtils.showInfoMessage(client, Messages.getInstance().getString("STS_CONN_SUCCESS"));
				return;
			}
			AppLogger.log(40000, client, "Fetch URL returned null.");
			GlobalUtils.showErrorMessage(client, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
		} catch (IOException e) {
			GlobalUtils.showErrorMessage(client,
					Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_TO_SERVER", client.getServerUrl(true)) + " - " + e.getMessage());
		} catch (NumberFormatException e) {
			GlobalUtils.showErrorMessage(client, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
		}
	}

	/**
	 * Edits a copy of the current settings and keeps it only when the dialog is confirmed.
	 */
	static void editTransferSettings(SyncrifyClient client) {
		// Settings are copied into a fresh object so a cancelled dialog leaves currentProfile
		// untouched; a confirmed dialog replaces it and enables actionButton.
		TransferCounters settings = new TransferCounters();
		settings.setServer(client.currentProfile.getServer());
		settings.setUser(client.currentProfile.getUser());
		settings.setPassword(client.currentProfile.getPassword());
		settings.setPort(client.currentProfile.getPort());
		settings.setAuthRequired(client.currentProfile.isAuthRequired());
		settings.setEnabled(client.currentProfile.isEnabled());
		TransferSettingsDialog dialog = new TransferSettingsDialog(client, settings);
		if (dialog.showDialog()) {
			client.currentProfile = settings;
			client.actionButton.setEnabled(true);
		}
	}

	static void applyScheduleDays(SyncrifyClient client) {
		// The profile is built from the name in the field, given the seven day checkboxes in
		// Sunday-to-Saturday order, and used to refresh the next-run label.
		ClientProfile profile = new ClientProfile(client.profileNameField.getText());
		profile.setScheduleDays(client.sundayBox.isSelected(), client.mondayBox.isSelected(), client.tuesdayBox.isSelected(),
				client.wednesdayBox.isSelected(), client.thursdayBox.isSelected(), client.fridayBox.isSelected(),
				client.saturdayBox.isSelected());
		client.updateNextRunLabel(profile);
	}

}
