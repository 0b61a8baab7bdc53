/*
 * Edits the connection settings of a SqlServerPlugin in a JavaFX dialog. When FXML loads the
 * dialog it calls initialize, which fills in the labels, images and defaults. setPlugin then loads
 * any saved settings over those defaults. Each key release, checkbox click and change to the
 * checked databases runs checkIfReady, which enables Test and OK only when host, port, login,
 * password, a friendly name and at least one database are present. Fetching database names and
 * testing connections run on new threads, and their UI updates go back through Platform.runLater.
 * OK copies the form into the plugin's settings and sets the flag that isProceed reports, then
 * closes the window.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;
import ui.BusyOverlay;
import app.util.FileUtils2;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

public class SQLServerDlgFxController implements Initializable {

	@FXML private Button btnBrowse;
	@FXML private Button btnCancel;
	@FXML private Button btnOkay;
	@FXML private Button btnPullDbNames;
	@FXML private Button btnTest;

	@FXML private CheckBox chkAutoRestore;
	@FXML private CheckBox chkRetainWorkFiles;

	@FXML private CheckComboBox<String> cmbDatabase;


	/**
	 * Set to true only after a successful fetch. Together with an empty combo, it controls whether
	 * a focus change fetches the names automatically.
	 */
	private boolean dbNamesPulled = false;
	@FXML private Label lblDatabase;
	@FXML private Label lblFriendlyName;
	@FXML private Label lblHeader;
	@FXML private Label lblHost;
	@FXML private Label lblInstanceName;
	@FXML private Label lblLogin;

	@FXML private Label lblPort;

	@FXML private Label lblPwd;
	@FXML private Label lblTempFilePath;
	/**
	 * Stays false unless OK is clicked, so a caller reading isProceed after the window closes can
	 * tell OK from Cancel or a plain close.
	 */
	private boolean proceed;

	/**
	 * Comes from the plugin in setPlugin, or from setServerUrl, and is passed to every fetch and
	 * connection test.
	 */
	private String serverUrl;

	private SqlServerPlugin thePlugin;

	@FXML private TextField txtFriendlyName;

	@FXML private TextField txtHost;
	@FXML private TextField txtInstanceName;

	@FXML private CustomTextField txtLogin;

	@FXML private TextField txtPort;
	@FXML private CustomPasswordField txtPwd;
	@FXML private TextField txtTempFilePath;

	@FXML
	protected void checkBoxClicked(ActionEvent event) {
		checkIfReady();
	}

	/**
	 * Validates silently so that typing never nudges a field or moves focus. The database count
	 * and friendly name are checked only when host, port, login and password have passed.
	 */
	private void checkIfReady() {
		boolean ready;
		if(ready = validateInput(true)){//verify that host, port, login and password are valid/not empty
			ready = cmbDatabase.getCheckModel().getCheckedIndices().size() > 0 && txtFriendlyName.getText().length() > 0;
		}
		btnTest.setDisable(!ready);
		btnOkay.setDisable(!ready);
	}

	private void closeWindow() {
		// The window is reached through the Test button's scene, and the cast assumes the dialog
		// is shown in a Stage.
		final Node n = btnTest;
		final Scene theScene = n.getScene();
		final Window theStage = theScene.getWindow();
		final Stage stage = (Stage) theStage;
		stage.close();
    }

    /**
     * Returns the absolute path of "$DBNAME.bak" inside an MSSQLServer folder under the client
     * config folder. The $DBNAME token is kept literally in the returned path.
     */
    private String createDefaultStoragePath() {

    	// Create the MSSQLServer folder if it doesn't exist yet
    	File parentDir = new File(ClientEnvironment.getInstance().getConfigFolder(), "MSSQLServer");
    	if(!parentDir.exists()) {
    		parentDir.mkdirs();
    	}

    	// Default backup file inside that folder
    	File file = new File(parentDir, "$DBNAME.bak");
    	return file.getAbsolutePath();
	}

	/**
	 * Joins the checked names into one CSV string, the same form that setDatabaseName stores and
	 * selectValuesInDatabaseCombo reads back.
	 */
	private String getSelectedDbNamesAsCSV(){
		ObservableList<String> theModel = cmbDatabase.getCheckModel().getCheckedItems();
		return FileUtils2.toCsv(theModel);
	}

	@FXML
	protected void handleBrowseClicked(ActionEvent event) {
	}

	@FXML
	protected void handleCancelClicked(ActionEvent event) {
		closeWindow();
	}

	@FXML
	protected void handleKeyRelease(KeyEvent event) {
		checkIfReady();
	}

	@FXML
	protected void handleOkayClicked(ActionEvent event) {
		thePlugin.getSettings().setFriendlyName(txtFriendlyName.getText());
		thePlugin.getSettings().setHost(txtHost.getText());
		// OK can be enabled only after validateInput has passed the port through
		// FileUtils2.isNumeric, which is what this parse relies on.
		thePlugin.getSettings().setPort(Integer.parseInt(txtPort.getText()));
		thePlugin.getSettings().setAutoRestore(chkAutoRestore.isSelected());
		thePlugin.getSettings().setDatabaseName(getSelectedDbNamesAsCSV());
		thePlugin.getSettings().setTempFilePath(txtTempFilePath.getText());
		thePlugin.getSettings().setInstanceName(txtInstanceName.getText());
		thePlugin.getSettings().setPassword(txtPwd.getText());
		thePlugin.getSettings().setRetainWorkFiles(chkRetainWorkFiles.isSelected());
		thePlugin.getSettings().setUserId(txtLogin.getText());
		// Set before closing so the caller sees true once the window is gone.
		proceed = true;
		closeWindow();
	}


	@FXML
	public void handlePullDbNamesClicked(ActionEvent event) {
		// Non-silent validation nudges and focuses the first invalid field and stops the fetch
		// there.
		if(!validateInput(false)){// This validates the host, port, login and password
			return;
		}

		// The server call runs off the FX thread so the dialog stays responsive while it waits.
		Runnable task = new Runnable() {
	        @Override
			public void run() {
	        	handlePullDbNamesMT();
	        }
	    };

	    // Run the task in a background thread
	    Thread backgroundThread = new Thread(task);
	    backgroundThread.start();
	}

	/**
	 * Runs on the worker thread and builds a fresh SqlServerPlugin from the current form values,
	 * not from the saved settings. A null answer shows crosses; otherwise the combo is refilled
	 * and the saved names are checked again.
	 */
	private void handlePullDbNamesMT(){
		SqlServerPlugin p = new SqlServerPlugin();
		List<String> answer;
		if((answer = p.getDatabaseNames(serverUrl, txtHost.getText(), Integer.parseInt(txtPort.getText()), txtInstanceName.getText(), txtLogin.getText(), txtPwd.getText())) == null) {
			markSuccessFailure(false);
		} else {
			// If there's any item already selected, make sure it's included in the populated list
			String previouslySelectedValue = "";
			// When the plugin has no settings, the previous value stays "" and nothing is
			// rechecked.
			if(thePlugin.getSettings() != null) {
				previouslySelectedValue = thePlugin.getSettings().getDatabaseName();
			}


			// Saved names are checked again, and any name the server did not list is added so it
			// is not lost.
			selectValuesInDatabaseCombo(answer, previouslySelectedValue);

			// The combo update may only be queued through runLater at this point. The
			// checked-indices listener reruns checkIfReady when that update is applied.
			checkIfReady();
			markSuccessFailure(true);
			// Stays false after a failed fetch, so the next focus change tries the fetch again.
			dbNamesPulled = true;
		}
	}

	@FXML
	protected void handleTestClicked(ActionEvent event) {

		// Tests run on a new thread because each checked database is a separate server call.
		Runnable task = new Runnable() {
	        @Override
			public void run() {
	        	testConnections();
	        }
	    };

	    // Run the task in a background thread
	    Thread backgroundThread = new Thread(task);
	    backgroundThread.start();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		lblHeader.setText(Messages.getInstance().getString("LBL_CONNECTION_PARAMS"));
		lblDatabase.setText(Messages.getInstance().getString("LBL_SQL_DATABASE"));
		lblFriendlyName.setText(Messages.getInstance().getString("LBL_FRIENDLY_NAME"));
		lblHost.setText(Messages.getInstance().getString("LBL_SQL_HOST"));
		lblInstanceName.setText(Messages.getInstance().getString("LBL_SQL_INSTANCE_NAME"));
		lblLogin.setText(Messages.getInstance().getString("LBL_SQL_LOGIN"));
		lblPort.setText(Messages.getInstance().getString("LBL_SQL_PORT"));
		lblPwd.setText(Messages.getInstance().getString("LBL_SQL_PASSWORD"));
		lblTempFilePath.setText(Messages.getInstance().getString("LBL_TEMP_FILE_PATH"));
		chkAutoRestore.setText(Messages.getInstance().getString("LBL_AUTO_RESTORE"));
		chkRetainWorkFiles.setText(Messages.getInstance().getString("LBL_RETAIN_WORKING_FILE"));

		// Matches the default of true in SQLServerSettings, and setPlugin may override it with the
		// saved value.
		chkRetainWorkFiles.setSelected(true);

		// The host is fixed to localhost for typing, but setPlugin can still replace the text with
		// a saved host.
		txtHost.setText("localhost");
		txtHost.setEditable(false);

		// Set Image on buttons
		btnPullDbNames.setGraphic(new ImageView(new Image("/images/dbNames.gif")));
		btnTest.setGraphic(new ImageView(new Image("/images/test.gif")));
		btnOkay.setGraphic(new ImageView(new Image("/images/btnNext.gif")));
		btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
		btnBrowse.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));


		// Set before setPlugin runs, which replaces it only when the saved path is non-null.
		txtTempFilePath.setText(createDefaultStoragePath());

		// Set tooltips on buttons
		btnPullDbNames.setTooltip(new Tooltip(Messages.getInstance().getString("TTP_FETCH_DB_NAMES")));
		btnBrowse.setTooltip(new Tooltip(Messages.getInstance().getString("BTN_BROWSE")));

		// Fetch the database names when the combo gains or loses focus, unless already fetched
		cmbDatabase.focusedProperty().addListener(new ChangeListener<Boolean>(){
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				pullDbNamesIfNecessary();
			}
		});

		// Re-check the form whenever the checked databases change
		cmbDatabase.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>(){
			@Override
			public void onChanged(Change<? extends Integer> c) {
				checkIfReady();
			}
		});
	}

	public boolean isProceed() {
		return proceed;
	}

	/**
	 * Puts a tick or a cross on the right of the login and password fields. It runs at once on the
	 * FX thread, and otherwise through runLater because the fetch and test threads call it.
	 */
	private void markSuccessFailure(final boolean success){

		Runnable task = new Runnable() {
	        @Override
			public void run() {
	        	if(success) {
	        		txtPwd.setRight(new ImageView(new Image("/images/tick.gif")));
	        		txtLogin.setRight(new ImageView(new Image("/images/tick.gif")));
	        	} else {
	        		txtPwd.setRight(new ImageView(new Image("/images/cross.gif")));
	        		txtLogin.setRight(new ImageView(new Image("/images/cross.gif")));
	        	}
	        }
	    };

		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}

	/**
	 * BusyOverlay.nudge is started on its own thread so the calling validation returns at once.
	 */
	private void nudgeControlMT(final Control theControl) {
	Runnable task = new Runnable() {
        @Override
		public void run() {
        	BusyOverlay.nudge(theControl);
        }
    };

    // Run the task in a background thread
    Thread backgroundThread = new Thread(task);
    backgroundThread.start();
}


	protected void pullDbNamesIfNecessary() {
		// No automatic fetch happens when setPlugin has already filled the combo with saved names.
		// Passing null is fine because the event is not read, but validation is not silent, so
		// focusing the combo with a field missing nudges that field.
		if(!dbNamesPulled && cmbDatabase.getItems().size() == 0){
			handlePullDbNamesClicked(null);
		}
//		else, we have pulled db names before...
	}

	/**
	 * @param possibleValues - may be null; values to fill the combo with
	 * @param selectedValues - comma separated values to be checked; values missing from the combo are added to it
	 */
	private void selectValuesInDatabaseCombo(final List<String> possibleValues, final String selectedValues){

		Runnable task = new Runnable() {
	        @Override
			public void run() {

	        	// Checks are cleared before the items so no check refers to an item about to be
	        	// removed.
	        	cmbDatabase.getCheckModel().clearChecks();
	        	cmbDatabase.getItems().clear();
				if(possibleValues != null) {
					cmbDatabase.getItems().addAll(possibleValues);
				}

				// For example, possibleValues [a, b] and selectedValues "b,c" leave items a, b, c
				// with b and c checked.
				final List<String> list = FileUtils2.csvToList(selectedValues);

				for(String oneSelected: list){
					int indexOfDatabase;
					if((indexOfDatabase = cmbDatabase.getItems().indexOf(oneSelected)) == -1) {// selected value not present in combo
						cmbDatabase.getItems().add(oneSelected);
					}

					cmbDatabase.getCheckModel().check(oneSelected);
				}
	        }
	    };

		if (Platform.isFxApplicationThread()) {
			task.run();
		}
		else {
			Platform.runLater(task);
		}
	}

	/**
	 * Loads the settings of the given plugin into the form.
	 *
	 * @param selectedPlugin
	 */
	public void setPlugin(SqlServerPlugin selectedPlugin){
		this.thePlugin = selectedPlugin;
		this.serverUrl = selectedPlugin.getServerUrl();
		// With null settings, every field keeps the value set in initialize.
		if(thePlugin.getSettings() != null){
			if(selectedPlugin.getSettings().getFriendlyName() != null){
				txtFriendlyName.setText(selectedPlugin.getSettings().getFriendlyName());
			}
			if(selectedPlugin.getSettings().getTempFilePath() != null){
				txtTempFilePath.setText(selectedPlugin.getSettings().getTempFilePath());
			}
			if(selectedPlugin.getSettings().getHost() != null){
				txtHost.setText(selectedPlugin.getSettings().getHost());
			}
			if(selectedPlugin.getSettings().getInstanceName() != null){
				txtInstanceName.setText(selectedPlugin.getSettings().getInstanceName());
			}
			// Written even when unset; SQLServerSettings.getPort turns zero or a negative value
			// into 1433.
			txtPort.setText(selectedPlugin.getSettings().getPort() + "");
			if(selectedPlugin.getSettings().getPassword() != null){
				txtPwd.setText(selectedPlugin.getSettings().getPassword());
			}
			if(selectedPlugin.getSettings().getUserId() != null){
				txtLogin.setText(selectedPlugin.getSettings().getUserId());
			}

			chkAutoRestore.setSelected(selectedPlugin.getSettings().isAutoRestore());
			chkRetainWorkFiles.setSelected(selectedPlugin.getSettings().isRetainWorkFiles());

			final String previouslySelectedValue = selectedPlugin.getSettings().getDatabaseName();
			if(previouslySelectedValue != null) {
				// With no possible values, the combo holds only the saved names, all checked,
				// until a fetch replaces them.
				selectValuesInDatabaseCombo(null, previouslySelectedValue);
			}
		}

		checkIfReady(); // this will set the disable attribute based on the form fields (but will not select the combo item)

		// OK starts disabled even if the form is ready. It is enabled again by the next key
		// release, checkbox click or change to the checked databases.
		btnOkay.setDisable(true);
	}

	public void setServerUrl(String url){
		this.serverUrl = url;
	}

	private void testConnections(){
		final ObservableList<String> items = cmbDatabase.getCheckModel().getCheckedItems();
		boolean success;

		// Stops at the first failing database and shows crosses and an error with that name in
		// brackets; the databases after it are not tested.
		for(final String oneDb: items){
			final StringBuffer errorMsg = new StringBuffer();
					success = testConnectionToServer(oneDb, errorMsg);
					if(!success) {
						markSuccessFailure(false);
						new ClientFXOuterShellController().displayError("[" + oneDb + "] " + Messages.getInstance().getString("LBL_FAILED") + " " + errorMsg.toString());
						return;
					}
		}

		// With nothing checked, the test shows neither a tick nor a message.
		if(items.size() > 0) {
			markSuccessFailure(true);
			BusyOverlay.showInfo(Messages.getInstance().getString("LBL_EMAIL_SUCCESS"), Messages.getInstance().getString("LBL_EMAIL_SUCCESS"));
		}
	}

	/**
	 * A null answer from testConnection means success; any other answer is appended to errorMsg
	 * for the caller's error text.
	 */
	private boolean testConnectionToServer(String databaseName, StringBuffer errorMsg){
		SqlServerPlugin p = new SqlServerPlugin();
		int port = Integer.parseInt(txtPort.getText());
		String answer = p.testConnection(serverUrl, txtHost.getText(), port, databaseName, txtInstanceName.getText(), txtLogin.getText(), txtPwd.getText());
		if(answer != null){
			errorMsg.append(answer);
		}
		return answer == null ? true : false;
	}

	/**
	 * Checks host, port, login and password in that order and returns at the first failure, so
	 * only that one field is nudged. When silent is true, the nudge and focus change are skipped.
	 */
	private boolean validateInput(boolean silent) {

		if(txtHost.getText().isEmpty()) {
			if(!silent) {
				nudgeControlMT(txtHost);
	    		txtHost.requestFocus();
			}
    		return false;
    	}

		if(txtPort.getText().isEmpty() || !FileUtils2.isNumeric(txtPort.getText())) {
			if(!silent) {
				nudgeControlMT(txtPort);
				txtPort.requestFocus();
			}
    		return false;
    	}

		if(txtLogin.getText().isEmpty()) {
			if(!silent) {
				nudgeControlMT(txtLogin);
	    		txtLogin.requestFocus();
			}
    		return false;
    	}

		if(txtPwd.getText().isEmpty()) {
			if(!silent) {
				nudgeControlMT(txtPwd);
	    		txtPwd.requestFocus();
			}
    		return false;
    	}

		return true;
	}
}
