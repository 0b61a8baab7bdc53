/*
 * Lets the user review and change where each backup job will be restored before confirming.
 * setTopLevelFolder turns a list of BackupJob entries into table rows, one RestorePathHolder per
 * job, and handleGridClicked opens a directory or file chooser for the clicked row and writes the
 * chosen path both into the row and into its BackupJob. The confirmed flag records whether the
 * dialog was closed with OK.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.Messages;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import app.util.OsUtils;
import app.util.FileUtils2;

public class RestorePathController implements Initializable {
	@FXML Label lblHeader;
	@FXML TableView<RestorePathHolder> grdData;

	@FXML Button btnOkay;
	@FXML Button btnCancel;
	
	/**
	 * Backing list of the table; handleGridClicked looks rows up in it by the selected index.
	 */
	private ObservableList<RestorePathHolder> rowData = FXCollections.observableArrayList();
	
	private List<BackupJob> includedObjectList;
	
	/**
	 * Set to true only in handleOkayClicked; Cancel leaves it false.
	 */
	boolean confirmed = false;
	
	public void initialize(URL location, ResourceBundle resources) {
		btnOkay.setText (Messages.getInstance().getString ("BTN_OK"));
		btnCancel.setText (Messages.getInstance().getString ("BTN_CANCEL"));

		lblHeader.setText (Messages.getInstance().getString ("LBL_RESTORE_PROFILE"));

		btnOkay.setGraphic(ImageGallery.createIV("/images/backup.gif"));
		btnCancel.setGraphic(ImageGallery.createIV("/images/btnExit.gif"));

		// These casts depend on the FXML table having its columns in the order icon, name, path.
		TableColumn<RestorePathHolder, ImageView> oTypeCol = (TableColumn<RestorePathHolder, ImageView>)grdData.getColumns().get(0);
		TableColumn<RestorePathHolder, String> fileFolderNameCol = (TableColumn<RestorePathHolder, String>)grdData.getColumns().get(1);
		TableColumn<RestorePathHolder, String> pathCol = (TableColumn<RestorePathHolder, String>)grdData.getColumns().get(2);

		oTypeCol.setText("");
		fileFolderNameCol.setText (Messages.getInstance().getString ("LBL_FILE_FOLDER_NAME"));
		pathCol.setText (Messages.getInstance().getString ("LBL_PATH"));

		// PropertyValueFactory finds the named property on RestorePathHolder by reflection, so
		// these strings must match its property or getter names.
		oTypeCol.setCellValueFactory (new PropertyValueFactory<RestorePathHolder, ImageView>("image"));
		fileFolderNameCol.setCellValueFactory (new PropertyValueFactory<RestorePathHolder, String>("folderName"));
		pathCol.setCellValueFactory (new PropertyValueFactory<RestorePathHolder, String>("folderPath"));		
	}
	
	@FXML protected void handleCancelClicked (ActionEvent event) {
		Stage stage = (Stage) btnCancel.getScene().getWindow();
		stage.close();
	}

	@FXML protected void handleOkayClicked (ActionEvent event) {
		confirmed = true;
		Stage stage = (Stage) btnCancel.getScene().getWindow();
		stage.close();
	}
	
	/**
	 * Gets invoked when user clicks File rows in the table. It could be clicks on a folder or file. 
	 */
	@FXML protected void handleGridClicked (MouseEvent event) {
		// getSelectedIndex returns -1 when no row is selected, which the range check below turns
		// into an early return.
		int selectedRow = grdData.getSelectionModel().getSelectedIndex();
		
		// Ignore clicks that do not select a valid row
		if (selectedRow < 0 || selectedRow>=rowData.size()) {
			System.out.println("Clicked outside");
			return;
		}
		
		final RestorePathHolder oneRowData = rowData.get(selectedRow);
		
		// The chooser opens at the job's stored path rather than the displayed one, and only when
		// that location exists.
		File olderFile = new File (oneRowData.details.getPath());
		
		if (oneRowData.folder) {
			DirectoryChooser dc = new DirectoryChooser();
			if (olderFile.exists()) dc.setInitialDirectory(olderFile);
			File selectedFile = dc.showDialog(btnOkay.getScene().getWindow());
			if (selectedFile!=null) {
				// Writing into details changes the BackupJob object itself, while folderPath is
				// set separately so the refreshed row shows the new path; a cancelled chooser
				// returns null and leaves both unchanged.
				oneRowData.details.setPath(selectedFile.getAbsolutePath());
				oneRowData.folderPath = selectedFile.getAbsolutePath();
				grdData.refresh();
			}

		} else {
			FileChooser fc = new FileChooser();
			if (olderFile.exists()) {
				fc.setInitialDirectory(olderFile.getParentFile());
				fc.setInitialFileName(olderFile.getName());
			}
			File selectedFile = fc.showOpenDialog(btnOkay.getScene().getWindow());
			if (selectedFile!=null) {
				oneRowData.details.setPath(selectedFile.getAbsolutePath());
				oneRowData.folderPath = selectedFile.getAbsolutePath();
				grdData.refresh();
			}
		}
	}
	
	/*
	 * Generates rows in the grid
	 */
	public void setTopLevelFolder (List<BackupJob> list) {
		// Rows are appended to the existing list, so a second call adds to the rows already shown.
		grdData.setItems(rowData);
		
		for (int i=0; i<list.size(); i++) {
			String remoteFolderName = list.get(i).getServerPath();
			String path = list.get(i).getPath();
			// When not on Windows, use forward slashes and drop a leading drive letter
			if (!OsUtils.isWindows()) {
				// For example, C:\Data\Docs becomes C:/Data/Docs and then /Data/Docs; a bare C: is
				// only two characters long and is left as it is.
				path = FileUtils2.replace(path, "\\", "/");
				
				if (path.length()>2 && path.charAt(1)==':')
					path = path.substring(2);
			}
			
			RestorePathHolder onePathHolder = new RestorePathHolder();

			// An empty folder name means the entry is a single file
			if (remoteFolderName.trim().length()==0) {
				onePathHolder.setFolder(false);
				// With a path of /Data/report.txt the name becomes report.txt and the path becomes
				// /Data plus the separator plus report.txt; a path with no parent is shown as
				// empty.
				File remoteFile = new File (path);
				remoteFolderName = remoteFile.getName();
				if (remoteFile.getParentFile() !=null)
					path = remoteFile.getParentFile().getAbsolutePath() + FileUtils2.separator + remoteFolderName; 
				else
					path = ""; 
					
			} else {
				onePathHolder.setFolder(true);
			// A folder name equal to the path leaves the path empty
				if (remoteFolderName.equalsIgnoreCase(path))
					path = "";
			}
			
			// details keeps a reference to the job, so paths chosen later in handleGridClicked
			// reach it.
			onePathHolder.details = list.get(i);
			onePathHolder.folderName = remoteFolderName;
			onePathHolder.folderPath = path;
			
			rowData.add (onePathHolder);
		}
	}
}
