/*
 * Drives the JavaFX restore dialog for database plug-ins. setPlugin must be called after the FXML
 * is loaded. It fills the database box from the MySQL or SQL Server settings, selects the first
 * entry and fetches that database's older versions from the server on a new thread. The version
 * box is then filled on the FX thread. Picking another database fetches again, and the Restore and
 * Cancel buttons record okPressed and close the window. The caller then calls getResults, which
 * turns the chosen index into a FileVersion and sets the staging folder.
 */
package com.velronia.syncrify.client.plugin;

import config.FileVersion;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.VersionClient;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import com.velronia.syncrify.client.fx.ImageGallery;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class GenericPluginRestoreDlgFxController implements Initializable  {

	/**
	 * Holds the versions in the same order as cmbVersion, so an index in the box is an index in
	 * this list. It is only assigned on the FX thread, after a successful fetch.
	 */
	private List<FileVersion> availableVersionsList = null;
	@FXML private Button btnCancel;
	@FXML private Button btnRestore;

	@FXML private ComboBox<String> cmbDatabase;
	@FXML private ComboBox<String> cmbVersion;
	@FXML private Label lblDatabase;
	@FXML private Label lblVersion;
	
	/**
	 * A single instance is kept for the dialog's lifetime. The buttons set okPressed, and
	 * getResults fills in the rest.
	 */
	private RestoreResult results = new RestoreResult();
	private RestorePlugin thePlugin;
	private ClientProfile theProfile;


	private void closeWindow() {
		Stage s = (Stage)btnCancel.getScene().getWindow();
		s.close();
	}
	

	/**
	 * Fetches the older versions from the server
	 * @param databaseName the name of the database
	 */
	protected void fetchOlderVersions(String databaseName) {

		new ServerClient();
		BackupJob backupJobHolder= this.thePlugin.buildHolder();
		// The holder job is added to the profile built in setPlugin, and every fetch adds another
		// one.
		this.theProfile.getIncludedObjects().add(backupJobHolder);

		VersionClient versionClient = ServerClient.buildFileCheckCandidate(
				theProfile, backupJobHolder.getPath(), this.thePlugin.resolveDumpFile(databaseName));
		versionClient.setServerUrl(theProfile.getServerUrlForHost(-1));

		List<FileVersion> fetched = null;
		boolean connected = true;
		try{
			// The server call runs on the caller's thread: a background thread when started from
			// fetchOlderVersionsMT, but the FX thread when started from handleDatabaseChanged.
			fetched = versionClient.listVersions(true);
		}catch(IOException e){
			// On a connection error, the message is shown and reached is set to false. The UI step
			// then leaves availableVersionsList as it was.
			connected = false;
			ClientFXOuterShellController shellController = new ClientFXOuterShellController();
			shellController.displayError(Messages.getInstance().getFormatted("VDLG_UNABLE_TO_CONNECT", e.getMessage()));
		}
		final List<FileVersion> versions = fetched;
		final boolean reached = connected;

		Runnable lambda = new Runnable() {
			public void run() {
				// Only the versions of the database still selected are shown.
				if (!databaseName.equals(cmbDatabase.getSelectionModel().getSelectedItem())) {
					return;
				}
				// Clearing happens before the reached check, so a failed fetch leaves the version
				// box empty. handleRestoreClicked then refuses to proceed because no version is
				// selected.
				cmbVersion.getItems().clear();
				if (!reached) {
					return;
				}
				availableVersionsList = versions;

				if (availableVersionsList == null || availableVersionsList.size() == 0) {
					// With no older versions, one placeholder entry sits at index 0, and
					// getResults maps that to no selected version.
					cmbVersion.getItems().add(Messages.getInstance().getString("VDLG_CURRENT"));
					return;
				} else {
					for (int i = 0; i < availableVersionsList.size(); i++) {
						cmbVersion.getItems().add(availableVersionsList.get(i).getVersionLabel());
					}
				}
				if (cmbVersion.getItems().size() > 0) {
					// Preselecting the first entry gives handleRestoreClicked a version selection
					// even if the user never opens the box.
					cmbVersion.getSelectionModel().select(0);
				}
			}
		};

		// When already on the FX thread, as in handleDatabaseChanged, the update runs immediately
		// instead of being queued.
		if (Platform.isFxApplicationThread()) {
			lambda.run();
		} else {
			Platform.runLater(lambda);
		}
	}

	/**
	 * Returns the results holding the selected version and the staging folder
	 * @return a RestoreResult holding the selected version and the staging folder
	 */
	public RestoreResult getResults() {

		if (availableVersionsList == null || availableVersionsList.size() == 0) {
			// No older items
			results.setSelectedVersion(null);
		}

		// Only indexes above 0 pick a FileVersion. Index 0, whether the first listed version or
		// the placeholder, leaves selectedVersion unchanged, which is null unless an earlier call
		// set it. For example, choosing the second of three versions gives index 1 and
		// availableVersionsList.get(1).
		if (cmbVersion.getSelectionModel().getSelectedIndex() > 0) {
			results.setSelectedVersion(availableVersionsList.get(cmbVersion.getSelectionModel().getSelectedIndex()));
		}

		// The staging folder is the parent directory of the dump file the plugin resolves for the
		// selected database. It is set even after Cancel.
		results.setStagingFolder(this.thePlugin.resolveDumpFile(cmbDatabase.getSelectionModel().getSelectedItem()).getParentFile());

		if (this.thePlugin instanceof SqlServerPlugin) {
			// For SQL Server, the plugin is also given the dump file's name, and this is repeated
			// on every getResults call.
			String fileNameToRestore = this.thePlugin.resolveDumpFile(cmbDatabase.getSelectionModel().getSelectedItem()).getName();
			((SqlServerPlugin)thePlugin).setFileNameToRestore(fileNameToRestore);
		}

		return results;
	}


	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		results.setOkPressed(false);
		closeWindow();
	}


	@FXML
	protected void handleDatabaseChanged(ActionEvent event) {
		String databaseName;
		if (((databaseName = cmbDatabase.getSelectionModel().getSelectedItem())) != null) {
			fetchOlderVersions(databaseName);
		}
	}

	@FXML
	protected void handleRestoreClicked(ActionEvent event) {
		// If either box has no selection the method returns early, so the window stays open and
		// okPressed is unchanged.
		if (cmbDatabase.getSelectionModel().getSelectedIndex() == -1 || cmbVersion.getSelectionModel().getSelectedIndex() == -1) {
			return;
		}
		results.setOkPressed(true);
		closeWindow();
	}


	
	/* (non-Javadoc)
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		lblDatabase.setText(Messages.getInstance().getString("LBL_SQL_DATABASE"));
		lblVersion.setText(Messages.getInstance().getString("VDLG_VERSION"));
		btnRestore.setText(Messages.getInstance().getString("BTN_RESTORE"));
		btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));

		btnRestore.setGraphic(ImageGallery.createIV("/images/restore.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
	}


	/**
	 * Sets the plugin and the profile and fills the database drop-down
	 * @param selectedPlugin the selected plugin
	 * @param currentProfile the current profile 
	 */
	public void setPlugin(RestorePlugin selectedPlugin, ClientProfile currentProfile) {

		this.thePlugin = selectedPlugin;
		// Fetches use this new ClientProfile built from the current profile's name, so holder jobs
		// are added through it rather than through currentProfile.
		this.theProfile = new ClientProfile(currentProfile.getProfileName());

		// Only these two plug-in types supply database names. For any other plugin the box stays
		// empty and no fetch starts.
		if (this.thePlugin instanceof MySQLPlugin) {
			MySQLPlugin plugin = ((MySQLPlugin)this.thePlugin);
			cmbDatabase.getItems().addAll(plugin.getConfig().getDatabaseNameList());
		} else if (this.thePlugin instanceof SqlServerPlugin) {
			SqlServerPlugin plugin = ((SqlServerPlugin)this.thePlugin);
			cmbDatabase.getItems().addAll(plugin.getSettings().getDatabaseNames());
		}


		if (cmbDatabase.getItems().size() > 0) {
			cmbDatabase.getSelectionModel().select(0);

			// Start a thread to perform this action in the background
			fetchOlderVersionsMT();
		}
	}


	private void fetchOlderVersionsMT() {

		String databaseName;
		// The name is read here on the FX thread, before the worker starts, so the thread never
		// reads the combo box itself.
		if ((databaseName = cmbDatabase.getSelectionModel().getSelectedItem()) == null) {
			return;
		}

		Runnable lambda = new Runnable() {
			public void run() {
				fetchOlderVersions(databaseName);
			}
		};
		// setPlugin returns without waiting for the server; fetchOlderVersions posts its UI update
		// back with runLater.
		new Thread(lambda).start();
	}

}
