/*
 * Runs a JavaFX dialog that collects a recipient, an expiration in days, an optional password and
 * a list of dropped files, then builds a BackupProfile and hands it to PackageUploader on a new
 * background thread. setLabels must run after FXML injection and before the dialog is used: it
 * stores the stage and scene, fills and restores the controls, and wires drag and drop.
 * setCredentials supplies the credentials that the upload thread reads. The controller passes
 * itself to the uploader as its ConnectionParams, and its publicLinkCreated and updatePercentDone
 * overrides move their UI work onto the FX thread.
 */
package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;

import config.BackupProfile;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.Messages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.util.FileUtils2;
import app.util.OsUtils;
import ui.UiNotifier;
import com.velronia.logging.Logger2;

/** Controller for the dialog that sends files through a public link or
 * requests files from a recipient.
 * */
public class SendReceiveDialogController implements ConnectionParams, Initializable  {

	/**
	 * Injected by FXMLLoader by matching field names, so these are null until loading finishes and
	 * every setup method depends on that having happened.
	 */
	@FXML private Label lblName;
	@FXML private Label lblEmail;
	@FXML private Label lblPassword;
	@FXML private Label lblExpiration;
	@FXML private Label lblFilesFolders;
	@FXML private Label lblDragDrop;
	
	@FXML private TextField txtName;
	@FXML private TextField txtEmail;
	@FXML private PasswordField txtPassword;
	@FXML private TextField txtExpiration;	
	@FXML private ChoiceBox<String> cmbDirection;
	
	@FXML private CheckBox chkSendEmail;
	@FXML private CheckBox chkSaveToHomeFolder;
	
	@FXML private Button btnOkay;
	@FXML private Button btnCancel;
	
	@FXML private ProgressBar pgbMain;
	
	@FXML private ListView<String> lstFiles;
	
	/**
	 * Set only by setLabels; handleCancelButtonClicked, updatePercentDone(1000) and the
	 * busy-cursor calls dereference these.
	 */
	private Stage theStage;
	/**
	 * Set by setCredentials; the upload thread calls getServerUrl on it, so it must be set before
	 * OK is clicked.
	 */
	private SyncriBoxCredentials credentials;
	private ServerConfig conf;
	private Scene theScene;
	
	/** Add a folder to the list of files and folders  
	 * @param oneFolder*/
	public void addFolder(String oneFolder) {
		// The duplicate check compares path strings with equals, so dropping the same absolute
		// path twice keeps one entry.
		if( lstFiles.getItems().contains(oneFolder) ) 
			return;
		
		lstFiles.getItems().add(oneFolder);
	}
	
	/** Deletes selected top level folder */
	final void deleteSelectedTopLevelFolder() {
		// getSelectedIndex returns -1 when nothing is selected, which the next check treats as a
		// no-op.
		int sel = lstFiles.getSelectionModel().getSelectedIndex();
		
		if( sel < 0 ) 
			// No selection
			return;
		
		lstFiles.getItems().remove(sel);
	}
	
	private void enableDragDrop() {
		// Copy is offered only when the drag carries files; other drags are consumed without
		// accepting a transfer mode, so no drop is allowed.
		lstFiles.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(final DragEvent event) {
				final Dragboard dragboard = event.getDragboard();
				if( dragboard.hasFiles() ) {
					event.acceptTransferModes( TransferMode.COPY );
				} else {
					event.consume();
				}
			}
		});

		lstFiles.setOnDragDropped(new SendReceiveDialogController.DragDropped()); 
		
		lstFiles.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override public void handle(final KeyEvent event) {
				// DELETE and the keypad minus both remove the selected entry; any other key does
				// nothing.
				switch( event.getCode() ) {
				case DELETE:
				case SUBTRACT:
					deleteSelectedTopLevelFolder();
					break;
				}
			}
		});
	}
	
	public void handleCancelButtonClicked(final ActionEvent event) {
		theStage.hide();
	}

	/**
	 * Index 0 is Send and 1 is Receive, in the order setLabels adds the items. Send shows the file
	 * list and its labels, Receive shows only the save-to-home checkbox, and any other index, such
	 * as -1 after a cleared selection, hides all four.
	 */
	protected void handleComboSelectedIndexChanged(final int newSelection) {
		lstFiles.setVisible(newSelection == 0);
		lblFilesFolders.setVisible(newSelection == 0);
		lblDragDrop.setVisible(newSelection == 0);
		chkSaveToHomeFolder.setVisible(newSelection == 1);		
	}

	public void handleOkayButtonClicked(final ActionEvent event) {
		// Settings are saved only after validation passes, so invalid input never overwrites the
		// remembered values.
		if( !validateInput() ) {
			return;
		}
		
		SyncriBoxSettings.getInstance().setEmail( txtEmail.getText() );
		SyncriBoxSettings.getInstance().setExpiration( txtExpiration.getText() );
		SyncriBoxSettings.getInstance().setName( txtName.getText());
		
		// Index 0 means sending files, so receive is false; the upload thread reads the combo
		// again for the profile's receive flag.
		if( cmbDirection.getSelectionModel().isSelected(0) ) {
			sendFiles(false);
		} else {
			sendFiles(true);
		}
	}

	public void handleSendEmailClicked(final ActionEvent event) {
		// Name and email are greyed out when no email will be sent, matching validateInput, which
		// checks them only when the box is ticked.
		txtName.setDisable( !chkSendEmail.isSelected());
		txtEmail.setDisable( !chkSendEmail.isSelected());
		lblName.setDisable( !chkSendEmail.isSelected());
		lblEmail.setDisable( !chkSendEmail.isSelected());
	}

	/**
	 * Nothing is set up here; all control setup happens in setLabels, which also receives the
	 * stage and scene.
	 */
	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		
	}

	@Override
	public void publicLinkCreated(final String url) {
		
		final Runnable runner = new Runnable() {
		
			@Override
			public void run() {
				displaySuccessDialog(url);				
			}
		};
		
		// The uploader may call this from its own thread; displaySuccessDialog uses showAndWait,
		// which JavaFX allows only on the FX thread, so off-thread calls are queued with runLater.
		if( Platform.isFxApplicationThread() ) {
			runner.run();
		} else {
			Platform.runLater(runner);
		}		
	}

	/**
	 * Carries the two checkbox states from the result converter back to displaySuccessDialog.
	 */
	final class DialogResult {
		boolean openBrowser;
		boolean copyToClipboard;
	}
	
	protected void displaySuccessDialog(final String pbUrl) {
		final Dialog<DialogResult> dlg = new Dialog<>();
		dlg.setTitle( Messages.getInstance().getMessage("LBL_EMAIL_SUCCESS"));
		dlg.setHeaderText(Messages.getInstance().getMessage("LBL_PUBLIC_LINK_CREATE"));
		dlg.setResizable(true);
		
	    CheckBox chkOpenBrower = new CheckBox( Messages.getInstance().getMessage("LBL_PUBLIC_LINK_OPEN_BROWSER"));
	    CheckBox chkCopy2ClipB = new CheckBox( Messages.getInstance().getMessage("LBL_PUBLIC_LINK_COPY_TO_CLIPBOARD"));
	    
		GridPane grid = new GridPane();
		grid.add(chkOpenBrower, 1, 1);
		
		grid.add(chkCopy2ClipB, 1, 2);
		
		grid.setVgap(5);

		// Both boxes start from the saved choices, so the user's last selection is the default.
		chkCopy2ClipB.setSelected( SyncriBoxSettings.getInstance().isCopyToClipboard()  );
		chkOpenBrower.setSelected( SyncriBoxSettings.getInstance().isOpenBrowser()  );
		
		dlg.getDialogPane().setContent(grid);
		
		try {
			// A missing icon only gets logged, so the dialog still opens without it.
			Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();

			Image theImage = new Image("images/SyncriBoxTray.png");
			stage.getIcons().add( theImage );

		} catch (Exception e2) {
			Logger2.log(40000, this, "Unable to set dialog icon. " + e2.getMessage());
		}

		ButtonType btnOk = new ButtonType( Messages.getInstance().getMessage("BTN_OK"));
		dlg.getDialogPane().getButtonTypes().add(btnOk);
		
		// The converter ignores which button closed the dialog and always returns the current
		// checkbox states.
		dlg.setResultConverter(new Callback<ButtonType, DialogResult>() {
			@Override
        public DialogResult call(final ButtonType b) {
            DialogResult result = new DialogResult();
            result.openBrowser = chkOpenBrower.isSelected();
            result.copyToClipboard = chkCopy2ClipB.isSelected();
            return result;
        }
    });

		
		final Optional<DialogResult> result = dlg.showAndWait();
		
		// When the Optional is empty, nothing is saved, opened or copied.
		if( result.isPresent() ) {
			// Save the selection in settings
			SyncriBoxSettings.getInstance().setOpenBrowser( result.get().openBrowser);
			SyncriBoxSettings.getInstance().setCopyToClipboard( result.get().copyToClipboard );
			
			if( result.get().openBrowser ) {
				
				try {
					// A browser failure is logged but not rethrown, so the clipboard step below
					// still runs.
					FileUtils2.openInBrowser(pbUrl);
				} catch (Exception e) {
					Logger2.log(40000, this, "Unable to open the browser for URL: " 
							+ pbUrl + ". Error: " + e.getMessage());
				}
				
			}
			if( result.get().copyToClipboard ) {
				
				try {
					StringSelection strSel = new StringSelection(pbUrl);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					// A null owner means no callback when another program later takes over the
					// clipboard.
					clipboard.setContents(strSel, null);
				} catch (Exception e) {
					Logger2.log(40000, this, "Unable to copy " + pbUrl + " to clipboard");
				}
			}
		}
	}
	
	/** Processes drag and drop */
	private class DragDropped implements EventHandler<DragEvent> {
		/**
		 * Adds each dropped file's absolute path through addFolder, which drops duplicates; the
		 * drop is reported complete whenever files were present, even if every one was already
		 * listed.
		 */
		@Override public void handle(final DragEvent event) {
			
			final Dragboard dragboard = event.getDragboard();
			boolean success = false;
			
			if( dragboard.hasFiles()) {
				success = true;
				
				for( final File file : dragboard.getFiles() ) {
					final String filePath = file.getAbsolutePath();
					
					addFolder( filePath );
				}
			}
			
			event.setDropCompleted(success);
			event.consume();
		}
	}

	private void sendFiles(final boolean receive) {

		// ============================================================
		// = Switch to the busy cursor
		// ============================================================
	
		final ConnectionParams me = this;
		// The busy cursor is set on the calling thread before the worker starts and is cleared by
		// the worker when it ends.
		UiNotifier.setBusy(theScene, true); // Show busy cursor

		// Create the runnable
		final Runnable task = new Runnable() {
		
			@Override
			public void run() {
				
				final BackupProfile packageHolder = new BackupProfile();
				// The receive flag comes from the combo index, not from the receive parameter.
				packageHolder.setReceive( cmbDirection.getSelectionModel().getSelectedIndex() == 1);
				packageHolder.setPassword( txtPassword.getText() );
				packageHolder.setEmail( txtEmail.getText() );
				packageHolder.setName( txtName.getText() );		
				packageHolder.setSendEmail( chkSendEmail.isSelected() );
				packageHolder.setServerUrl( credentials.getServerUrl() );
				
				// Add the files/folder if send files were selected
				if( receive ) {
					// A receive request carries only the save-to-home choice; a send copies every
					// listed path into the profile.
					packageHolder.setSaveToHomeFolder( chkSaveToHomeFolder.isSelected() );
				} else {
					packageHolder.getFiles().addAll(lstFiles.getItems());
				}
				
				int exp;
				try {
					// Text that is not an integer falls back to 14, for example "two weeks"
					// becomes 14; zero or negative numbers are passed on unchanged.
					exp = Integer.parseInt( txtExpiration.getText() );
				} catch (NumberFormatException e2) {
					exp = 14; // If the txt can't be convert to integer, use 14 
				}
				packageHolder.setExpirationDays(exp);
				
				// me is this controller, so the uploader's progress and link callbacks come back
				// to updatePercentDone and publicLinkCreated.
				final PackageUploader packageUploader = new PackageUploader( packageHolder, me, credentials );
				try {
					// Only IOException is handled here; it is logged, the progress bar is hidden
					// with code 2000 and an error is shown.
					packageUploader.sendPackage();
				} catch (IOException e) {
					Logger2.log(40000, this, "Error occurred while creating a public link. " + e.getMessage());
					
					// Just to ensure that the progress bar doesn't stay stuck
					updatePercentDone(2000); // Code to hide it

					SyncriBoxMain.showError( 
							Messages.getInstance().getMessage("LOG_ERROR"),
							Messages.getInstance().getMessage("ERROR_CONNECTING_B4_RESTORE")
							+ ". " + e.getMessage());

				}
				
				// Reached after both a successful send and a handled IOException.
				UiNotifier.setBusy(theScene, false); // Hide busy cursor				
			}
		};
		
		// Start the thread
		final Thread t = new Thread(task);
		t.start();
	}
	

	/**
	 * A null conf falls back to the name "SyncriBox" in the checkbox text. setLabels writes a
	 * fixed text to the same checkbox, so this must run after setLabels for the localized text to
	 * remain.
	 */
	public void setCredentials(final SyncriBoxCredentials credentials, final ServerConfig conf) {
		this.credentials = credentials;
		this.conf = conf;
		
		String appName;
		
		if( this.conf == null ) {
			appName = "SyncriBox";
		} else {
			appName = this.conf.getFolderName();
		}
		
		chkSaveToHomeFolder.setText(Messages.getInstance().getMessage("LBL_SAVE_FILES_TO_HOME", appName));
	}

	/** Set the reference of the main form and the labels of the controls */
	public void setLabels(final Stage stage, final Scene scene) {
		this.theStage = stage;
		this.theScene = scene;

		lblName.setText( Messages.getInstance().getMessage("LBL_RECIPIENTS_NAME"));
		lblEmail.setText( Messages.getInstance().getMessage("LBL_EMAIL"));
		lblPassword.setText( Messages.getInstance().getMessage("LBL_PASSWORD_OPTIONAL"));
		lblExpiration.setText( Messages.getInstance().getMessage("LBL_EXPIRATION"));
		lblFilesFolders.setText( Messages.getInstance().getMessage("LBL_FILE_FOLDER_NAME"));
		
		// The drag-and-drop hint text differs by operating system, with a generic text when the OS
		// is neither Windows nor Mac.
		if( OsUtils.isWindows()) {
			lblDragDrop.setText( Messages.getInstance().getMessage("LBL_DRAG_DROP_WINDOW"));
		} else if( OsUtils.isMac()) {
			lblDragDrop.setText( Messages.getInstance().getMessage("LBL_DRAG_DROP_MAC"));
		} else {
			lblDragDrop.setText( Messages.getInstance().getMessage("LBL_DRAG_DROP_OTHER"));
		}

		// The order of these two items defines the indexes 0 for Send and 1 for Receive used
		// elsewhere.
		cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_SEND"));
		cmbDirection.getItems().add(Messages.getInstance().getMessage("LBL_RECEIVE"));
		
		chkSendEmail.setText(Messages.getInstance().getMessage("LBL_SEND_EMAIL"));
		// Send email starts ticked, which matches the name and email fields starting enabled.
		chkSendEmail.setSelected(true);
		
		btnCancel.setText(Messages.getInstance().getMessage("BTN_CANCEL"));
		btnOkay.setText( Messages.getInstance().getMessage("LBL_SEND"));
		
		// This selection happens before the listener below is added, so
		// handleComboSelectedIndexChanged is not run for it; the initial visibility comes from the
		// FXML and from hiding the checkbox further down.
		cmbDirection.getSelectionModel().select(0);
		
		pgbMain.setVisible(false);
		
		// Default expiration of 14 days, replaced when a saved value exists.
		txtExpiration.setText("14");
		
		cmbDirection.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
		
			@Override
			public void changed(final ObservableValue observableValue, final Number oldValue,final Number newValue) {
				handleComboSelectedIndexChanged(newValue.intValue());				
			}
		});

		lblName.getStyleClass().add("syn_RequiredText");
		lblEmail.getStyleClass().add("syn_RequiredText");
		lblExpiration.getStyleClass().add("syn_RequiredText");

		lblPassword.getStyleClass().add("syn_NotRequiredText");
		lblFilesFolders.getStyleClass().add("syn_RequiredText");

		chkSaveToHomeFolder.setText("Save to SyncriBox");
		chkSaveToHomeFolder.setVisible(false);
		
		//Set the last value
		
		if( SyncriBoxSettings.getInstance().getEmail() != null ) {
			// Restores the last values saved by handleOkayButtonClicked; null settings leave the
			// defaults in place.
			txtEmail.setText( SyncriBoxSettings.getInstance().getEmail() );
		}
		
		if( SyncriBoxSettings.getInstance().getExpiration() != null ) {
			txtExpiration.setText( SyncriBoxSettings.getInstance().getExpiration() );
		}
		
		if( SyncriBoxSettings.getInstance().getName() != null ) {
			txtName.setText( SyncriBoxSettings.getInstance().getName() );
		}
		
		enableDragDrop();
	}

	/**
	 * Switches the OK text between sending an email and only generating a link, then applies the
	 * matching enabled states through handleSendEmailClicked.
	 */
	public void setTextForOkayButton(final ActionEvent event) {
		
		if( chkSendEmail.isSelected() ) {
			btnOkay.setText( Messages.getInstance().getMessage("LBL_SEND"));
		} else {
			btnOkay.setText( Messages.getInstance().getMessage("BTN_GENERATE_LINK"));
		}
		
		handleSendEmailClicked(event);
	}

	@Override
	public void updatePercentDone(final int percentage) {
		
		// Values 0 to 100 become a fraction, for example 45 gives 0.45; 1000 hides the whole
		// dialog, 2000 hides only the progress bar, and any other value is ignored.
		if( percentage >= 0 && percentage <= 100) {
			// Update progress
			updateProgress( percentage*0.01, true);
		}
		
		if( percentage == 1000 ) {
			// === Hide the dialog box
			final Runnable runner = new Runnable() { 
 				@Override
				public void run() {
					theStage.hide();				
				}			
			};
		
			if( Platform.isFxApplicationThread() ) {
				runner.run();
			} else {
				Platform.runLater(runner);
			}
		}
		
		if( percentage == 2000 ) {
			// === Hide the Progress Bar
			final Runnable runner = new Runnable() { 
 				@Override
				public void run() {
					pgbMain.setVisible(false);				
				}			
			};
		
			if( Platform.isFxApplicationThread() ) {
				runner.run();
			} else {
				Platform.runLater(runner);
			}
		}
	
	}
	
	/**
	 * Always queued with runLater, even on the FX thread. The bar is shown for values strictly
	 * between 0 and 1 and hidden at exactly 0 or 1, so 100 percent sets full progress and hides
	 * the bar in the same step.
	 */
	private void updateProgress(final double data, final boolean toggleVisibility) {
		
		Platform.runLater( new Runnable() {
 			@Override
			public void run() {
				if( toggleVisibility ) {
					if( data > 0 && data < 1 && !pgbMain.isVisible()) {
						pgbMain.setVisible(true);
					} else if( data == 0 || data == 1 ) {
						pgbMain.setVisible(false);
					}
				}
				pgbMain.setProgress(data);
			}			
		});
	}
	
	private boolean validateInput() {
		// All checks apply only when an email is sent; without it any input passes, including an
		// empty file list when sending. The first failing control is marked and the method returns
		// at once, so only one control is marked at a time.
		if( chkSendEmail.isSelected() ) {
			// ===================================
			// = Name
			// ===================================
			if( txtName.getText() == null || txtName.getText().trim().isEmpty() ) {
				UiNotifier.markInvalid(txtName);
				return false;
			}

			// ===================================
			// = Email
			// ===================================
			if( txtEmail.getText() == null || txtEmail.getText().trim().isEmpty() ) {
				UiNotifier.markInvalid(txtEmail);
				return false;
			}

			// ===================================
			// = Files ListView
			// ===================================
			if( cmbDirection.getSelectionModel().getSelectedIndex() == 0) {
				// === Validate only if its sending
				if( lstFiles.getItems().size() == 0) {
					UiNotifier.markInvalid(lstFiles);
					return false;					
				}					
			}
		}
		
		return true;
		
	}
}
