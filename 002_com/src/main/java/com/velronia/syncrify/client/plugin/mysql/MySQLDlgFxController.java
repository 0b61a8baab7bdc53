/*
 * Drives a JavaFX dialog that edits a MySQL plugin's connection settings and the databases it
 * covers. The caller passes the plugin to setPlugin, which fills the fields from its config. Key
 * releases and changes to the checked databases rerun checkIfReady, which enables or disables Test
 * and OK. Listing databases and testing connections run on new threads, and their icon and list
 * updates reach the FX thread through Platform.runLater. OK copies the field values into the
 * plugin's config, sets proceed and closes the window, so the caller can read isProceed
 * afterwards.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.syncrify.client.ClientEnvironment;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.fx.ClientFXOuterShellController;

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

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

import ui.BusyOverlay;
import app.util.FileUtils2;

/**
 * This controller class handles all UI events for the settings page under MySQL
 * section.
 */
public class MySQLDlgFxController implements Initializable {

	@FXML
	private Button btnBrowse;
	@FXML
	private Button btnCancel;
	@FXML
	private Button btnOkay;
	@FXML
	private Button btnPullDbNames;
	@FXML
	private Button btnTest;
	@FXML
	private CheckBox chkAutoRestore;
	@FXML
	private CheckBox chkRetainFiles;
	@FXML
	private CheckComboBox<String> cmbDatabase;
	/**
	 * Set only after a successful list fetch, so later focus changes on the combo do not fetch
	 * again; a failed fetch leaves it false.
	 */
	private boolean dbNamesPulled = false;;
	@FXML
	private Label lblDatabase;
	@FXML
	private Label lblFriendlyName;
	@FXML
	private Label lblHeader;
	@FXML
	private Label lblHost;
	@FXML
	private Label lblLogin;
	@FXML
	private Label lblPort;
	@FXML
	private Label lblPwd;
	@FXML
	private Label lblTempFilePath;
	/**
	 * Becomes true only in handleOkayClicked; Cancel leaves it false.
	 */
	private boolean proceed;
	/**
	 * Copied from the plugin in setPlugin and passed to every listDatabases and testConnection
	 * call.
	 */
	private String serverUrl;
	private MySQLPlugin thePlugin;
	@FXML
	private TextField txtFriendlyName;
	@FXML
	private TextField txtHost;
	@FXML
	private CustomPasswordField txtPassword;

	@FXML
	private TextField txtPort;

	@FXML
	private TextField txtTempFilePath;

	@FXML
	private CustomTextField txtUser;

	/**
	 * Validates silently so typing never triggers nudges or focus jumps, then also requires a
	 * checked database and a non-empty friendly name; e.g. host, port, user and password filled
	 * but nothing checked keeps both buttons disabled.
	 */
	private void checkIfReady() {
		boolean ready = validateInput(true);
		if (ready) {
			// At least one DB and a friendly name has been selected
			ready = cmbDatabase.getCheckModel().getCheckedIndices().size() > 0 && txtFriendlyName.getText().length() > 0;
		}

		btnTest.setDisable(!ready);
		btnOkay.setDisable(!ready);
	}

	private void closeWindow() {
		((Stage) btnTest.getScene().getWindow()).close();
	}

	private String createDefaultStoragePath() {
		// Create the default directory if it does not exist yet
		File backupFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "MySQL/");
		if (!backupFile.exists()) {
			backupFile.mkdirs();
		}
		return backupFile.getAbsolutePath();
	}

	private String getSelectedDbNamesAsCSV() {
		// The checked items become one CSV string, the same form selectValuesInDatabaseCombo reads
		// back with csvToList.
		return FileUtils2.toCsv(cmbDatabase.getCheckModel().getCheckedItems());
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
		thePlugin.getConfig().setFriendlyName(txtFriendlyName.getText());
		thePlugin.getConfig().setHostName(txtHost.getText());
		// OK is only enabled after checkIfReady, whose validateInput requires FileUtils2.isNumeric
		// on the port text.
		thePlugin.getConfig().setPort(Integer.parseInt(txtPort.getText()));
		thePlugin.getConfig().setAutoRestore(chkAutoRestore.isSelected());
		thePlugin.getConfig().setDatabaseName(getSelectedDbNamesAsCSV());
		thePlugin.getConfig().setFileLocation(txtTempFilePath.getText());
		thePlugin.getConfig().setPassword(txtPassword.getText());
		thePlugin.getConfig().setRetainWorkFiles(chkRetainFiles.isSelected());
		thePlugin.getConfig().setUserId(txtUser.getText());
		// Set before closing so isProceed already reads true when the window is gone.
		proceed = true;
		closeWindow();
	}

	@FXML
	public void handlePullDbNamesClicked(ActionEvent event) {

		// Pull the names on a worker thread
		if (!validateInput(false)) {
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				handlePullDbNamesMT();
			}
		};

		// Each call starts its own thread.
		new Thread(task).start();
	}

	/**
	 * Pull database names in a thread
	 */
	private void handlePullDbNamesMT() {
		// A fresh plugin instance makes the network call; thePlugin is only read for its saved
		// database names.
		MySQLPlugin plugin = new MySQLPlugin();
		List<String> answer = plugin.listDatabases(serverUrl, txtHost.getText(), Integer.parseInt(txtPort.getText()), txtUser.getText(), txtPassword.getText());

		if (answer != null) {
			// Saved names are passed along so a fetch keeps the databases the config already had
			// checked.
			String previouslySelectedValue = "";
			if (thePlugin.getConfig() != null) {
				previouslySelectedValue = thePlugin.getConfig().getDatabaseName();
			}
			selectValuesInDatabaseCombo(answer, previouslySelectedValue);
			checkIfReady();
			markSuccessFailure(true);
			// Only reached when the fetch returned a list.
			dbNamesPulled = true;
		} else {
			markSuccessFailure(false);
			return;
		}

	}

	@FXML
	protected void handleTestClicked(ActionEvent event) {
		// Test the connections on a worker thread
		Runnable task = new Runnable() {
			@Override
			public void run() {
				testConnections();
			}
		};

		new Thread(task).start();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		lblHeader.setText(Messages.getInstance().getString("LBL_CONNECTION_PARAMS") + ":");
		lblDatabase.setText(Messages.getInstance().getString("LBL_SQL_DATABASE") + ":");
		lblFriendlyName.setText(Messages.getInstance().getString("LBL_FRIENDLY_NAME") + ":");
		lblHost.setText(Messages.getInstance().getString("LBL_SQL_HOST") + ":");
		lblLogin.setText(Messages.getInstance().getString("LBL_SQL_LOGIN") + ":");
		lblPort.setText(Messages.getInstance().getString("LBL_SQL_PORT") + ":");
		lblPwd.setText(Messages.getInstance().getString("LBL_SQL_PASSWORD") + ":");
		lblTempFilePath.setText(Messages.getInstance().getString("LBL_TEMP_FILE_PATH") + ":");

		chkAutoRestore.setText(Messages.getInstance().getString("LBL_AUTO_RESTORE"));
		chkRetainFiles.setText(Messages.getInstance().getString("LBL_RETAIN_WORKING_FILE") + ":");
		// Default when no config is loaded; setPlugin overwrites it from the config.
		chkRetainFiles.setSelected(true);

		btnPullDbNames.setGraphic(new ImageView(new Image("/images/dbNames.gif")));
		btnTest.setGraphic(new ImageView(new Image("/images/test.gif")));
		btnOkay.setGraphic(new ImageView(new Image("/images/btnNext.gif")));
		btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
		btnBrowse.setGraphic(new ImageView(new Image("/images/browseFiles.gif")));
		// Default location, replaced in setPlugin when the config holds a file location.
		txtTempFilePath.setText(createDefaultStoragePath());

		btnBrowse.setTooltip(new Tooltip(Messages.getInstance().getString("BTN_BROWSE")));
		btnBrowse.setText("");

		// Fires on both gaining and losing focus; pullDbNamesIfNecessary decides whether to fetch.
		cmbDatabase.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				pullDbNamesIfNecessary();
			}
		});

		// Reruns readiness on every check change, including checks made by
		// selectValuesInDatabaseCombo.
		cmbDatabase.getCheckModel().getCheckedIndices().addListener(new ListChangeListener<Integer>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends Integer> c) {
				checkIfReady();
			}
		});

	}

	public boolean isProceed() {
		return proceed;
	}

	/**
	 * Puts tick or cross icons on the user and password fields; runs at once on the FX thread,
	 * otherwise is queued with runLater because the fetch and test threads call it.
	 */
	private void markSuccessFailure(final boolean success) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (success) {
					txtPassword.setRight(new ImageView(new Image("/images/tick.gif")));
					txtUser.setRight(new ImageView(new Image("/images/tick.gif")));
				} else {
					txtPassword.setRight(new ImageView(new Image("/images/cross.gif")));
					txtUser.setRight(new ImageView(new Image("/images/cross.gif")));
				}
			}
		};

		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * The nudge runs on its own thread so validateInput returns without waiting for it.
	 */
	private void nudgeControlMT(final Control theControl) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				BusyOverlay.nudge(theControl);
			}
		};

		new Thread(task).start();
	}

	protected void pullDbNamesIfNecessary() {

		if (dbNamesPulled) {
			return;
		}

		// Fetches only when the combo is empty; after setPlugin has put saved names in the combo,
		// focusing does not fetch and the pull button must be used.
		if (cmbDatabase.getItems().size() == 0) {
			// Pull the names only if dbNamesPulled = false but the combo has no entries
			handlePullDbNamesClicked(null);
		}

	}

	private void selectValuesInDatabaseCombo(final List<String> possibleValues, final String selectedValues) {
		Runnable task = new Runnable() {
			@Override
			public void run() {

				// Rebuilds the list from scratch, then appends any saved name the fetch lacks so
				// it can still be checked; e.g. fetched [a, b] with saved "b,c" gives items [a, b,
				// c] with b and c checked.
				cmbDatabase.getCheckModel().clearChecks();
				cmbDatabase.getItems().clear();

				if (possibleValues != null) {
					cmbDatabase.getItems().addAll(possibleValues);
				}

				int indexToSet;
				List<String> listOfSelected = FileUtils2.csvToList(selectedValues);
				for (String oneSelected : listOfSelected) {
					indexToSet = cmbDatabase.getItems().indexOf(oneSelected);
					if (indexToSet == -1) {
						cmbDatabase.getItems().add(oneSelected);
					}

					cmbDatabase.getCheckModel().check(oneSelected);
				}
			}
		};

		// Same thread hand-off as markSuccessFailure, since the fetch thread calls this too.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	public void setPlugin(MySQLPlugin plugin) {
		this.thePlugin = plugin;
		this.serverUrl = plugin.getServerUrl();

		// With no config, the fields keep the defaults set in initialize.
		if (plugin.getConfig() != null) {
			if (plugin.getConfig().getFriendlyName() != null) {
				txtFriendlyName.setText(plugin.getConfig().getFriendlyName());
			}
			if (plugin.getConfig().getFileLocation() != null) {
				txtTempFilePath.setText(plugin.getConfig().getFileLocation());
			}
			if (plugin.getConfig().getHostName() != null) {
				txtHost.setText(plugin.getConfig().getHostName());
			}
			// getPort substitutes 3306 for a non-positive port, so this field is never left empty.
			txtPort.setText(plugin.getConfig().getPort() + "");
			if (plugin.getConfig().getPassword() != null) {
				txtPassword.setText(plugin.getConfig().getPassword());
			}
			if (plugin.getConfig().getUserId() != null) {
				txtUser.setText(plugin.getConfig().getUserId());
			}
			chkAutoRestore.setSelected(plugin.getConfig().isAutoRestore());
			chkRetainFiles.setSelected(plugin.getConfig().isRetainWorkFiles());
			if (plugin.getConfig().getDatabaseName() != null) {
				// With no fetched list, the combo holds just the saved names, all checked.
				selectValuesInDatabaseCombo(null, plugin.getConfig().getDatabaseName());
			}
		}

		checkIfReady();
		// Overrides the result of checkIfReady; OK stays disabled until a key release or a check
		// change reruns checkIfReady.
		btnOkay.setDisable(true); // Stays disabled until the input changes
	}

	private void testConnections() {
		// Connect to each individual database and see if a connection can be made to
		// it.
		ObservableList<String> items = cmbDatabase.getCheckModel().getCheckedItems();
		StringBuffer errorMsg;
		for (String oneDb : items) {
			errorMsg = new StringBuffer();
			if (!testConnectionToServer(oneDb, errorMsg)) {
				markSuccessFailure(false);

				ClientFXOuterShellController clientFxtController = new ClientFXOuterShellController();
				// The error names the failing database in brackets, followed by the text
				// testConnection returned.
				clientFxtController.displayError("[" + oneDb + "] " + Messages.getInstance().getString("LBL_FAILED") + " " + errorMsg.toString());

				return;
			}
		}

		// With no database checked, no success message is shown.
		if (items.size() > 0) {
			markSuccessFailure(true);
			BusyOverlay.showInfo(Messages.getInstance().getString("LBL_EMAIL_SUCCESS"), Messages.getInstance().getString("LBL_EMAIL_SUCCESS"));
		}
	}

	/**
	 * testConnection returns null on success or error text on failure; the text is appended to
	 * errorMsg for the caller's message.
	 */
	private boolean testConnectionToServer(String databaseName, StringBuffer errorMsg) {
		MySQLPlugin plugin = new MySQLPlugin();
		int port = Integer.parseInt(txtPort.getText());
		String answer = plugin.testConnection(serverUrl, txtHost.getText(), port, databaseName, txtUser.getText(), txtPassword.getText());
		if (answer != null) {
			errorMsg.append(answer);
		}

		if (answer != null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks host, port, user and password in that order and stops at the first failure, so with
	 * host and port both empty only the host is nudged; silent suppresses nudging and focus.
	 */
	private boolean validateInput(boolean silent) {
		if (txtHost.getText().isEmpty()) {
			if (!silent) {
				nudgeControlMT(txtHost);
				txtHost.requestFocus();
			}
			return false;
		} else {
			if (txtPort.getText().isEmpty() || !FileUtils2.isNumeric(txtPort.getText())) {
				if (!silent) {
					nudgeControlMT(txtPort);
					txtPort.requestFocus();
				}
				return false;
			} else {
				if (txtUser.getText().isEmpty()) {
					if (!silent) {
						nudgeControlMT(txtUser);
						txtUser.requestFocus();
					}

					return false;
				}
				if (txtPassword.getText().isEmpty()) {
					if (!silent) {
						nudgeControlMT(txtPassword);
						txtPassword.requestFocus();
					}
					return false;
				} else {
					return true;
				}
			}

		}
	}

}
