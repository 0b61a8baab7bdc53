/*
 * Drives a JavaFX dialog for sending files or receiving them through a public link. setLabels must
 * run before anything else: it stores the stage and scene, fills the controls and installs the
 * listeners. setCredentials supplies the server details. On OK, the input is validated and
 * sendFiles starts a background thread that hands a p_2 holder to j_2 along with this controller.
 * j_2 can then report back through updatePercentDone and publicLinkCreated, which move UI work
 * onto the FX thread.
 */
package com.velronia.syncrify.client.syncribox;

import O.p_2;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.W;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import v.t_2;

public class SendReceiveDialogController implements c_2, Initializable {

	@FXML
	private Label lblName;

	@FXML
	private Label lblEmail;

	@FXML
	private Label lblPassword;

	@FXML
	private Label lblExpiration;

	@FXML
	private Label lblFilesFolders;

	@FXML
	private Label lblDragDrop;

	@FXML
	private TextField txtName;

	@FXML
	private TextField txtEmail;

	@FXML
	private PasswordField txtPassword;

	@FXML
	private TextField txtExpiration;

	@FXML
	private ChoiceBox<String> cmbDirection;

	@FXML
	private CheckBox chkSendEmail;

	@FXML
	private CheckBox chkSaveToHomeFolder;

	@FXML
	private Button btnOkay;

	@FXML
	private Button btnCancel;

	@FXML
	private ProgressBar pgbMain;

	@FXML
	private ListView<String> lstFiles;

	/**
	 * Set by setLabels; hidden on cancel or when progress code 1000 arrives.
	 */
	private Stage theStage;

	/**
	 * Supplies the server URL for the p_2 holder and is passed to j_2; it must be set before OK is
	 * pressed, or sendFiles fails on its background thread.
	 */
	private SyncriBoxCredentials credentials;
	private O.c_2 conf;
	private Scene theScene;

	public SendReceiveDialogController() {
	}

	/**
	 * Duplicates are skipped, so dropping the same path twice leaves one entry.
	 */
	public void addFolder(String oneFolder) {
		if (lstFiles.getItems().contains(oneFolder)) {
		} else {
			lstFiles.getItems().add(oneFolder);
		}
	}

	final void deleteSelectedTopLevelFolder() {
		// The selected index is -1 when nothing is selected, hence the guard.
		int i = lstFiles.getSelectionModel().getSelectedIndex();
		if (i >= 0) {
			lstFiles.getItems().remove(i);
		}
	}

	private void enableDragDrop() {
		// Only drags that carry files are accepted, and only as a copy.
		lstFiles.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getDragboard().hasFiles()) {
					event.acceptTransferModes(TransferMode.COPY);
				} else {
					event.consume();
				}
			}
		});

		lstFiles.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					String filePath = null;
					// Each dropped file or folder goes through addFolder, so its absolute path is
					// added once at most; the drop counts as completed only when the dragboard
					// held files.
					for (File file : db.getFiles()) {
						filePath = file.getAbsolutePath();
						addFolder(filePath);
					}
				}
				event.setDropCompleted(success);
				event.consume();
			}
		});

		lstFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent kevt) {
				if (kevt.getCode() == KeyCode.DELETE) {
					deleteSelectedTopLevelFolder();
				}
			}
		});

	}

	public void handleCancelButtonClicked(ActionEvent event) {
		theStage.hide();
	}

	/**
	 * Index 0 (send) shows the file list and its labels, and index 1 (receive) shows the save
	 * checkbox. Any other index, such as -1 when the selection is cleared, hides all of them.
	 */
	protected void handleComboSelectedIndexChanged(int index) {
		lstFiles.setVisible(index == 0);
		lblFilesFolders.setVisible(index == 0);
		lblDragDrop.setVisible(index == 0);
		chkSaveToHomeFolder.setVisible(index == 1);
	}

	public void handleOkayButtonClicked(ActionEvent event) {

		// Nothing is passed on or sent unless validation passes.
		if (!validateInput())
			return;

		d_2.a().a(txtEmail.getText());
		d_2.a().b(txtExpiration.getText());
		d_2.a().c(txtName.getText());

		// Index 0 sends; any other selection, including none, is treated as receive.
		if (cmbDirection.getSelectionModel().isSelected(0))
			sendFiles(false);
		else
			sendFiles(true);
	}

	/**
	 * Name and email stay editable only while the send-email box is checked.
	 */
	public void handleSendEmailClicked(ActionEvent event) {
		txtName.setDisable(!chkSendEmail.isSelected());
		txtEmail.setDisable(!chkSendEmail.isSelected());
		lblName.setDisable(!chkSendEmail.isSelected());
		lblEmail.setDisable(!chkSendEmail.isSelected());
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@Override
	public void publicLinkCreated(String url) {

		// The dialog uses showAndWait, which must run on the FX thread, so calls from a background
		// thread are posted with runLater.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				displaySuccessDialog(url);
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
	}

	/**
	 * Both flags default to false and are only filled when OK closes the dialog.
	 */
	final class DialogResult {
		boolean openBrowser;
		boolean copyToClipboard;
	}

	protected void displaySuccessDialog(String pbUrl) {

		final Dialog<DialogResult> dlg = new Dialog();
		dlg.setTitle(W.a().a("LBL_EMAIL_SUCCESS"));
		dlg.setHeaderText(W.a().a("LBL_PUBLIC_LINK_CREATE"));
		dlg.setResizable(true);

		final CheckBox chkOpenBrower = new CheckBox(W.a().a("LBL_PUBLIC_LINK_OPEN_BROWSER"));
		final CheckBox chkCopy2ClipB = new CheckBox(W.a().a("LBL_PUBLIC_LINK_COPY_TO_CLIPBOARD"));

		GridPane grid = new GridPane();
		grid.add(chkOpenBrower, 1, 1);
		grid.add(chkCopy2ClipB, 1, 2);
		grid.setVgap(5);

		// The checkboxes start from the values returned by d_2.a().f() and e(), and the chosen
		// values are written back after the dialog closes.
		chkOpenBrower.setSelected(d_2.a().f());
		chkCopy2ClipB.setSelected(d_2.a().e());

		dlg.getDialogPane().setContent(grid);

		try {
			Stage dlgStage = (Stage) dlg.getDialogPane().getScene().getWindow();
			Image theImage = new Image("images/SyncriBoxTray.png");
			dlgStage.getIcons().add(theImage);
		} catch (Exception e) {
			y.a_2.a(40000, this, "Unable to set dialog icon. " + e.getMessage());
		}

		ButtonType btnOk = new ButtonType(W.a().a("BTN_OK"));
		dlg.getDialogPane().getButtonTypes().add(btnOk);

		dlg.setResultConverter(new Callback<ButtonType, DialogResult>() {
			@Override
			public DialogResult call(ButtonType b) {
				// Any button other than OK yields null, which leaves the Optional empty and skips
				// all follow-up actions.
				if (b == btnOk) {
					DialogResult dr = new DialogResult();
					dr.copyToClipboard = chkCopy2ClipB.isSelected();
					dr.openBrowser = chkOpenBrower.isSelected();
					return dr;
				}
				return null;
			}
		});

		Optional<DialogResult> result = dlg.showAndWait();
		if (result.isPresent()) {
			d_2.a().b(result.get().openBrowser);
			d_2.a().a(result.get().copyToClipboard);

			if (result.get().openBrowser) {
				// Opening the browser and copying to the clipboard are tried separately, so a
				// failure in one does not stop the other.
				try {
					t_2.l(pbUrl);
				} catch (Exception e) {
					y.a_2.a(40000, this, "Unable to open the browser for URL: " + pbUrl + ". Error: " + e.getMessage());
				}
			}

			if (result.get().copyToClipboard) {
				try {
					StringSelection strSel = new StringSelection(pbUrl);
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, null);
				} catch (Exception e) {
					y.a_2.a(40000, this, "Unable to copy " + pbUrl + " to clipboard");
				}
			}
		}
	}

	private void sendFiles(final boolean receive) {
		final c_2 controller = this;
		// a.a_2.a is called with true before the worker starts and with false after the send
		// attempt, including after an IOException.
		a.a_2.a(theScene, true);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				p_2 packageHolder = new p_2();
				// Index 1 of the direction box sets the boolean flag on the holder.
				packageHolder.a(cmbDirection.getSelectionModel().getSelectedIndex() == 1);
				packageHolder.a(txtPassword.getText());
				packageHolder.b(txtEmail.getText());
				packageHolder.c(txtName.getText());
				packageHolder.b(chkSendEmail.isSelected());
				packageHolder.d(credentials.getServerUrl());

				// Receiving passes only the save-to-home choice, while sending adds every listed
				// path.
				if (receive)
					packageHolder.c(chkSaveToHomeFolder.isSelected());
				else
					packageHolder.b().addAll(lstFiles.getItems());

				// An empty or non-numeric expiration falls back to 14. For example, "abc" gives 14
				// and "30" gives 30.
				int expiraion = 14;
				try {
					expiraion = Integer.parseInt(txtExpiration.getText());
				} catch (NumberFormatException e) {
					// Keep the default expiration
				}

				packageHolder.a(expiraion);

				j_2 c2Server = new j_2(packageHolder, controller, credentials);

				try {
					c2Server.a();
				} catch (IOException e1) {
					y.a_2.a(40000, this, "Error occurred while creating a public link. " + e1.getMessage());
					// Code 2000 hides the progress bar before the error is shown.
					updatePercentDone(2000);
					SyncriBoxMain.d().b(W.a().a("LOG_ERROR"), W.a().a("ERROR_CONNECTING_B4_RESTORE") + ". " + e1.getMessage());
				}

				a.a_2.a(theScene, false);
			}
		};
		new Thread(task).start();
	}

	public void setCredentials(SyncriBoxCredentials credentials, O.c_2 controller2) {
		this.credentials = credentials;
		this.conf = controller2;

		// Without a conf, the literal "SyncriBox" is passed as the label argument. setLabels also
		// sets this checkbox's text, so whichever method runs last decides the label.
		String text = null;
		if (conf == null)
			text = "SyncriBox";
		else
			text = conf.a();

		chkSaveToHomeFolder.setText(W.a().a("LBL_SAVE_FILES_TO_HOME", text));
	}

	public void setLabels(Stage theStage, Scene scene) {

		// Cancel, updatePercentDone and sendFiles rely on these two fields, so this method must be
		// called first.
		this.theStage = theStage;
		this.theScene = scene;

		lblName.setText(W.a().a("LBL_RECIPIENTS_NAME")); // $NON-NLS-1$
		lblEmail.setText(W.a().a("LBL_EMAIL")); // $NON-NLS-1$
		lblPassword.setText(W.a().a("LBL_PASSWORD_OPTIONAL")); // $NON-NLS-1$
		lblExpiration.setText(W.a().a("LBL_EXPIRATION")); // $NON-NLS-1$
		lblFilesFolders.setText(W.a().a("LBL_FILE_FOLDER_NAME")); // $NON-NLS-1$

		if (v.k_2.c()) {
			lblDragDrop.setText(W.a().a("LBL_DRAG_DROP_WINDOW")); // $NON-NLS-1$
		} else if (v.k_2.b()) {
			lblDragDrop.setText(W.a().a("LBL_DRAG_DROP_MAC")); // $NON-NLS-1$
		} else {
			lblDragDrop.setText(W.a().a("LBL_DRAG_DROP_OTHER")); // $NON-NLS-1$
		}

		cmbDirection.getItems().add(W.a().a("LBL_SEND")); // $NON-NLS-1$
		cmbDirection.getItems().add(W.a().a("LBL_RECEIVE")); // $NON-NLS-1$
		chkSendEmail.setText(W.a().a("LBL_SEND_EMAIL")); // $NON-NLS-1$
		chkSendEmail.setSelected(true);
		btnCancel.setText(W.a().a("BTN_CANCEL")); // $NON-NLS-1$
		btnOkay.setText(W.a().a("LBL_SEND")); // $NON-NLS-1$

		// The first item is selected before the listener is added, so that listener does not fire
		// for this initial selection. Visibility for index 0 is instead set by the explicit hide
		// of the save checkbox below.
		cmbDirection.getSelectionModel().select(0);

		pgbMain.setVisible(false);

		txtExpiration.setText("14");

		cmbDirection.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> ov, Number value, Number new_value) {
				handleComboSelectedIndexChanged(new_value.intValue());
			}
		});

		lblName.getStyleClass().add("syn_RequiredText");
		lblEmail.getStyleClass().add("syn_RequiredText");
		lblExpiration.getStyleClass().add("syn_RequiredText");
		lblPassword.getStyleClass().add("syn_NotRequiredText");
		lblFilesFolders.getStyleClass().add("syn_RequiredText");

		chkSaveToHomeFolder.setText("Save to SyncriBox");
		chkSaveToHomeFolder.setVisible(false);

		// Set and overwrite defaults from prior session
		if (d_2.a().b() != null)
			txtEmail.setText(d_2.a().b());

		if (d_2.a().c() != null)
			txtExpiration.setText(d_2.a().c());

		if (d_2.a().d() != null)
			txtName.setText(d_2.a().d());

		enableDragDrop();
	}

	/**
	 * The OK button reads "Send" when an email will go out and "Generate link" otherwise, and the
	 * field enabling follows the same checkbox.
	 */
	public void setTextForOkayButton(ActionEvent event) {
		if (chkSendEmail.isSelected())
			btnOkay.setText(W.a().a("LBL_SEND")); // $NON-NLS-1$
		else
			btnOkay.setText(W.a().a("BTN_GENERATE_LINK")); // $NON-NLS-1$

		handleSendEmailClicked(event);
	}

	@Override
	public void updatePercentDone(int val) {

		// Values 0 to 100 are percentages scaled to a fraction (45 gives 0.45). 1000 hides the
		// whole dialog, 2000 hides the progress bar, and any other value is ignored.
		if (val >= 0 && val <= 100)
			updateProgress(val * 0.01, true);

		if (val == 1000) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					theStage.hide();
				}
			};
			if (Platform.isFxApplicationThread()) {
				task.run();
			} else {
				Platform.runLater(task);
			}
		}

		if (val == 2000) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					pgbMain.setVisible(false);
				}
			};
			if (Platform.isFxApplicationThread()) {
				task.run();
			} else {
				Platform.runLater(task);
			}
		}
	}

	private void updateProgress(final double data, final boolean toggleVisibility) {
		// Update the progress bar from a non GUI thread
		Platform.runLater(new Runnable() {
			@Override
			public void run() {

				if (toggleVisibility) {
					// The bar appears only for a fraction strictly between 0 and 1 and is hidden
					// at exactly 0 or 1. For example, 100 percent gives 1.0 and hides it.
					if (data > 0 && data < 1 && !pgbMain.isVisible()) {
						pgbMain.setVisible(true);
					} else if (data == 0 || data == 1) {
						pgbMain.setVisible(false);
					}
				}

				pgbMain.setProgress(data);
			}
		});
	}

	private boolean validateInput() {
		// Fields are checked only when an email is to be sent; otherwise input always passes, even
		// with an empty file list.
		if (chkSendEmail.isSelected()) {
			if (txtName.getText() == null || txtName.getText().trim().isEmpty()) {
				// The first failing control is passed to a.a_2.a and checking stops there, so name
				// is checked before email, and email before the file list.
				a.a_2.a(txtName);
				return false;
			}

			if (txtEmail.getText() == null || txtEmail.getText().trim().isEmpty()) {
				a.a_2.a(txtEmail);
				return false;
			}

			// The file list must be non-empty only for send (index 0); receive needs no files.
			if (cmbDirection.getSelectionModel().getSelectedIndex() == 0) {
				if (lstFiles.getItems().size() == 0) {
					a.a_2.a(lstFiles);
					return false;
				}
			}
		}
		return true;
	}
}
