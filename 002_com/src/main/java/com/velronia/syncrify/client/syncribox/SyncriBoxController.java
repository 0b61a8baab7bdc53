/*
 * Backs a connection form with server URL, user ID, password and a folder list, and forwards each
 * button click to the PackageListener given through setViewer. setInitialValues fills the labels
 * and fields, attaches change listeners and drag and drop, and disables OK when a mandatory field
 * is blank; only enableSaving turns OK back on. A dirty flag records whether the fields or folder
 * list changed after setup and is passed along with the OK click.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.Messages;
import com.velronia.logging.Logger2;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;

/** Controller class for the SyncriBox UI. This class simply passes various calls to the 
 * underlying viewer, which is the observer of this view
 *  
 * @see Messages
 * */
public class SyncriBoxController {
	
	/**
	 * Null until setViewer is called; each button handler dereferences it, so setViewer must run
	 * before any click.
	 */
	private PackageListener viewer;
	
	@FXML private TextField serverUrl;
	@FXML private TextField uid;
	@FXML private PasswordField pwd;
	@FXML private ListView<String> folders;
	
	@FXML private Label lblServerUrl;
	@FXML private Label lblUid;
	@FXML private Label lblPwd;
	@FXML private Label lblFolderPath;
	
	@FXML private Button btnTest;
	@FXML private Button btnOk;
	@FXML private Button btnCancel;

	// Keep a note if any data was changed after dialog's initialization
	boolean dirty = false;
	
	private static final String LOG_STR = "SyncriBoxController";
	
	/** Add a folder to the list of folders  
	 * @param oneFolder*/
	public void addFolder(String oneFolder) {
		// Paths are compared with equals, so the same path is listed only once.
		if( folders.getItems().contains(oneFolder)) 
			return;
		
		folders.getItems().add(oneFolder);
	}
	
	
  	@FXML
    protected void btnCancelClicked(final ActionEvent event) {
  		viewer.onStatusChanged(false);		
    }
 
	@FXML
    protected void btnOkClicked(final ActionEvent event) {
  		// getItems hands over the ListView's own list, together with the current dirty flag.
  		viewer.onPackageReady(serverUrl.getText(), uid.getText(), 
  					pwd.getText(),
  					folders.getItems(),
  					dirty);
    }
 
	@FXML
    protected void btnTestClicked(final ActionEvent event) {
  		// The test uses only the three text fields, not the folder list.
  		viewer.onLinkCreated( 
  				serverUrl.getText(), 
  				uid.getText(),
  				pwd.getText()
  			);
    }
 
	private void enableDragDrop() {
		folders.setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				Dragboard dragboard = event.getDragboard();
				if( dragboard.hasFiles() ) {
					event.acceptTransferModes( TransferMode.COPY );
				} else {
					event.consume();
				}
			} 
		});
		
		folders.setOnDragDropped(new EventHandler<DragEvent>() {
			@Override public void handle(DragEvent event) {
				
				Dragboard dragboard = event.getDragboard();
				boolean success = false;
				
				if( dragboard.hasFiles()) {
					success = true;
					
					for( File file : dragboard.getFiles() ) {
						String filePath = file.getAbsolutePath();
						
						addFolder( filePath );
						// Set even when addFolder skipped the path as a duplicate.
						dirty = true;
					}
				}
				
				event.setDropCompleted(success);
				event.consume();
			}
		}); 
		
		folders.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent event) {
				switch( event.getCode() ) {
				case DELETE:
				case SUBTRACT:
					deleteSelectedTopLevelFolder();
					break;
				}
			}
		});
	}

	/** Deletes selected top level folder */
	final void deleteSelectedTopLevelFolder() {
		int sel = folders.getSelectionModel().getSelectedIndex();
		
		if( sel < 0 ) 
			// No selection
			return;
		
		folders.getItems().remove(sel);
		dirty = true;
	}	

	/**
	 * Lets the caller start a new change-tracking period, for example after the values have been
	 * saved.
	 */
	public void resetDirty() {
        this.dirty = false;
    }
	
	public void setInitialValues(String serverUrl, String uid, String pwd) {
		try {
			// A null URL becomes an empty string; uid and pwd are set as given and are normalized
			// later by areMandatoryFieldsFilled.
			if( serverUrl == null ) {
				serverUrl = "";
				Logger2.log(20000, LOG_STR, "Server URL was null, replacing it with a blank string...");
			}
			
			Logger2.log(10000, LOG_STR, "Setting labels and buttons");
			lblServerUrl.setText( Messages.getInstance().getMessage("LBL_REMOTE_URL"));
			lblUid.setText( Messages.getInstance().getMessage("LBL_USER_ID"));
			lblPwd.setText( Messages.getInstance().getMessage("LBL_ENC_PASSWORD"));
			lblFolderPath.setText( Messages.getInstance().getMessage("LBL_PATH"));
			
			btnTest.setText( Messages.getInstance().getMessage("BTN_TEST"));
			btnOk.setText( Messages.getInstance().getMessage("BTN_OK"));
			btnCancel.setText( Messages.getInstance().getMessage("BTN_CANCEL"));
			
			Logger2.log(10000, LOG_STR, "Setting textboxes");
			this.serverUrl.setText(serverUrl);
			this.uid.setText(uid);
			this.pwd.setText(pwd);

			// The listeners are attached after the fields are filled, so loading the initial
			// values does not mark the form dirty.
			ChangeListener<String> textListener = new ChangeListener<String>() {
				@Override
                public void changed(final ObservableValue observavble, final String oldValue, final String newValue) {
					if( oldValue == null ) {
						if( newValue != null ) {
							dirty = true;
						}
					}
					
					// Any change to a different value marks the form dirty, for example "abc" to
					// "abd".
					if( !newValue.equals(oldValue) ) {
						dirty = true;
					}
                }
			};
			
			Logger2.log(10000, LOG_STR, "Adding listeners");
			this.serverUrl.textProperty().addListener(textListener);
			this.uid.textProperty().addListener(textListener);
			this.pwd.textProperty().addListener(textListener);
			
			Logger2.log(10000, LOG_STR, "Checking if mandatory fields are filled");
			// The check runs only once here; later typing does not re-enable OK, so the caller
			// must use enableSaving.
			if( !areMandatoryFieldsFilled())  {
				Logger2.log(10000, LOG_STR, "Disabling the button");
				btnOk.setDisable(true);
			}
			
			Logger2.log(10000, LOG_STR, "Enabling drag-n-drop");
			enableDragDrop();
		} catch( Exception e ) {
			// Any exception is logged and the remaining setup steps are skipped.
			Logger2.log(40000, this, "Unable to set initial values. " + e.getMessage());			
		}
	}
	
	/** Make sure that the mandatory fields have values */
	private boolean areMandatoryFieldsFilled() {
		// These replacements run after the listeners exist, so a null field turned into "" also
		// marks the form dirty.
		if( serverUrl.getText() == null ) {
			Logger2.log(10000, LOG_STR, "Server URL was null. Replaced with blank");
			serverUrl.setText("");
		}
		
		if( uid.getText() == null ) {
			Logger2.log(10000, LOG_STR, "UID was null. Replaced with blank");
			uid.setText("");
		}
		
		if( pwd.getText() == null ) {
			Logger2.log(10000, LOG_STR, "PWD was null. Replaced with blank");
			pwd.setText("");
		}
		
		
		// Disable OK button if any of those is blank
		if(      serverUrl.getText().isEmpty() || 
				 uid.getText().isEmpty() || 
				 pwd.getText().isEmpty() ) {
			// Any blank field among URL, user ID and password fails the check; whitespace counts
			// as filled.
			return false;
		}
		
		return true;
	}
	
	public void setViewer(PackageListener viewer) {
		this.viewer = viewer;
	}

    public void enableSaving() {
        btnOk.setDisable(false);
    }

    
}
