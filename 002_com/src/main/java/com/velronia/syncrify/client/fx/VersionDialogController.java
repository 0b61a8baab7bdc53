/*
 * Drives a dialog that lists the stored versions of one file and restores the chosen one, either
 * over the original or as a new file beside it. initialize sets up the table and a selection
 * listener. fetchVersionsMT must come before any restore: it records the file and viewer and loads
 * the versions on a worker thread. Selecting a row sets selectedVersion and the radio buttons.
 * Restore prompts on the UI thread, then a worker thread restores through the viewer; for an older
 * version it first asks the server to rebuild it and afterwards to clean up. Status and success
 * messages are sent back to the UI thread.
 */
package com.velronia.syncrify.client.fx;

import config.FileVersion;

import ui.BusyOverlay;

import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.VersionTableConstants;
import com.velronia.syncrify.client.VersionClient;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ServerClient;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import app.util.FileUtils2;

import com.velronia.logging.Logger2;

public class VersionDialogController implements Initializable {
	
	@FXML private Label lblPreviousVer;
    @FXML private Label lblFileName;
    @FXML private Label lblRestorationType;
    @FXML	private Label lblStatus;

    @FXML private Button btnRestore;
    @FXML private Button btnClose;

    @FXML private RadioButton rdbReplaceOriginal;
    @FXML private RadioButton rdbSaveToNew;

	@FXML private TableView<FileVersionRecord> grdVersions;
	
	/** The version selected by the user for restoration, -1 for the current version */
	int selectedVersion = -1;

	/**
	 * Backs the table; fillRecordsInGrid appends to it on the UI thread, and the table shows the
	 * new rows as they are added.
	 */
	private ObservableList<FileVersionRecord> gridData = FXCollections.observableArrayList();
    private File selectedFile;
    /**
     * Set by fetchVersionsMT and used by every restore and server call, so it must be set before
     * any of them runs.
     */
    private ClientFxOperations viewer;

	/**
	 * Asks the server to rebuild the selected older version of the file.
	 */
	private boolean askServerToRebuildFile() {
		return sendMessageToServer ("dn");
	}
	
	/**
	 * Asks the server to clean up after the selected version has been downloaded.
	 */
	private boolean cleanupFileOnServer () {
		return sendMessageToServer ("cleanup");
	}

	private void displaySuccessAndExit (final File theFile) {
		Runnable task = new Runnable() { @Override public void run() {
			BusyOverlay.showInfo(
					Messages.getInstance().getString("LBL_EMAIL_SUCCESS"), 
					Messages.getInstance().getFormatted("STS_RESTORED_SUCCESS", theFile.getName())
					);
			// The close handler ignores its event, so null is passed.
			handleCloseClicked(null); 
		} };
		
		// Lets the method be called from the restore worker thread or from the UI thread; the
		// dialog and the stage close must run on the UI thread.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}
	
	private void fetchVersions (ClientProfile profile, String topLevelFolder, File currentlySelectedFile) {
		new ServerClient();
		// The profile, top-level folder and file select which entry on the server the version list
		// is for; the server URL is also taken from the profile.
		VersionClient task = ServerClient.buildFileCheckCandidate(profile, topLevelFolder, currentlySelectedFile);
		task.setServerUrl(profile.getServerUrlForHost(-1));
		
		try {
			List<FileVersion> lst;
			// A null or empty list is handled as no versions, so the table stays empty.
			if ((lst = task.listVersions(true)) == null || lst.size()==0) {
				BusyOverlay.showError(
						Messages.getInstance().getString("LOG_ERROR"),
						Messages.getInstance().getString("VDLG_NO_VERSIONS")
						);
				updateStatus (Messages.getInstance().getString("VDLG_NO_VERSIONS"));
			} else {
				final List<FileVersion> versions = lst;
				// Table updates are posted to the UI thread because this method runs on the worker
				// started by fetchVersionsMT.
				Platform.runLater(new Runnable() { @Override public void run() {
					fillRecordsInGrid (versions);
					// Select the first record. This fires the selection listener, which
					// updates the radio buttons underneath. 
					grdVersions.getSelectionModel().select(0);
				} });
				updateStatus (Messages.getInstance().getFormatted("VDLG_AVAIL_VER_COUNT", lst.size()));
			}
		} catch (IOException ioe) {
			BusyOverlay.showError(
					Messages.getInstance().getString("LOG_ERROR"),
					Messages.getInstance().getFormatted("VDLG_UNABLE_TO_CONNECT", ioe.getMessage())
					);
			updateStatus (Messages.getInstance().getString("VDLG_UNABLE_TO_CONNECT_STB"));
		}
	}

	public void fetchVersionsMT (final ClientProfile profile, final String topLevelFolder, final File currentlySelectedFile, ClientFxOperations viewer) {
		this.viewer = viewer;
		this.selectedFile = currentlySelectedFile;
		this.lblFileName.setText(selectedFile.getName());
		this.rdbReplaceOriginal.setText(Messages.getInstance().getString("VDLG_REPLACE_ORIGINAL") + " (" + selectedFile.getName() + ")");

		// The worker waits 200 ms before showing the busy overlay, then clears it after
		// fetchVersions returns, whether or not versions were found.
		Runnable task = new Runnable() { @Override public void run() {
			FileUtils2.sleep(200);
			BusyOverlay.setBusy(btnClose.getScene(), true);
			
			fetchVersions(profile, topLevelFolder, currentlySelectedFile);

			BusyOverlay.setBusy(btnClose.getScene(), false);
		} };
		(new Thread(task)).start();
	}
	
	private void fillRecordsInGrid (final List<FileVersion> lst) {
		for (FileVersion oneRec:lst) {
			gridData.add(oneRec.toRecord());
		}		
	}
	
	private File getRestoredFileName (int selectedVersionNumber) {
		// The new file sits in the original's folder and is named by the version prefix for that
		// number followed by the original name.
		return new File (selectedFile.getParentFile(), FileVersion.versionPrefix(selectedVersionNumber) + selectedFile.getName());
	}

	@FXML protected void handleCloseClicked (ActionEvent event) {
		((Stage)lblStatus.getScene().getWindow()).close();		
	}
	
	/**
	 * This function is called whenever a row is selected in the grid. This code 
	 * enables or disables the radio buttons and updates their labels.
	 *  
	 * @param versionNum
	 */
	protected void handleGridRowSelection (String versionNum) {
		// The current version can only replace the file it already is, so saving to a new file is
		// disabled and selectedVersion goes back to -1.
		if (versionNum.equalsIgnoreCase(VersionTableConstants.CURRENT_LABEL)) {
			// enable only replace current version.
			rdbSaveToNew.setDisable(true);
			rdbSaveToNew.setText(Messages.getInstance().getString("VDLG_SAVE_TO_NEW_FILE"));			
			rdbReplaceOriginal.setSelected(true);
			selectedVersion = -1;
		} else {
			rdbSaveToNew.setDisable(false);
			// For an older version the number is parsed from the row text, with 0 as the fallback,
			// and saving to a new file becomes the default choice.
			selectedVersion = FileUtils2.parseVersionNumber(versionNum, 0);
			rdbSaveToNew.setText(Messages.getInstance().getString("VDLG_SAVE_TO_NEW_FILE") + " (" + getRestoredFileName(selectedVersion).getName() + ")");			
			rdbSaveToNew.setSelected(true);
		}		
	}
	
	@FXML	protected void handleRadioClicked (ActionEvent event) {
	}
	
	@FXML protected void handleRestoreClicked (ActionEvent event) {
		restoreFileMT();
	}
	
    public void initialize (URL location, ResourceBundle resources) {
		btnClose.setText(Messages.getInstance().getString("BTN_CLOSE"));
		btnRestore.setText(Messages.getInstance().getString("BTN_RESTORE"));

		lblPreviousVer.setText(Messages.getInstance().getString("VDLG_BANNER"));
		lblFileName.setText("");
		lblRestorationType.setText(Messages.getInstance().getString("VDLG_BORDER_TITLE"));
		lblStatus.setText("");
		rdbReplaceOriginal.setText(Messages.getInstance().getString("VDLG_REPLACE_ORIGINAL"));
		rdbSaveToNew.setText(Messages.getInstance().getString("VDLG_SAVE_TO_NEW_FILE"));

		btnRestore.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnClose.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		
		// Relies on the FXML table holding at least three columns, in the order version, last
		// modified date, size.
		TableColumn<FileVersionRecord, String> versionColumn = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(0);
		TableColumn<FileVersionRecord, String> lmdColumn = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(1);
		TableColumn<FileVersionRecord, String> fileSize = (TableColumn<FileVersionRecord, String>) grdVersions.getColumns().get(2);

		versionColumn.setText(VersionTableConstants.VERSION_HEADER);
		lmdColumn.setText(VersionTableConstants.LMD_HEADER);
		fileSize.setText(VersionTableConstants.SIZE_HEADER);

		// Each factory reads the named value from FileVersionRecord through its property method or
		// getter, for example getVersionNum for the first column.
		versionColumn.setCellValueFactory(new PropertyValueFactory<FileVersionRecord, String>("versionNum"));
		lmdColumn.setCellValueFactory(new PropertyValueFactory<FileVersionRecord, String>("lastModifiedDate"));
		fileSize.setCellValueFactory(new PropertyValueFactory<FileVersionRecord, String>("fileSize"));
		
		grdVersions.setItems(gridData);
		
		ToggleGroup grpRadio = new ToggleGroup();
		rdbReplaceOriginal.setToggleGroup(grpRadio);
		rdbSaveToNew.setToggleGroup(grpRadio);
		
	    grdVersions.getSelectionModel().selectedItemProperty().addListener(
	    	new ChangeListener<FileVersionRecord>() {
	    		public void changed (ObservableValue<? extends FileVersionRecord> observable, FileVersionRecord oldValue, FileVersionRecord recordSelected) {
	    			// A cleared selection arrives as null and is passed on as an empty string, so
	    			// handleGridRowSelection never receives null.
	    			if (recordSelected == null) {
	    				handleGridRowSelection ("");
	    			} else {
	    				handleGridRowSelection(recordSelected.getVersionNum());
	    			}
	    		} 
	    });
	}
	
	protected void restoreCurrentFile () {
		updateStatus(Messages.getInstance().getString("VDLG_RESTORING"));
		// The current version needs no server rebuild; the viewer restores the file directly.
		if (runRestoreRoutines(selectedFile)) {
			updateStatus("   ");
			displaySuccessAndExit (selectedFile);
		} else {
			updateStatus(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", selectedFile.getName(), ""));
		}
		// Cleared on both outcomes, since restoreFileMT showed the overlay before starting this
		// worker.
		BusyOverlay.setBusy(lblStatus.getScene(), false);
	}

	private void restoreFileMT () {
	
		// Computed on the UI thread before the worker starts, so the worker gets the name for the
		// version selected when Restore was clicked.
		final File newlyRebuildFile = (selectedVersion == -1) ? null : getRestoredFileName (selectedVersion);

		// Let us prompt the user if this is the current version
		if (selectedVersion == -1) {
			if (!BusyOverlay.askYesNo(lblStatus.getScene().getWindow(), null, null, Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE"))) {
				return;
			}
		} else if (rdbReplaceOriginal.isSelected() && selectedFile.exists()) {
			// Let us prompt the user if one is replacing the current version
			if (!BusyOverlay.askYesNo(lblStatus.getScene().getWindow(), null, null, Messages.getInstance().getString("VDLG_PROMPT_TO_REPLACE_OLDV"))) {
				return;
			}
		} else if (rdbSaveToNew.isSelected() && newlyRebuildFile.exists()) {
			// Let us prompt the user if the new file already exists
			if (!BusyOverlay.askYesNo(lblStatus.getScene().getWindow(), null, null, Messages.getInstance().getFormatted("VDLG_FILE_EXISTS", newlyRebuildFile.getName()))) {
				return;
			}
		}

		// We are here, let us do the task.
		BusyOverlay.setBusy(lblStatus.getScene(), true);
		// Reached only when no prompt was shown or the user answered yes. The network and file
		// work then runs on a new thread so the UI stays responsive.
		Runnable task = new Runnable() { @Override public void run() {
			if (selectedVersion == -1) {
				restoreCurrentFile ();
			} else {
				restoreOlderFile(newlyRebuildFile);
			}
		} };
		(new Thread(task)).start();
	}	
	
	protected void restoreOlderFile (File newlyRebuildFile) {
		updateStatus(Messages.getInstance().getString("VDLG_REBUILDING"));
		boolean success = false;
		// The steps must run in this order: the server rebuilds the version, the viewer downloads
		// it to the prefixed name, the server cleans up, and only then is the original replaced.
		if (askServerToRebuildFile()) {
			updateStatus(Messages.getInstance().getString("VDLG_DOWNLOADING"));
			
			if (runRestoreRoutines (newlyRebuildFile)) {
				cleanupFileOnServer();

				if (rdbReplaceOriginal.isSelected()) {
					// For replace-original, the downloaded copy takes the original's name once the
					// original is deleted.
					selectedFile.delete();
					newlyRebuildFile.renameTo(selectedFile);
				}
				success = true;
			}
		}
		
		updateStatus("   ");
		BusyOverlay.setBusy(lblStatus.getScene(), false);
		
		// On failure only the status is cleared; connection errors have already been reported by
		// sendMessageToServer.
		if (success) {
			displaySuccessAndExit (newlyRebuildFile);
		}		
	}

	// Hands a single file restore request to the viewer.
	private boolean runRestoreRoutines (File fileToRestore) {
		// The request always sets replaceOriginal, and fileToRestore names the target: either the
		// original file or the prefixed new name.
		SingleFileRestoreResults results  = new SingleFileRestoreResults();
		results.restoreRequested = true;	
		results.replaceOriginal = true;		
		return viewer.restoreOneFile (fileToRestore, results);
	}
	
	/**
	 * Prepares a VersionClient and sends a message to the server for the selected version.
	 * 
	 * @param messageType Either "dn", to rebuild an older version of the file, or "cleanup".
	 */
	private boolean sendMessageToServer (final String messageType) {
		new ServerClient();
		VersionClient task = ServerClient.buildFileCheckCandidate(
				this.viewer.getCurrentProfile(), 
				this.viewer.getSelectedTopLevelFolder().getPath(), 
				this.selectedFile
		);
		task.setServerUrl(viewer.getCurrentProfile().getServerUrlForHost(-1));
		
		try {
			// Any other message type falls through and returns false without contacting the
			// server.
			if (messageType.equals("dn")) {
				return task.download(selectedVersion);
			} else if (messageType.equals("cleanup")) {
				return task.cleanup(selectedVersion);
			}
		} catch (IOException ioe) {
			viewer.displayError(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_CONNECT_SHOW_ERROR", ioe.getMessage()));
			Logger2.log (Logger2.ERROR, this, "Unable to send request to rebuild older version of a file. Error: " + ioe.getMessage());
			updateStatus(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
		}
		return false;
	}
	
	/**
	 * Can be called from either the worker or the UI thread; off the UI thread the label update is
	 * posted with runLater.
	 */
	private void updateStatus (final String msg) {		
		Runnable task = new Runnable() { @Override public void run() {
			lblStatus.setText(msg);
		} };
		
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

}
