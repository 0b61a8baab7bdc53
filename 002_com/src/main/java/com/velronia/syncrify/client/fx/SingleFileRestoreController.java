/*
 * Drives a dialog that asks where one restored file should go: over the original, or into a folder
 * the user picks. initialize labels the controls and joins the two radio buttons in one toggle
 * group. It also pre-fills the path with the user's Desktop folder when one exists and enables or
 * disables the path controls to match the chosen option. Both closing buttons copy the choice into
 * the results object. OK sets restoreRequested and Cancel clears it, and OK keeps the dialog open
 * when the chosen folder is missing.
 */
package com.velronia.syncrify.client.fx;

import ui.BusyOverlay;

import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class SingleFileRestoreController implements Initializable {
	@FXML private Button btnBrowse;
	@FXML private Button btnOkay;
	@FXML private Button btnCancel;
    @FXML private Label lblWarning;
    @FXML private Label lblWarningDescrip;
    @FXML private RadioButton rdbReplaceOriginal;
    @FXML private RadioButton rdbRestoreToDifferentFolder;
    @FXML TextField txtPath;
    
    private boolean okayClicked;
    /**
     * Filled by the close handlers for the code that opened the dialog; it is created in the
     * constructor so it exists before any handler runs.
     */
    SingleFileRestoreResults results;
    
	public SingleFileRestoreController () {
		results = new SingleFileRestoreResults();
	}

    public void initialize (URL location, ResourceBundle resources) {
		btnOkay.setText(Messages.getInstance().getString("BTN_OK"));
		btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));
		rdbReplaceOriginal.setText(Messages.getInstance().getString("CHK_REPLACE_ORIGINAL"));
		rdbRestoreToDifferentFolder.setText(Messages.getInstance().getString("CHK_RESTORE_TO_ANOTHER_FOLDER"));
		lblWarning.setText(Messages.getInstance().getString("LBL_WARNING") + ":");
		lblWarningDescrip.setText(Messages.getInstance().getString("LBL_RESTORE_WARNING_FX"));

		ToggleGroup tGroup = new ToggleGroup();
        rdbReplaceOriginal.setToggleGroup(tGroup);
        rdbRestoreToDifferentFolder.setToggleGroup(tGroup);
        rdbReplaceOriginal.setSelected(true);
        
        // Compute the desktop folder and set it in the text field
        String usersHomeDir = System.getProperty("user.home");
        File file;
        // For a home folder of /home/u the field gets /home/u/Desktop; if no such folder exists,
        // the field keeps its FXML default.
        if ((file = new File(usersHomeDir, "Desktop")).exists()) {
        	txtPath.setText(file.getAbsolutePath());
        }
        
		btnOkay.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));			
		btnBrowse.setGraphic(ImageGallery.createIV("/images/search.gif"));		
		
		// Runs after the default selection is set, so the path field and Browse button start
		// disabled while Replace original is chosen.
		enableDisableBrowseText();
	}

    @FXML protected void handleRdbClicked (ActionEvent event) {
    	enableDisableBrowseText();
	}

    @FXML protected void handleBrowseClicked (ActionEvent event) {
        final DirectoryChooser dc = new DirectoryChooser();
		String path = txtPath.getText();
		// The chooser starts in the typed folder only when that folder exists; otherwise it opens
		// at its own default.
		if (new File(path).exists()) {
	        dc.setInitialDirectory(new File(path));
		}
        File selectedDirectory = dc.showDialog(btnOkay.getScene().getWindow());

        // showDialog returns null when the user cancels, so the field is left unchanged.
        if (selectedDirectory != null) {
        	txtPath.setText(selectedDirectory.getAbsolutePath());
        }    	
   	}

	@FXML protected void handleCancelClicked (ActionEvent event) {
		results.restoreRequested = false;
		results.replaceOriginal = rdbReplaceOriginal.isSelected();
		results.restorePath = txtPath.getText();
		
		((Stage)btnOkay.getScene().getWindow()).close();
	}
    
	@FXML protected void handleOkClicked (ActionEvent event) {
		results.restoreRequested = true;
		results.replaceOriginal = rdbReplaceOriginal.isSelected();
		results.restorePath = txtPath.getText();
		
		// Make sure the path exists on the local machine
		if (!results.replaceOriginal && !new File(results.restorePath).exists()) {
			// Reached only for the other-folder option with a path that does not exist; the error
			// is shown and the return keeps the dialog open for a new choice.
			BusyOverlay.showError (Messages.getInstance().getString("LOG_ERROR"),
					Messages.getInstance().getFormatted("ERROR_NOT_VALID_PATH", txtPath.getText()));
			return;
		}

		((Stage)btnOkay.getScene().getWindow()).close();
	}
	
	private void enableDisableBrowseText () {
		txtPath.setDisable(rdbReplaceOriginal.isSelected());
		btnBrowse.setDisable(rdbReplaceOriginal.isSelected());		
	}
}
