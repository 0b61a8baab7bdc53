package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.RestoreResults;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlgController;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlgFxController;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import logging.AppLog;
import com.velronia.crypto.FileUtils;
import app.crypt.TempFileManager;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {	

    @FXML
    private Button btnSave;
    

	@FXML
	private TreeView<FileTreeNodeFx> trvFiles;

	@FXML
	private VBox vboxExcludedFileHolder;	
	
	@FXML
	private ListView<ExcludedFile> lstExcludedFiles;
	
	


	BackupProfile currentProfile = null;

	TypedTreeWord lastTreeWord = new TypedTreeWord();

	private boolean backupAborted;

	private Scene theScene;

	private FileDiffReportController theFileDiffReportController;
	
	
	
	/**
	 * Set the excluded box visible or invisible. Changing the visibility is not 
	 * good enough. It takes the space even when invisible. 
	 * 
	 * @param show
	 */
	private void makeExcludedBoxVisible(boolean show){
		// Setting visibility alone keeps the layout space, so the heights are pinned as well: 130
		// when shown and 0 when hidden. Pref, min and max must all match, or the layout can still
		// stretch or shrink the box.
		if (show){
			vboxExcludedFileHolder.setVisible(true);
			vboxExcludedFileHolder.setPrefHeight(130);
			vboxExcludedFileHolder.setMaxHeight(130);
			vboxExcludedFileHolder.setMinHeight(130);
		}else{
			vboxExcludedFileHolder.setVisible(false);
			vboxExcludedFileHolder.setPrefHeight(0);
			vboxExcludedFileHolder.setMaxHeight(0);
			vboxExcludedFileHolder.setMinHeight(0);		
		}
	}
	

	/**
	 * Display a dialog to modify Bare Metal plugin parameters
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedBareMetalPlugin(BareMetalPlugin plugin){
		try {
			BareMetalPluginDlgController controller = new BareMetalPluginDlgController();
			// The controller made here only supplies the class used to find the FXML resource; it
			// is replaced by the instance FXMLLoader creates.
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("BareMetalPluginDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (BareMetalPluginDlgController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			// The plugin is handed to the dialog only when a profile is loaded; otherwise the
			// dialog opens without one.
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = Messages.getInstance().getMessage("PPM_BARE_METAL") ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			// The profile is marked dirty only when the user confirms the dialog. Cancelling, or
			// any load failure, returns false and leaves the profile unchanged.
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to load Bare Metal Plugin Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}	

	/**
	 * Display a dialog to modify Exchange  plugin parameters
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedExchangePlugin(RestorePlugin plugin){
		try {
			ExchangePluginDlgFxController controller = new ExchangePluginDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("ExchangePluginDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (ExchangePluginDlgFxController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = Messages.getInstance().getMessage("PPM_EXCHANGE") ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to load Pre/Post Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}	

	
	/**
	 * Invoke the dialog to modify the selected MySql plugin
	 * 
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedMySqlPlugin(MySqlPlugin plugin) {

		try{
			MySQLDlgFxController controller = new MySQLDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("MySQLDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (MySQLDlgFxController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = "MySQL plugin";
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to load MySQL Plugin Dialog box. " + e.getMessage() );
			return false;
		}	
	
	}

	/**
	 * Load the plugin dialog and display it for currently selected plugin
	 */
	protected void modifySelectedPlugin() {
		RestorePlugin plugin = getSelectedPlugin();
		if (plugin == null){
			AppLog.log(30000, this, "Wanted to modify an existing plugin, the getSelectedPlugin() return null");
			return;
		}

		modifySelectedPlugin(plugin);
	}
	
	
	/**
	 * Invoke dialog to modify the selected plugin
	 * 
	 * @param plugin
	 */
	protected void modifySelectedPlugin(RestorePlugin plugin){
		// The type codes map as follows: 1 is SQL Server, 2 is pre/post script, 3 is MySQL, 4 is
		// Exchange and 5 is bare metal. Any other code opens no dialog. The casts rely on each
		// code matching its plugin class.
		if (plugin.getType() == 1){
			modifySelectedSqlServerPlugin((SqlServerPlugin)plugin);
		}else if (plugin.getType() == 2){
			modifySelectPrePostPlugin(plugin);		
		}else if (plugin.getType() == 4){
			modifySelectedExchangePlugin(plugin);			
		}else if (plugin.getType() == 3){
			modifySelectedMySqlPlugin((MySqlPlugin)plugin);		
		}else if (plugin.getType() == 5){
			modifySelectedBareMetalPlugin((BareMetalPlugin)plugin);
		}
	}
	
	/**
	 * Launch the dialog for modifying currently selected SQL Server plugin
	 *  
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectedSqlServerPlugin(SqlServerPlugin plugin){
		try {
			SQLServerDlgFxController controller = new SQLServerDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("SQLServerDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (SQLServerDlgFxController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to get controller for SQL Server Plugin dialog. Cannot continue.");
				return false;
			}		
			
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			String dlgTitle = "Microsoft SQL Server plugin" ;
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to load SQL Server Plugin Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
	}
	
	
	/**
	 * Load the plugin dialog and display it to modify pre/post script plugin
	 * @param plugin
	 * @return
	 */
	private boolean modifySelectPrePostPlugin(RestorePlugin plugin){		
		try {
			PrePostScriptDlgFxController controller = new PrePostScriptDlgFxController();
			FXMLLoader loader = new FXMLLoader(controller.getClass().getResource("PrePostScriptDlgFx.fxml"));
			Parent root = loader.load();
	        controller = (PrePostScriptDlgFxController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to get controller for Pre/Post script dialog. Cannot continue.");
				return false;
			}		
			if (this.currentProfile != null){
				controller.setPlugin(plugin);
			}
			Stage aStage = new Stage();
			Scene scene = new Scene(root);
			aStage.setScene(scene);
			// The title is chosen by casting to PrePostPlugin, so a plugin of type 2 must be that
			// class.
			String dlgTitle = ((PrePostPlugin)plugin).getParams().isPreScript()?
					Messages.getInstance().getMessage("PPM_PRE_SCRIPT"):Messages.getInstance().getMessage("PPM_POST_SCRIPT");
			aStage.setTitle(dlgTitle);
			aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
			scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
			aStage.initOwner(theScene.getWindow());
			aStage.initModality(Modality.APPLICATION_MODAL);
			aStage.showAndWait();
			if (! controller.isProceed()){
				return false;
			}else{
				setProfileDirty();	
				return true;
			}
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to load Pre/Post Dialog box. " 
					+ e.getMessage() );
			return false;
		}	
			
	}
	
	/**
	 * Navigate to the next tree starting with the string that was just entered by the user.
	 * The search runs after waiting for a half-second to see if the user continues
	 * to type. 
	 */
	protected void navigateToNextTreeNode() {
		// An empty typed word starts no thread.
		final String word = lastTreeWord.typedText.toLowerCase();
		if (word.isEmpty()){
			return;
		}
		
		// Each keystroke starts its own thread stamped with this time; after the half-second
		// sleep, a thread that sees a later key time returns, so only the last keystroke's search
		// runs. With keys at 0 ms and 300 ms, the first thread wakes at 500 ms, sees 300 > 0 and
		// quits; the second searches at 800 ms.
		final long thisLetterTime = System.currentTimeMillis();
		
		Runnable task = new Runnable(){
			public void run() {
				FileUtils.sleep(500);
				if (lastTreeWord.lastKeyTime > thisLetterTime){
					return;
				}
				searchTreeNode(word);
			}
		};
		new Thread(task).start();		
		
	}

	@Override
	public void openWebBrowser(String url){

		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to open ");
		}

	}

	
	private void performAsyncTasksAfterLoadingProfile() {
		// The quota fetch runs off the FX thread; the status shows the initializing message until
		// the fetch ends and then clears it.
		Runnable task1 = new Runnable(){
			public void run() {
				fetchQuotaMT();
				displayStatus("");
			}
		};	
		displayStatus(Messages.getInstance().getMessage("STS_INITIALIZING"));
		new Thread(task1).start();
	}

	/**
	 * Prompt for FileDiffReport Screen
	 */
	protected void promptForFileDiffReport() {
		File sel = getSelectedFile();
		String filePath = null;
		// With no file selected, the report runs on the profile's own file path.
		if (sel == null){
			filePath = currentProfile.getFilePath();
		}else{
			filePath = sel.getAbsolutePath();
		}
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("FileDiffReportDlg.fxml"));
			
			Parent root = loader.load();
			theFileDiffReportController = (FileDiffReportController)loader.getController();
			// The report controller is set up only when both it and a profile exist; the dialog is
			// shown in either case.
			if (theFileDiffReportController != null && this.currentProfile != null){
				theFileDiffReportController.setViewer(this);
				theFileDiffReportController.setFilePath(filePath);
			}
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("TTL_FILE_DIFF_REPORT"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();						
		} catch (Exception e) {
			AppLog.log(40000, this, "Unable to open file diff report dialog. " + e.getMessage());
		}

	}


	private int promptForYesNoCancel(String question) {
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("YesNoCancelWithConfirmation.fxml"));
			
			Parent root = loader.load();
			YesNoCancelConfirmationController controller = (YesNoCancelConfirmationController)loader.getController();
			// The question is set only when a profile is loaded; otherwise the dialog shows its
			// default header.
			if (controller != null && this.currentProfile != null){
				controller.setHeader(question);
			}
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("LBL_QUESTION"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();
	        
	        // A null controller throws here and is caught, so any failure answers 0.
	        return controller.getAnswer();
			
		} catch (Throwable e) {
			AppLog.log(40000, this, "Unable to load YesNoCancelConfirmation Dialog. " + e.getMessage());
			return 0;
		}

	}

	/**
	 * Open a dialog where user can choose the new name for the folder where this profile should be
	 * restored to.
	 * 
	 * @param serverURL
	 * @param uid
	 * @param pwd
	 * @param profileName
	 * @return
	 */
	private boolean pullDataForRestore(String serverURL, String uid, String pwd, String profileName){
		String serverXML = SyncrifyClient.requestServerData(serverURL, uid, pwd, profileName, true);
		return pullDataForRestore(serverURL, uid, pwd, profileName, serverXML);			
		
	}

	/**
	 * The server XML is loaded into a temporary profile. It replaces the current profile only when
	 * the user confirms the restore path. It gets the given credentials and profile name and is
	 * marked clean, so it does not count as an unsaved edit.
	 */
	private boolean pullDataForRestore(String serverURL, String uid, String pwd, String profileName, String xmlText){		
		BackupProfile tempProfile = new BackupProfile(null);
		tempProfile.loadXml(xmlText);
		
		try {
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource("RestorePath.fxml"));			
			Parent root = loader.load();
			RestorePathController controller = (RestorePathController)loader.getController();
			if (controller == null){
				AppLog.log(40000, this, "Unable to create control from RestorePath.fxml");
				return false;
			}
			controller.setTopLevelFolder(tempProfile.getIncludedFolders());
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getMessage("TTL_RESTORE_PATH"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());                        
	        scene.getStylesheets().add(getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL);
	        aStage.showAndWait();
	        
	        if (! controller.proceed){
				return false;
			}

			tempProfile.setUid(uid);
			tempProfile.setPassword(pwd);
			currentProfile = tempProfile;
			currentProfile.setProfileName(profileName);
			currentProfile.setDirty(false);
			return true;
		} catch (Throwable e) {
			return false;
		}
		
	}
	
	/**
	 * Refresh the files tree on the FX application thread.
	 */
	private void refreshFilesTree() {
		
		Runnable task = new Runnable() {			
			public void run() {
				trvFiles.refresh(); 
			}
		};

		// The tree may be touched only on the FX application thread, so a call from any other
		// thread is posted with runLater.
		if (Platform.isFxApplicationThread()){
			task.run();
		}else{
			Platform.runLater(task);
		}
	}	

	/**
	 * Remove the currently selected excluded object from the profile's list of excluded objects
	 */
	protected void removeExcludedObject() {
		ExcludedFile selFile = lstExcludedFiles.getSelectionModel().getSelectedItem();
		if (selFile == null){
			return;
		}
		
		// The list view entry is dropped and the profile marked dirty only when the profile
		// actually held the item. The tree is rebuilt in either case.
		if (currentProfile.getExcludedFiles().remove(selFile)){
			setProfileDirty();
			lstExcludedFiles.getItems().remove(selFile);
		}
		
		fillFilesTreeWithTopLevelFolders();
		refreshFilesTree();
	}

	/**
	 * Reset the profile to whatever is saved in the disk, undoing any changes in the current
	 * profile screen.
	 */
	public void resetProfile() {
		loadCurrentProfile();
	}

	/**
	 * Invoked when the restore of a file or folder has completed.
	 * 
	 * @param totalFiles total number of files restored
	 * @param totalSuccessfullyRestored total number of files restored successfully
	 * @param timeSpent total number of milliseconds spent on restoration
	 * @param log the log file written when restoring
	 */
	@Override
	public void restoreCompleted(int totalFiles,
			int totalSuccessfullyRestored, long timeSpent, File log) {
		// Do nothing	
	}

	/**
	 * Restore the entire profile
	 */
	protected void restoreEntireProfile(){
		restoreEntireProfile(null, null, true, null);
	}
	
	/**
	 * Restore the entire profile, or only a selected file or folder below one of
	 * its top level folders.
	 * 
	 * Structure:
	 * - top Level Folder
	 *     - Selected File or Folder
	 *         - Files
	 *         - Folders	  
	 * In the simplest case, the top level folder and selected file objects
	 * are both null.
	 * 
	 * 
	 * @param topLevelFolderForSelectedEntry top level folder for restoring the 
	 * 			selected file or folder
	 * @param selectedFile the selected file or folder
	 * @param singleFolderBackupRecursive if selected file is a folder
	 * @param holderForPlugin an extra folder added to the copied profile, if not null
	 */
	private void restoreEntireProfile(File topLevelFolderForSelectedEntry, File selectedFile, 
			boolean singleFolderBackupRecursive, BackupFolder holderForPlugin){	
		
		// A positive result aborts the restore before anything is copied, so no restore starts
		// from unsaved edits.
		int profileSavingResults = saveProfileIfNecessary(false);
		if (profileSavingResults > 0){
			return;
		}

		backupAborted = false;
		
		// Save original one under a temp file which will be restored after the backup has finished.
		BackupProfile bp_Copy = new BackupProfile(currentProfile.getFilePath());
		File oldProfileFile = bp_Copy.getFile();		
		// Restore runs from a copy of the saved profile file, written next to the original with a
		// ".copy" suffix; the finally block below moves this copy back over the original, so
		// whatever the restore run writes to the profile file is discarded.
		File newProfileFile = new File(oldProfileFile.getAbsoluteFile() + ".copy");		
		try {
			FileUtils.copyFile(oldProfileFile, newProfileFile);
		} catch (IOException e1) {
			AppLog.log(40000, this, "Unable to copy " + oldProfileFile.getAbsolutePath() 
										+ " to " + newProfileFile.getAbsolutePath());			
		}
		// The timestamp is taken before the restore so it can be put back after the rename,
		// keeping the profile file looking unchanged on disk.
		long lmdForProfile = oldProfileFile.lastModified();
		// The plugin holder folder is added only to the in-memory copy, never to the saved
		// profile.
		if (holderForPlugin != null){
			bp_Copy.getIncludedFolders().add(holderForPlugin);
		}
		// The copy gets mode 2, no schedule, no notification and no verbose output, so the restore
		// run leaves the saved profile's settings untouched.
		bp_Copy.setBackupMode(2);
		//  No scheduled backup.
		bp_Copy.setScheduled(false);  
		bp_Copy.setNotifyOnFinish(false);
		bp_Copy.setDirty(false);
		bp_Copy.setVerbose(false);
		
		try{
			startBackup(selectedFile, topLevelFolderForSelectedEntry, singleFolderBackupRecursive, true, bp_Copy);
		}catch (Throwable t){
			AppLog.log(40000, this, t.getMessage() );
		}finally{
			// If the original cannot be deleted, the ".copy" file is left behind and the original
			// keeps whatever the restore wrote to it.
			if (!oldProfileFile.delete()){
				AppLog.log(40000, this, "Unable to delete original profile file. Cannot rename " + newProfileFile.getAbsolutePath()
						 + " to " + oldProfileFile.getAbsolutePath());
			}else{
				newProfileFile.renameTo(oldProfileFile);
				oldProfileFile.setLastModified(lmdForProfile);
			}
			// These steps run whether the restore succeeded or threw, so the buttons and controls
			// are always put back.
			updateBackupButtonText();
			btnSave.setDisable(true);
			disableControlsDuringBackupRestore(true, false);			
		}
	}

	/**
	 * Restore a file to the designated path and file.
	 * 
	 * @param selectedFile
	 * @param fr
	 * @return
	 */
	@Override
	public boolean restoreOneFile(File selectedFile, SingleFileRestoreResults fr){			

		File targetFile = selectedFile;
		// When the original path is not used, the file keeps its name but goes into the chosen
		// target folder.
		if (!fr.useOriginalPath){
			targetFile = new File(fr.targetFolder, selectedFile.getName());			
		}
		
		String topLevelFolderPath = getSelectedTopLevelFolderPath();
		String relativePath = getRelativePathOnServerForRestoration(topLevelFolderPath, selectedFile);
		long start = System.currentTimeMillis();
		disableControlsDuringBackupRestore(false, false);
		int completedSuccessfully = 0;

		DataOutputStream dos = null;
		File targetBackupLogFile = null;		
		try {
			// The restore log goes to a temporary file. If it cannot be created, the stream stays
			// null and the close call below fails.
			targetBackupLogFile = TempFileManager.getInstance().createTempFile("sLog");
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetBackupLogFile)));			
		} catch (IOException e) {
			AppLog.log(40000, this, e.getMessage(), e);
		}
		
		if (restoreSelectedFile(selectedFile, targetFile, relativePath, dos, null)){
			completedSuccessfully++;
		}

		long end = System.currentTimeMillis();
		// The controls are turned back on before the log is read, whatever the outcome.
		disableControlsDuringBackupRestore(true, false);
		try {
			dos.close();
		} catch (IOException e) {
		}	
		
		this.restoreCompleted(1, completedSuccessfully, end - start, targetBackupLogFile);
		// On failure the log contents are copied into the application log before the file is
		// deleted. If the log cannot be read, the file is kept and its path is logged.
		if (completedSuccessfully == 0){	
			String errorMessage = "Ran into errors while restoring file. Details: " + "\r\n";
			try {
				String fileContent = FileUtils.readFile(targetBackupLogFile);
				errorMessage += fileContent; 
				AppLog.log(40000, this, errorMessage);
				targetBackupLogFile.delete();
			} catch (IOException e1) {
				AppLog.log(40000, this, "Unable to read log file after restoring a file. " 
				 		+ targetBackupLogFile + ". Error: " + e1.getMessage());	
			}
		}else{
			targetBackupLogFile.delete();
		}
		
		if (completedSuccessfully > 0){
			return true;
		}else{
			return false;
		}
	
	}
	
	
	/**
	 * Restore a folder or one of its children
	 * @param sf
	 * @param results
	 */
	protected void restoreOneFolder(File sf, RestoreResults results) {		
		File f = new File(getSelectedTopLevelFolderPath());
		
		
		// A changed restore folder takes the versioned path, which uses a fresh profile loaded
		// from the saved file and so drops unsaved edits. Otherwise files go back to their own
		// folder, recursively or not.
		if (results.isRestoreFolderChanged()){
			BackupProfile bp_clone = new BackupProfile(currentProfile.getFilePath());					
			restoreSelectedFolderWithVersionsMT(bp_clone, f, sf, results, null);
		}else{
			boolean recursive = results.isRecursive();
			restoreSelectedFoldersAndFilesToSameFolder(f, sf, recursive, null);
		}
		
	}

	
}
