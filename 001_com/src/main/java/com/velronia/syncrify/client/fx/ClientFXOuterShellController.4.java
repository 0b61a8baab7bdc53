package com.velronia.syncrify.client.fx;

import logging.Logger;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.RemoteFileInfo;
import com.velronia.syncrify.client.ResourceResolver;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import app.build.AppConfig;
import com.velronia.crypto.FileUtils;
import ui.BusyOverlay;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {
	static final class IgnoranceState {
		public static final int FILE = 1;
		public static final int FOLDER = 2;
		public static final int EXCLUDED = 3;
		public static final int EXCLUDED_BY_ANCESTOR = 4;
		public static final int NONE = 5;
	}
	
	@FXML CustomTextField txtServerUrl;
	@FXML private CustomTextField txtUserId;
	@FXML private CustomPasswordField txtPassword;

	@FXML private Label txtNextRunCt;
	@FXML private Label txtLastRanCt;

	@FXML private Button btnSave;
	@FXML private Button btnBackup;

	@FXML private MenuItem mnuResetRWP;
	@FXML private TreeView<FileTreeNodeFx> trvFiles;

	@FXML private WebView wbFileDetails;
	@FXML private ToggleSwitch chkEnableEnc;
	@FXML private Label lblEncPass;
	@FXML private CustomPasswordField txtEncPass;
	@FXML private Label lblEncPass2;
	@FXML private CustomPasswordField txtEncPass2;

	private StatusBar stBar;
	private TreeItem<FileTreeNodeFx> rootNode;
	private Scene theScene;
	BackupProfile currentProfile;

	private List<BackupFolder> deletionCandidates = new ArrayList<BackupFolder>();
	TypeAheadBuffer lastTreeWord = new TypeAheadBuffer();

	/**
	 * Removes the selected top-level entry from the profile. If a deeper node is selected, the
	 * selection moves to its parent and nothing is deleted, so a second call is needed to delete.
	 */
	final void deleteSelectedTopLevelFolder() {
		TreeItem<FileTreeNodeFx> theSelectedNode;
		if ((theSelectedNode = trvFiles.getSelectionModel().getSelectedItem()) == null) {
			return;
		}
		// Only top-level nodes can be removed. Any other node type only moves the selection up one
		// level.
		if (theSelectedNode.getValue().getnType() != FileTreeNodeFx.TvNodeType.NT_TOP_LEVEL_FOLDER) {
			selectParentNode();
			return;
		}

		/*
		 * Step 1.1 - Handle Plugins
		 */
		if (theSelectedNode.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN) {
			// The tree node is removed and the profile marked dirty only when the plugin was
			// actually in the profile's list. This keeps the tree and the profile in step.
			if (currentProfile.getPlugins().remove(theSelectedNode.getValue().getThePlugin())) {
				rootNode.getChildren().remove(theSelectedNode);
				setProfileDirty();
			}
			return;
		}

		/*
		 * Step 1.2 - Handle top-level folders
		 */
		BackupFolder includedFile;
		// A top-level node with no folder object behind it is left untouched.
		if ((includedFile = theSelectedNode.getValue().getTopLevelObject()) == null) {
			return;
		}

		int promptAnswer;
		// Any positive answer removes the folder from the profile and the tree. Zero or a negative
		// answer cancels and changes nothing.
		if ((promptAnswer = promptForYesNoCancel(Messages.getInstance().getString("PROMPT_DELETE_FROM_SERVER"))) > 0) {
			if (currentProfile.getIncludedFolders().remove(includedFile)) {
				rootNode.getChildren().remove(theSelectedNode);
				setProfileDirty();
			}
		}

		// 1 means the folder should also be deleted from the server
		if (promptAnswer == 1) {
			// The server-side delete is only queued here. It runs later in
			// deleteTopFoldersIfNecessary, so removing the folder locally does not touch the
			// server yet.
			deletionCandidates.add(includedFile);
		}
	}

	/**
	 * Sends one remote delete per queued folder, using the profile's current server URL and
	 * credentials.
	 */
	private void deleteTopFoldersIfNecessary() {
		ServerClient cUtils;
		cUtils = new ServerClient();
		for (BackupFolder oneCandidate : deletionCandidates) {
			cUtils.deleteRemoteFiles(oneCandidate, currentProfile.getServerUrl(), currentProfile.getUserId(), currentProfile.getPassword(), currentProfile.getProfileName());
		}
		// The queue is cleared after every candidate has been sent. A second call therefore never
		// repeats a delete.
		deletionCandidates.clear();
	}

	/**
	 * Disables relevant controls while backup in progress so users don't screw
	 * something up accidentally.
	 * 
	 * @param idleing
	 *            If true, controls will be enabled. Otherwise disabled.
	 * @param backup
	 *            If true, this mode should be treated as backup/restore
	 */
	private void disableControlsDuringBackupRestore(final boolean idleing, final boolean backup) {
		// In backup mode the button stays enabled while busy so the user can abort. On return to
		// idle its normal text comes back.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				trvFiles.setEditable(idleing);
				txtServerUrl.setDisable(!idleing);
				txtUserId.setDisable(!idleing);
				txtPassword.setDisable(!idleing);
				btnBackup.setDisable(!idleing);
				if (backup && !idleing) {
					btnBackup.setText(SyncrifyClient.abortButtonText);
					btnBackup.setTooltip(new Tooltip(SyncrifyClient.abortTooltip));
					btnBackup.setDisable(false);
				} else if (backup && idleing) {
					updateBackupButtonText();
					btnBackup.setDisable(false);
				}
				setProgressBar(0.0);
				displayStatus(" ");
				BusyOverlay.setBusy(theScene, !idleing);
			}
		};

		// Controls may only be touched on the JavaFX thread. The task runs directly when already
		// there, otherwise it is queued with runLater.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Displays an error message in a dialog box
	 * 
	 * @param msg
	 *            The error message
	 */
	@Override
	public void displayError(final String msg) {
		BusyOverlay.showError(Messages.getInstance().getString("LOG_ERROR"), Messages.getInstance().getString("LOG_ERROR"), msg);
	}

	/**
	 * Loads the details of the given file node on a background thread and
	 * shows them in the file detail box
	 * 
	 * @param selectedNode
	 * @param topLevelFolderName
	 */
	private void displayFileInfo(final FileTreeNodeFx selectedNode, final String topLevelFolderName) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displayFileInfoMT(selectedNode, topLevelFolderName);
			}
		};
		// The detail lookup contacts the server and can block, so it runs on its own thread to
		// keep the UI responsive.
		Thread thread = new Thread(task);
		thread.start();

	}

	/**
	 * Does the work of {@link #displayFileInfo(FileTreeNodeFx, String)}; runs
	 * on a background thread
	 * 
	 * @param selectedNode
	 * @param topLevelFolderName
	 */
	private void displayFileInfoMT(FileTreeNodeFx selectedNode, String topLevelFolderName) {
		RemoteFileInfo fileInfo;
		// A null node leaves the details view as it was.
		if (selectedNode == null) {
			return;
		}
		/*
		 * Step 1: Load the template
		 */
		InputStream input;
		// If the template is missing, the error is logged and the view is not updated.
		if ((input = getClass().getResourceAsStream("FileInfoTemplate.htm")) == null) {
			Logger.error(40000, this, "Unable to read FileInfoTemplate.htm from JAR");
			return;
		}
		String template;
		template = FileUtils.readAll(input);

		/*
		 * Step 2: Collect values to be plugged into the template
		 */
		File localFile;
		localFile = selectedNode.getTheFile();
		/*
		 * Date comparison padding in milliseconds
		 */
		int fileDatePaddingInMilliseconds;
		// A local time within this many milliseconds of the server time still counts as a match.
		// With the default of 4000, a 3999 ms difference matches but a 4000 ms difference does
		// not.
		fileDatePaddingInMilliseconds = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));
		ServerClient cUtils;
		cUtils = new ServerClient();
		String matchStatus;
		// Starts as "matched". It stays that way only when the file exists on both ends with equal
		// size and close enough times.
		matchStatus = Messages.getInstance().getString("FDS_MATCHED");
		fileInfo = null;

		/*
		 * Step 2: Determine file matching status
		 */
		String relativePath;
		relativePath = BackupProfile.relativePathFor(currentProfile.getIncludedFolders(), topLevelFolderName, selectedNode.getTheFile());
		try {
			fileInfo = cUtils.fetchFileInfo(currentProfile.getSyncBoxId(-1), currentProfile.getProfileName(), currentProfile.getUserId(), currentProfile.getPassword(), currentProfile.getEncryptionPassword(), relativePath);
			// A null result means the server has no such file. A result marked unreachable means
			// the server could not be contacted.
			if (fileInfo == null) {
				matchStatus = "<span class='blueT'>" + Messages.getInstance().getString("STS_NOT_ON_SERVER") + "</span>";
			} else if (fileInfo.isUnreachable()) {
				matchStatus = "<span class='greyT'>" + Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT") + "</span>";
			} else if (localFile.exists()) {
				boolean timeMatched = Math.abs(localFile.lastModified() - fileInfo.getModifiedTime()) < fileDatePaddingInMilliseconds;
				if (fileInfo.getSize() != localFile.length() || !timeMatched) {
					matchStatus = "<span class='redT'>" + Messages.getInstance().getString("STS_DOES_NOT_MATCH") + "</span>";
				}
			} else {
				matchStatus = "<span class='greenT'>" + Messages.getInstance().getString("STS_NOT_ON_CLIENT") + "</span>";
			}
		} catch (IOException e) {
			Logger.error(40000, this, "Unable to fetch file info. " + e.getMessage());
		}

		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();

		/*
		 * Step 3: Determine Accessibility
		 */

		if (SyncrifyClient.getInstance().isSchedulerInstalled(1)) {
			String error;
			if ((error = cUtils.checkFileAccess(localFile)) == null) {
				keywords.put("accessError", "");
			} else {
				keywords.put("accessError", "<div class=\"bordered\">" + error + "</div>");
			}
		} else {
			keywords.put("accessError", "");
		}

		// By the time this method finishes, the selected node may have changed
		if (trvFiles.getSelectionModel().getSelectedItem() == null || trvFiles.getSelectionModel().getSelectedItem().getValue() == selectedNode) {
			keywords.put("FileStatus", matchStatus);
			keywords.put("lblFileName", Messages.getInstance().getString("FDR_FILE_NAME"));
			keywords.put("lblFileSizeC", Messages.getInstance().getString("FDR_FILE_SIZE"));
			keywords.put("lblFileSizeS", Messages.getInstance().getString("FDR_FILE_SIZE"));
			keywords.put("lblFileDateC", Messages.getInstance().getString("FDR_FILE_DATE"));
			keywords.put("lblFileDateS", Messages.getInstance().getString("FDR_FILE_DATE"));
			keywords.put("lblFileName", Messages.getInstance().getString("FDR_FILE_NAME"));
			keywords.put("txtFileName", localFile.getName());
		} else {
			return;
		}
		if (localFile.exists()) {
			keywords.put("txtFileSizeC", FileUtils.formatSize(localFile.length()) + " (" + localFile.length() + ")");
			keywords.put("txtFileDateC", FileUtils.formatDate(localFile.lastModified()));
		} else {
			keywords.put("txtFileSizeC", "N/A");
			keywords.put("txtFileDateC", "N/A");
		}

		// Server columns show N/A both when the file is absent and when the server is unreachable.
		if (fileInfo == null || fileInfo.isUnreachable()) {
			keywords.put("txtFileSizeS", "N/A");
			keywords.put("txtFileDateS", "N/A");
		} else {
			keywords.put("txtFileSizeS", FileUtils.formatSize(fileInfo.getSize()) + " (" + fileInfo.getSize() + ")");
			keywords.put("txtFileDateS", FileUtils.formatDate(fileInfo.getModifiedTime()));
		}

		/*
		 * Step 4: Prepare fields & print and we are done
		 */
		String finalData;
		finalData = FileUtils.fillTemplate(template, keywords, "##");
		displayHtmlContentsInFileDetails(finalData);

	}

	/**
	 * Displays the analysis in files window when a folder is selected.
	 * 
	 * @param resultCount
	 * @param folderName
	 */
	private void displayFolderInfo(final FolderCountHolder resultCount, final String folderName) {
		FolderCountHolder fcHolder;
		// A null holder clears the details view.
		if ((fcHolder = resultCount) == null) {
			displayHtmlContentsInFileDetails("");
			return;
		}

		/*
		 * Step 1: Load the template Lots of code is reused here, just changing
		 * template.
		 */
		InputStream input;
		if ((input = getClass().getResourceAsStream("DirInfoTemplate.htm")) == null) {
			Logger.error(40000, this, "Unable to read DirInfoTemplate.htm from JAR");
			return;
		}
		String template;
		template = FileUtils.readAll(input);

		/*
		 * Step 2: Collect values to be plugged in
		 */
		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();

		keywords.put("FolderName", folderName);
		keywords.put("lblFoundOnClient", Messages.getInstance().getString("FDR_NEW_ON_CLIENT"));
		keywords.put("lblFoundOnServer", Messages.getInstance().getString("FDR_NEW_ON_SERVER"));
		keywords.put("lblModified", Messages.getInstance().getString("FDR_NUM_MODIFIED_ON_CLIENT"));
		keywords.put("lblMatchCount", Messages.getInstance().getString("FDR_MATCHES_ON_BOTH_ENDS"));
		keywords.put("lblTotalFiles", Messages.getInstance().getString("FDR_TOTAL_FILES"));

		// When counts are unavailable, every comparison figure shows N/A. The total is still
		// shown.
		if (fcHolder.unavailable) {
			keywords.put("txtFoundOnClient", "N/A");
			keywords.put("txtFoundOnServer", "N/A");
			keywords.put("txtModified", "N/A");
			keywords.put("txtMatchCount", "N/A");
		} else {
			keywords.put("txtFoundOnClient", "" + fcHolder.foundOnClient);
			keywords.put("txtFoundOnServer", "" + fcHolder.foundOnServer);
			keywords.put("txtModified", "" + fcHolder.modified);
			// Matches are the files left over after the other three groups. For example, a total
			// of 100 with 5 new on the server, 3 modified and 2 new on the client gives 90.
			keywords.put("txtMatchCount", "" + (fcHolder.totalFiles - (fcHolder.foundOnServer + fcHolder.modified + fcHolder.foundOnClient)));
		}

		keywords.put("txtTotalFiles", "" + fcHolder.totalFiles);

		keywords.put("accessError", "");

		String finalData;
		finalData = FileUtils.fillTemplate(template, keywords, "##");

		displayHtmlContentsInFileDetails(finalData);

	}

	private void displayHtmlContentsInFileDetails(final String finalData) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				WebEngine engine;
				engine = wbFileDetails.getEngine();
				engine.loadContent(finalData);

			}
		};

		// Same thread rule as elsewhere: the WebView engine must be used on the JavaFX thread.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}


	}

	/**
	 * Displays specified message in information dialog box
	 * 
	 * @param message
	 *            The text to display
	 */
	@Override
	public void displayInfoMessage(String message) {
		BusyOverlay.showInfo("", message);
	}

	private void displayInitialComment() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displayInitialCommentMT();
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	
	private void displayInitialCommentMT() {
		FXMLLoader loader;
		Parent root;

		try {
			loader = new FXMLLoader(getClass().getResource("SimpleWebView.fxml"));
			root = (Parent) loader.load();
			SimpleWebViewController theController;
			theController = loader.getController();
			// If the controller or the profile is missing, the window still opens, but no HTML is
			// set.
			if (theController != null && currentProfile != null) {
				String html = "/resources/InitialComment.htm";
				html = new ResourceResolver().resolveResource(html);
				InputStream stream;
				URL resource = getClass().getResource(html);
				stream = resource.openStream();
				html = FileUtils.readAll(stream);
				theController.setHtml(html);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			aStage.setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE"));
			aStage.getIcons().add(new Image("/images/logo32.png"));
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			// Owned by the main window and application-modal. showAndWait blocks until it is
			// closed.
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
		} catch (final Throwable e) {
			Logger.error(40000, this, "Unable to load Initial comment. " + e.getMessage());
		}
	}

	private void displayPluginInfo(RestorePlugin thePlugin) {
		/*
		 * When a plugin is highlighted, it contains a pre-formatted html. All
		 * we need to do is to show it.
		 */
		String finalData;
		// Plugins provide ready-made HTML. A null value clears the view.
		if ((finalData = thePlugin.getInfoHtml()) == null) {
			displayHtmlContentsInFileDetails("");
		} else {
			displayHtmlContentsInFileDetails(finalData);
		}
	}

	private void displayProfileInfo() {
		// A missing or invalid profile clears the view instead of filling the template.
		if (currentProfile == null || currentProfile.isValid() == false) {
			displayHtmlContentsInFileDetails("");
			return;
		}
		InputStream input;
		if ((input = getClass().getResourceAsStream("ProfileInfoTemplate.htm")) == null) {
			Logger.error(40000, this, "Unable to read ProfileInfoTemplate.htm from JAR");
			return;
		}
		String template;
		template = FileUtils.readAll(input);

		Hashtable<String, String> keywords;
		keywords = new Hashtable<String, String>();
		keywords.put("lblProfileName", Messages.getInstance().getString("LBL_NEW_PROFILE_NAME"));
		keywords.put("txtProfileName", currentProfile.getProfileName());

		keywords.put("lblScheduler", Messages.getInstance().getString("TAB_SCHEDULER"));
		keywords.put("lblLastRan", Messages.getInstance().getString("LBL_LAST_RAN"));
		keywords.put("lblNextRun", Messages.getInstance().getString("LBL_NEXT_RUN"));
		long nextRunAt;

		// Special values near Long.MIN_VALUE mark why there is no next run
		if ((nextRunAt = currentProfile.getNextRunIn(0L)) == -9223372036854775707L) {
			keywords.put("txtNextRun", "N/A");
			txtNextRunCt.setText("N/A");
		} else if (nextRunAt == -9223372036854775705L) {
			keywords.put("txtNextRun", Messages.getInstance().getString("LOG_ERROR"));
			txtNextRunCt.setText(Messages.getInstance().getString("LOG_ERROR"));
		} else if (nextRunAt == -9223372036854775706L) {
			keywords.put("txtNextRun", "N/A");
			txtNextRunCt.setText("N/A");
		} else {
			// For example, an offset of 60000 shows a time one minute from now.
			long answer = System.currentTimeMillis() + nextRunAt;
			keywords.put("txtNextRun", FileUtils.formatDate(answer));
			txtNextRunCt.setText(FileUtils.formatDate(answer));
		}
		// Types 1 and 2 are daily and interval. Every other value is shown as disabled.
		if (currentProfile.getScheduleType() == 1) {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_DAILY"));
		} else if (currentProfile.getScheduleType() == 2) {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_INTERVAL"));
		} else {
			keywords.put("txtScheduler", Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
		}

		// A last-run time of zero or less shows "Unknown".
		txtLastRanCt.setText(currentProfile.getLastRunTime() > 0L ? FileUtils.formatDate(currentProfile.getLastRunTime()) : "Unknown");
		keywords.put("txtLastRan", txtLastRanCt.getText());

		keywords.put("accessError", "");
		// The reset menu item is enabled only when the profile's RWP state is 1.
		mnuResetRWP.setDisable(currentProfile.getRwpState() != 1);

		String finalData;
		finalData = FileUtils.fillTemplate(template, keywords, "##");

		displayHtmlContentsInFileDetails(finalData);

	}

	/**
	 * Displays specified message at the very bottom of the display.
	 * 
	 * @param message
	 *            The text to display
	 */
	@Override
	public void displayStatus(final String message) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				stBar.setText(truncateStatusMessage(message));
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	protected boolean doesCurrentProfileExistOnServer() {
		ServerClient wsc;
		wsc = new ServerClient();
		// Only a result of exactly 1 counts as existing. Every other result gives false.
		if (wsc.profileExistsOnServer(currentProfile.getProfileName(), currentProfile.getSyncBoxId(-1), currentProfile.getUserId(), currentProfile.getPassword()) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the encryption option to enable or disable encryption passwords
	 */
	private void enableDisableEncFields() {
		// The two password fields and their labels are enabled together, following the encryption
		// toggle.
		txtEncPass.setDisable(!chkEnableEnc.isSelected());
		txtEncPass2.setDisable(!chkEnableEnc.isSelected());
		lblEncPass.setDisable(!chkEnableEnc.isSelected());
		lblEncPass2.setDisable(!chkEnableEnc.isSelected());
	}

	private void enableDisableSaveButton() {
		boolean saveDisabled = !(currentProfile.isSaveNeeded());
		btnSave.setDisable(false);
		if (saveDisabled) {
			btnSave.setGraphic(ImageGallery.createIV("/images/Save32d.png"));
		} else {
			btnSave.setGraphic(ImageGallery.createIV("/images/Save32.png"));
		}
		// The icon and the final disabled state both follow isSaveNeeded: the button is disabled
		// when there is nothing to save.
		btnSave.setDisable(saveDisabled);
	}

	private void enableDragDrop() {
		trvFiles.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				/*
				 * data dragged over target_Tree_View accepted
				 */
				DragEvent event2;
				event2 = (DragEvent) event;
				Dragboard db2;
				db2 = event2.getDragboard();
				// Only drags that carry files are accepted, and only as a copy. Other drags are
				// consumed without being accepted.
				if (db2.hasFiles()) {
					event2.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});
		/* data dropped */
		trvFiles.setOnDragDropped(new ClientFXOuterShellController$31( this));
		trvFiles.setOnKeyReleased(new ClientFXOuterShellController$32(this));
		trvFiles.setOnKeyTyped(new ClientFXOuterShellController$33(this));

	}

	private boolean ensureAtLeastOneTopLevelFolderExists() {
		// A missing root or an empty tree offers help and returns false. Callers should not go on
		// when this returns false.
		if (rootNode == null || rootNode.getChildren().size() == 0) {
			String message;
			message = Messages.getInstance().getString("PROMPT_HELP_4_CLIENT");
			if (askAQuestion(message)) {
				openWebBrowser(AppConfig.getInstance().getServerUrl() + "SyncrifyClient.htm#ClientScreenShot");
			}
			return false;
		}
		return true;
	}

	protected void expandSelectedNode() {
		TreeItem<FileTreeNodeFx> selectedItem;
		selectedItem = trvFiles.getSelectionModel().getSelectedItem();
		// Expects a selected node; with no selection, getSelectedItem returns null.
		selectedItem.setExpanded(true);
		// Resets the type-ahead text so the next keystroke starts a new search.
		lastTreeWord.typedText = "";
	}


	protected void explore() {
		File selectedFile;

		if ((selectedFile = getSelectedFile()) == null) {
			return;
		}

		// For a file, its containing folder is opened instead of the file itself.
		if (selectedFile.isFile()) { // i.e. if it is not a directory
			selectedFile = selectedFile.getParentFile();
		}

		try {
			Desktop.getDesktop().open(selectedFile);

		} catch (IOException e) {
			this.displayError(e.getMessage());
		}
	}

}
