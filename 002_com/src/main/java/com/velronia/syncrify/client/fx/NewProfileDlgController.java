package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.support2.Branding;

import ui.BusyOverlay;

import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.ServerClient;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

/**
 * Controller for the new-profile dialog. The caller reads profileCreated after the dialog closes,
 * and then reads the profile name, login, password, server and restore choice through the
 * package-level getters.
 */
public class NewProfileDlgController implements Initializable {
	@FXML	private Button btnCancel;
	@FXML	private Button btnCreateProfile;
	@FXML	private MenuButton btnPullProfileNames;
	@FXML	private Button btnTest;
	@FXML	CheckBox chkRestore;
	@FXML	private ImageView imgWhatIsThis;
	
	@FXML	private Label lblHeader;
	@FXML	private Label lblLogin;
	@FXML	private Label lblProfileName;
	@FXML	private Label lblPwd;
	
	@FXML	private Label lblRemoteServer;

//	is used to store the names of all profiles fetched from the server. At a later stage used to make sure
//	that user cannot attempt to re-use those names.
	List<String> profileNames;			
	
	@FXML	private CustomTextField txtLogin;
	@FXML	TextField txtProfileName;
	@FXML	private CustomPasswordField txtPwd;
	@FXML	private TextField txtRemoteServer;
	
	private ClientFxOperations viewer;
	
	private EventHandler<ActionEvent> existingProfileNameHandler;
	

	// Set to true once the connection test has succeeded
	private boolean testingComplete = false;

	// Is set to true, if user actually created a profile.
	boolean profileCreated = false;
	
	@FXML
	protected void btnCancelClicked(ActionEvent event) {
		hideDialog();
	}
	
	@FXML
	protected void btnCreateProfileClicked(ActionEvent event) {
		if (txtProfileName.getText()==null || txtProfileName.getText().isEmpty()) {
			BusyOverlay.markInvalid(txtProfileName);
			return;
		}

		// A connection test that already passed in the background is not repeated. The dialog
		// closes right away with the profile marked as created.
		if (testingComplete) {
			profileCreated = true;
			hideDialog();
			return;
		}

		// if testing is not complete, and user press create button, we will be 
		// running the test in the foreground. 
		String error = new ServerClient().checkServerVersion(getPreferredHost(), txtLogin.getText(), txtPwd.getText());
		// This test runs on the FX thread, so the dialog blocks until the server answers. On
		// failure the dialog stays open, and the error is shown by updateControlsAfterRunningTest.
		updateControlsAfterRunningTest(error);
		if (error==null) {
			profileCreated = true;
			hideDialog();
		}
	}
	
	@FXML protected void btnPullProfileNamesClicked(ActionEvent event) {
	}
	
	@FXML
	protected void btnTestClicked(ActionEvent event) {
		// The fields are checked in the order server, password, login. Only the first empty field
		// is marked, and no test starts while any of them is empty.
		if (txtRemoteServer.getText().isEmpty()) {
			BusyOverlay.markInvalid(txtRemoteServer);
			return;
		}
		
		if (txtPwd.getText().isEmpty()) {
			BusyOverlay.markInvalid(txtPwd);
			return;
		}

		if (txtLogin.getText().isEmpty()) {
			BusyOverlay.markInvalid(txtLogin);
			return;
		}
		
		BusyOverlay.setBusy(txtLogin.getScene(), true);
		// The host is read on the FX thread before the worker thread starts. The worker still
		// reads the login and password text from its own thread.
		final String preferredHost = getPreferredHost();
		Runnable task = new Runnable () {
			public void run () {

				// Run the test
				String error = new ServerClient().checkServerVersion(preferredHost, txtLogin.getText(), txtPwd.getText());
				
				// Update the controls after test is complete
				updateControlsAfterRunningTest(error);

				// Fetch available profiles
				fetchAvailableProfilesMT();
			}
		};
		
		// The test and the profile fetch run off the FX thread, so the dialog stays responsive. UI
		// updates are sent back to the FX thread by the methods this worker calls.
		new Thread(task).start();
	}
	
	/**
	 * Facilitates spawning a new browser to navigate to a web site.
	 */
	@FXML
	protected void btnWhatIsThisClicked(ActionEvent event) {
		viewer.openWebBrowser(Branding.getInstance().getHelpUrl() + "SyncrifyDisasterRecovery.htm");
	}
	
	/**
	 * The comparison ignores case, so "Daily" counts as matching "daily". profileNames is null
	 * until a fetch succeeds, and calling this before then throws a NullPointerException.
	 */
	final boolean isProfileNameInList () {
		String candidate = txtProfileName.getText();
		for (String profileName : profileNames) {
			if (profileName.equalsIgnoreCase(candidate)) return true;
		}
		
		return false;
	}
	
	/**
	 * Makes a blocking server call and must not run on the FX thread. A null result leaves
	 * profileNames null and the menu unchanged.
	 */
	private void fetchAvailableProfiles () {

//		get list of possible profiles from the server.
//		if no profiles are found, then just return
		StringBuffer sb = new StringBuffer();
		profileNames = new ServerClient().fetchProfileList(getPreferredHost(), txtLogin.getText(), txtPwd.getText(), false, sb);
		if (profileNames==null) return;
		
//		sort the profiles by name
		Collections.sort(profileNames);

//		then plan to update UI, but from the UI thread
		Runnable task = new Runnable() {
			public void run () {
				//	now check if one of the profiles is system reserved
				for(String profileName : profileNames) {
					// If any profile on the server has the reserved name (ignoring case and
					// surrounding spaces), an error is shown and the name field is locked. The
					// menu is then not filled.
					if (profileName.trim().equalsIgnoreCase(SyncrifyClient.RESERVED_PROFILE_NAME)) {
						String msg = Messages.getInstance().getString (Messages.getErrorKey(1));
						BusyOverlay.showError(Messages.getInstance().getString ("LOG_ERROR"), msg);
						txtProfileName.setEditable(false);
						return;
					}
				}
//				insert entries for available profiles on the server.
				fillProfileNames(profileNames);
			}
		};
		
		// The UI work must run on the FX thread. It runs at once when already there, and is queued
		// otherwise.
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
	}
	
	/**
	 * Multi-threaded version of {@link #fetchAvailableProfiles()}
	 */
	private void fetchAvailableProfilesMT () {
		// No fetch is tried until the server, login and password are all filled in.
		if (txtRemoteServer.getText().isEmpty() || txtLogin.getText().isEmpty() || txtPwd.getText().isEmpty())
			return;
		
		Runnable task = new Runnable() {
			public void run () {
				fetchAvailableProfiles();
			}
		};
		
		new Thread(task).start();
	}

	private void fillProfileNames(List<String> availableProfileList) {
		// The menu is rebuilt from scratch on every fetch, so repeated fetches do not add
		// duplicate entries.
		btnPullProfileNames.getItems().clear();
		for (String profileName : availableProfileList) {

//			Skip reserved profiles and those with the sboxp_ prefix.
			if (profileName.trim().equalsIgnoreCase(SyncrifyClient.RESERVED_PROFILE_NAME)
					|| profileName.startsWith("sboxp_"))
				continue;

			MenuItem oneItem = new MenuItem(profileName,
					ImageGallery.createIV("/images/profile.gif"));
			btnPullProfileNames.getItems().add(oneItem);
			// Picking an entry copies its text into the profile name field and runs the same
			// check as the key-released handler, so the Create button's enabled state is updated.
			oneItem.setOnAction(existingProfileNameHandler);
		}
	}

	private String getPreferredHost() {
		// Only the first host of a comma-separated list is used. For example, "a.com,b.com" gives
		// "a.com". A comma at position 0 fails the check, so the full text is returned.
		int pos = txtRemoteServer.getText().indexOf(',');
		return pos>0 ? txtRemoteServer.getText().substring(0, pos) : txtRemoteServer.getText();
	}
	
	final String getSafeProfileName() {	
		String profile = txtProfileName.getText();
		// Every space becomes an underscore, so "My Docs" becomes "My_Docs". Other characters are
		// left as typed.
		return profile.replace(' ', '_');
	}
	
	final String getUserId() {
		return txtLogin.getText();
	}

	final String getPassword() {
		return txtPwd.getText();
	}

	
	final String getRemoteServer() {
		return txtRemoteServer.getText();
	}
	
	final String getLogin() {
		return txtLogin.getText();
	}
	
	/**
	 * Validates whether a new profile name is being typed, and allows the 
	 * 'create profile' button to be enabled or disabled.
	 */
	@FXML
	protected void handleKeyReleasedForProfileName (KeyEvent event) {
		final String candidateProfileName = txtProfileName.getText();
		// Only emptiness and reserved names are checked here. A clash with a name already on the
		// server is not checked.
		final boolean profileNameIsFine = !candidateProfileName.isEmpty() && 
			!candidateProfileName.trim().equalsIgnoreCase(SyncrifyClient.RESERVED_PROFILE_NAME);
		
		btnCreateProfile.setDisable(! profileNameIsFine);
	}
	
	private void hideDialog() {
		Stage stage = (Stage) txtRemoteServer.getScene().getWindow();
		stage.close();
	}

	public void initialize(URL location, ResourceBundle resources) {
		btnCancel.setText (Messages.getInstance().getString ("BTN_CANCEL"));
		btnCreateProfile.setText(Messages.getInstance().getString ("BTN_CREATE_PROFILE"));
		btnPullProfileNames.setText("");
		btnTest.setText("");
	
		chkRestore.setText(Messages.getInstance().getString ("LBL_FOR_RESTORE"));
	
		lblHeader.setText(Messages.getInstance().getString ("LBL_NEW_PROFILE_PARAMS"));
		lblLogin.setText(Messages.getInstance().getString ("LBL_LOGIN_EMAIL") + ": ");
		lblProfileName.setText(Messages.getInstance().getString ("LBL_NEW_PROFILE_NAME") + ": ");
		lblPwd.setText(Messages.getInstance().getString ("LBL_LOGIN_PWD") + ": ");
		lblRemoteServer.setText(Messages.getInstance().getString ("LBL_REMOTE_URL") + ": ");

		
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));
		btnCreateProfile.setGraphic(ImageGallery.createIV("/images/new16.gif"));
		btnPullProfileNames.setGraphic(ImageGallery.createIV("/images/search.gif"));
		btnTest.setGraphic(ImageGallery.createIV("/images/test.gif"));
		imgWhatIsThis.setImage(new Image ("/images/help.gif"));
		txtPwd.setRight(ImageGallery.createIV("/images/security.png"));
		
		// until user types in profile name, keep this button disabled
		btnCreateProfile.setDisable(true);
		
		// Any change to the connection fields means the earlier test no longer applies
		txtRemoteServer.textProperty().addListener((obs, oldText, newText) -> testingComplete = false);
		txtLogin.textProperty().addListener((obs, oldText, newText) -> testingComplete = false);
		txtPwd.textProperty().addListener((obs, oldText, newText) -> testingComplete = false);
		
		existingProfileNameHandler = new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				String newText = ((MenuItem)event.getSource()).getText();
				txtProfileName.setText (newText);
				handleKeyReleasedForProfileName(null);
			}
		};
		
	}

	final boolean isRestoreSelected () {
		return chkRestore.isSelected();
	}
	
	/**
	 * Null arguments leave their fields unchanged. A fetch is then started, and it only runs if
	 * all three fields end up non-empty.
	 */
	public void setControlValues (String serverUrl, String login, String pwd) {
		if (serverUrl!=null)	txtRemoteServer.setText(serverUrl);
		if (login!=null) 		txtLogin.setText(login);
		if (pwd!=null)			txtPwd.setText(pwd);
		
		fetchAvailableProfilesMT ();
	}
	
	public void setViewer (ClientFxOperations viewer) {
		this.viewer = viewer;
	}

	/**
	 * Callers may be on either thread, so all control changes go through the FX thread. The busy
	 * state is always cleared, whether the test passed or failed.
	 */
	private void updateControlsAfterRunningTest (String error) {
		Runnable task = new Runnable() {
			public void run () {
				
				if (error==null) {
					txtPwd.setRight(ImageGallery.createIV("/images/tick.gif"));
					txtLogin.setRight(ImageGallery.createIV("/images/tick.gif"));
					// Set on success. A later failed test resets it to false.
					testingComplete = true;
				} else {
					txtPwd.setRight(ImageGallery.createIV("/images/cross.gif"));
					txtLogin.setRight(ImageGallery.createIV("/images/cross.gif"));
					testingComplete = false;
					BusyOverlay.showError(
						Messages.getInstance().getString("LBL_EMAIL_FAILURE"), 
						Messages.getInstance().getString("LBL_EMAIL_FAILURE"),
						error);
				}

				BusyOverlay.setBusy(txtLogin.getScene(), false);
			}
		};

		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
		
	}
}
