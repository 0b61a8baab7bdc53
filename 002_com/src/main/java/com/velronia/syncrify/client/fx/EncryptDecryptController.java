/*
 * Encrypts or decrypts a chosen file, or every file in a chosen folder, in place with a password.
 * startProcessing checks the input on the FX thread, disables Start and runs startProcessingMT on
 * a new thread. That thread walks the folder, going into subfolders only if asked, and hands each
 * file to encrypt, which writes the result to a temp file and then swaps it in for the original.
 * Error text builds up in errorLog on the worker thread, and the FX thread offers it to the user
 * after the run. Status and progress changes are always passed to the FX thread, and the
 * controller passes itself to the crypter as its ProgressListener.
 */
package com.velronia.syncrify.client.fx;

import b.ProgressListener;

import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import network.FileNameUtil;

import com.velronia.crypto.FileUtils;
import app.util.FileUtils2;
import app.crypt.TempFileManager;
import app.crypt.AesFileCrypter;
import com.velronia.commons.exception.VelroniaException;

import ui.BusyOverlay;
import errors.SyncException;
import com.velronia.logging.Logger2;

public class EncryptDecryptController implements ProgressListener, Initializable {

	@FXML private CheckBox chkRecursive;
	@FXML private CheckBox chkShowPassword;
	@FXML private ComboBox<String> cmbConvType;
	@FXML private Label lblConvType;
	@FXML private Label lblHeader;
	@FXML private Label lblPassword;
	@FXML private Button btnBrowse;
	@FXML private Button btnExit;
	@FXML private Button btnStart;
	@FXML private Label lblPath;
	@FXML private Label lblStatus;

	@FXML private TextField txtPath;
	@FXML private ProgressBar pgbStatus;		// The status bar.

	/**
	 * These are compared with the combo box's selected index, so they must follow the order in
	 * which initialize adds the items: index 0 is encrypt and index 1 is decrypt.
	 */
	private static final int ENCRYPT = 0;
	private static final int DECRYPT = 1;
	private static final int TOGGLE = 2;
	@FXML private PasswordField txtPassword;

	/**
	 * Set before each file is processed so the progress text can name the file.
	 */
	private String currentProcessingFileName = null;	// The name of the file being currently processed.
	/**
	 * A new buffer replaces this at the start of each run. Worker-thread code appends to it, and
	 * displayErrorIfNecessary reads it later on the FX thread; StringBuffer's methods are
	 * synchronized.
	 */
	private StringBuffer errorLog = new StringBuffer(4096);

	public void initialize(URL location, ResourceBundle resources) {

		chkRecursive.setText(Messages.getInstance().getString("CHK_INCLUDE_SUB_FOLDERS"));
		chkShowPassword.setText(Messages.getInstance().getString("CHK_SHOW_PWD"));
		cmbConvType.getItems().add(Messages.getInstance().getString("LBL_ENCRYPT"));
		cmbConvType.getItems().add(Messages.getInstance().getString("LBL_DECRYPT"));

		btnExit.setText(Messages.getInstance().getString("BTN_EXIT"));
		btnStart.setText(Messages.getInstance().getString("BTN_START_PROCESSING"));
		btnBrowse.setText("");

		lblHeader.setText(Messages.getInstance().getString("TTP_LBL_ENCRYPT_SCREEN"));
		lblConvType.setText(Messages.getInstance().getString("LBL_CONVERSION_TYPE") +":");
		lblPassword.setText(Messages.getInstance().getString("LBL_ENC_PASSWORD") +":");
		lblPath.setText(Messages.getInstance().getString("LBL_FILE_TREE_HEADER") +":");
		lblStatus.setText(Messages.getInstance().getString("LBL_NOTHING_RUNNING") +":");

	    btnExit.setGraphic(ImageGallery.createIV("/images/closeWindow.png"));		//Put this on the exit button
	    btnStart.setGraphic(ImageGallery.createIV("/images/test.gif"));		//Put this on the start button
	    btnBrowse.setGraphic(ImageGallery.createIV("/images/browse.gif"));		//Put this on the browse button

	    btnBrowse.setTooltip(new Tooltip(Messages.getInstance().getString("BTN_BROWSE")));
	    btnExit.setTooltip(new Tooltip(Messages.getInstance().getString("BTN_EXIT")));
	    btnStart.setTooltip(new Tooltip(Messages.getInstance().getString("BTN_START_PROCESSING")));

	    pgbStatus.setMaxWidth(Double.MAX_VALUE);
	    chkRecursive.setSelected(true);
	    // Index 0 maps to ENCRYPT, so encryption is the default.
	    cmbConvType.getSelectionModel().select(0);		// Select encrypt as default
	}

	/**
	 * The status is updated before the work starts. Any selector other than ENCRYPT or DECRYPT
	 * leaves the file untouched, for example -1 when nothing is selected in the combo box.
	 */
	private void processFile(File selectedFile, int encDecOrToggle, String password) {

		updateStatus(Messages.getInstance().getFormatted("STS_PROCESSING", selectedFile.getName()));
		currentProcessingFileName = selectedFile.getName();

	    if (encDecOrToggle == ENCRYPT) {
	    	encrypt(selectedFile, password, true);
	    } else if (encDecOrToggle == DECRYPT) {
		     encrypt(selectedFile, password, false);
	    }
	}

	/**
	 * Recursively crawl through the folder and encrypts/decrypts everything
	 * inside the folder.
	 * @param selectedFileFolder The file/folder the user has picked.
	 */
	private void processFolder(File selectedFileFolder, int encDecOrToggle, String password, boolean includeSubFolders ) {

		// listFiles returns null when the path can't be listed, and that folder is then skipped
		// without any entry in the log.
		File[] files = selectedFileFolder.listFiles();
		if (files == null) return;

		for (int i=0; i< files.length; i++) {
			if ( files[i].isDirectory()) {
				// When subfolders are excluded they are skipped entirely, and only files directly
				// inside the chosen folder are processed.
				if ( includeSubFolders) {
					processFolder( files[i], encDecOrToggle, password, includeSubFolders);
				}
			} else {
				processFile(files[i], encDecOrToggle, password);
			}
		}
	}

	@FXML protected void handleBrowseClicked(ActionEvent event) {

		FileChooser fileChooser = new FileChooser();
		File selectedFile = fileChooser.showOpenDialog(btnBrowse.getScene().getWindow());
		// A cancelled dialog returns null, which leaves the current path unchanged.
		if ( selectedFile == null) return;

		txtPath.setText(selectedFile.getAbsolutePath());
	}

	@FXML protected void handleExitClicked(ActionEvent event) {
		Stage stage = (javafx.stage.Stage) btnExit.getScene().getWindow();
		stage.close();
	}

	@FXML protected void handleStartClicked(ActionEvent event) {

		startProcessing();
	}

	private String getPasswordValue() {
		return txtPassword.getText();
	}

	private void startProcessing() {

		String password = getPasswordValue();
		// The blank check trims the password, but the value that is used and length-checked is not
		// trimmed. For example, "  abc  " passes and is used with its spaces.
		if ( password == null || password.trim().length() == 0) {
			BusyOverlay.showMessage( Messages.getInstance().getString("LOG_ERROR"),
					Messages.getInstance().getString("ERROR_ENC_PWD_BLANK"));
			return;
		}

		// A password of 17 characters is rejected; 16 is accepted.
		if ( password.length() > 16) {
			BusyOverlay.showMessage( Messages.getInstance().getString("LOG_ERROR"),
					Messages.getInstance().getString("ERROR_ENC_PWD_GT16"));
			return;
		}

		if ( txtPath.getText().trim().length() == 0) {
			BusyOverlay.showMessage( Messages.getInstance().getString("LOG_ERROR"),
					Messages.getInstance().getString("ERROR_NO_FILE_FOLDER_SELECTED"));
			return;
		}

		Runnable backupRunnable = new Runnable() {
			@Override
			public void run() {
				// The finally block re-enables Start on the FX thread even if processing throws,
				// so the button can't stay disabled.
				try {
					startProcessingMT();
				} finally {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							btnStart.setDisable(false);
						}
					});
				}
			}
		};

		// Runs off the FX thread so the window stays responsive. Start stays disabled until the
		// run has finished.
		btnStart.setDisable(true);
		Thread fileProcessingThread = new Thread(backupRunnable);
		fileProcessingThread.start();
	}

	/**
	 * Start processing the selected File / Folder with/recursively.
	 */
	protected void startProcessingMT() {

		String password = getPasswordValue();

		// Erase the log area
		errorLog = new StringBuffer(32000);

		// A path that doesn't exist only sets the status text. Start is still re-enabled by the
		// caller's finally block, and no error prompt follows.
		File selectedFileFolder = new File(txtPath.getText());
		if ( !selectedFileFolder.exists()) {
			updateStatus("File not found: " + selectedFileFolder.getAbsolutePath());
			return;
		}

		long beforeTime =System.currentTimeMillis();

		if ( selectedFileFolder.isDirectory() ) {
			processFolder( selectedFileFolder, cmbConvType.getSelectionModel().getSelectedIndex(),
					password, chkRecursive.isSelected());
		} else {
			processFile(selectedFileFolder, cmbConvType.getSelectionModel().getSelectedIndex(), password);
		}
		long afterTime =System.currentTimeMillis();

		// A value of 0 resets the bar, and because the label is only changed for values above 0,
		// the completion message set next is not overwritten.
		updatePercentDone( 0, 0);
		updateStatus( Messages.getInstance().getFormatted("STS_PROCESSING_COMLETED", FileUtils2.formatDuration(afterTime - beforeTime)));
		Runnable backupRunnableNotifyError = new Runnable() {
			@Override
			public void run() {
				displayErrorIfNecessary();
			}
		};

		// The prompt opens a dialog, so it is posted to the FX thread and not run here.
		Platform.runLater(backupRunnableNotifyError);
	}

	/**
	 * Find if there was any error processing the file or folder. 
	 * If there is an error, then ask the user if he wants to see the log.
	 * If user say yes, then display the log
	 */
	private void displayErrorIfNecessary() {

		if ( errorLog.length() <= 0) return;		// Nothing to display
		
		String buttonLabels[] = new String[2];
		buttonLabels[0] = Messages.getInstance().getString("BTN_YES");
		buttonLabels[1] = Messages.getInstance().getString("BTN_NO");
		
		// The report window opens only when the user answers yes.
		if (  BusyOverlay.askYesNo( btnStart.getScene().getWindow(),
				Messages.getInstance().getString("LBL_QUESTION"),	//Message Key:  Title
				null,																	//Image
				Messages.getInstance().getString("PROMPT_WANNA_SEE_LOG_WITH_ERRORS") )){

			new ClientFxGlob().displayBackupReport("Error log", errorLog.toString(), btnExit.getScene().getWindow());
		} 
	}

	/**
	 * Implementation of ProgressListener to update the status bar..
	 */
	@Override
	public void updatePercentDone(int jobNumber, final int percentComplete) {

		// The label changes only for values above 0, and the bar only for values from 0 to 100.
		// For example, 45 sets the bar to 0.45, while 150 or -1 leaves the bar as it is. jobNumber
		// is not used.
		Runnable displayTask = new Runnable() {
			@Override
			public void run() {

				if ( percentComplete > 0 ) {
					lblStatus.setText(Messages.getInstance().getFormatted("STS_PROCESSING_PERCENT", currentProcessingFileName, percentComplete ));
				}
				if ( percentComplete >= 0 && percentComplete <= 100) {
					pgbStatus.setProgress((double)percentComplete / 100);
				}
			}
		};

		// Runs at once when already on the FX thread and is queued otherwise, so any thread may
		// call this.
		if ( Platform.isFxApplicationThread() ) {
			displayTask.run();;
		} else {
			Platform.runLater(displayTask);
		}
	}

	private void updateStatus(final String status) {

		// Uses the same thread rule as updatePercentDone: run directly on the FX thread, otherwise
		// queued.
		Runnable displayTask = new Runnable() {
			@Override
			public void run() {
				lblStatus.setText(status);
			}
		};

		if ( Platform.isFxApplicationThread() ) {
			displayTask.run();;
		} else {
			Platform.runLater(displayTask);
		}
	}

	/**
	 * The flag sets the direction. The original file is deleted and replaced by the temp file, and
	 * its modification time is carried over.
	 */
	private void encrypt(File inputFile, String password, boolean encrypt) {

		AesFileCrypter worker = new AesFileCrypter(this);

		try {
			// Only encryption checks for an already-encrypted file, using the password's hashCode.
			// A positive result logs the file and skips it; decryption has no such check.
			if ( encrypt && worker.checkEncryption(inputFile, password.hashCode()) > 0) {
				errorLog.append( Messages.getInstance().getFormatted("LOG_ALREADY_ENCRYPTED", inputFile.getAbsolutePath()));
				return;
			}

			File tmpFile = TempFileManager.getInstance().createTempFile("enc", false, null);

			boolean doEncrypt = encrypt;

			worker.crypt( inputFile, tmpFile, password, doEncrypt);
			// The time is read before the delete because it can't be read from a deleted file. It
			// is restored once the temp file takes the original's place.
			long inputLMD = inputFile.lastModified();

			// A failed delete is logged, but the move is still attempted.
			if ( !inputFile.delete() ) {
				Logger2.log(Logger2.ERROR, this, "Unable to delete "+ inputFile.getAbsolutePath() );
				errorLog.append( Messages.getInstance().getFormatted("ERROR_CANNOT_DELETE_B4_RESTORE", inputFile.getAbsolutePath(), inputFile.getName()));
			}

			// If the move fails, a copy that replaces any existing file is tried. If the copy also
			// fails, only the error is recorded, and the temp file still holds the converted data.
			if ( !FileNameUtil.getFileOperations().moveFile(tmpFile, inputFile) ) {
				try {
					Files.copy(tmpFile.toPath(), inputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					tmpFile.delete();
				} catch ( IOException copyError ) {
					Logger2.log(Logger2.ERROR, this, "Unable to rename "+ tmpFile.getAbsolutePath() +" to "+ inputFile.getAbsolutePath() );

					String msg = Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RENAME", inputFile.getAbsoluteFile());
					errorLog.append(msg).append("\r\n");
				}
			}

			// If no file exists at the path by now, this call simply has no effect.
			inputFile.setLastModified(inputLMD);

		} catch ( IOException e ) {
			// The error is logged and added to errorLog, and processing continues with the next
			// file.
			Logger2.log(Logger2.ERROR, this, "IOException: "+ e.getMessage() );
			errorLog.append(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage())).append("\r\n");
		} catch (VelroniaException e) {
			Logger2.log(Logger2.ERROR, this, "VelroniaException: "+ e.getMessage() );
			errorLog.append(Messages.getInstance().getFormatted("ERROR_UNABLE_TO_RESTORE", inputFile.getAbsolutePath(), e.getMessage())).append("\r\n");
		}
	}
	
}
