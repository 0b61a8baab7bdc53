/*
 * Static helpers that act on a SyncrifyClient window passed in as an argument. They restore a
 * selected file, or restore under a temporarily altered profile that is put back from a copy
 * afterwards. They run restores and backups while holding a profile lock, produce diff and HTML
 * file reports, start the status viewer as a separate Java process, and turn per-folder
 * percentages into an overall progress bar value. The methods share the frame's fields: fileTree
 * and treeModel for selection, progressBar and progressLabel for progress, and includedFileHolders
 * and completedCount for the overall percentage.
 */
package com.velronia.syncrify.client;

import errors.SyncException;
import com.velronia.syncrify.client.FileDropTree;
import core.LogSource;
import com.velronia.ui.dialog.TextDialog;
import app.util.OsUtils;
import com.velronia.archive.ProcessRunner;
import app.crypt.TempFileManager;
import com.velronia.commons.util.Utils;
import logging.Logger;
import com.velronia.syncrify.client.tree.FolderInfo;
import com.velronia.syncrify.service.ServiceMode;
import com.velronia.syncrify.shared.NotificationSettings;
import com.velronia.syncrify.shared.ReportErrors;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Main Swing frame of the client, which also receives file, transfer, key and tree-will-expand
 * callbacks through the interfaces it implements; the static methods below read and drive its
 * package-visible widgets directly.
 */
public class SyncrifyClient extends JFrame implements LogSource, FileCallback,
	TransferListener, KeyListener, TreeWillExpandListener {
	private static String abortingButtonText;
	static String cacheDir;
	private static String stopButtonText;
	static String abortButtonTooltip;
	private static String statusText;

	static SyncrifyClient instance = null;

	JCheckBox wednesdayBox;
	JCheckBox thursdayBox;
	
	/**
	 * Folders taking part in the current run; updateProgress divides by its size, so an empty list
	 * is handled there as 0% rather than dividing by zero.
	 */
	List includedFileHolders = new ArrayList ();

	private List folderList = new ArrayList ();

	private JButton cancelButton;
	JButton actionButton;

	private JPanel buttonPanel;
	private JMenuBar menuBar;
	int lastIndex = -1;

	/**
	 * Model built around rootNode; generateFileReport walks the root's direct children when no
	 * file below the root is selected.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel (rootNode);
	JMenuItem addFolderMenuItem;
	JMenu optionsMenu;
	JProgressBar progressBar;
	JLabel progressLabel;
	JTextField passwordField;
	JTextField hostField;
	JTextField userNameField;

	JCheckBox compressionBox = null;
	JCheckBox versioningBox = null;
	JCheckBox verifyBox = null;
	JCheckBox encryptionBox = null;
	private JTextArea logArea;
	private JLabel statusLabel;
	JComboBox backupDirectionCombo;
	FileDropTree fileTree;

	/**
	 * Number of folders already finished, used by updateProgress to offset the overall percentage;
	 * the values -1 and -2 make it show the raw percentage instead.
	 */
	int completedCount;
	/**
	 * Supplies the report options that generateFileReport passes to every writeFileReport call.
	 */
	FileDiffReportDialog activeTask;

	boolean taskRunning;

	/**
	 * Asks whether to show the restore log, using a success prompt with count and duration when
	 * every file succeeded and a failure prompt otherwise; for example total 5 and succeeded 3
	 * gives the failure prompt and a summary of 3 restored and 2 failed.
	 */
	static void showRestoreSummary(SyncrifyClient client, int total, int succeeded, long elapsed, File logFile) {
		boolean showLog;
		if (total == succeeded) {
			showLog = client.confirm(Messages.getInstance().getString("PROMPT_4_LOG_AFTER_SUCCESS_RESTORE",
					Integer.valueOf(total), Utils.formatDuration(elapsed)));
		} else {
			showLog = client.confirm(Messages.getInstance().getString("PROMPT_4_LOG_AFTER_FAILED_RESTORE"));
		}
		if (showLog) {
			TextDialog dialog = new TextDialog(client,
					Messages.getInstance().getString("TTL_RESTORE_LOG"), true);
			dialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
			String summary = Messages.getInstance().getString("LM_RESTORE_COMPLETE", Utils.formatDuration(elapsed),
					Integer.valueOf(succeeded), Integer.valueOf(total - succeeded));
			// The log is read for the window from now minus elapsed up to now, and the first
			// argument is true only when all files succeeded.
			RestoreLogReport report = new RestoreLogReader().read(succeeded == total, logFile,
					System.currentTimeMillis() - elapsed, System.currentTimeMillis(), true, 2,
					ClientConfig.getInstance().getMaxLogEntries());
			report.getText();
			dialog.setText(summary + "\r\n" + report.getText() + "\r\n");
			dialog.setVisible(true);
		}
		// Recomputed restore start time, passed to the notification mail together with the profile
		// and log file.
		long startTime = System.currentTimeMillis() - elapsed;
		SyncEngine engine = new SyncEngine(null);
		String profileFileName = client.getProfileFileName(true);
		NotificationSettings settings;
		// The log is mailed only when the profile has notification settings and they are enabled.
		if ((settings = engine.getNotificationSettings(profileFileName)) != null && settings.isEnabled()) {
			engine.sendRestoreLog(client.userNameField.getText().trim(), client.passwordField.getText(), startTime,
					profileFileName, logFile, total, 1000L);
		}
		// The log file is deleted whether or not it was shown or mailed, so callers must not use
		// it after this method returns.
		logFile.delete();
		client.setUiEnabled(true, false);
	}

	/**
	 * Restores one file chosen in the tree, into a user-chosen folder or over its original
	 * location, writing a temporary binary log that finishRestore receives with a total of 1.
	 */
	static void restoreSelectedFile(SyncrifyClient client, TreePath path, File file) {
		// nearest node above the selection that points into a remote folder
		FolderNode folderNode = null;
		if (client.fileTree.getSelectionPath() != null) {
			// Walks backwards through preceding nodes for as long as they are FolderNodes and
			// stops at the first with a positive remote level; reaching a node of another type
			// ends the search with nothing found.
			for (Object component = client.fileTree.getSelectionPath().getLastPathComponent();
					component instanceof FolderNode; component = ((FolderNode) component).getPreviousNode()) {
				FolderNode node = (FolderNode) component;
				if (node.getRemoteLevel() > 0) {
					folderNode = node;
					break;
				}
			}
		}
		RemoteFolder remoteFolder = null;
		String remotePath;
		// With a remote folder node, the remote path is its remote path plus the file name, so
		// "/backup/docs" and "a.txt" give "/backup/docs/a.txt"; otherwise the client derives it
		// from the tree path.
		if (folderNode != null && folderNode.getRemoteLevel() > 0) {
			FolderInfo info = (FolderInfo) folderNode.getUserObject();
			remotePath = info.getRemotePath() + "/" + file.getName();
			remoteFolder = info.getRemoteFolder();
		} else {
			remotePath = client.getRemotePath(path, file);
		}
		File target = file;
		RestoreTargetDialog dialog;
		// Nothing happens unless the dialog is confirmed, and the target stays the original file
		// unless the chosen folder exists and is a directory.
		if ((dialog = new RestoreTargetDialog(client)).showDialog()) {
			if (dialog.getTargetFolder() != null && dialog.getTargetFolder().isDirectory()) {
				target = new File(dialog.getTargetFolder(), file.getName());
			}
			long startTime = System.currentTimeMillis();
			client.setUiEnabled(false, false);
			client.progressBar.setMaximum(100);
			int restored = 0;
			DataOutputStream logStream = null;
			File logFile = null;
			try {
				// A failure to create the log is only logged, and the restore still goes ahead.
				logFile = TempFileManager.getInstance().createTempFile("sLog");
				logStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile)));
			} catch (IOException e) {
				Logger.log(40000, client, e.getMessage(), e);
			}
			// Only one file is restored, so restored ends as 0 or 1.
			if (client.restoreFile(file, target, remotePath, logStream, remoteFolder)) {
				restored++;
			}
			long endTime = System.currentTimeMillis();
			client.setUiEnabled(true, false);
			try {
				logStream.close();
			} catch (IOException e) {}
			client.finishRestore(1, restored, endTime - startTime, logFile);
		}
	}

	/**
	 * Restores through the current profile after saving its file to a ".copy" beside it; if that
	 * copy fails, the method returns before changing anything.
	 */
	static void restoreWithProfileCopy(SyncrifyClient client, File file, File file1, boolean overwrite,
			RemoteFolder remoteFolder) {
		Profile profile = new Profile(client.getProfileName());
		File profileFile = profile.getFile();
		File profileCopy = new File(profileFile.getAbsoluteFile() + ".copy");
		try {
			Utils.copyFile(profileFile, profileCopy);
		} catch (IOException e) {
			Logger.log(40000, client,
					"Unable to copy " + profileFile.getAbsolutePath() + " to " + profileCopy.getAbsolutePath());
			return;
		}
		int direction = profile.getBackupDirection();
		boolean compression = profile.isCompressionEnabled();
		// The timestamp is read before any change so that the restored profile file gets its
		// original modification time back.
		long lastModified = profileFile.lastModified();
		boolean encryption = profile.isEncryptionEnabled();
		if (remoteFolder != null) {
			profile.getRemoteFolders().add(remoteFolder);
		}
		// Switches the in-memory profile to restore mode and turns off mail, scripts and
		// scheduling for this run only.
		profile.setBackupType(2);
		profile.setEmailEnabled(false);
		profile.setScriptsEnabled(false);
		profile.setModified(false);
		profile.setScheduled(false);
		try {
			client.startRestore(file1, file, overwrite, false);
		} catch (Throwable e) {
			Logger.log(40000, client, e.getMessage());
			return;
		} finally {
			// put the original profile file back
			if (!profileFile.delete()) {
				Logger.log(40000, client, "Unable to delete original profile file. Cannot rename "
						+ profileCopy.getAbsolutePath() + " to " + profileFile.getAbsolutePath());
			} else {
				// The copy is renamed only after the original was deleted; if the delete fails,
				// both files are left as they are.
				profileCopy.renameTo(profileFile);
				profileFile.setLastModified(lastModified);
			}
			// The controls are reset from values read before the profile was changed, and because
			// this is in finally it also runs after the catch block returns.
			client.backupDirectionCombo.setSelectedIndex(direction);
			client.refreshOptions();
			client.compressionBox.setSelected(compression);
			client.encryptionBox.setSelected(encryption);
			client.actionButton.setEnabled(false);
			client.setUiEnabled(true, false);
		}
	}

	/**
	 * Runs a restore under the profile lock and returns an empty TransferResult when another task
	 * is active, the profile is invalid or the lock is refused.
	 */
	static TransferResult runRestore(SyncrifyClient client, Profile profile, File file, File file1,
			RestoreFilter filter, FolderInfo folderInfo) {
		if (client.getActiveTaskCount() > 0) {
			return new TransferResult();
		}
		SyncEngine engine = new SyncEngine(client);
		String profileName = client.getProfileName();
		engine.fromUi = true;
		if (profile.isValid()) {
			if (!profile.lock(true)) {
				Logger.log(40000, client, "Unable to lock profile " + profile.getName());
				File lockFile;
				// a lock younger than three hours is treated as still held
				if ((lockFile = profile.getLockFile()).lastModified() >= System.currentTimeMillis() - 10800000L) {
					client.showError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new TransferResult();
				}
				// A lock older than three hours can be overridden, but only after the user
				// confirms a prompt showing the lock's date.
				if (!client.confirm(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						Utils.formatDate(lockFile.lastModified())))) {
					return new TransferResult();
				}
			}
			// Filled by engine.restore and shown to the user only when the restore fails.
			StringBuffer errors = new StringBuffer();
			TransferResult result;
			if (!(result = engine.restore(profile, file, file1, filter, errors, folderInfo)).isSuccess()) {
				client.showError(errors.toString());
			}
			// The unlock is attempted after both success and failure; if it fails, this is only
			// logged and the result is still returned.
			if (!profile.unlock()) {
				Logger.log(40000, client, "Unable to release profile lock for: " + profile.getName());
			}
			return result;
		}
		Logger.log(40000, client, profileName + " is NOT a valid profile");
		client.showError(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
		return new TransferResult();
	}

	/**
	 * Compares the selected item with its stored copy; the path needs at least two components, and
	 * component 1, the top folder under the root, becomes the root folder, so [root,
	 * "/home/u/docs", "sub", "f.txt"] uses "/home/u/docs".
	 */
	static void generateDiffReport(SyncrifyClient client, TreePath path, DiffReportListener listener) {
		if (path == null || path.getPathCount() < 2) {
			Utils.showMessage(client, Messages.getInstance().getString("PROMPT_4_DATA_DIFF_REP"));
			return;
		}
		SyncEngine engine = new SyncEngine(client);
		Profile profile = new Profile(client.getProfileName());
		File localFile = client.getLocalFile(path);
		File rootFolder = new File(path.getPath()[1].toString());
		try {
			engine.compare(profile, localFile, rootFolder, client.hostField.getText(), listener,
					profile.getCompareOptions());
			return;
		} catch (SyncException e) {
			// A compare failure is both logged and passed to the listener, so the listener always
			// hears about errors.
			Logger.log(40000, client, e.getMessage());
			listener.onError(e.getMessage());
			return;
		}
	}

	/**
	 * Writes an HTML report to a temporary ".htm" file and opens it in the browser, covering
	 * either the selected file or, when only the root or nothing below it is selected, every
	 * top-level folder.
	 */
	static void generateFileReport(SyncrifyClient client) throws FileNotFoundException {
		TreePath selectionPath;
		if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
			Utils.showMessage(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;
		}
		Profile profile = new Profile(client.getProfileName());
		File reportFile = TempFileManager.getInstance().createTempFile("fRpt", true, ".htm");
		// A path longer than one component means an item below the root is selected.
		if (selectionPath.getPath() != null && selectionPath.getPath().length > 1) {
			File localFile;
			if ((localFile = client.getLocalFile(selectionPath)) == null) {
				Utils.showMessage(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_RESTORE"));
				return;
			}
			PrintWriter writer = client.openReportWriter(reportFile);
			ReportErrors errors = new ReportErrors();
			try {
				client.writeFileReport(writer, errors, profile, localFile, selectionPath.getPath()[1].toString(),
						client.activeTask.getReportOptions());
			} catch (SyncException e) {
				errors.addError(e.getMessage());
			} catch (IOException e) {
				// An unknown host is reported with its name followed by an explanatory suffix
				// instead of the bare message.
				if (e instanceof UnknownHostException) {
					errors.addError(e.getMessage() + " is an unknown host.");
				} else {
					errors.addError(e.getMessage());
				}
			}
			client.writeReportSummary(writer, errors);
			writer.close();
			client.openInBrowser(reportFile);
			return;
		}
		Enumeration children = ((DefaultMutableTreeNode) client.treeModel.getRoot()).children();
		PrintWriter writer = client.openReportWriter(reportFile);
		ReportErrors errors = new ReportErrors();
		// The first SyncException or IOException stops the loop over folders; the error is
		// recorded and the summary is still written, so later folders are left out of the report.
		try {
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode node;
				// Children that are not FolderNodes are skipped.
				if ((node = (DefaultMutableTreeNode) children.nextElement()) instanceof FolderNode) {
					FolderNode folderNode;
					if ((folderNode = (FolderNode) node).getKind() == 2) {
						FolderInfo info = (FolderInfo) folderNode.getUserObject();
						File localFile = info.getLocalFile();
						RemoteFolder remoteFolder;
						if ((remoteFolder = info.getRemoteFolder()) != null && localFile != null) {
							// The remote folder is added to the profile only for the length of
							// this report and removed afterwards, so reports for other folders do
							// not include it.
							profile.getRemoteFolders().add(remoteFolder);
							client.writeFileReport(writer, errors, profile, localFile, localFile.getAbsolutePath(),
									client.activeTask.getReportOptions());
							profile.getRemoteFolders().remove(remoteFolder);
						}
						// Kind 2 nodes never fall through to the path-based report, even when
						// their remote folder or local file is null.
						continue;
					}
					client.writeFileReport(writer, errors, profile, new File(folderNode.getUserObject().toString()),
							folderNode.getUserObject().toString(), client.activeTask.getReportOptions());
				}
			}
		} catch (SyncException e) {
			errors.addError(e.getMessage());
		} catch (IOException e) {
			if (e instanceof UnknownHostException) {
				errors.addError(e.getMessage() + " is an unknown host.");
			} else {
				errors.addError(e.getMessage());
			}
		}
		client.writeReportSummary(writer, errors);
		writer.close();
		client.openInBrowser(reportFile);
	}

	/**
	 * Starts the status viewer in its own Java process, but only when option 15 is on, service
	 * mode is off and no "SkipSV.dat" exists in the home directory.
	 */
	static void launchStatusViewer(SyncrifyClient client) {
		if (client.isOptionEnabled(15) && !ServiceMode.isActive()
				&& !new File(InstallInfo.getInstance().getHomeDir(), "SkipSV.dat").exists()) {
			// The folder name is appended directly to the home directory string, with no separator
			// added here.
			File viewerJar = new File(InstallInfo.getInstance().getHomeDir() + "svLibs", InstallInfo.jarName);
			File sourceJar;
			if (!(sourceJar = new File(InstallInfo.getInstance().getHomeDir() + "reqLibs", InstallInfo.jarName))
					.exists()) {
				Logger.log(30000, client,
						InstallInfo.jarName + " not found in reqLibs. Cannot spawn status viewer.");
				return;
			}
			// An existing jar is refreshed only when it is older than the one in reqLibs, and a
			// failed refresh is logged while the older jar is still launched; a missing jar is
			// copied in, and a failed copy aborts the launch.
			if (viewerJar.exists()) {
				if (viewerJar.lastModified() < sourceJar.lastModified()) {
					try {
						Utils.copyFile(sourceJar, viewerJar);
					} catch (IOException e) {
						Logger.log(30000, client, "Unable to copy " + sourceJar + " to " + viewerJar
								+ ". Will run an older version. " + e.getMessage());
					}
				}
			} else {
				try {
					if (!viewerJar.getParentFile().exists()) {
						viewerJar.getParentFile().mkdirs();
					}
					Utils.copyFile(sourceJar, viewerJar);
				} catch (IOException e) {
					Logger.log(40000, client, "Unable to copy " + sourceJar + " to " + viewerJar
							+ ". Cannot spawn status viewer. " + e.getMessage());
					return;
				}
			}
			String homeArgument = "-DsomeValue=1";
			// Passes a custom home directory on to the child process, so it uses the same home
			// directory as this process.
			if (System.getProperty("syncrify.custom.home") != null) {
				homeArgument = "-Dsyncrify.custom.home=" + System.getProperty("syncrify.custom.home");
			}
			String[] command;
			// On macOS the apple.awt.UIElement property is added, so the viewer runs without a
			// Dock icon.
			if (OsUtils.isMac()) {
				command = new String[6];
				command[0] = InstallInfo.getInstance().getJavaPath();
				command[1] = homeArgument;
				command[2] = "-Dapple.awt.UIElement=true";
				command[3] = "-jar";
				command[4] = viewerJar.getAbsolutePath();
				command[5] = "-statViewer";
			} else {
				command = new String[5];
				command[0] = InstallInfo.getInstance().getJavaPath();
				command[1] = homeArgument;
				command[2] = "-jar";
				command[3] = viewerJar.getAbsolutePath();
				command[4] = "-statViewer";
			}
			Logger.log(10000, "SyncrifyClient", "Spawning status viewer: " + Utils.join(command, ", "));
			if (new ProcessRunner().launch(command, null)) {
				Logger.log(20000, client, "Successfully launched StatViewer");
			}
		}
	}

	/**
	 * Runs a backup under the profile lock, which is requested with true only when both files are
	 * given; every early exit reports failure through onBackupFinished with a duration of 0 and
	 * -1.
	 */
	static void runBackup(SyncrifyClient client, File file, File file1, boolean overwrite) {
		SyncEngine engine = new SyncEngine(client);
		String profileName = client.getProfileName();
		Profile profile = new Profile(profileName);
		engine.fromUi = true;
		if (profile.isValid()) {
			if (!profile.lock(file != null && file1 != null)) {
				Logger.log(40000, client, "Unable to lock profile " + profile.getName());
				File lockFile;
				// a lock younger than three hours is treated as still held
				if ((lockFile = profile.getLockFile()).lastModified() >= System.currentTimeMillis() - 10800000L) {
					client.showError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					client.onBackupFinished(false, 0L, -1, profile.getBackupMode());
					return;
				}
				if (!client.confirm(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						Utils.formatDate(lockFile.lastModified())))) {
					client.onBackupFinished(false, 0L, -1, profile.getBackupMode());
					return;
				}
			}
			if (profile.isServerManaged() && ClientConfig.getInstance().isAutoUpdateEnabled()
					&& System.currentTimeMillis() == 123L) {
				String serverProfile = client.getServerProfileText();
				boolean updated = false;
				if (serverProfile.length() > 10) {
					Profile serverCopy;
					(serverCopy = new Profile(null)).loadFromText(serverProfile);
					if (profile.merge(serverCopy, true, false)) {
						profile.setModified(false);
						updated = true;
					}
				}
				if (updated) {
					client.reloadProfile(true);
				}
			}
			// The backup runs on the profile as it is after the lock and the optional server check
			// above.
			engine.backup(profile, file, file1, overwrite);
			// After a failed unlock the method logs and returns, with nothing else to do.
			if (!profile.unlock()) {
				Logger.log(40000, client, "Unable to release profile lock for: " + profile.getName());
				return;
			}
		} else {
			Logger.log(40000, client, profileName + " is NOT a valid profile");
			client.onBackupFinished(false, 0L, -1, 0);
		}
	}

	/**
	 * Updates the bar and label, and calls ActivityMonitor on every call even when the value does
	 * not change.
	 */
	static void updateProgress(SyncrifyClient client, int percent) {
		ActivityMonitor.getInstance().update();
		if (client.completedCount == -1) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.completedCount == -2) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.includedFileHolders.size() == 0) {
			client.progressBar.setValue(0);
			client.progressLabel.setText("0% complete");
			return;
		}
		// overall progress across all folders
		int overall;
		if ((overall = percent / client.includedFileHolders.size()
				+ client.completedCount * 100 / client.includedFileHolders.size()) >= 0 && overall < 100) {
			client.progressBar.setValue(overall);
			client.progressLabel.setText(overall + "% complete");
		}
	}

}
