/*
 * Drives the dialog that either sends a list of local files or paths, or requests files from a
 * recipient, and reports the resulting public link. setLabels must run first: it stores the stage
 * and scene, fills texts and defaults, and wires the listeners and drag-and-drop; setCredentials
 * supplies the server credentials the upload needs. Pressing Okay validates the fields, stores
 * them in the LinkSettings singleton, and builds a SharePackage on a background thread for
 * PackageUploader. The uploader calls back through updatePercentDone and publicLinkCreated, and
 * both hand their UI work to the JavaFX thread.
 */
package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;

import model.SharePackage;

import app.crypt.ClientUtils;
import app.crypt.OsDetector;

import logging.Logger;

import ui.ViewUtils;

import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.client.Messages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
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

public class SendReceiveDialogController implements PublicLinkListener, Initializable {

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
	 * Set by setLabels; hidden by Cancel and by the 1000 notification in updatePercentDone.
	 */
	private Stage theStage;
	/**
	 * Set by setCredentials and read by sendFiles for the server URL, so it must be set before
	 * Okay is pressed.
	 */
	private SyncriBoxCredentials credentials;
	
	/**
	 * Read only to choose the application name shown in the save-to-home checkbox label.
	 */
	private ServerConfig conf;
	/**
	 * Passed to ViewUtils.setRunning to switch the busy state on and off around an upload.
	 */
	private Scene theScene;

	/** Adds the provided folder to the listbox that holds all the top-level folders. */
	public void addFolder( String oneFolder){		
		// Linear scan with exact string comparison, so dropping the same path twice keeps one
		// entry, while paths that differ only in case are both kept.
		for ( String eachFolder : lstFiles.getItems()){
			if ( eachFolder.equals( oneFolder)){
				// It exists. Don't add it.
				return;
			}
		} // for each
		// It does not exist. Add it to the list
		lstFiles.getItems().add( oneFolder);		
	} // method

	/** Deletes the "files/folders" selected by the user.  */
	final void deleteSelectedTopLevelFolder(){
		int selectedIndex;
		// The selection model reports -1 when nothing is selected, so the method does nothing in
		// that case.
		if ( (selectedIndex = lstFiles.getSelectionModel().getSelectedIndex()) >= 0){
			lstFiles.getItems().remove( selectedIndex);
		} // if something is selected
	} // method
	
	/** Enables dropping files onto the list and deleting entries with the keyboard. */
	private void enableDragDrop(){
		// A drag is accepted, as a copy, only when it carries files; any other drag is consumed
		// and refused.
		lstFiles.setOnDragOver( new EventHandler <DragEvent>(){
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
		
		// Each dropped file's absolute path goes through addFolder, so duplicates are filtered
		// out; the drop is marked complete only when files were present.
		lstFiles.setOnDragDropped( new EventHandler <DragEvent>(){
			@Override
			public final void handle( DragEvent evt) {
				Dragboard board = evt.getDragboard();

				if ( board.hasFiles()){
					List<File> droppedFiles = board.getFiles();
					for ( File oneFile : droppedFiles){
						String str = oneFile.getAbsolutePath();
						addFolder( str);
					} // for each dropped file
					evt.setDropCompleted( true);
				} // if board has files
				evt.consume();
			} // method
		});
		
		// Releasing the Delete key while the list has focus removes the selected entry.
		lstFiles.setOnKeyReleased( new EventHandler <KeyEvent>() {
			@Override
			public final void handle( KeyEvent evt) {
				if ( evt.getCode() == KeyCode.DELETE) {
					deleteSelectedTopLevelFolder();
				}			
			} // method
		});
	} // method
	
	public void handleCancelButtonClicked( ActionEvent evt){
		theStage.hide();
	} // method

	/**
	 * Index 0 is Send and shows the file list, its label and the drag hint; index 1 is Receive and
	 * shows only the save-to-home checkbox; any other index hides all four.
	 */
	protected void handleComboSelectedIndexChanged( int nIndex){
		lstFiles.setVisible( nIndex == 0);
		lblFilesFolders.setVisible( nIndex == 0);
		lblDragDrop.setVisible( nIndex == 0);
		chkSaveToHomeFolder.setVisible( nIndex == 1);
	} // method

	public void handleOkayButtonClicked( ActionEvent evt){
		// validateInput marks the first offending field as invalid, so the dialog stays open for
		// correction.
		if ( validateInput() == false){
			// Something is wrong. Go back
			return;
		}
		
		// ----------------------------------------------------
		// Save the inputs for later use
		// ----------------------------------------------------
		LinkSettings.getInstance().setEmail( txtEmail.getText());
		// The raw texts are stored even when the expiration is not a number; setLabels uses them
		// to prefill the fields the next time.
		LinkSettings.getInstance().setExpiration( txtExpiration.getText());
		LinkSettings.getInstance().setName( txtName.getText());

		
		// ----------------------------------------------------
		// Now execute the package send/receive
		// ----------------------------------------------------
		if ( cmbDirection.getSelectionModel().isSelected( 0)){
			// Send
			sendFiles( false /*bReceive*/);			
		} else { 
			// Receive
			sendFiles( true /*bReceive*/);
		}
	} // method

	
	public void handleSendEmailClicked( ActionEvent evt){
		// Name and email, with their labels, are usable only while sending an e-mail is chosen.
		txtName.setDisable( !chkSendEmail.isSelected());
		txtEmail.setDisable( !chkSendEmail.isSelected());
		lblName.setDisable( !chkSendEmail.isSelected());
		lblEmail.setDisable( !chkSendEmail.isSelected());
	} // method
	
	/**
	 * All setup is done in setLabels, because it needs the stage and scene that are not available
	 * here.
	 */
	@Override
	public void initialize( URL location, ResourceBundle resources) {
	} // method
	
	/** In this overridden method that we display the dialog for successful package generation. */
	@Override
	public void publicLinkCreated( String pbUrl) {
		// Can be called from the upload thread, so the dialog is run directly only when already on
		// the JavaFX thread and is otherwise queued with runLater.
		final String url = pbUrl;
		final Runnable task = new Runnable() {
			public final void run() {
				displaySuccessDialog( url);
			} // method
		};

    	if ( Platform.isFxApplicationThread()){
    		task.run();
    	} else {
            Platform.runLater( task);
    	} // else
	} // method	
	
	/** Holds the choices made by the user in the success dialog. */
	final class PublicLinkChoices{
		/**
		 * Filled by the dialog's result converter only when OK is pressed.
		 */
		boolean openBrowser;
		boolean copyToClipboard;
	} // inner class
	
	protected void displaySuccessDialog( String pbUrl){
		final Dialog<PublicLinkChoices> dlg = new Dialog<>();
		dlg.setTitle( Messages.getInstance().get( "LBL_EMAIL_SUCCESS"));
		dlg.setHeaderText( Messages.getInstance().get( "LBL_PUBLIC_LINK_CREATE"));
		dlg.setResizable( true);
		
		// Options for what to do with the link
		final CheckBox chkOpenBrower = new CheckBox( Messages.getInstance().get( "LBL_PUBLIC_LINK_OPEN_BROWSER"));
		final CheckBox chkCopy2ClipB = new CheckBox( Messages.getInstance().get( "LBL_PUBLIC_LINK_COPY_TO_CLIPBOARD"));

		GridPane grid = new GridPane();
		grid.add( chkOpenBrower	, 1, 1);
		grid.add( chkCopy2ClipB	, 1, 2);
		grid.setVgap( 5);

		// The checkboxes start from the choices saved the last time, so the user's preference
		// carries over between uploads.
		chkCopy2ClipB.setSelected( LinkSettings.getInstance().isCopyToClipboard());
		chkOpenBrower.setSelected( LinkSettings.getInstance().isOpenBrowser());

		dlg.getDialogPane().setContent( grid);

		// Set the icon for the dialog
		try {
			// The dialog pane's window is cast to Stage to set the icon; any failure here is only
			// logged and the dialog still opens.
			Stage dlgStage = (Stage) dlg.getDialogPane().getScene().getWindow();
			Image theImage = new Image( "images/SyncriBoxTray.png");
			dlgStage.getIcons().add( theImage);
		} catch ( Exception e){
			Logger.log( Logger.ERROR, this, "Unable to set dialog icon. " + e.getMessage());
		} // c

		// OK is the only button added to the dialog.
		ButtonType btnOk = new ButtonType( Messages.getInstance().get( "BTN_OK"));
		dlg.getDialogPane().getButtonTypes().add( btnOk);

		dlg.setResultConverter( new Callback<ButtonType, PublicLinkChoices>() {
		    public PublicLinkChoices call(ButtonType b) {		        
		        // Any result other than the OK button converts to null, so showAndWait returns an
		        // empty Optional and nothing is saved or done.
		        if ( b == btnOk) {
		            PublicLinkChoices res = new PublicLinkChoices();
		            res.copyToClipboard = chkCopy2ClipB.isSelected();
		            res.openBrowser 	= chkOpenBrower.isSelected();		            
		            return res;
		        }
		        return null;
		    } // method
		}); // call method

		Optional<PublicLinkChoices> result = dlg.showAndWait();
		if ( result.isPresent()){
			// OK was clicked. Remember the choices
			LinkSettings.getInstance().setOpenBrowser( result.get().openBrowser);
			LinkSettings.getInstance().setCopyToClipboard( result.get().copyToClipboard);
			
			// Now do whatever user chose to do...
			if ( result.get().openBrowser){
				try {
					// A failure to open the browser is logged, not shown to the user.
					ClientUtils.openUrl( pbUrl);
				} catch ( Exception e){
					Logger.log( Logger.ERROR, this, "Unable to open the browser for URL: " + pbUrl + ". Error: " + e.getMessage());
				} // c
			} // if
			
			if ( result.get().copyToClipboard){
				try {
					// Uses the AWT system clipboard instead of the JavaFX clipboard.
					StringSelection strSel = new StringSelection( pbUrl);
					Clipboard clipBrd = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipBrd.setContents( strSel, null);
				} catch ( Exception e){
					Logger.log( Logger.ERROR, this, "Unable to copy " + pbUrl + " to clipboard");
				} // c
			} // if
		} // if		
	} // method

	/** Prepares the package and initiates the send/receive process. 
	 * @param bReceive True to request files from the recipient. False to send the listed files.
	 *  */
	private void sendFiles( final boolean bReceive){
		// Captured so the anonymous Runnable can hand this controller to the uploader as its
		// listener; inside run, this refers to the Runnable.
		final PublicLinkListener me = this;
		// The busy state is set before the thread starts, and the task clears it after both a
		// successful and an IOException path.
		ViewUtils.setRunning( theScene, true /*bIsRunning*/);
		
		final Runnable task = new Runnable() {
			public final void run() {
				// Create the package
				final SharePackage packageHolder = new SharePackage();				
				// The receive flag is read again from the direction index, which is the same
				// selection that chose bReceive.
				packageHolder.setReceive( cmbDirection.getSelectionModel().getSelectedIndex() == 1 ? true : false);
				packageHolder.setPassword( txtPassword.getText());
				packageHolder.setEmail( txtEmail.getText());
				packageHolder.setRecipientName( txtName.getText());
				packageHolder.setSendEmail( chkSendEmail.isSelected());			
				packageHolder.setServerUrl( credentials.getServerUrl());
				
				// A receive package carries the save-to-home flag and no files; a send package
				// carries every listed path.
				if ( bReceive){
					packageHolder.setSaveToHomeFolder( chkSaveToHomeFolder.isSelected());
				} else {
					packageHolder.getFiles().addAll( lstFiles.getItems());
				} // else
				
				int nValidityInDays;
				try {
					// Unparsable text falls back to 14 days: for example, "abc" or " 7" with a
					// space both give 14, while "-3" parses and is passed on as -3.
					nValidityInDays = Integer.parseInt( txtExpiration.getText());
				} catch ( NumberFormatException e){
					nValidityInDays = 14;
				}
				packageHolder.setExpirationDays( nValidityInDays);
				
				// Send the package or generate a public link
				final PackageUploader uploader = new PackageUploader( packageHolder, me, credentials);
				try {
					uploader.sendPackage();
				} catch ( IOException e){
					Logger.log( Logger.ERROR, this, "Error occurred while creating a public link. " + e.getMessage());
					// 2000 makes updatePercentDone hide the progress bar before the error is
					// shown.
					updatePercentDone( 2000);
					SyncriBoxMain.getInstance().showError( Messages.getInstance().get( "LOG_ERROR"),
						Messages.getInstance().get( "ERROR_CONNECTING_B4_RESTORE") + ". " + e.getMessage());
				}
				ViewUtils.setRunning( theScene, false /*bIsRunning*/);
			} // method
		};

        // A plain thread keeps the dialog responsive while the package is uploaded.
        new Thread( task).start();
	} // method

	/** Sets the credentials and picks up the application name to use in the strings */
	public void setCredentials( SyncriBoxCredentials value, ServerConfig config){
		credentials = value;
		conf = config;
		// Without a server configuration the fixed name is used in the label.
		String appName = conf == null ? "SyncriBox" : conf.getFolderName();
		// setLabels later overwrites this text with a fixed string, so setCredentials must be
		// called after setLabels for this label to stay.
		chkSaveToHomeFolder.setText( Messages.getInstance().format( "LBL_SAVE_FILES_TO_HOME", appName));
	} // method
	
	
	/**
	 * Meant to be called once: each call adds the Send and Receive items and the listeners again,
	 * so a second call would list each direction twice.
	 */
	public void setLabels ( Stage theStage, Scene theScene){
		this.theStage = theStage;
		this.theScene = theScene;
		this.lblName.setText( Messages.getInstance().get( "LBL_RECIPIENTS_NAME"));
		this.lblEmail.setText( Messages.getInstance().get( "LBL_EMAIL"));
		this.lblPassword.setText( Messages.getInstance().get( "LBL_PASSWORD_OPTIONAL"));
		this.lblExpiration.setText( Messages.getInstance().get( "LBL_EXPIRATION"));
	
		this.lblFilesFolders.setText( Messages.getInstance().get( "LBL_FILE_FOLDER_NAME"));
		// The drag hint text differs for Windows, Mac and other systems.
		if ( OsDetector.isWindows()){
			this.lblDragDrop.setText( Messages.getInstance().get( "LBL_DRAG_DROP_WINDOW")); 
		} else if ( OsDetector.isMac()){
			this.lblDragDrop.setText( Messages.getInstance().get( "LBL_DRAG_DROP_MAC")); 
		} else {
			this.lblDragDrop.setText( Messages.getInstance().get( "LBL_DRAG_DROP_OTHER"));
		} // else
		
		this.cmbDirection.getItems().add( Messages.getInstance().get( "LBL_SEND"));
		this.cmbDirection.getItems().add( Messages.getInstance().get( "LBL_RECEIVE"));
		this.chkSendEmail.setText( Messages.getInstance().get( "LBL_SEND_EMAIL"));
		// E-mail is selected by default, which matches the LBL_SEND text given to the Okay button
		// below.
		this.chkSendEmail.setSelected( true);

		this.btnCancel.setText( Messages.getInstance().get( "BTN_CANCEL"));
		this.btnOkay.setText( Messages.getInstance().get( "LBL_SEND"));
		
		// -------------------------------------------------------
		// Set default choices
		// -------------------------------------------------------
		this.cmbDirection.getSelectionModel().select( 0);
		this.pgbMain.setVisible( false);
		// Matches the 14-day fallback in sendFiles; it is replaced by the saved expiration when
		// there is one.
		this.txtExpiration.setText( "14"); 
		
		// Show or hide the file list depending on the chosen direction
		this.cmbDirection.getSelectionModel().selectedIndexProperty().addListener( new ChangeListener <Number>() {
			@Override
			public final void changed( ObservableValue <? extends Number> observable, Number oldValue, Number newValue) {
				Number num = newValue;
				ChangeListener <Number> me = this;
				handleComboSelectedIndexChanged( num.intValue());
			} 
		}); // listener
		

		// -------------------------------------------------------
		// Set the fields that are required.
		// -------------------------------------------------------
		lblName.getStyleClass().add		( "syn_RequiredText");
		// These style classes style required and optional labels differently.
		lblEmail.getStyleClass().add	( "syn_RequiredText");
		lblExpiration.getStyleClass().add( "syn_RequiredText");
		lblPassword.getStyleClass().add	( "syn_NotRequiredText");
		this.lblFilesFolders.getStyleClass().add( "syn_RequiredText");
		
		// Fixed text, replaced by the application-specific label when setCredentials runs
		// afterwards.
		this.chkSaveToHomeFolder.setText( "Save to SyncriBox");
		this.chkSaveToHomeFolder.setVisible( false);
		
		// -------------------------------------------------------
		// Set values obtained previously
		// -------------------------------------------------------
		if ( LinkSettings.getInstance().getEmail() != null) this.txtEmail.setText( LinkSettings.getInstance().getEmail());
		if ( LinkSettings.getInstance().getExpiration() != null) this.txtExpiration.setText( LinkSettings.getInstance().getExpiration());
		if ( LinkSettings.getInstance().getName() != null) this.txtName.setText( LinkSettings.getInstance().getName());

		// -------------------------------------------------------
		// Enable dragndrop
		// -------------------------------------------------------
		enableDragDrop();
	} // method

	/** Changes the text of the OKAY button depending upon the e-mail checkbox. */
	public void setTextForOkayButton( ActionEvent evt){
		// The button reads Send when an e-mail will be sent, and Generate Link otherwise.
		if ( this.chkSendEmail.isSelected()){
			this.btnOkay.setText( Messages.getInstance().get( "LBL_SEND"));
		} else {
			this.btnOkay.setText( Messages.getInstance().get( "BTN_GENERATE_LINK"));
		} // else
		// Also enables or disables the name and email fields to match the checkbox.
		handleSendEmailClicked( evt);
	} // method
	
	@Override
	public void updatePercentDone( int value) {
		// Values from 0 to 100 are percentages: for example, 45 becomes 0.45. Values outside that
		// range are treated only as notifications.
		if ( value >= 0 && value <= 100){
			// We got percentage information
			updateProgress( value * 0.01, true /* toggleVisibility */);
		} // if 
		
		// 1000 closes the dialog on the JavaFX thread.
		if ( value == 1000){
			// We got send notification
			final Runnable task = new Runnable() {
				public final void run() { SendReceiveDialogController.this.theStage.hide(); }
			};

	    	if ( Platform.isFxApplicationThread()){
	    		task.run();
	    	} else {
	            Platform.runLater( task);
	    	} // else
		} // if
		
		// 2000 hides the progress bar, leaving the dialog open.
		if ( value == 2000){
			// We got  error notification
			final Runnable task = new Runnable() {
				public final void run() { SendReceiveDialogController.this.pgbMain.setVisible( false); }
			};

	    	if ( Platform.isFxApplicationThread()){
	    		task.run();
	    	} else {
	            Platform.runLater( task);
	    	} // else
		} // if
	} // method
	
	private void updateProgress( double data, boolean toggleVisibility){
		// Always queued with runLater, even when called on the JavaFX thread.
		Platform.runLater( new Runnable(){
			public void run(){
				if ( toggleVisibility){
					// The bar appears once progress is strictly between 0 and 1 and is hidden at
					// exactly 0 or 1; for example, 100 gives 1.0, which hides the bar after
					// setting it to full.
					if ( data > 0 && data < 1 && !pgbMain.isVisible()){				
						pgbMain.setVisible( true);
					} else if ( data == 0 || data == 1){
						// Hide the progress bar
						pgbMain.setVisible( false);
					} // else if 
				} // if toggle
				pgbMain.setProgress( data);
			} // method
		}); // run later
	} // method
	
	/** Checks if the mandatory fields are supplied by the user. */
	private boolean validateInput(){
		// The checks run only when an e-mail will be sent; without it, any input passes.
		if ( chkSendEmail.isSelected()){
			if ( this.txtName.getText() == null || this.txtName.getText().trim().isEmpty()){
				ViewUtils.markInvalid( txtName);
				return false;
			} // if
			if ( this.txtEmail.getText() == null || this.txtEmail.getText().trim().isEmpty()){
				ViewUtils.markInvalid( txtEmail);
				return false;
			} // if
			// A file list is required only for Send, at index 0; Receive needs no files.
			if ( cmbDirection.getSelectionModel().getSelectedIndex() == 0 && lstFiles.getItems().size() == 0){
				ViewUtils.markInvalid( lstFiles);
				return false;
			} // if
		} // if e-mail option is selected
		return true;
	} // method


} // class
