package com.velronia.syncrify.client.fx;

import com.velronia.crypto.FileUtils;
import app.sysutil.PathPair;
import logging.LogHandler;
import ui.BusyOverlay;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ProfileListener;
import com.velronia.syncrify.client.SyncrifyClient;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

public class ClientFXOuterShellController implements ProfileListener, ClientFxOperations {

    private boolean backupAborted;
    @FXML private Button btnBackup;
    @FXML private ToggleSwitch chkEnableEnc;
    @FXML private ComboBox<String> cmbDirection;
    private int currentlyRunningBackupIndex = -1;
    BackupProfile currentProfile;
    private Scene theScene;
    @FXML private TreeView<FileTreeNodeFx> trvFiles;
    @FXML private CustomPasswordField txtEncPass;
    @FXML private CustomPasswordField txtEncPass2;
    @FXML private CustomPasswordField txtPassword;
    @FXML CustomTextField txtServerUrl;
    @FXML private CustomTextField txtUserId;

	protected void specifyFilter() {
		TreeItem<FileTreeNodeFx> topLevelNode;
		if ((topLevelNode = getTreeItemForTopLevelNode()) == null)
			return;

		BackupFolder tlObj = ((FileTreeNodeFx)topLevelNode.getValue()).getTopLevelObject();

		TextInputDialog dlg = new TextInputDialog(tlObj.getSelectionFilter() == null ? "" : tlObj.getSelectionFilter());
		String question = Messages.getInstance().getString("PROMPT_SEL_FILTER");
		dlg.setTitle("Selection Filter");
		dlg.setHeaderText(null);
		dlg.setContentText(question);

		((Stage) dlg.getDialogPane().getScene().getWindow()).getIcons().add(ClientFX.getInstance().getAppIcon());
		Optional<String> result;
		if ((result = dlg.showAndWait()).isPresent()) {
			tlObj.setSelectionFilter(result.get());
			setProfileDirty();
		}
	}

	/**
	 * Starts a backup of the given profile. If the profile's lock file is older
	 * than 3 hours, it is assumed that the earlier instance was not properly
	 * exited. In such case, it displays a message to the user and asks for
	 * resolution. Only if the user indicates that it's okay to proceed is the
	 * lock file removed and the backup started.
	 */
	private void startBackup(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive, boolean threaded, BackupProfile theProfile) {
		File lockFile;
		if ((lockFile = theProfile.getLockFile()).exists()) {
			// 10800000 ms is 3 hours. A lock file newer than that is left alone here, and the lock
			// attempt in startBackupMT then fails and reports it.
			if (lockFile.lastModified() < (System.currentTimeMillis() - 10800000)) {
				String question = Messages.getInstance().getString("ERROR_LOCKED_PROF", FileUtils.formatTimestamp(lockFile.lastModified()));
				if (!askAQuestion(question)) {
					return;

				} else {
					lockFile.delete();
				}
			}
		}

		// The backup button doubles as the abort button while a run is active. The first press
		// switches to the second abort text and raises the flag; a further press only raises the
		// flag again.
		if (btnBackup.getText().equals(SyncrifyClient.abortButtonText)) {
			btnBackup.setText(SyncrifyClient.abortButtonText2);
			backupAborted = true;
			return;
		}

		if (btnBackup.getText().equals(SyncrifyClient.abortButtonText2)) {
			backupAborted = true;
			return;
		}

		// A positive result from the save step cancels the start. This check comes before the
		// abort flag is cleared, so a cancelled start leaves the flag unchanged.
		if (saveProfileIfNecessary(false) > 0)
			return; // abort

		backupAborted = false;

		if (!ensureAtLeastOneTopLevelFolderExists()) {
			return;
		}

		// Controls are disabled before the task is started so the user cannot edit the profile
		// while it runs on another thread.
		disableControlsDuringBackupRestore(false, true);

		Runnable task = new Runnable() {

			@Override
			public void run() {
				long startTime;
				startTime = System.currentTimeMillis();

				try {
					startBackupMT(selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive, theProfile);

				} catch (Throwable e) {
					LogHandler.log(40000, this, e.getMessage(), e);
				}

				// Only for directions other than the first entry, and only if the profile file
				// changed during this run.
				if (cmbDirection.getSelectionModel().getSelectedIndex() > 0 && BackupProfile.hasChangedSince(startTime, theProfile.getName())) {
					LogHandler.log(20000, this, "TODO: Have to check if reloading is required.");
				}
		    }
		};

		if (threaded) {
			// When threaded, this method returns at once and the backup finishes later on the new
			// thread.
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	private void startBackupForASelectedFolder() {
		TreeItem<FileTreeNodeFx> selectedNode;
		if ((selectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			displayError(Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
			return;

		} else {
			File selectedFile;
			if ((selectedFile = ((FileTreeNodeFx) selectedNode.getValue()).getTheFile()) == null) {
				displayError(Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
				return;
			}

			TreeItem<FileTreeNodeFx> topLevelNode = getTreeItemForTopLevelNode(selectedNode);
			File topLevelFolderForSelectedFolder = new File(((FileTreeNodeFx) topLevelNode.getValue()).getTopLevelObject().getPath());

			startBackup(selectedFile, topLevelFolderForSelectedFolder, true, true, currentProfile);
		}
	}

	protected void startBackupMT(File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive, BackupProfile theProfile) {
		BackupRunner runner = new BackupRunner(this);
		runner.setInteractive(true);

		if (!theProfile.isValid()) { // check for valid profile
			LogHandler.log(40000, this, theProfile.getName() + " is NOT a valid profile");
			// The -1 status is passed through the same completion path as other failures so the UI
			// resets the same way.
			backupCompleted(-1, 0, -1, 0, ""); // handle errors uniformly
			return;
		}

		// The argument is true only when both a single file or folder and its top-level folder
		// were given, which marks a partial backup.
		if (!theProfile.lock(selectedFileOrFolder != null && topLevelFolderForSelectedFolder != null)) {
			LogHandler.log(40000, this, "Unable to lock profile "+theProfile.getName());

			File lockFile;
			// A recent lock points to another running instance, so the user sees the lock path. An
			// older one is only logged, because startBackup already offered to remove it.
			if ((lockFile = theProfile.getLockFile()).lastModified() >= (System.currentTimeMillis() - 10800000)) {
				displayError(Messages.getInstance().getString("ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
				backupCompleted(-2, 0, -1, theProfile.getEmailFlag(), "");

			} else {
				LogHandler.log(40000, this, "Profile is locked. Cannot run another backup.");
				backupCompleted(-1, 0, -1, theProfile.getEmailFlag(), "");
			}
			return;

		} else {
			runner.runBackup(theProfile, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);

			// The lock is released only after runBackup returns normally. If runBackup throws,
			// this line is skipped.
			if (!theProfile.releaseLock()) { // always try to release
				LogHandler.log(40000, this, "Unable to release profile lock for: "+theProfile.getName());
			}
		}
	}

	private void takeActionAfterDeletingProfile(final boolean success) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!success) {
					String question = Messages.getInstance().getString("PROMPT_UNABLE_DEL_REMOTE_SERVER");
					// If removal on the remote server failed, the local profile is deleted only
					// after the user confirms.
					if (!askAQuestion(question)) {
						return;
					}
				}
				BackupProfile.deleteProfile(currentProfile.getName());
				fillAvailableProfiles();
				displayStatus("");
			}
		};
		// The profile list is a UI control, so the work must run on the FX thread; if called from
		// it, the work runs straight away to keep it in order.
		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Terminates the SyncrifyClient application.
	 */
	private void terminateSyncrifyClient() {
		System.exit(0);
	}

	/**
	 * This method is called to toggle state of a file or a folder
	 * between "to be backed up" and "not to be backed up" states.
	 */
	protected void toggleFileFolderIgnorance() {

		TreeItem<FileTreeNodeFx> theSelectedNode; // the selected file/folder which must be toggled
		if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}

		int currentIgnoranceState;
		if ((currentIgnoranceState = getIgnoranceState(theSelectedNode)) == IgnoranceState.NONE) {
			return; // noop
		}

		File selectedFile;
		if ((selectedFile = getSelectedFile()) == null) {
			return;
		}

		TreeItem<FileTreeNodeFx> topLevelNode;
		if ((topLevelNode = getTreeItemForTopLevelNode(theSelectedNode)) == null) {
			return;
		}

		BackupFolder iHolder;
		if ((iHolder = ((FileTreeNodeFx) topLevelNode.getValue()).getTopLevelObject()) == null) {
			LogHandler.log(40000, this, "IncludedFileHolder object is null for "+((FileTreeNodeFx) topLevelNode.getValue()).getData());
			return;
		}

		// A file or folder that is currently included becomes an exclusion tied to the id of its
		// top-level folder.
		if (currentIgnoranceState == IgnoranceState.FILE || currentIgnoranceState == IgnoranceState.FOLDER) {
			ExcludedFile eHolder = new ExcludedFile();
			eHolder.setPath(selectedFile.getAbsolutePath());
			eHolder.setFolderId(iHolder.getId());
			currentProfile.getExcludedFiles().add(eHolder);

			// discard sub-tree, if any
			theSelectedNode.getChildren().clear(); // remove children, if any
			((FileTreeNodeFx) theSelectedNode.getValue()).setfState(FileTreeNodeFx.FileState.FS_EXCLUDED);

		} else if (currentIgnoranceState == IgnoranceState.EXCLUDED || currentIgnoranceState == IgnoranceState.EXCLUDED_BY_ANCESTOR) {
			List<ExcludedFile> list;
			for (ExcludedFile eHolder : (list = currentProfile.getExcludedFiles())) {
				// Paths and folder ids are compared without case. Both must match, so the same
				// path under another top-level folder is not touched.
				if (eHolder.getPath().equalsIgnoreCase(selectedFile.getAbsolutePath())
				&& iHolder.getId().equalsIgnoreCase(eHolder.getFolderId())) {
					// Removing from the list inside the for-each loop is only safe because of the
					// break that follows at once.
					currentProfile.getExcludedFiles().remove(eHolder);

					// The dummy child gives the node an expand arrow again so its contents can be
					// loaded on demand.
					if (new File(eHolder.getPath()).isDirectory()) {
						// next step is to attempt to add dummy folder to the sub-tree
						addADummyNode(theSelectedNode); // add a dummy child to force it to explorable
					}

					((FileTreeNodeFx) theSelectedNode.getValue()).setfState(FileTreeNodeFx.FileState.FS_UNKNOWN);
					break;
				}
			}
		}

		// Refreshing the excluded list and marking the profile dirty also happen when nothing
		// matched, and then have no effect.
		fillExcludedFilesAndFolders();
		setProfileDirty();

		refreshFilesTree();
	}

	private String truncateStatusMessage(String original) {
		// Strings shorter than 64 characters, and null, are returned unchanged. Longer ones keep
		// 30 characters at each end: a 100-character message becomes 30 + "..." + 30 = 63
		// characters.
		if (original == null || original.length() < 64) {
			return original;

		} else {
			try {
				String first25 = original.substring(0, 30);
				String ending25 = original.substring(original.length() - 30);

				return first25 + "..." + ending25;

			} catch (Throwable ignore) {
				return original;
			}
		}
	}

	private void updateBackupButtonText() {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				if (cmbDirection.getSelectionModel().isSelected(0)) {
					btnBackup.setText(SyncrifyClient.backupButtonText);

				} else {
					btnBackup.setText(SyncrifyClient.backupDirectory);
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	private void updateControlsAfterRunningTest(final String error) {

		Runnable task = new Runnable() {

			@Override
			public void run() {
				if (error == null) {
					txtPassword.setRight(ImageGallery.createIV("/images/tick.gif"));
					txtUserId.setRight(ImageGallery.createIV("/images/tick.gif"));

				} else {
					txtPassword.setRight(ImageGallery.createIV("/images/cross.gif"));
					txtUserId.setRight(ImageGallery.createIV("/images/cross.gif"));
					BusyOverlay.showError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"), Messages.getInstance().getString("LBL_EMAIL_FAILURE"), error);
				}

				// The typed values are copied into the profile whether the test passed or failed.
				currentProfile.setServerUrl(txtServerUrl.getText());
				currentProfile.setUserId(txtUserId.getText());
				currentProfile.setPassword(txtPassword.getText());

				// This always clears the busy overlay, including after an error.
				BusyOverlay.setBusy(theScene, false);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int index) {
		currentlyRunningBackupIndex = index;
	}

	@Override
	public void updatePercentComplete(final int percentComplete) {

		Runnable task = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percentComplete);
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();

		} else {
			Platform.runLater(task);
		}
	}

	private void updatePercentCompleteMT(int percentComplete) {
		// Indexes -1 and -2 mean no per-folder split applies, so the runner's percentage is shown
		// as is; the same holds when the profile has no top-level folders, which also avoids
		// dividing by zero below.
		if (currentlyRunningBackupIndex == -1) {
			setProgressPercentage(percentComplete / 100.0);

		} else if (currentlyRunningBackupIndex == -2) {
			setProgressPercentage(percentComplete / 100.0);

		} else if (currentProfile.getTopLevelFolders().size() == 0) {
			setProgressPercentage(percentComplete / 100.0);

		} else {
			// Each top-level folder contributes an equal share of the overall progress;
			// the folders before the running one (0-based index) count as complete.
			int totalTopLevelObjects = currentProfile.getTopLevelFolders().size();

			// Worked example with 4 top-level folders: the third folder (index 2) at 50% gives
			// 50/4 + 2*100/4 = 12 + 50 = 62. Both terms use integer division, so small per-folder
			// steps can round to no visible change.
			percentComplete = percentComplete / totalTopLevelObjects
					+ currentlyRunningBackupIndex * 100 / totalTopLevelObjects;

			// A value of 100 or more, or a negative index giving a negative value, is dropped
			// rather than shown, so the bar only moves within 0..99 here.
			if (percentComplete >= 0 && percentComplete < 100) {
				setProgressPercentage(percentComplete / 100.0);
			}
		}
	}

	private boolean validateEncryptionPassword() {
		boolean b = false;
		// The result of the comparison is both stored and used as the condition.
		if (b = (txtEncPass.getText().equals(txtEncPass2.getText()))) {
			txtEncPass.setRight(ImageGallery.createIV("/images/tick.gif"));
			txtEncPass2.setRight(ImageGallery.createIV("/images/tick.gif"));
		} else {
			txtEncPass.setRight(ImageGallery.createIV("/images/cross.gif"));
			txtEncPass2.setRight(ImageGallery.createIV("/images/cross.gif"));		
		}

		return b;
	}

	private String validateUserInput() {
		try {
			String serverText;
			if ((serverText = txtServerUrl.getText()) == null || serverText.trim().isEmpty()) {
				return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
			} else {

				// Only the part before the first comma is checked. A comma at position 0 does not
				// count, so the whole text is then parsed as the URL.
				if (serverText.indexOf(',') > 0) {
					serverText = new PathPair(serverText, ",").getPart(0);
				}

				URL tempURL;
				if ((tempURL = new URL(serverText)).getHost() == null || tempURL.getHost().trim().length() == 0) {
					return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
				}

			}
		} catch (Throwable e) {
			return Messages.getInstance().getString("ERROR_INVALID_URL", e.getMessage());
		}

		if (txtUserId.getText() == null || txtUserId.getText().trim().length() == 0) {
			return Messages.getInstance().getString("ERROR_LOGIN_LEFT_BLANK");
		}

		// The password is not trimmed, so a password of only spaces is accepted, unlike the user
		// id.
		if (txtPassword.getText() == null || txtPassword.getText().length() == 0) {
			return Messages.getInstance().getString("ERROR_PWD_LEFT_BLANK");
		}

		if (chkEnableEnc.isSelected()) {
			String p1 = txtEncPass.getText();
			String p2 = txtEncPass2.getText();

			if (!p1.equals(p2)) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_NO_MATCH");

			}

			if (p1.trim().length() == 0) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_BLANK");

			}

			// The length limit is checked on the untrimmed text. Matching and non-blank are
			// checked before it.
			if (p1.length() > 16) {
				return Messages.getInstance().getString("ERROR_ENC_PWD_GT16");
			}
		}

		return null;
	}

	/**
	 * These are plain int codes rather than an enum; NONE means the node cannot be toggled.
	 */
	final static class IgnoranceState {
		public final static int FILE = 1;
		public final static int FOLDER = 2;
		public final static int EXCLUDED = 3;
		public final static int EXCLUDED_BY_ANCESTOR = 4;
		public final static int NONE = 5;
	}

	final class TypeAheadBuffer {
		private long lastKeyTime;

		private String typedText;

		private TypeAheadBuffer() {}

		final void appendChar(String oneChar) {
			// Keys typed more than 7000 ms apart start a new search string instead of extending
			// the old one.
			if (this.lastKeyTime < System.currentTimeMillis() - 7000) {
				this.typedText = ""; // flush
			}

			this.typedText += oneChar;
			this.lastKeyTime = System.currentTimeMillis();
		}
	}
}
