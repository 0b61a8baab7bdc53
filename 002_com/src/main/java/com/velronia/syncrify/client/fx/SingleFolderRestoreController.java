/*
 * Drives a dialog that sets options for restoring a whole folder: replace it in place or write it
 * to another folder, recurse into subfolders, and how many days back to take versions from.
 * initialize must run first; it labels the controls and defaults to another folder, recursive, and
 * 0 days. The opener then calls setSelectedFile to propose a new sibling folder path. The day
 * count is turned into a date as it is typed, and Restore or Cancel writes into the results
 * returned by getTheResults and closes the stage.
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import app.util.FileUtils2;

/**
 * Controller for "Restore Folder" dialog
 */
public class SingleFolderRestoreController implements Initializable {
    @FXML private Label lblTitle;
    @FXML private Label lblDaysToGoBack;
    @FXML private Label lblComputedDate;	
    
    @FXML private RadioButton rdbReplaceOriginal;
    @FXML private RadioButton rdbChangeFolder;
    
	@FXML private TextField txtPath;
	@FXML private TextField txtDaysToGoBack;
    
	@FXML private Button btnBrowse;
    @FXML private Button btnRestore;
	@FXML private Button btnCancel;
	
	@FXML private CheckBox chkRecursive;
	@FXML private ImageView imgWhatIsThis;
    
    private SingleFolderRestoreResults results;
    
    /**
     * Appends _1, _2 and so on up to _999 and returns the first name that does not exist. For
     * /data/docs with /data/docs_1 present it returns /data/docs_2. If all 999 exist, it returns
     * the string ending in _1000 without checking it.
     */
    private String generateBackupFolderName (final String str) {
		String tempName;
		for (int i=1; i<1000; i++) {
			tempName = str + "_" + i;
			File candidate = new File (tempName);
			if (!candidate.exists()) {
				return candidate.getAbsolutePath();
			}
		}
		return str + "_1000";
    }
    
	public SingleFolderRestoreController () {
		results = new SingleFolderRestoreResults();
	}
	
	public SingleFolderRestoreResults getTheResults () {
		return results;
	}
	
	@FXML protected void handleBrowseClicked (ActionEvent event) {
        final DirectoryChooser dc = new DirectoryChooser();
		String path = txtPath.getText();
		if (new File(path).exists()) {
	        dc.setInitialDirectory(new File(path));
		}
        File selectedDirectory = dc.showDialog(btnRestore.getScene().getWindow());

        if (selectedDirectory != null) {
        	txtPath.setText(selectedDirectory.getAbsolutePath());
        }    	
   	}

	/**
	 * Only the flag is reset; the other result fields keep whatever they held.
	 */
	@FXML protected void handleCancelClicked (ActionEvent event) {
		results.restoreRequested = false;
		((Stage)btnRestore.getScene().getWindow()).close();
	}

	@FXML protected void handleDtgbKeyReleased (KeyEvent theEvent) {
		setVersionDate();
	}
	
	@FXML protected void handleRestoreClicked (ActionEvent event) {
		results.restoreRequested = true;
		results.setRecursive(chkRecursive.isSelected());
		if (rdbChangeFolder.isSelected()) {
			results.setRestoreFolderPath(txtPath.getText());
			// Recomputed here so the stored date matches the current text of the days field even
			// if no key was released.
			results.setDateToGoBack(setVersionDate());
			results.setRestoreFolderChanged(true);
			
			// Create the path if it doesn't exist
			File targetFolder = new File(results.getRestoreFolderPath());
			// mkdirs also creates missing parent folders. The exists check catches a failed
			// creation, and the early return keeps the dialog open so the path can be corrected.
			targetFolder.mkdirs();
			if (!targetFolder.exists()) {
				BusyOverlay.showError (Messages.getInstance().getString("LOG_ERROR"),
						Messages.getInstance().getFormatted("ERROR_NOT_VALID_PATH", txtPath.getText()));
				return;
			}
			
		} else {
			// An empty path and a zero date go with the in-place restore; zero is the same value
			// setVersionDate returns for the current version.
			results.setRestoreFolderPath("");
			results.setDateToGoBack(0L);
			results.setRestoreFolderChanged(false);
		}
		((Stage)btnRestore.getScene().getWindow()).close();
	}
	
    public void initialize (URL location, ResourceBundle resources) {
		lblTitle.setText(Messages.getInstance().getString("TTL_ADDITIONAL_OPTIONS"));
		rdbReplaceOriginal.setText(Messages.getInstance().getString("VDLG_REPLACE_ORIGINAL"));
		rdbChangeFolder.setText(Messages.getInstance().getString("CHK_RESTORE_TO_ANOTHER_FOLDER"));
		lblDaysToGoBack.setText(Messages.getInstance().getString("LBL_NUM_DAYS_TO_GO_BACK"));		
		chkRecursive.setText(Messages.getInstance().getString("LBL_RECURSIVE"));

    	btnRestore.setText(Messages.getInstance().getString("BTN_RESTORE"));
		btnCancel.setText(Messages.getInstance().getString("BTN_CANCEL"));		
		btnBrowse.setText("");
    	
		btnRestore.setGraphic(new ImageView(new Image("/images/backup.gif")));
		btnCancel.setGraphic(new ImageView(new Image("/images/btnExit.gif")));
		btnBrowse.setGraphic(new ImageView(new Image("/images/search.gif")));
		
		chkRecursive.setSelected(true);

        ToggleGroup tGroup = new ToggleGroup();
        rdbReplaceOriginal.setToggleGroup(tGroup);
        rdbChangeFolder.setToggleGroup(tGroup);
        rdbChangeFolder.setSelected(true);
        
        txtDaysToGoBack.setText("0");
	}
	
	public void setSelectedFile (File selectedFile, boolean allowSetDate) {
		// Must be called after initialize, since it writes to injected controls.
		if (!allowSetDate) {
			lblComputedDate.setText(Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
			txtDaysToGoBack.setDisable(true);
		}
		String fileName = generateBackupFolderName (selectedFile.getAbsolutePath());
		txtPath.setText(fileName);
		
		setVersionDate();
	}
	
	/**
	 * Parses the day count as a double so fractions work and treats unparseable text as 0. It
	 * shows the resulting date and returns it in epoch millis, with 0 standing for the current
	 * version. For 1.5 days it subtracts 1.5 * 86,400,000 = 129,600,000 ms from now.
	 */
	private long setVersionDate() {
		double age;
		try {
			age = Double.parseDouble(txtDaysToGoBack.getText());
		} catch (NumberFormatException e) {
			age = 0.00D;
		}
		
		if (age == 0.000D) {
			lblComputedDate.setText(Messages.getInstance().getString("VDLG_CURRENT"));
			return 0L;
		} else {
			long millis = (long) (System.currentTimeMillis() - (age * 1000 * 60 * 60 * 24));
			lblComputedDate.setText(FileUtils2.formatDate(millis));
			return millis;
		}		
	}
}
