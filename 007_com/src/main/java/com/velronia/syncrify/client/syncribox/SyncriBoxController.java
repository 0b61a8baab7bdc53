package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;


import logging.Logger;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.FileListFetcher;
import com.velronia.syncrify.client.SharedProject;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.util.Callback;

/**
 * Controller for the settings view. It holds the server URL, the credentials and a list of
 * folders. Kind 1 folders are static (dropped by the user). Kind 2 folders are dynamic (shared
 * projects from the server).
 */
public class SyncriBoxController {
	private static final String LOG_STR = "SyncriBoxController";
	
	/** Provides a way to get the event from the View. */
	private SyncriBoxListener viewer;
	@FXML private TextField serverUrl;
	@FXML private TextField uid;
	@FXML private PasswordField pwd;
	@FXML private ListView<FolderEntry> folders;
	
	@FXML private Label lblServerUrl;
	@FXML private Label lblUid;
	@FXML private Label lblPwd;
	@FXML private Label lblFolderPath;
	@FXML private Button btnTest;
	@FXML private Button btnOk;
	@FXML private Button btnCancel;
	
	/**
	 * Set by any text edit, drop or delete, and passed to saveSettings. Only resetDirty clears it.
	 */
	boolean dirty = false; // To indicate if the values were changed or not.
	
	/** Adds the provided folder to the listbox that holds all the top-level folders. */
	public void addDynamicFolder( String oneFolder){		
		for ( FolderEntry eachFolder : folders.getItems()){
			if ( eachFolder.path.equals( oneFolder)){
				// It exists. Don't add it.
				return;
			}
		} // for each
		// It does not exist. Add it to the list
		folders.getItems().add( new FolderEntry( oneFolder, 2));		
	} // method
	
	/** Adds the provided folder to the listbox that holds all the top-level folders. */
	public void addStaticFolder( String oneFolder){		
		for ( FolderEntry eachFolder : folders.getItems()){
			if ( eachFolder.path.equals( oneFolder)){
				// It exists. Don't add it.
				return;
			}
		} // for each
		// It does not exist. Add it to the list
		folders.getItems().add( new FolderEntry( oneFolder, 1));		
	} // method

	/** Called to see if the Ok button is clickable. */
	private boolean areMandatoryFieldsFilled(){
		// Null text is replaced with blank so the isEmpty checks below cannot throw. Setting the
		// text also fires the text listeners.
		if ( serverUrl.getText() == null) {
			Logger.log( Logger.DEBUG, LOG_STR, "Server URL was null. Replaced with blank");
			serverUrl.setText( "");
		}
		if ( uid.getText() == null) {
			Logger.log( Logger.DEBUG, LOG_STR, "UID was null. Replaced with blank");
			uid.setText( "");
		}
		if ( pwd.getText() == null) {
			Logger.log( Logger.DEBUG, LOG_STR, "PWD was null. Replaced with blank");
			pwd.setText( "");			
		}
		// ------------------------------------------------
		// Check if all the inputs are there
		// ------------------------------------------------
		return ( serverUrl.getText().isEmpty() || uid.getText().isEmpty() || pwd.getText().isEmpty()) ? false : true;
	} // method

	@FXML protected void btnCancelClicked( ActionEvent evt){
		viewer.exitOrHide( false);
	} // method
	
	@FXML protected void btnOkClicked( ActionEvent evt){
		viewer.saveCredentialsAndSync( serverUrl.getText(), uid.getText(), pwd.getText(), folders.getItems(), dirty);
	} // method
	
	@FXML protected void btnTestClicked( ActionEvent evt){
		viewer.testAndSaveCredentials( serverUrl.getText(), uid.getText(), pwd.getText());
	} // method
	
	@FXML protected void lstFoldersClicked( MouseEvent click){
		try {
			// Only double-clicks open a folder. A single click just selects.
			if ( click.getClickCount() != 2) return;
			int index;
			if (( index = folders.getSelectionModel().getSelectedIndex()) >= 0){
				FolderEntry item = folders.getItems().get( index);
				File f = new File( item.path);				
				// A missing shared-project folder is created before opening. A missing static
				// folder instead produces an error message.
				if ( item.kind == 2 && (! f.exists())){	
					f.mkdirs();
				} // if 
				if ( f.exists()){
					Desktop.getDesktop().open( f);
				} else {
					viewer.showError( "", Messages.getInstance().format( "ERROR_INVALID_PATH", f.getAbsolutePath()));
				} // if 
			} // if
		} catch ( IOException e){
			Logger.log( Logger.ERROR, this, "Unable to open folder for browsing after double clicking " + e.getMessage());
		} // catch
	} // method
	
	/** Removes all the dynamically added shared folders. */
	private void clearDynamicFolders(){
		ObservableList<FolderEntry> items = folders.getItems();
		// The loop walks backward so removing an item does not shift the indexes still to visit.
		for ( int i = items.size() - 1; i>=0; i--){
			FolderEntry entry = items.get( i);
			// Every entry that is not kind 1 is removed, which keeps only the folders the user
			// added.
			if ( entry.kind != 1){
				items.remove( i);
			} // if 
		} // for
	} // method

	/** Deletes the "files/folders" selected by the user.  */
	final void deleteSelectedTopLevelFolder(){
		int selectedIndex;
		if ( (selectedIndex = folders.getSelectionModel().getSelectedIndex()) >= 0){
			folders.getItems().remove( selectedIndex);
			dirty = true;
		} // if something is selected
	} // method

	
	/** Enables drag-n-drop support on the folders */
	private void enableDragDrop(){
		folders.setOnDragOver( new EventHandler <DragEvent>(){
			@Override
			public final void handle( DragEvent evt) {
				Dragboard board = evt.getDragboard();
				if ( board.hasFiles()){
					evt.acceptTransferModes( TransferMode.COPY);					
				} else {
					evt.consume();
				}
			} // method
		});
		
		folders.setOnDragDropped( new EventHandler <DragEvent>(){
			@Override
			public final void handle( DragEvent evt) {
				Dragboard board = evt.getDragboard();

				if ( board.hasFiles()){
					List<File> droppedFiles = board.getFiles();
					for ( File oneFile : droppedFiles){
						String str = oneFile.getAbsolutePath();
						addStaticFolder( str);
					} // for each dropped file
					evt.setDropCompleted( true);
				} // if board has files
				evt.consume();
				// This is marked dirty even when the drop carried no files.
				dirty = true;
			} // method
		});
		
		folders.setOnKeyReleased( new EventHandler <KeyEvent>() {
			@Override
			public final void handle( KeyEvent evt) {
				if ( evt.getCode() == KeyCode.DELETE) {
					deleteSelectedTopLevelFolder();
				}			
			} // method
		});
	} // method

	
	/** Fetches the shared projects of the user from the server and adds them as dynamic folders.
	 * If the caller did not provide the home folder, it is determined from the server configuration.
	 * Returns null if the user has no shared projects or the home folder was provided by the caller.
	 * Otherwise, it returns the absolute path to the determined home folder.  */
	public String fetchSharedProjects( String serverUrl, String uid, String pwd, String rootPath){
		boolean bReturn = false;
		FileListFetcher api = new FileListFetcher();
		List<SharedProject> ops = api.fetchSharedFolders( serverUrl, uid, pwd);
		String modifiedRootPath = null;

		// With no home folder given, it is built as the HOME_BASE directory plus the folder name
		// from the server config. If the config cannot be fetched, rootPath stays empty.
		if ( rootPath == null || rootPath.isEmpty()){
			// The caller did not provide the home folder
			SyncriBoxCredentials creds = new SyncriBoxCredentials();
			creds.setServerUrl( serverUrl);
			creds.setUid( uid);
			creds.setPwd( pwd);
			final ServerConfig conf = new FileListFetcher().fetchConfig( creds);
			if ( conf != null) {
				File home = SyncriBoxWatcher.getSyncriBoxHome( conf.getFolderName());
				rootPath = modifiedRootPath = home.getAbsolutePath();
			} // if config is NOT null
		} // 
		
		// With no shared projects, the existing dynamic entries are left in place and not cleared.
		if ( ops.size() > 0){
			// It does. Now add all of them to the interface
    		clearDynamicFolders();
			for ( SharedProject oProject : ops){
				addDynamicFolder( oProject.getLocalPath( rootPath));
				bReturn = true;
			} // for
		} // if
		
		// A path is returned only when the home folder was derived here and at least one project
		// was added. Otherwise the result is null.
		return bReturn ? modifiedRootPath : null;
	} // method
	
	public void enableSaving(){
		btnOk.setDisable( false);
	} // method
	
	/** Resets the dirty flag. */
	public void resetDirty(){
		this.dirty = false;
	} // method
	
	/** Links the visual representation of each folder with the user data, i.e., the path. */
	private void setCellFactoryForFolders(){
		Image iSyncribox = null;
		Image iProject = null;

		byte[] imgBytes;
		// A missing image leaves its icon null, so the cell still shows the path text with an
		// empty ImageView.
		if (( imgBytes = new FileListFetcher().loadImageBytes( "images/folder_tick_16.gif")) != null){
			final ByteArrayInputStream is = new ByteArrayInputStream( imgBytes);
			iSyncribox = new Image( is);			
		}
		if (( imgBytes = new FileListFetcher().loadImageBytes( "images/folder_users_16.gif")) != null){
			final ByteArrayInputStream is = new ByteArrayInputStream( imgBytes);
			iProject = new Image( is);			
		}

		final Image imgSyncribox = iSyncribox;
		final Image imgProject = iProject;
		
		folders.setCellFactory( new Callback<ListView<FolderEntry>, ListCell<FolderEntry>>() {
            @Override 
            public ListCell<FolderEntry> call(ListView<FolderEntry> list) {
                return new ListCell<FolderEntry>() {
                    @Override
                    protected void updateItem( FolderEntry item, boolean empty) {
                        super.updateItem( item, empty);
                        if ( empty) {                
                            setText( null);
                            setGraphic( null);
                        } else {
                            setText( item.path);
                            // Shared projects are added as dynamic folders
                            if ( item.kind == 2) setGraphic( new ImageView( imgProject));
                            else setGraphic( new ImageView( imgSyncribox));
                        } // else 
                    } // method
                }; // inner class
            } // method
        }); // setCellFactory
	} // method

	/** Called from the Controller to initialize the various values provided by the user. */
	public void setInitialValues( String url, String uid, String pwd){
		try {
			if ( url == null){
				url = "";
				Logger.log( Logger.INFO, LOG_STR, "Server URL was null, replacing it with a blank string...");
			}
	
			Logger.log( Logger.DEBUG, LOG_STR, "Setting labels and buttons");
			lblServerUrl.setText( Messages.getInstance().get( "LBL_REMOTE_URL"));
			lblUid.setText( Messages.getInstance().get( "LBL_USER_ID"));
			lblPwd.setText( Messages.getInstance().get( "LBL_ENC_PASSWORD"));
			lblFolderPath.setText( Messages.getInstance().get( "LBL_PATH"));
			
			btnTest.setText( Messages.getInstance().get("BTN_TEST"));
			btnOk.setText( Messages.getInstance().get( "BTN_OK"));
			btnCancel.setText( Messages.getInstance().get( "BTN_CANCEL"));
	
			Logger.log( Logger.DEBUG, LOG_STR, "Setting textboxes");
			serverUrl.setText( url);
			this.uid.setText( uid);
			this.pwd.setText( pwd);
			
			// One listener serves all three fields. It marks the settings changed and enables OK
			// only when none of them is empty.
			final ChangeListener<String> textListener = new ChangeListener<String>(){
				@Override
				public void changed(ObservableValue<? extends String> ov, String oldValue, String newValue) {
					// Make sure that all mandatory fields are filled.
					dirty = true;
					btnOk.setDisable( areMandatoryFieldsFilled() ? false : true);
				} // method
			}; // listener
	
			Logger.log( Logger.DEBUG, LOG_STR, "Adding listeners");
			serverUrl.textProperty().addListener( textListener);
			this.uid.textProperty().addListener( textListener);
			this.pwd.textProperty().addListener( textListener);
			
			Logger.log( Logger.DEBUG, LOG_STR, "Checking if mandatory fields are filled");
			// The initial state is checked once, because the listeners only react to later edits.
			if ( ! areMandatoryFieldsFilled()){
				Logger.log( Logger.DEBUG, LOG_STR, "Disabling the button");
				btnOk.setDisable( true);
			} // if
	
			Logger.log( Logger.DEBUG, LOG_STR, "Enabling drag-n-drop");
			enableDragDrop();
			setCellFactoryForFolders();
		} catch ( Exception e){
			Logger.log( Logger.ERROR, this, "Unable to set initial values. " + e.getMessage());
		}
	} // method

	public void setViewer( SyncriBoxListener viewer){
		this.viewer = viewer;
	} // method
	
} // class
