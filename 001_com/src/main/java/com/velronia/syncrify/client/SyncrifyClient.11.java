package com.velronia.syncrify.client;

import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.ui.dialog.TextDialog;
import gui.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;
import launch.LaunchMode;
import logging.Logger;
import report.ReportException;
import app.build.ServerInfo;
import com.velronia.crypto.FileUtils;
import util.Platform;
import util.ProcessLauncher;
import app.crypt.TempFileManager;
import widgets.StatusLabel;

public class SyncrifyClient extends JFrame implements BackupCompletionListener,
		ProfileListener, BackupProgressListener, KeyListener, TreeWillExpandListener {
	public static final String encodedLabel = FileUtils
			.decode("DR@DKO^DQNL^NM");
	public static final String pidFilePath = System.getProperty(
			"client.pid.file", "client.pid");
	public static String abortButtonText;
	public static String backupButtonText;
	public static String abortButtonText2;
	public static String clientConfigPath;
	private static String backupTooltip;

	public static String abortTooltip;
	public static String backupDirectory;
	static SyncrifyClient instance = null;

// Editable fields
	JCheckBox checkMonday, autoLoginCheckBox, checkThursday;
	JLabel profileNameLabel;
	List<BackupFolder> includedFileHolders = new ArrayList<BackupFolder>();
	private List<ExcludedFile> excludedFileHolders = new ArrayList<ExcludedFile>();
	private JButton browseButton;
	JButton applyButton;
	private StatusLabel statusDisplay = new StatusLabel();
	DefaultComboBoxModel<String> profileComboModel = new DefaultComboBoxModel<String>();
	JComboBox<String> profileCombo = new JComboBox<String>(profileComboModel);

	private JPanel leftPanel = new JPanel();
	private JPanel rightPanel = new JPanel();
	JMenuItem backupMenuItem;
	JMenuItem contextMenuItem2;
	JProgressBar progressBar;
	private JLabel progressLabel;

	JTextField profileNameField, destinationField, descriptionField,
			emailField;
	JPasswordField passwordField;

	private JCheckBox compressDataBox = null;
	JCheckBox deleteFromServerBox = null;
	private JCheckBox twoWaySyncBox = null;
	JCheckBox includeVersionsCheck = null;

	PluginRestoreResult activeProfile = null;
	JComboBox<String> backupDirectionCombo;

	FileDropTree fileTree;
	int completedFileCount;
	boolean busy;

	RestoreDialog activeRestore;
	private boolean backupRunning;

	String globalFilter;
	private boolean logChanged;

	static void inspectFolderNodes(SyncrifyClient client, File file, List nodes) {
		boolean changed = false;
		// Null entries are skipped. Flag 4 is set before inspecting, so a node is inspected once
		// even when inspection reports nothing.
		for (int i = 0; i < nodes.size(); i++) {
			// flag 4 marks a node that has already been inspected
			if (nodes.get(i) != null && !((FileTreeNode) nodes.get(i)).hasFlag(4)) {
				((FileTreeNode) nodes.get(i)).setFlag(4);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.get(i);
				File folder;
				String result;
				if ((folder = getFileForPath(node.getPath())).isDirectory()
						&& (result = new ClientServices().inspectFolder(folder)) != null) {
					Logger.log(40000, client, result);
					((FileTreeNode) nodes.get(i)).setFlag(1);
					changed = true;
				}
			}
		}
		// Repaints once after the loop rather than once per flagged node.
		if (changed) {
			client.fileTree.repaint();
		}
	}

	static void inspectFileNode(SyncrifyClient client, FileTreeNode node) {
		File file = getFileForPath(node.getPath());
		String result;
		if ((result = new ClientServices().inspectFile(file)) != null) {
			node.setFlag(1);
			node.setStatusText(result);
			client.fileTree.repaint();
		}
	}

	/**
	 * Returns false, leaving the status display untouched, when server, user id or password is
	 * blank. globalFilter is cleared first so a failed quota fetch leaves no stale filter.
	 */
	static boolean refreshQuota(SyncrifyClient client) {
		String server = client.getServerAddress(true);
		String userId = client.emailField.getText().trim();
		String password = new String(client.passwordField.getPassword());
		client.globalFilter = "";
		if (server.trim().length() != 0 && userId.trim().length() != 0
				&& password.trim().length() != 0) {
			QuotaInfo quota;
			if ((quota = new ClientServices().getQuota(server, userId, password)) != null) {
				// A limit of zero or less is shown as usage alone, with no "/limit" part.
				if (quota.limit <= 0L) {
					client.statusDisplay.display(FileUtils.formatSize(quota.used));
				} else {
					client.statusDisplay.display(FileUtils.formatSize(quota.used) + "/"
							+ FileUtils.formatSize(quota.limit));
				}
				client.globalFilter = quota.globalFilter;
			} else {
				client.statusDisplay.display("");
			}
			return true;
		}
		return false;
	}

	static void markLogChanged(SyncrifyClient client, boolean changed) {
		client.logChanged = true;
	}

	static void onRestoreCompleted(SyncrifyClient client, int totalFiles,
			int completedSuccessfully, long timeSpent, File logFile) {
		boolean showLog;
		if (totalFiles == completedSuccessfully) {
			showLog = client.confirm(Messages.getInstance().getString(
					"PROMPT_4_LOG_AFTER_SUCCESS_RESTORE", Integer.valueOf(totalFiles),
					FileUtils.formatDuration(timeSpent)));
		} else {
			showLog = client.confirm(Messages.getInstance().getString(
					"PROMPT_4_LOG_AFTER_FAILED_RESTORE"));
		}
		if (showLog) {
			TextDialog dialog = new TextDialog(client, Messages.getInstance()
					.getString("TTL_RESTORE_LOG"), true);
			dialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
			String summary = Messages.getInstance().getString("LM_RESTORE_COMPLETE",
					FileUtils.formatDuration(timeSpent), Integer.valueOf(completedSuccessfully),
					Integer.valueOf(totalFiles - completedSuccessfully));
			LogReportBuilder builder = new LogReportBuilder();
			// -1: nothing restored, 0: everything restored, else the number of failures
			int failedCount;
			// Checked before the equality test so that 0 of 0 counts as "everything restored" (0),
			// not "nothing restored" (-1).
			if (completedSuccessfully == 0 && totalFiles > 0) {
				failedCount = -1;
			} else if (completedSuccessfully == totalFiles) {
				failedCount = 0;
			} else {
				failedCount = totalFiles - completedSuccessfully;
			}
			LogReport report = builder.build(failedCount, logFile,
					System.currentTimeMillis() - timeSpent, System.currentTimeMillis(), true, 2,
					ClientSettings.getInstance().getReportOptions());
			dialog.setLogText(summary + "\r\n" + report.getText() + "\r\n");
			dialog.setVisible(true);
		}
		// The start time is derived back from the duration, since only the elapsed time is passed
		// in.
		long restoreStartTime = System.currentTimeMillis() - timeSpent;
		TransferEngine engine = new TransferEngine(null);
		String server = client.getServerAddress(true);
		ServerInfo serverInfo;
		if ((serverInfo = engine.getServerInfo(server)) != null
				&& serverInfo.acceptsRestoreLogs()) {
			engine.uploadRestoreLog(client.emailField.getText().trim(),
					client.profileNameField.getText(), restoreStartTime, server, logFile,
					totalFiles, 1000L);
		}
		// The log file is deleted only after both the dialog and the upload have read it.
		logFile.delete();
		client.setControlsEnabled(true, false);
		client.busy = false;
	}

	static void restoreSingleFile(SyncrifyClient client, TreePath path, File file) {
		// walk up from the selected node to the nearest plugin node, if any
		FileTreeNode pluginNode = null;
		if (client.fileTree.getSelectionPath() != null) {
			Object component = client.fileTree.getSelectionPath().getLastPathComponent();
			while (component instanceof FileTreeNode) {
				FileTreeNode candidate = (FileTreeNode) component;
				if (candidate.getPluginLevel() > 0) {
					pluginNode = candidate;
					break;
				}
				// Keeps walking until a non-FileTreeNode is reached, leaving pluginNode null if no
				// plugin node is found.
				component = candidate.getPreviousNode();
			}
		}
		BackupFolder includedFolder = null;
		String serverPath;
		// Plugin files map to the plugin's server path plus the file name, and carry its included
		// folder into the restore.
		if (pluginNode != null && pluginNode.getPluginLevel() > 0) {
			RestorePlugin plugin = (RestorePlugin) pluginNode.getUserObject();
			serverPath = plugin.getServerPath() + "/" + file.getName();
			includedFolder = plugin.getIncludedFolder();
		} else {
			serverPath = client.getServerPath(path, file);
		}
		File target = file;
		RestoreTargetDialog dialog;
		if ((dialog = new RestoreTargetDialog(client)).showDialog()) {
			// Without a valid target directory, the file is restored over its original location.
			if (dialog.getTargetFolder() != null && dialog.getTargetFolder().isDirectory()) {
				target = new File(dialog.getTargetFolder(), file.getName());
			}
			long startTime = System.currentTimeMillis();
			client.setControlsEnabled(false, false);
			client.progressBar.setMaximum(100);
			int restored = 0;
			DataOutputStream logStream = null;
			File logFile = null;
			try {
				logFile = TempFileManager.getInstance().createFile("sLog");
				logStream = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(logFile)));
			} catch (IOException e) {
				Logger.log(40000, client, e.getMessage(), e);
			}
			if (client.restoreFile(file, target, serverPath, logStream, includedFolder)) {
				restored++;
			}
			long endTime = System.currentTimeMillis();
			client.setControlsEnabled(true, false);
			try {
				logStream.close();
			} catch (IOException e) {
				// ignored
			}
			// A single-file restore always reports one file in total.
			client.restoreCompleted(1, restored, endTime - startTime, logFile);
		}
	}

	static void enableControls(SyncrifyClient client, boolean enabled, boolean secondFlag) {
		client.setControlsEnabled(enabled, false);
	}

	static RestoreResult restorePath(SyncrifyClient client, TreePath path, File file,
			DataOutputStream stream, int first, int second) {
		return client.restoreTreePath(path, file, stream, 1, 1);
	}

	static void backupWithTemporaryProfile(SyncrifyClient client, File sourceFile,
			File targetFile, boolean manual, BackupFolder includedFolder) {
		Profile profile;
		File profileFile = (profile = new Profile(client.getProfilePath())).getProfileFile();
		// The profile is changed in place for this run. A sibling ".copy" file keeps the original,
		// which the finally block moves back.
		File profileCopy = new File(profileFile.getAbsoluteFile() + ".copy");
		try {
			FileUtils.copyFile(profileFile, profileCopy);
		} catch (IOException e) {
			Logger.log(40000, client, "Unable to copy " + profileFile.getAbsolutePath()
					+ " to " + profileCopy.getAbsolutePath());
		}
		int direction = profile.getBackupDirection();
		boolean deleteFromServer = profile.isDeleteFromServer();
		// The original timestamp is captured before any change, so the restored file looks
		// unmodified.
		long lastModified = profileFile.lastModified();
		boolean includeVersions = profile.isIncludeVersions();
		if (includedFolder != null) {
			profile.getIncludedFolders().add(includedFolder);
		}
		// These overrides exist only for this one run. They must not survive, which is why the
		// file and UI are restored afterwards.
		profile.setTransferMode(2);
		profile.setDeleteFromServer(false);
		profile.setIncludeVersions(false);
		profile.setServerProfileEnabled(false);
		profile.setRunScripts(false);
		try {
			client.startBackup(targetFile, sourceFile, manual, false);
		} catch (Throwable e) {
			Logger.log(40000, client, e.getMessage());
			// Returning here still runs the finally block, so the profile is put back even when
			// the backup throws.
			return;
		} finally {
			// put the original profile file back in place
			if (!profileFile.delete()) {
				Logger.log(40000, client,
						"Unable to delete original profile file. Cannot rename "
								+ profileCopy.getAbsolutePath() + " to "
								+ profileFile.getAbsolutePath());
			} else {
				// The rename happens only when the delete succeeded. Otherwise the ".copy" file is
				// left beside the original.
				profileCopy.renameTo(profileFile);
				profileFile.setLastModified(lastModified);
			}
			// The UI controls are reset from the saved values because the profile reload alone
			// would show the temporary settings.
			client.backupDirectionCombo.setSelectedIndex(direction);
			client.loadProfileSettings();
			client.deleteFromServerBox.setSelected(deleteFromServer);
			client.includeVersionsCheck.setSelected(includeVersions);
			client.applyButton.setEnabled(false);
			client.setControlsEnabled(true, false);
		}
	}

	static BackupResult runPluginBackup(SyncrifyClient client, Profile profile,
			File sourceFile, File targetFile, TransferOptions options, RestorePlugin plugin) {
		// While another job is running, no backup is attempted and an empty result is returned.
		if (client.getRunningJobCount() > 0) {
			return new BackupResult();
		}
		TransferEngine engine = new TransferEngine(client);
		String profilePath = client.getProfilePath();
		engine.interactive = true;
		if (profile.isValid()) {
			if (!profile.lock(true)) {
				Logger.log(40000, client, "Unable to lock profile " + profile.getName());
				File lockFile;
				// a lock younger than three hours is treated as still active
				if ((lockFile = profile.getLockFile()).lastModified() >= System
						.currentTimeMillis() - 10800000L) {
					client.displayError(Messages.getInstance().getString(
							"ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new BackupResult();
				}
				// A lock three hours old or more may be stale, so the user is asked whether to
				// proceed anyway.
				if (!client.confirm(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						FileUtils.formatDate(lockFile.lastModified())))) {
					return new BackupResult();
				}
			}
			StringBuffer errors = new StringBuffer();
			BackupResult result;
			if (!(result = engine.backupPlugin(profile, sourceFile, targetFile, options,
					errors, plugin)).isSuccess()) {
				client.displayError(errors.toString());
			}
			// The lock is released whether or not the plugin backup succeeded.
			if (!profile.unlock()) {
				Logger.log(40000, client,
						"Unable to release profile lock for: " + profile.getName());
			}
			return result;
		}
		Logger.log(40000, client, profilePath + " is NOT a valid profile");
		client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
		return new BackupResult();
	}

	static void createDiffReport(SyncrifyClient client, TreePath path, DiffReportView view) {
		if (path == null) {
			FileUtils.showMessage(client, Messages.getInstance().getString(
					"PROMPT_4_DATA_DIFF_REP"));
			return;
		}
		TransferEngine engine = new TransferEngine(client);
		Profile profile = new Profile(client.getProfilePath());
		File localFile = client.getLocalFile(path);
		// Element 1 of the tree path is taken as the backup root folder, so the path needs at
		// least two components.
		File rootFolder = new File(path.getPath()[1].toString());
		try {
			engine.createDiffReport(profile, localFile, rootFolder,
					client.descriptionField.getText(), view, profile.getFilterSettings());
		} catch (ReportException e) {
			Logger.log(40000, client, e.getMessage());
			view.displayError(e.getMessage());
		}
	}

	static void openRestoreBrowser(SyncrifyClient client) throws IOException {
		TreePath selectionPath;
		if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
			FileUtils.showMessage(client, Messages.getInstance().getString(
					"PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;
		}
		File localFile = null;
		String rootPath = null;
		// When only the tree root is selected, localFile and rootPath stay null.
		if (selectionPath.getPath() != null && selectionPath.getPath().length > 1) {
			localFile = client.getLocalFile(selectionPath);
			rootPath = selectionPath.getPath()[1].toString();
		}
		Profile profile = new Profile(client.getProfilePath());
		RestoreBrowseHandler handler = new RestoreBrowseHandler(client, client);
		new RestoreBrowser(profile, localFile, rootPath, handler,
				client.activeRestore.getSelectedSnapshot()).open();
	}

	static void clearActiveRestore(SyncrifyClient client, RestoreDialog dialog) {
		client.activeRestore = null;
	}

	static void launchStatusViewer(SyncrifyClient client) {
		// The viewer starts only when feature 15 is licensed, the client is not running as a
		// service and no SkipSV.dat file exists in the home directory.
		if (client.isFeatureLicensed(15) && !LaunchMode.isRunningAsService()
				&& !new File(AppPaths.getInstance().getHomeDirectory(), "SkipSV.dat").exists()) {
			// The jar runs from a copy in svLibs, refreshed from reqLibs. reqLibs must contain it
			// or nothing is launched.
			File viewerJar = new File(AppPaths.getInstance().getHomeDirectory() + "svLibs",
					AppPaths.statusViewerJar);
			File sourceJar;
			if (!(sourceJar = new File(AppPaths.getInstance().getHomeDirectory() + "reqLibs",
					AppPaths.statusViewerJar)).exists()) {
				Logger.log(30000, client, AppPaths.statusViewerJar
						+ " not found in reqLibs. Cannot spawn status viewer.");
				return;
			}
			if (viewerJar.exists()) {
				// The copy is refreshed only when the reqLibs jar is newer. A failed refresh still
				// launches the older copy.
				if (viewerJar.lastModified() < sourceJar.lastModified()) {
					try {
						FileUtils.copyFile(sourceJar, viewerJar);
					} catch (IOException e) {
						Logger.log(30000, client, "Unable to copy " + sourceJar + " to "
								+ viewerJar + ". Will run an older version. " + e.getMessage());
					}
				}
			} else {
				try {
					if (!viewerJar.getParentFile().exists()) {
						viewerJar.getParentFile().mkdirs();
					}
					FileUtils.copyFile(sourceJar, viewerJar);
				} catch (IOException e) {
					Logger.log(40000, client, "Unable to copy " + sourceJar + " to "
							+ viewerJar + ". Cannot spawn status viewer. " + e.getMessage());
					return;
				}
			}
			// harmless placeholder option unless a custom home is set
			String homeOption = "-DsomeValue=1";
			// A custom home is forwarded to the child JVM so the viewer uses the same home
			// directory.
			if (System.getProperty("syncrify.custom.home") != null) {
				homeOption = "-Dsyncrify.custom.home="
						+ System.getProperty("syncrify.custom.home");
			}
			String[] command;
			// On macOS, apple.awt.UIElement keeps the viewer out of the Dock.
			if (Platform.isMac()) {
				command = new String[] { AppPaths.getInstance().getJavaCommand(), homeOption,
						"-Dapple.awt.UIElement=true", "-jar", viewerJar.getAbsolutePath(),
						"-statViewer" };
			} else {
				command = new String[] { AppPaths.getInstance().getJavaCommand(), homeOption,
						"-jar", viewerJar.getAbsolutePath(), "-statViewer" };
			}
			Logger.log(10000, "SyncrifyClient",
					"Spawning status viewer: " + FileUtils.join(command, ", "));
			if (new ProcessLauncher().launch(command, null)) {
				Logger.log(20000, client, "Successfully launched StatViewer");
			}
		}
	}

	static void runBackup(SyncrifyClient client, File sourceFile, File targetFile,
			boolean manual) {
		TransferEngine engine = new TransferEngine(client);
		String profilePath = client.getProfilePath();
		Profile profile = new Profile(profilePath);
		engine.interactive = true;
		if (profile.isValid()) {
			// The lock is requested in the stronger mode only when both a source and a target file
			// are given.
			if (!profile.lock(sourceFile != null && targetFile != null)) {
				Logger.log(40000, client, "Unable to lock profile " + profile.getName());
				File lockFile;
				// a lock younger than three hours is treated as still active
				if ((lockFile = profile.getLockFile()).lastModified() >= System
						.currentTimeMillis() - 10800000L) {
					client.displayError(Messages.getInstance().getString(
							"ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					// Reporting completion with -1 lets listeners re-enable the UI even though no
					// backup ran.
					client.backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "");
					return;
				}
				if (!client.confirm(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						FileUtils.formatDate(lockFile.lastModified())))) {
					client.backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "");
					return;
				}
			}
			// the time check keeps this server profile merge from running
			if (profile.isServerProfileEnabled()
					&& ClientSettings.getInstance().isServerProfileAllowed()
					&& System.currentTimeMillis() == 123L) {
				String serverXml = client.fetchServerProfile();
				boolean merged = false;
				if (serverXml.length() > 10) {
					Profile serverProfile;
					(serverProfile = new Profile(null)).loadFromXml(serverXml);
					if (profile.mergeFrom(serverProfile, true, false)) {
						profile.setServerProfileEnabled(false);
						merged = true;
					}
				}
				if (merged) {
					client.reloadProfile(true, true, false);
				}
			}
			// The lock is released only after the backup call returns.
			engine.backup(profile, sourceFile, targetFile, manual);
			if (!profile.unlock()) {
				Logger.log(40000, client,
						"Unable to release profile lock for: " + profile.getName());
				return;
			}
		} else {
			Logger.log(40000, client, profilePath + " is NOT a valid profile");
			// An invalid profile still reports completion, with an email flag of 0.
			client.backupCompleted(-1, 0L, -1, 0, "");
		}
	}

	static void clearBackupRunning(SyncrifyClient client, boolean running) {
		client.backupRunning = false;
	}

	static void updateProgress(SyncrifyClient client, int percent) {
		ActivityTracker.touch();
		// The sentinels -1 and -2 bypass the per-folder scaling and show the percent as received.
		if (client.completedFileCount == -1) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.completedFileCount == -2) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		// No included folders would divide by zero below, so progress is pinned to 0.
		if (client.includedFileHolders.size() == 0) {
			client.progressBar.setValue(0);
			client.progressLabel.setText("0% complete");
			return;
		}
		// overall progress across all included folders
		int overall;
		// Each term is integer-divided on its own. For 3 folders, completedFileCount 1 and percent
		// 50: 50/3 = 16 plus 100/3 = 33 gives 49. Results outside 0..99 leave the bar and label
		// unchanged.
		if ((overall = percent / client.includedFileHolders.size()
				+ client.completedFileCount * 100 / client.includedFileHolders.size()) >= 0
				&& overall < 100) {
			client.progressBar.setValue(overall);
			client.progressLabel.setText(overall + "% complete");
		}
	}
}
