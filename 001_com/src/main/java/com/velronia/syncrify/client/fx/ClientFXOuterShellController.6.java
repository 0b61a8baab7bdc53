package com.velronia.syncrify.client.fx;

import app.build.AppConfig;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.SyncrifyClient;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupRunner;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.AppEnvironment;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.FileState;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.ObjType;
import com.velronia.syncrify.client.fx.FileTreeNodeFx.TvNodeType;
import logging.Logger;
import ui.FxHelper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomTextField;

public class ClientFXOuterShellController implements BackupListener, ClientFxOperations {
	@FXML private Button btnBackup; 
	@FXML private ToggleSwitch chkEnableEnc;
	@FXML private ComboBox<String> cmbDirection, cmbProfiles, cmbSchedOptions;
	BackupProfile currentProfile;
	@FXML private ImageView imgWiBackupType,
							imgWiDeleteAfterBackup,
							imgWiDirection,
							imgWiEncryption,
							imgWiSendEmailOnError,
							imgWiUserCache,
							imgWiVersioning,
							imgWiVss;
	private MenuItem mnuBlockDiff, mnuDeleteSelectedEntry, mnuDiffReport, mnuExplore, mnuModifyPlugin,
	  						 mnuRestoreFolderTree, mnuRestorePreviousVersions, mnuRestoreSelected, mnuRunBackupSelectiveFolder,
	  						 mnuSelectionFilter, mnuToggleIgnorance;
	@FXML private MenuItem mnuRegisterOnMac, mnuResetRWP;
	private SeparatorMenuItem mnuSepAfterPlugin;
	private Menu smPlugins;
	@FXML private TabPane tbScheduling;
	private Scene theScene;
	@FXML private TreeView<FileTreeNodeFx> trvFiles; 
	

	@FXML CustomTextField txtServerUrl;
	
	protected File getSelectedFile() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        if ((theSelectedNode = ((TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem())) == null)
        	return null;
        return theSelectedNode.getValue().getTheFile();
	}
	
	protected RestorePlugin getSelectedPlugin() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        if ((theSelectedNode = ((TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem())) == null)
        	return null;
        
        if (theSelectedNode.getValue().getoType() == ObjType.OT_PLUGIN) {
        	return theSelectedNode.getValue().getThePlugin();
        } else {
        	return null;
        }
	}
	
	@Override
	public BackupFolder getSelectedTopLevelFolder() {
        TreeItem<FileTreeNodeFx> theSelectedNode;
        TreeItem<FileTreeNodeFx> topLevelTreeNode;

        if ((theSelectedNode = ((TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem())) == null) {
        	return null;
        }
	
        // Selections outside any top-level folder yield null rather than the root's object.
        if ((topLevelTreeNode = getTreeItemForTopLevelNode(theSelectedNode)) == null) return null; 
		
		return topLevelTreeNode.getValue().getTopLevelObject();
	}

	private String getSelectedTopLevelFolderPath() {
		BackupFolder tlf;
		
		if ((tlf = getSelectedTopLevelFolder()) != null) {
			return tlf.getPath();
		}
		return null;
	}


	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode()  {
		return getTreeItemForTopLevelNode(null);
	}
	
	/**
	 * Figures out the top level object. If the passed item is null, it will use the selected node
	 */
	private TreeItem<FileTreeNodeFx> getTreeItemForTopLevelNode(TreeItem<FileTreeNodeFx> theItem)  {
		
        if (theItem == null) {
        	if ((theItem = ((TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem())) == null)
        		return null;
        }

        // This walks up the parents until a top-level folder node is found. It returns null when
        // the walk reaches the root without one, for example when the profile-name node is
        // selected.
        while(theItem != null) {
        	if (theItem.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER) return theItem;
        	if (theItem.getParent() == null) break;
        	theItem = (TreeItem<FileTreeNodeFx>) theItem.getParent();
        }
        
        return null;
	}
    
    @FXML private void handleAboutClicked() {
    	openWebBrowser(AppConfig.getInstance().getAboutUrl());
    }
    
    @FXML protected void handleBtnBackupPressed(ActionEvent event) {
    	startBackup(null, null, false, true, currentProfile);
    }

    @FXML
    protected void handleBtnExitPressed(ActionEvent event) {
    	terminateSyncrifyClient();
    }
    
    @FXML protected void handleBtnNewProfilePressed(ActionEvent event) {
    	NewProfileDlgController theController;

        try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("NewProfileDlg.fxml"));
			Parent root = loader.load();
			// The dialog starts with the current profile's server, user and password when a
			// profile is loaded.
			if ((theController = loader.getController()) != null) {
		        if (currentProfile != null) {
		        	theController.setControlValues(currentProfile.getServerUrl(), currentProfile.getUserId(), currentProfile.getPassword());
		        }
		        theController.setViewer(this);
			}
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("TTL_NEW_PROFILE"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        // The dialog is owned by the main window and blocks the whole application until it
	        // closes. The results below are read only after showAndWait returns.
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
	        // Cancel or close leaves everything unchanged.
	        if (theController.okPressed == false) return;
	        
	        // When the profile name already exists, a restore from the server goes through
	        // pullDataForRestore. A false result there means it has already set currentProfile, so
	        // that profile is listed and loaded instead of creating an empty one.
	        if (theController.profileExists()) {
		        if (theController.isRestoreFromServer()) {
		        	if (pullDataForRestore(theController.getServerUrl(), theController.getUserId(), theController.getPassword(), theController.getProfileName()) == false) {
		        		cmbProfiles.getItems().add(currentProfile.getProfileName());
				        cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);
		        		loadCurrentProfile();
		        		return;
		        	}
		        } else {
		        	// An existing name without a restore needs confirmation before a second
		        	// profile with the same name is created.
		        	if (FxHelper.confirm(theScene.getWindow(), Messages.getInstance().getString("PROMPT_DUP_PROFILE")) == false) {
		        		return;
		        	}
		        }
	        }
	        
	        BackupProfile aNewProfile = new BackupProfile(theController.getProfileName());
	        
	        // A profile pulled for restore is not marked as new, so it is treated as existing
	        // server data.
	        aNewProfile.setNewProfile(!theController.isRestoreFromServer());
	        aNewProfile.setServerUrl(theController.getServerUrl());
	        aNewProfile.setUserId(theController.getUserId());
	        aNewProfile.setPassword(theController.getPassword());
	        
	        currentProfile = aNewProfile;
	        // The new profile starts clean, so it is not saved just because it was created.
	        currentProfile.setDirty(false);
	        
	        // The new profile is added last and selected by its index (size - 1), and then it is
	        // loaded into the form.
	        cmbProfiles.getItems().add(currentProfile.getProfileName());
	        cmbProfiles.getSelectionModel().select(cmbProfiles.getItems().size() - 1);

	        loadCurrentProfile();
	        
		} catch (Throwable e) {
	    	// Any failure, including errors, is logged at level 40000 and not shown to the user.
	    	Logger.log(40000, this, "Unable to load New Profile Dialog. " + e.getMessage());
		}
    }
    
	@FXML protected void handleBtnOpenBrowser(ActionEvent event) {
		String sUrl;
		
		if (currentProfile == null) return;
		// The profile's web URL is preferred. The typed server URL is the fallback when that URL
		// is null or empty, and nothing opens if both are empty.
		if (((sUrl = currentProfile.getWebUrl(-1)) == null) || (sUrl.isEmpty())) {
			sUrl = txtServerUrl.getText();
		}
		
		if ((sUrl != null) && (!sUrl.isEmpty())) {
			openWebBrowser(sUrl);
		}
    }
    
    @FXML protected void handleBtnOpenDataFolder(ActionEvent event) {
    	String dataFolderPath;
    	
    	dataFolderPath = AppEnvironment.getInstance().getDataFolderPath();
        try {
			Desktop.getDesktop().open(new File(dataFolderPath));
		} catch (IOException e) {
			// A missing or unopenable data folder is reported in a message box instead of being
			// logged.
			FxHelper.showMessage("Error", e.getMessage());
		}
    }
    
    @FXML protected void handleBtnSaveProfilePressed(ActionEvent event) {
    	saveProfile(true);
    }
    
    @FXML public void handleCheckboxClicked(MouseEvent event) {
   	   	// Toggling encryption updates the dependent fields first. Every checkbox click then marks
   	   	// the profile dirty.
   	   	if (event.getSource() == chkEnableEnc) {
   	   		enableDisableEncFields(); // Enable disable encryption or decryption fields automatically
   	   	}
   	   	setProfileDirty();
    }

    @FXML
	 protected void handleComboSelectionChanged(ActionEvent event) {
    	
	   	if (event.getSource() == cmbSchedOptions) {
	   		handleSchedulerOptionsChanged();
	    } else if (event.getSource() == cmbDirection) {
	    	handleDirectionChanged();
	    }
		// Any combo change, including ones not handled above, marks the profile dirty.
		this.setProfileDirty();

    }
    
    private void handleDirectionChanged() {
    	// The button label follows the direction index: 0 is Backup, 1 is Synchronize, and any
    	// other index is Restore. Reordering the combo items would mislabel the button.
    	if (cmbDirection.getSelectionModel().getSelectedIndex() == 0) {				// Backup
			btnBackup.setText(Messages.getInstance().getString("BTN_BACKUP"));
		} else if (cmbDirection.getSelectionModel().getSelectedIndex() == 1) {		// Synchronize
			btnBackup.setText(Messages.getInstance().getString("BTN_SYNCHRONIZE"));
		} else {																	// Restore
			btnBackup.setText(Messages.getInstance().getString("BTN_RESTORE"));
		} 
    }
    @FXML protected void handleEncryptDecrypt(ActionEvent event) {
    	FXMLLoader loader;
    	Parent root;
    	
        try {
			loader = new FXMLLoader(getClass().getResource("EncryptDecryptDlg.fxml"));
			root = loader.load();
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("TTL_ENCRYPT_DECRYPT"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
		} catch (Exception e) {
	    	Logger.log(40000, this, "Unable to open the encrypt/decrypt dialog. " + e.getMessage());
		}

    }
    

	@FXML protected void handleInitializeSeedingClicked(ActionEvent event) {
		BackupRunner runner;
		String msg;
		
		// A positive return from saveProfileIfNecessary stops seeding, so seeding never runs
		// against unsaved settings.
		if (saveProfileIfNecessary(false) > 0) return;
		
		msg =  Messages.getInstance().getString("PROMPT_B4_SEEDING");
		
    	if (askAQuestion(msg)) {
    		// The busy cursor surrounds the seeding call, which runs on this thread until it
    		// returns.
    		FxHelper.setBusy(theScene, true);
    		runner = new BackupRunner(this);
        	runner.initializeSeeding(currentProfile);
    		FxHelper.setBusy(theScene, false);
    	}
	}
	
	@FXML public void handleKeyPressedWhenTextboxChanged(KeyEvent event) {
    	
		setProfileDirty();
    	
    }

    @FXML private void handleKeyReleasedForEncPass(KeyEvent event) {
    	
    	validateEncryptionPassword();
    }
    

    @FXML private void handleMouseClickedForTrvFiles(MouseEvent theEvent) {
    	// Only a double click opens the plugin editor, and only when a plugin node is selected.
    	if (theEvent.getClickCount() == 2) {
    		Logger.log(10000, "ClientFxController", "Opening Plugin after double-click");
    		RestorePlugin selectedP;
    		
    		if ((selectedP = getSelectedPlugin()) != null) {
    			modifySelectedPlugin(selectedP);
    		}
    	}
    }

    @FXML protected void handleMouseClickedForWhatIs(MouseEvent theEvent) {
    	
    	if (theEvent.getSource() == imgWiVersioning) {
    		// Each help icon opens its own page under the configured help URL prefix. An unknown
    		// source does nothing.
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyVersioning.htm");
    	} else if (theEvent.getSource() == imgWiBackupType) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyBackupType.htm");
    	} else if (theEvent.getSource() == imgWiDirection) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyDirection.htm");
    	} else if (theEvent.getSource() == imgWiDeleteAfterBackup) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyDAB.htm");
    	} else if (theEvent.getSource() == imgWiSendEmailOnError) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifySendEmailOption.htm");
    	} else if (theEvent.getSource() == imgWiUserCache) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyFolderCache.htm");
    	} else if (theEvent.getSource() == imgWiVss) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyVSS.htm");
    	} else if (theEvent.getSource() == imgWiEncryption) {
    		openWebBrowser(AppConfig.getInstance().getHelpUrlPrefix() + "SyncrifyEncryption.htm");
    	}
	}
    	
    /**
     * Sets the include/exclude text of the toggle menu, or hides the menu when it does not apply
     */
    private void handleOpeningForToggleMenu(TreeItem<FileTreeNodeFx> selectedNode) {
        // With no selection or no node value, the toggle item is hidden. Only file and folder
        // nodes get it, and the label offers the opposite of the current state: include for
        // excluded items and exclude for everything else.
        if ((selectedNode != null) && (selectedNode.getValue() != null)) {
        	if (selectedNode.getValue().getoType() == ObjType.OT_FILE) {
        		if (selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_INCLUDE_FILE"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFile.png"));
        		} else {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_EXCLUDE_FILE"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFile.png"));
        		}
        		mnuToggleIgnorance.setVisible(true);
        	} else if (selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
        		if (selectedNode.getValue().getfState() == FileState.FS_EXCLUDED) {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_INCLUDE_FOLDER"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/includeFolder.png"));
        		} else {
        			mnuToggleIgnorance.setText(Messages.getInstance().getString("MENU_EXCLUDE_FOLDER"));
        			mnuToggleIgnorance.setGraphic(new ImageView("/images/excludeFolder.png"));
        		}
        		
        		mnuToggleIgnorance.setVisible(true);
        	} else {
        		mnuToggleIgnorance.setVisible(false);
        	}
        } else {
        	mnuToggleIgnorance.setVisible(false);
        }
	}
    
	@FXML private void handleOptionsMenuPressed(ActionEvent event) {
		FXMLLoader loader;
    	Parent root;
    	
        try {
			loader = new FXMLLoader(getClass().getResource("OptionsDlg.fxml"));
			root = loader.load();
			loader.getController();
			
	        Stage aStage = new Stage();
	        Scene scene = new Scene(root);
	        aStage.setScene(scene);
	        aStage.setTitle(Messages.getInstance().getString("MENU_OPTIONS"));
	        aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
	        scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
	        aStage.initOwner(theScene.getWindow());
	        aStage.initModality(Modality.APPLICATION_MODAL); 
	        aStage.showAndWait();
	        
		} catch (Throwable e) {
	    	Logger.log(40000, this, "Unable to load Options dialog. " + e.getMessage());
		}
	}
    
    /**
     * To show appropriate RMC menu depending on what item is selected
     */
    protected void handlePopupMenuShowing() {
    	
        try {
            boolean hasKids, isRootSelected, isPluginSelected;
            File selectedFile;
            TreeItem<FileTreeNodeFx> selectedNode = ((TreeItem<FileTreeNodeFx>) trvFiles.getSelectionModel().getSelectedItem());
            
            handleOpeningForToggleMenu(selectedNode);
            
            hasKids = ((selectedNode != null) && (selectedNode.getChildren().size() > 0));
            // Plugin entries and top-level folders decide most of the visibility below, so these
            // two flags are worked out once; the root here means the profile-name node.
            isRootSelected = selectedNode.getValue().getnType() == TvNodeType.NT_PROFILE_NAME;
            isPluginSelected = selectedNode.getValue().getoType() == ObjType.OT_PLUGIN;
            
            selectedFile = getSelectedFile();
            
            // Selection filters apply only to top-level folders that are not plugins, while any
            // top-level entry can be deleted.
            mnuSelectionFilter.setVisible(selectedNode.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER && (selectedNode.getValue().getoType() != ObjType.OT_PLUGIN));
            mnuDeleteSelectedEntry.setVisible(selectedNode.getValue().getnType() == TvNodeType.NT_TOP_LEVEL_FOLDER);
            mnuDiffReport.setVisible(selectedNode.getValue().getoType() != ObjType.OT_PLUGIN);
            smPlugins.setVisible(isPluginSelected || isRootSelected);
            mnuModifyPlugin.setVisible(isPluginSelected);
            mnuRunBackupSelectiveFolder.setVisible(isRootSelected == false && selectedNode.getValue().getoType() == ObjType.OT_FOLDER);
            mnuExplore.setVisible(isRootSelected == false);

            mnuRestorePreviousVersions.setVisible(isRootSelected == false);
           	mnuRestoreSelected.setVisible(isRootSelected == false);
            mnuRestoreFolderTree.setVisible(isRootSelected == false && (selectedNode.getValue().getoType() == ObjType.OT_FOLDER || selectedNode.getValue().getoType() == ObjType.OT_PLUGIN));
            if (selectedNode.getValue().getoType() == ObjType.OT_PLUGIN) {
            	mnuRestoreFolderTree.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_PLUGIN"));
            } else if (selectedNode.getValue().getoType() == ObjType.OT_FOLDER) {
            	mnuRestoreFolderTree.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_FOLDER"));
            }
            mnuBlockDiff.setVisible(false);

            // The file checks below override the defaults set above whenever a non-root node is
            // selected. A null file means the node has no backing file, so only the restore-tree
            // item for a plugin is left visible.
            if (isRootSelected == false) {
	            if (selectedFile == null) {
	            	if (isPluginSelected) { // isRootSelected is false
	                   	mnuRestoreFolderTree.setVisible(true);
	            	} else {
	                   	mnuRestoreFolderTree.setVisible(false);
	            	}
	            	mnuRestorePreviousVersions.setVisible(false);
	            	mnuRestoreSelected.setVisible(false);
	            	mnuRunBackupSelectiveFolder.setVisible(false);
	            	mnuExplore.setVisible(false);
	            	
	            } else if (selectedFile.isDirectory() || hasKids) {
	            	mnuRestorePreviousVersions.setVisible(false);
	            	mnuRestoreSelected.setVisible(false);
	            	mnuRunBackupSelectiveFolder.setVisible(true);
	                mnuRestoreFolderTree.setVisible(true);
                 	mnuExplore.setVisible(true);
	            } else if (selectedFile.isFile()) {
	            	mnuRestorePreviousVersions.setVisible(true);
	            	mnuRestoreSelected.setVisible(true);
	            	mnuRunBackupSelectiveFolder.setVisible(false);
                   	mnuBlockDiff.setVisible(true);
                   	mnuRestoreFolderTree.setVisible(false);
                   	mnuExplore.setVisible(false);
	            }
            }
            
            // The separator follows the plugin submenu, so a separator never shows without the
            // submenu.
            mnuSepAfterPlugin.setVisible(smPlugins.isVisible());

        } catch (Throwable t) {
        	
        	Logger.log(40000, this, "Exception when opening. " + t.getMessage());
        }
    }
    
    @FXML protected void handleProfilesComboChanged(ActionEvent event) {
    	loadCurrentProfile();
    }
    
    @FXML
    private void handleRegOnMacClicked(ActionEvent event) {
		// The menu text is passed through as it is, and the label is refreshed afterwards to show
		// the new registration state.
		SyncrifyClient.getInstance().registerMacService(false, mnuRegisterOnMac.getText());
		assignTextToRegMenuForMac();
	}

    
    /**
     * Resets the RWP of the current profile and shows a message when the task is completed.
     */
    @FXML private void handleResetRWPMenuPressed(ActionEvent event) {
    	ServerClient serverClient;
    	
    	serverClient = new ServerClient();
    	// After the clear, the menu stays enabled only while the profile's RWP status is 1.
    	serverClient.clearRwp(currentProfile, true);
    	
    	displayInfoMessage(Messages.getInstance().getString("MSG_OPERATION_COMPLETED_SUCCESSFULLY"));
    	mnuResetRWP.setDisable(currentProfile.getRwpStatus() != 1);
    }

    // Shows the scheduling tab that matches the selected option
    private void handleSchedulerOptionsChanged() {
    	// The combo index selects the tab with the same index, so the combo options and the tabs
    	// must stay in the same order.
    	tbScheduling.getSelectionModel().select(cmbSchedOptions.getSelectionModel().getSelectedIndex());
    }

}
