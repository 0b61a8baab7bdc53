package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.FileDiffRunner;
import com.velronia.syncrify.client.FileDiffView;
import com.velronia.syncrify.client.IncludedFileHolder;
import com.velronia.syncrify.client.JobResult;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.PathResolver;
import com.velronia.syncrify.client.RestoreResults;
import com.velronia.syncrify.client.QuotaInfo;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.PluginRestoreResults;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import logging.AppLog;
import overlay.BusyOverlay;
import com.velronia.crypto.FileUtils;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {

	// Named integer codes.
	@SuppressWarnings("unused")
	static final class IgnoranceState {
		public static final int FILE = 1;
		public static final int FOLDER = 2;
		public static final int EXCLUDED = 3;
		public static final int EXCLUDED_BY_ANCESTOR = 4;
		public static final int NONE = 5;
	}

	protected void restorePreviousVersionsOfAFile() {
		try {
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("VersionDialog.fxml"))).load();
			VersionDialogController viewController;
			if ((viewController = (VersionDialogController) loader.getController()) != null) {
				String selectedTopLevelFolder = getSelectedTopLevelFolderPath();
				File selectedFile = getSelectedFile();
				// The versions are fetched in the background before the dialog is shown, and this
				// controller is passed in as the callback.
				viewController.fetchVersionsMT(currentProfile, selectedTopLevelFolder, selectedFile, this);
			}

			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(Messages.getInstance().getString("VDLG_WINDOW_TITLE"));
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	private void restoreSelectedFile() {
		try {
			File selectedFile;
			if ((selectedFile = getSelectedFile()) == null) {
				return;
			}
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("SingleFileRestore.fxml"))).load();
			SingleFileRestoreController viewController = (SingleFileRestoreController) loader.getController();
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);
			aStage.initStyle(StageStyle.UTILITY);

			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			// The dialog result is only read after showAndWait returns. A null controller or an
			// unconfirmed dialog means no restore is started.
			if (viewController == null) {
				return;
			}
			final SingleFileRestoreController controller = viewController;
			final SingleFileRestoreResults results;
			if (!(results = viewController.restoreResults).confirmed) {
				return;
			}
			Runnable task = new Runnable() {
				@Override
				public void run() {
					restoreOneFile(selectedFile, results);
				}
			};
			// The restore runs off the FX thread so the modal window is not blocked while it runs.
			new Thread(task).start();
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	private boolean restoreSelectedFile(File selectedFile, File targetFile, String relativePath,
			DataOutputStream backupLogWriter, IncludedFileHolder tempIncludedFileHolder) {
		BackupRunner runner;
		return (runner = new BackupRunner(this)).restoreFile(new BackupProfile(currentProfile.getName()), selectedFile,
				targetFile, relativePath, backupLogWriter, tempIncludedFileHolder, currentProfile.getBackupOptions());
	}

	protected void restoreSelectedFolder() {
		try {
			File selectedFile;
			if ((selectedFile = getSelectedFile()) == null) {
				return;
			}
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("SingleFolderRestore.fxml"))).load();
			SingleFolderRestoreController viewController = (SingleFolderRestoreController) loader.getController();
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setResizable(false);
			aStage.initStyle(StageStyle.UTILITY);
			aStage.setScene(scene);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			viewController.setSelectedFile(selectedFile, currentProfile.getVersionCount() > 0);
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			final SingleFolderRestoreResults results;
			(results = viewController.getTheResults()).setOriginalFolderPath(selectedFile.getAbsolutePath());
			results.setVersioningEnabled(currentProfile.getVersionCount() > 0);
			if (!results.confirmed) {
				return;
			}
			Runnable task = new Runnable() {
				@Override
				public void run() {
					restoreOneFolder(selectedFile, results);
				}
			};
			new Thread(task).start();
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to load FileViewerFx. " + e.getMessage());
		}
	}

	private void restoreSelectedFoldersAndFilesToSameFolder(final File topLevelFolderForSelectedEntry,
			final File selectedFile, final boolean singleFolderBackupRecursive, final IncludedFileHolder holderForPlugin) {
		File file;
		if (!(file = selectedFile).exists()) {
			file.mkdirs();
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(topLevelFolderForSelectedEntry, selectedFile, singleFolderBackupRecursive,
						holderForPlugin);
			}
		};
		new Thread(task).start();
	}

	@SuppressWarnings("unused")
	private void restoreSelectedFolderTreeMT(File topLevelFolderForSelectedEntry, File selectedFile,
			boolean singleFolderBackupRecursive, IncludedFileHolder holderForPlugin) {
		// Restores by running a one-off backup from a fresh copy of the saved profile, then puts
		// the profile file back. The file is copied to "<profile>.copy" first and its
		// last-modified time recorded, so that anything written to it during the run is undone
		// afterwards.
		BackupProfile copy;
		File original = (copy = new BackupProfile(currentProfile.getName())).getFile();
		File backup = new File(original.getAbsoluteFile() + ".copy");
		try {
			FileUtils.copyFile(original, backup);
		} catch (IOException e1) {
			AppLog.log(40000, this,
					"Unable to copy " + original.getAbsolutePath() + " to " + backup.getAbsolutePath());
		}
		// Taken before the run so the restored file keeps its earlier timestamp. Only the time is
		// restored, not the contents, so it must be read before startBackup touches the file.
		long lmdForProfile = original.lastModified();
		if (holderForPlugin != null) {
			copy.getPlugins().add(holderForPlugin);
		}
		// The copy is forced to versioning level 2 and made unscheduled, not auto-started, not
		// cache-clearing and not a plain backup run, so this run leaves the user's schedule and
		// cached data alone.
		copy.setVersioningLevel(2);
		copy.setScheduled(false);
		copy.setAutoStart(false);
		copy.setClearCachedData(false);
		copy.setRunBackup(false);
		try {
			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, false, copy);
		} catch (Throwable e) {
			AppLog.log(40000, this, e.getMessage());
		} finally {
			// Runs even when startBackup throws. The copy only replaces the profile when the
			// delete succeeds; if the delete fails, the ".copy" file is left beside the original
			// and only a log line records it.
			if (!original.delete()) {
				AppLog.log(40000, this, "Unable to delete original profile file. "
						+ "Cannot rename " + backup.getAbsolutePath() + " to " + original.getAbsolutePath());
			} else {
				backup.renameTo(original);
				original.setLastModified(lmdForProfile);
			}
			// The UI is reset here on the worker thread, not through Platform.runLater.
			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);
		}

	}

	private JobResult restoreSelectedFolderWithVersions(BackupProfile oneProfile, File restoreLocation,
			File selectedFileOrFolder, RestoreResults params, RestorePlugin selectedPlugin) {
		// If the profile has unsaved changes, ask to save them first.
		if (saveProfileIfNecessary(false) > 0) {
			return new JobResult();
		}

		BackupRunner runner = new BackupRunner(this);
		String profileName = oneProfile.getName();
		runner.setVersioningMode(true);

		// The restore runs only inside this branch. Every other path falls through to the "unable
		// to read profile" error and an empty result.
		if (oneProfile.isLocked()) {
			if (!oneProfile.lockProfile(true)) {
				AppLog.log(40000, this,
						"Unable to lock profile " + oneProfile.getName());
				File lockFile;
				// A lock file touched within the last 3 hours (1000 * 60 * 60 * 3 = 10,800,000 ms)
				// is treated as held by a live run, and the restore is refused. An older lock is
				// treated as possibly stale, and the user may choose to override it.
				if ((lockFile = oneProfile.getLockFile()).lastModified() >= System.currentTimeMillis()
						- (1000 * 60 * 60 * 3)) {
					displayError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new JobResult();
				} else {
					String question = Messages.getInstance().getString("ERROR_LOCKED_PROF",
							FileUtils.formatDate(lockFile.lastModified()));
					if (!askAQuestion(question)) {
						return new JobResult();
					}
				}
			}
			StringBuffer errorReason = new StringBuffer();
			JobResult jobResult;
			if (!(jobResult = runner.runRestore(oneProfile, restoreLocation, selectedFileOrFolder, params, errorReason,
					selectedPlugin)).isSuccess()) {
				displayError(errorReason.toString());
			}
			// The lock is released on success and on failure alike. An exception from runRestore
			// would skip this release.
			if (!oneProfile.releaseLock()) {
				AppLog.log(40000, this,
						"Unable to release profile lock for: " + oneProfile.getName());
			}
			return jobResult;
		} else {
			AppLog.log(40000, this, profileName + " is NOT a valid profile");
		}
		displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
		return new JobResult();
	}

	private void restoreSelectedFolderWithVersionsMT(final BackupProfile selectedProfile,
			final File topLevelFolderForSelectedEntry, final File selectedFile, final RestoreResults results,
			final RestorePlugin selectedPlugin) {
		BusyOverlay.setBusy(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderWithVersions(selectedProfile, topLevelFolderForSelectedEntry, selectedFile,
						results, selectedPlugin);
				// The overlay is cleared only when restoreSelectedFolderWithVersions returns
				// normally. An unchecked exception leaves it showing.
				BusyOverlay.setBusy(theScene, false);
			}
		};
		new Thread(task).start();
	}

	protected void restoreSelectedPlugin(RestorePlugin selectedPlugin) {
		PluginRestoreResults results = null;
		// Type 4 uses the Exchange dialog; types 1 and 3 share the SQL dialog. Any other type
		// leaves results null, and the method returns without doing anything.
		if (selectedPlugin.getType() == 4) {
			results = invokeRestoreDlgForExchangePlugin(selectedPlugin);
		} else if (selectedPlugin.getType() == 1) {
			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
		} else if (selectedPlugin.getType() == 3) {
			results = invokeRestoreDlgForMSQLAndMySQL(selectedPlugin);
		}
		if ((results == null) || (!results.isSuccessful())) {
			return;
		}
		File selectedFile;
		if ((selectedFile = results.getStagingFolder()) == null) {
			displayError("Staging folder for plugin is null. Cannot continue");
			return;
		}
		BackupProfile selectedProfile = new BackupProfile(currentProfile.getName());
		RestoreResults params;
		(params = new RestoreResults()).setOriginalFolderPath(selectedFile.getAbsolutePath());
		params.setRecursive(true);
		params.setVersioningEnabled(selectedProfile.getVersionCount() > 0);
		// The restore is always recursive and does not move the restore folder. The staging folder
		// is both the original path and the target.
		params.setOptions((short) 2);
		params.setRestoreFolderChanged(false);
		if (results.getTimeSelector() != null) {
			// With no time selector, no go-back date is set, and the restore uses whatever
			// RestoreResults holds by default.
			params.setDateToGoBack(results.getTimeSelector().selectDate(selectedProfile.getFileTimestamp()));
		}
		File topLevelFolderForSelectedEntry = selectedPlugin.getTopLevelFolder();
		selectedProfile.getPlugins().add(selectedPlugin.getHolder());
		restoreSelectedFolderWithVersionsMT(selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params,
				selectedPlugin);
	}

	protected void runBlockDiff() {
		File selectedFile;
		if ((selectedFile = getSelectedFile()) == null)
			return;

		IncludedFileHolder tlFolder;
		if ((tlFolder = getSelectedTopLevelFolder()) == null)
			return;
		try {
			FXMLLoader loader;
			Parent root = (Parent) (loader = new FXMLLoader(getClass().getResource("BlockAnalyzerDialogFx.fxml")))
					.load();
			BlockAnalyzerDialogFxController theController;
			if (((theController = (BlockAnalyzerDialogFxController) loader.getController()) != null)
					&& (currentProfile != null)) {
				theController.setParams(selectedFile, new File(tlFolder.getPath()), currentProfile, tlFolder.getMode());
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle("Block Analyzer for: " + selectedFile.getName());
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to load Options dialog. " + e.getMessage());
		}
	}

	protected void runFileDiffReport() throws IOException {
		FileDiffView theView = new FileDiffView() {
			@Override
			public void onStatus(String statusMessage) {
				displayStatus(statusMessage);
			}

			@Override
			public void openReport(File reportFile) {
				SyncrifyClient.getInstance().openFile(reportFile);
			}

			@Override
			public String resolvePath(String path) {
				return new PathResolver().resolve(path);
			}

			@Override
			public int getLimit() {
				return 0;
			}

			@Override
			public String getFilter() {
				return selFilterFromServer;
			}

			@Override
			public boolean isAborted() {
				return theFileDiffReportController.isAborted();
			}
		};
		String topLevelFolderName = getSelectedTopLevelFolderPath();
		FileDiffRunner diffRunner;
		((diffRunner = new FileDiffRunner(currentProfile, getSelectedFile(), topLevelFolderName, theView,
				theFileDiffReportController.isSkipMatchedFiles()))).run();

	}

	@Override
	public void runFileDiffReportMT() {
		BusyOverlay.setBusy(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					if (!doesCurrentProfileExistOnServer()) {
						displayError(Messages.getInstance().getString("ERROR_NO_PROFILE_FILE_DIFF"));
					} else {
						runFileDiffReport();
					}
				} catch (IOException e) {
					displayError(Messages.getInstance().getString("ERROR_UNABLE_2RUN_FILE_DIFF", e.getMessage()));
				}
				// The overlay is cleared and the report dialog closed after both the error path
				// and the success path. An unchecked exception thrown by runFileDiffReport would
				// skip both.
				BusyOverlay.setBusy(theScene, false);
				theFileDiffReportController.close();
			}
		};
		new Thread(task).start();
	}

	private boolean saveProfile(boolean clearCachedData) {
		String inputErrorMessage;
		if ((inputErrorMessage = validateUserInput()) != null) {
			displayError(inputErrorMessage);
			return false;
		}
		deleteTopFoldersIfNecessary();
		controlsToMemory();
		currentProfile.setClearCachedData(clearCachedData);
		// Saving resets the last-run record (-1, 0) and clears the dirty flag, then refreshes
		// quota in the background.
		currentProfile.setLastRun(-1, 0L);
		currentProfile.setDirty(false);
		enableDisableSaveButton();
		// now fetch quota
		fetchQuotaMT();
		return true;
	}

	private int saveProfileIfNecessary(boolean force) {
		// A clean profile returns 0 without asking the user anything.
		if (currentProfile.isDirty()) {
			String msg = Messages.getInstance().getString("PROMPT_TO_SAVE_PROF");
			if (!askAQuestion(msg)) {
				return 1;
			}
			if (!saveProfile(false)) {
				return 2;
			}
		}
		return 0;
	}

	private FileTreeNodeFx searchANodeInList(List<FileTreeNodeFx> nodes, String filePath) {
		if (filePath == null) {
			return null;
		}
		File file;
		String name = (file = new File(filePath)).getName();
		for (int i = 0; i < nodes.size(); i++) {
			// Matches only the last path element against each node's display text, so two nodes
			// with the same name resolve to the first one in the list.
			if (nodes.get(i).toString().equals(name)) {
				return nodes.get(i);
			}
		}
		return null;
	}

	TypeAheadBuffer lastTreeWord = new TypeAheadBuffer();

	private void searchTreeNode(String word) {
		TreeItem selectedItem;
		if ((selectedItem = (TreeItem) trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}
		ObservableList<TreeItem<FileTreeNodeFx>> candidateList;
		// The search runs among the children of an expanded node, and among siblings otherwise. A
		// collapsed root has no siblings, so the search stops there.
		if (selectedItem.isExpanded()) {
			candidateList = selectedItem.getChildren();
		} else if (selectedItem.getParent() == null) {
			return;
		} else {
			candidateList = selectedItem.getParent().getChildren();
		}
		for (Iterator iterator = candidateList.iterator(); iterator.hasNext();) {
			final TreeItem oneCandidate;
			// The node text is lower-cased but the typed word is not, so the caller must pass the
			// word already in lower case.
			if (((FileTreeNodeFx) (oneCandidate = (TreeItem) iterator.next()).getValue()).getData().toLowerCase()
					.startsWith(word)) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						selectATreeNode(oneCandidate);
					}
				};
				// The tree must be changed on the FX thread. The task runs directly when already
				// on it and is queued otherwise, and only the first match is selected.
				if (Platform.isFxApplicationThread()) {
					task.run();
				} else {
					Platform.runLater(task);
				}
				return;
			}
		}
	}

	@FXML
	private Button btnSave;
	@FXML
	private ProgressBar pgbMain;
	@FXML
	private ProgressIndicator pgiMain;
	// Profile currently shown in the window.
	BackupProfile currentProfile;
	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;
	private Label lblQuota;

	protected void selectAndAddAFile() {
		FileChooser fc = new FileChooser();
		if (lastSelectedLocationWhenChosingFiles != null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			fc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		List<File> selectedFiles;
		// A cancelled chooser returns null and does nothing. The remembered location becomes the
		// parent of the first chosen file.
		if ((selectedFiles = fc.showOpenMultipleDialog(theScene.getWindow())) == null) {
		} else if (selectedFiles.size() > 0) {
			for (File file : selectedFiles) {
				addAFileFolderToProfile(file);
			}
			lastSelectedLocationWhenChosingFiles = selectedFiles.get(0).getParent();
			return;
		}
	}

	private void selectAndAddAFolder() {
		File selectedFile;
		DirectoryChooser dc = new DirectoryChooser();
		if (lastSelectedLocationWhenChosingFiles != null && !lastSelectedLocationWhenChosingFiles.isEmpty()) {
			dc.setInitialDirectory(new File(lastSelectedLocationWhenChosingFiles));
		}
		if ((selectedFile = dc.showDialog(theScene.getWindow())) != null) {
			addAFileFolderToProfile(selectedFile);
			// For folders the chosen folder itself is remembered, not its parent.
			lastSelectedLocationWhenChosingFiles = selectedFile.getAbsolutePath();
		}
	}

	private void selectATreeNode(TreeItem<FileTreeNodeFx> oneCandidate) {
		trvFiles.getSelectionModel().select(oneCandidate);
		trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
	}

	protected void selectParentNode() {
		TreeItem<FileTreeNodeFx> selectedNode;
		if ((selectedNode = (TreeItem) trvFiles.getSelectionModel().getSelectedItem()) != null
				&& selectedNode.getParent() != null) {
			trvFiles.getSelectionModel().select(selectedNode.getParent());
			trvFiles.scrollTo(trvFiles.getSelectionModel().getSelectedIndex());
		}
		// Moving to the parent clears the type-ahead text so the next keystrokes start a new
		// search.
		lastTreeWord.typedText = "";
	}

	private File logFileForLastRun;

	@Override
	public void setLogFile(File logFile) {
		logFileForLastRun = logFile;
	}

	private boolean loadingInProgress;

	private void setProfileDirty() {
		// Changes made while a profile is being loaded do not mark it dirty.
		if (loadingInProgress) {
			return;
		}
		if (currentProfile.isDirty()) {
			return;
		}
		currentProfile.setDirty(true);
		enableDisableSaveButton();
	}

	private void setProgressPercentage(double percent) {
		// Zero or a negative value hides both the bar and the indicator instead of showing an
		// empty bar. The value is passed to JavaFX as given, where 1.0 means full.
		if (percent <= 0) {
			pgbMain.setVisible(false);
			pgiMain.setVisible(false);
			return;
		}
		if (!pgbMain.visibleProperty().get()) {
			pgbMain.setVisible(true);
			pgiMain.setVisible(true);
		}
		pgbMain.setProgress(percent);
		pgiMain.setProgress(percent);
	}

	private void setQuotaValuesToControls(QuotaInfo holder) {
		if (holder != null) {
			// A limit of zero or less is shown as usage only, for example "1.2 GB", instead of
			// "used/limit".
			if (holder.quotaLimit <= 0) {
				lblQuota.setText(FileUtils.formatSize(holder.usedSpace));
			} else {
				lblQuota.setText(
						FileUtils.formatSize(holder.usedSpace) + "/" + FileUtils.formatSize(holder.quotaLimit));
			}
			// The server's selection filter is kept and later handed to the file-diff view through
			// getFilter.
			selFilterFromServer = holder.selectionFilter;
		} else {
			lblQuota.setText("");
		}
	}

	private Scene theScene;

	public void setTheScene(Scene scene) {
		theScene = scene;
	}

	private String selFilterFromServer;
	private FileDiffReportController theFileDiffReportController;
	private String lastSelectedLocationWhenChosingFiles;

}
