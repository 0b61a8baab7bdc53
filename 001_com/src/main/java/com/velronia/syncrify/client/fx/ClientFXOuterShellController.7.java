package com.velronia.syncrify.client.fx;

import logging.Logger;
import app.build.AppConfig;
import ui.BusyOverlay;

import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.ExcludedFile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.BackupListener;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.GenericPluginRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.PluginRestoreResults;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlgFxController;
import com.velronia.syncrify.client.plugin.mysql.MySqlParams;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerParams;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import java.util.List;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.controlsfx.control.StatusBar;
import org.controlsfx.control.ToggleSwitch;
import org.controlsfx.control.textfield.CustomPasswordField;
import org.controlsfx.control.textfield.CustomTextField;

/**
 * Controller for the client's main window; it also receives backup callbacks as a BackupListener,
 * and most of its work runs on the JavaFX thread.
 */
public class ClientFXOuterShellController implements BackupListener , ClientFxOperations {
    @FXML
    CustomTextField txtServerUrl;
    @FXML
    private CustomPasswordField txtPassword;
    @FXML
    private CustomTextField txtUserId;
    @FXML
    private ToggleSwitch chkSendEmailOnError;
    @FXML
    private Label lblAppName;
    @FXML
    private TextField txtEmailRecipient;
    @FXML
    private ToggleSwitch chkSendEmail;
    @FXML
    private ToggleSwitch chkVss;

    @FXML
    private CustomPasswordField txtEncPass2;
    @FXML
    private CustomPasswordField txtEncPass;
    @FXML
    private ToggleSwitch chkEnableEnc;
    @FXML
    private ToggleSwitch chkUserCache;
    @FXML
    private ToggleSwitch chkVersioning;
    @FXML
    private ToggleSwitch chkDeleteFiles;

    @FXML
    private ToggleSwitch chkDeleteAfterBackup;

    @FXML
    private ToggleSwitch chkCompressData;

    @FXML
    private ComboBox<String> cmbBackupType;

    @FXML
    private ComboBox<String> cmbDirection;
    @FXML
    private ListView<ExcludedFile> lstExcludedFiles;
    @FXML
    private Label lblProfileName;
    private boolean backupAborted;
    @FXML
    private VBox stbHolderPanel;
    private StatusBar stBar;

    @FXML
    private TreeView<FileTreeNodeFx> trvFiles;
    @FXML
    private ComboBox<String> cmbProfiles;
    private Label lblQuota;
    private Scene theScene;
    private boolean loadingInProgress;
    private ChangeListener<Boolean> treeChangeListener;
    BackupProfile currentProfile;

    /**
     * Plain int codes, 1 to 5, kept apart from the tree's own state enums.
     */
    static final class IgnoranceState {
        public static final int FILE = 1;
        public static final int FOLDER = 2;
        public static final int EXCLUDED = 3;
        public static final int EXCLUDED_BY_ANCESTOR = 4;
        public static final int NONE = 5;
    }

    @FXML
    private void handleSysInfo( ActionEvent actionEvent ) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource( "BlockAnalyzerDialogFx.fxml"));

            Parent root = loader.load();
            BlockAnalyzerDialogFxController theController;

            if( ( theController = ((BlockAnalyzerDialogFxController)loader.getController()) ) != null ) {
                if( currentProfile != null ) {
                    theController.displaySysInfo();
                }
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            aStage.setTitle(Messages.getInstance().getString("MENU_SYS_INFO"));
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add(this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality(Modality.APPLICATION_MODAL);
            aStage.showAndWait();
        }
        catch (Throwable t) {
            Logger.log(40000, this, "Unable to load Options dialog. " + t.getMessage());
        }
    }

    /**
     * Tests the connection to the server by querying server's version.
     */
    @FXML
    private void handleTestButtonPressed(ActionEvent actionEvent) {
        // The fields are checked in order: URL, then password, then user ID. Only the first empty
        // one is marked, and nothing is sent to the server.
        if( txtServerUrl.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtServerUrl);
            return;
        }

        if( txtPassword.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtPassword);
            return;
        }

        if( txtUserId.getText().isEmpty() ) {
            BusyOverlay.markInvalid(txtUserId);
            return;
        }

        String preferredHost;

        // The overlay goes up before the worker starts and stays until
        // updateControlsAfterRunningTest handles the result.
        BusyOverlay.show(theScene, true);

        // A comma after the first character means the field holds more than one host, so the
        // profile's getHost(-1) picks which one to test. That only happens when the profile is
        // valid; otherwise the raw field text is sent as it is.
        if( txtServerUrl.getText().indexOf(',') > 0 && currentProfile.isValid() ) {
            preferredHost = currentProfile.getHost(-1);
        }
        else {
            preferredHost = txtServerUrl.getText();
        }

        // The version check is a network call, so it runs on its own thread to keep the UI
        // responsive. The text fields are read again on that thread when it starts.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ServerClient theClient = new ServerClient();
                String error = theClient.checkServerVersion(preferredHost,txtUserId.getText(),txtPassword.getText());
                updateControlsAfterRunningTest(error);
            }
        };

        Thread th = new Thread(task);
        th.start();
    }

    private void handleTreeItemExpanding( TreeItem<FileTreeNodeFx> theItem) {
        // Returns early when the item has no children, so the server is never asked about a leaf
        // or an empty folder.
        if( theItem.getChildren() == null || theItem.getChildren().size() == 0 ) {
            return;
        }

        // The children are filled in before the profile-node check, so expanding the profile node
        // still lists its folders; only the server query is skipped for it.
        final List<FileTreeNodeFx> newlyAddedNodes = fillTreeItemsWithFoldersAndFiles(theItem);
        if( theItem.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME ) {
            return;
        }

        // This is worked out on the calling thread before the worker starts. An empty or blank
        // server URL means counts are built locally and the server is not contacted.
        final boolean fetchFolderInfo = currentProfile.getServerUrl() != null && currentProfile.getServerUrl().trim().length() > 0;

        if( theItem.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER ) {
            // folders has been expanded, get the info about them from server.

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The item may have lost its value or file by the time the worker runs, so
                    // both are checked again here.
                    if( theItem.getValue() != null && theItem.getValue().getTheFile() != null ) {
                        FolderCountHolder resultCount;
                        if (fetchFolderInfo) {
                            resultCount = fetchFileFolderStatusFromServer(theItem, newlyAddedNodes);
                            // assign folder count to the current folder so that we don't have to bother server again
                            theItem.getValue().setFcHolder(resultCount);
                        } else {
                            resultCount = new FolderCountHolder();
                            // With no server, an empty holder is marked as expanded so
                            // displayFolderInfo still has something to show.
                            resultCount.expanded = true;
                        }
                        // show the folder's counts
                        displayFolderInfo(resultCount, theItem.getValue().getData());
                    }
                }
            };

            Thread th = new Thread(task);
            th.start();
        }
    }

    /**
     * Called when a tree node is expanded or collapsed.
     * @param expanding is true if node is being expanded, otherwise collapsed.
     */
    final void handleTreeItemExpandingAndCollapsing( TreeItem<FileTreeNodeFx> theItem, boolean expanding ) {

        if( expanding ) {
            // If a folder is expanded, add its children.
            handleTreeItemExpanding(theItem);
            return;
        }

        Logger.log(10000, "ClientFxController", "Tree Collapsing " );
    }

    /**
     * Called when user changes selection in the tree.
     */
    protected void handleTreeNodeChanged(TreeItem<FileTreeNodeFx> newValue) {
        if( newValue == null || newValue.getValue() == null ) {
            return;
        }


        // handle click in profile node, just display profile info.
        if ( newValue.getValue().getnType() == FileTreeNodeFx.TvNodeType.NT_PROFILE_NAME ) {
            displayProfileInfo();
            return;
        }

        // Nodes that are neither the profile node nor under a top-level folder show nothing. A
        // file needs the folder name of its top-level ancestor.
        TreeItem<FileTreeNodeFx> topLevelTreeNode = getTreeItemForTopLevelNode(newValue);
        if( topLevelTreeNode == null ) {
            return;
        }

        // handle click in a file.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FILE ) {
            displayFileInfo(newValue.getValue(),topLevelTreeNode.getValue().getTopLevelObject().getFolderName());
            return;
        }


        // handle click in a folder.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_FOLDER ) {
            // A folder's cached counts win. An excluded folder with no counts shows its data
            // without asking the server. Any other folder is treated as an expansion, which
            // fetches the counts.
            if( newValue.getValue().getFcHolder() != null ) {
                displayFolderInfo( newValue.getValue().getFcHolder(), newValue.getValue().getData() );
            }
            else {
                if( newValue.getValue().getfState() == FileTreeNodeFx.FileState.FS_EXCLUDED ) {
                    displayFolderInfo( null, newValue.getValue().getData() );
                }
                else {
                    handleTreeItemExpanding(newValue);
                }
            }
            return;
        }
        // handle click in a plugin node, just display plugin info.
        if ( newValue.getValue().getoType() == FileTreeNodeFx.ObjType.OT_PLUGIN ) {
            displayPluginInfo(newValue.getValue().getThePlugin());
            return;
        }

        // any other node clears the details.
        displayHtmlContentsInFileDetails("");
    }

    @FXML
    private void handleUsingClicked() {
        openWebBrowser(AppConfig.getInstance().getUsingUrl());
    }

    @Override
    public void incrementThreadCount() {
        // not needed
    }

    private void inflateControlsWithProfileData() {
        // A missing or invalid profile empties every control instead of leaving data from the
        // previous profile on screen.
        if( currentProfile == null || !currentProfile.isValid() ) {
            clearControls();
            return;
        }

        txtServerUrl.setText( currentProfile.getServerUrl() );
        txtUserId.setText( currentProfile.getUserId() );
        txtPassword.setText(currentProfile.getPassword());

        lblProfileName.setText(currentProfile.getProfileName());

        txtEmailRecipient.setText(currentProfile.getEmailRecipient());
        chkCompressData.setSelected(currentProfile.isCompressData());
        chkDeleteAfterBackup.setSelected(currentProfile.isDeleteAfterBackup());
        chkDeleteAfterBackup.setDisable(!currentProfile.isDeleteAfterBackupEnabled());
        chkDeleteFiles.setSelected(currentProfile.isDeleteFiles());
        // Encryption counts as on only for a non-empty key. Both password fields get the key so
        // the confirmation matches. enableDisableEncFields runs after this so it sees the final
        // checkbox state.
        chkEnableEnc.setSelected(currentProfile.getEncryptionKey()!= null && currentProfile.getEncryptionKey().length() > 0);

        if( chkEnableEnc.isSelected() ) {
            txtEncPass.setText(currentProfile.getEncryptionKey());
            txtEncPass2.setText(currentProfile.getEncryptionKey());
        }
        else {
            txtEncPass.setText("");
            txtEncPass2.setText("");
        }
        enableDisableEncFields();

        chkUserCache.setSelected(currentProfile.isUserCache());
        // Versioning shows as on for any positive version count; the count itself is not shown
        // here.
        chkVersioning.setSelected(currentProfile.getVersionsToKeep() > 0 ? true : false);
        chkSendEmail.setSelected(currentProfile.isSendEmail());
        chkVss.setSelected(currentProfile.isVssEnabled());
        chkVss.setDisable(!checkIfVssShouldBeEnabled());
        chkSendEmailOnError.setSelected(currentProfile.getEmailOnErrorMode() == ClientConfig.EMAIL_ON_ERROR);
        cmbDirection.getSelectionModel().select(currentProfile.getDirection());

        // Stored backup types 1 to 3 map to combo indexes 0 to 2 (for example, type 3 selects
        // index 2). Any other value falls back to the first entry.
        if( currentProfile.getBackupType() > 0 && currentProfile.getBackupType() <=3 ) {
            cmbBackupType.getSelectionModel().select(currentProfile.getBackupType()-1);
        }
        else {
            cmbBackupType.getSelectionModel().select(0);
        }

        // These steps need the controls above to be set first. The async tasks start last, after
        // the tree and the excluded list are filled.
        fillSchedulerInfoForService(currentProfile);
        fillFilesTreeWithTopLevelFolders();
        fillExcludedFilesAndFolders();
        handleSchedulerOptionsChanged();
        performAsyncTasksAfterLoadingProfile();
    }

    private void initializeExcludedListView() {
        lstExcludedFiles.setCellFactory(new Callback<ListView<ExcludedFile>, ListCell<ExcludedFile>>() {
            @Override
            public ListCell<ExcludedFile> call(ListView<ExcludedFile> excludedFileListView) {
                return new ExcludedListCell();
            }
        });

        // Delete removes an entry only when one is selected, and it always marks the profile as
        // changed.
        lstExcludedFiles.setOnKeyReleased( new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Delete removes the selected entry from the excluded list.
                if( keyEvent.getCode() == KeyCode.DELETE
                        && lstExcludedFiles.getSelectionModel().getSelectedItem() != null ) {
                    lstExcludedFiles.getItems().remove(lstExcludedFiles.getSelectionModel().getSelectedItem());
                    setProfileDirty();
                }
            }
        } );
    }

    public void initializePlease(String appTitle) {

        // Each step stores its number after it finishes, so the logged state shows how far setup
        // got. For example, state 4 means createButtons finished and initializeStatusBar failed. A
        // failure stops every later step, including the labels and focus events below.
        int state = 0;

        try {
            createMenu();
            state = 1;
            createTabs();
            state = 2;
            createLabels();
            state = 3;
            createButtons();
            state = 4;
            initializeStatusBar();
            state = 5;
            initializeTreeView();
            state = 6;
            initializeExcludedListView();
            state = 7;
            assignDefaultValuesToControls();
            state = 8;
            addProfilesCombo();
            state = 9;
            enableDragDrop();
            state = 10;
            applyBrandingRestrictions();


            // texts for the yes/no question dialogs
            BusyOverlay.yesLabel = Messages.getInstance().getString("BTN_YES");
            BusyOverlay.noLabel = Messages.getInstance().getString("BTN_NO");
            BusyOverlay.questionTitle = Messages.getInstance().getString("LBL_QUESTION");

            // The app title shown in the shell.
            lblAppName.setText(appTitle);

            String brandingImage;
            // The branding image is used only when force.branding.image is exactly "true" and
            // client.branding.image is not blank.
            if( AppConfig.getInstance().getProperties().getProperty("force.branding.image", "false").equals("true")
                    && (brandingImage = AppConfig.getInstance().getProperties().getProperty("client.branding.image","")) != null
                    && brandingImage.trim().length() > 0 ) {
                try {
                    lblAppName.setGraphic(new ImageView(brandingImage));
                    // The text is cleared only after the image was set without error; on failure
                    // the title text stays.
                    lblAppName.setText("");
                } catch(Throwable t) {
                    Logger.log(40000, this, "Unable to set branding image. Value: " + brandingImage +". Error: " + t.getMessage() );
                }
            }

            assignLostFocusEvents();
        }
        catch (Throwable t) {
            Logger.log(40000, this, "Unable to initialize outer shell. " + t.getMessage() + ". State: " + state );
        }
    }

    public void initializeStatusBar() {
        stBar = new StatusBar();
        lblQuota = new Label();
        // Placeholder until quota data is known.
        lblQuota.setText("0/0");
        stBar.getRightItems().add(lblQuota);

        setProgressPercentage( 0 );
        stbHolderPanel.getChildren().add(stBar);
    }

    private void initializeTreeView() {
        trvFiles.setCellFactory(new Callback<TreeView<FileTreeNodeFx>, TreeCell<FileTreeNodeFx>>() {
            @Override
            public TreeCell<FileTreeNodeFx> call(TreeView<FileTreeNodeFx> fileNodeTreeView) {
                return new FilesTreeCell();
            }
        });

        // The listener is kept in a field, not attached here, so it can be added to each tree
        // item's expanded property. getBean on that property gives back the owning TreeItem.
        treeChangeListener = new ChangeListener<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                // the listener is attached to a tree item's expanded property
                BooleanProperty expandedProperty = (BooleanProperty) observableValue;
                TreeItem<FileTreeNodeFx> item = (TreeItem<FileTreeNodeFx>) expandedProperty.getBean();
                handleTreeItemExpandingAndCollapsing(item, newValue);
            }
        };

        trvFiles.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<FileTreeNodeFx>>() {
            @Override
            public void changed(ObservableValue<? extends TreeItem<FileTreeNodeFx>> observableValue, TreeItem<FileTreeNodeFx> oldItem, TreeItem<FileTreeNodeFx> newItem) {
                handleTreeNodeChanged(newItem);
            }
        });


        createContextMenuForFolderTree();
    }

    /**
     * Shows the BareMetal backup plugin dialog and adds the plugin to the profile when confirmed.
     */
    protected void invokeBareMetalPluginDlg() {

        // The plugin carries both its own parameters and pre/post script parameters.
        BareMetalPlugin aPlugin = new BareMetalPlugin();
        BareMetalParams baremetalParams = new BareMetalParams();
        PrePostParams prePostParams = new PrePostParams();

        aPlugin.setParams(baremetalParams);
        aPlugin.setParams(prePostParams);

        currentProfile.getHost(-1);

        // show dlg
        if( modifySelectedBareMetalPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokeExchangePluginDlg() {

        ExchangeParams exchParams = new ExchangeParams();
        PrePostParams prePostParams = new PrePostParams();

        // Exchange parameters start from their defaults, while the other plugins start from fresh
        // parameter objects.
        exchParams.initDefaults();

        ExchangePlugin aPlugin = new ExchangePlugin();

        aPlugin.setParams(exchParams);
        aPlugin.setParams(prePostParams);
        currentProfile.getHost(-1);

        aPlugin.setEnabled(true);

        // show dlg
        if( modifySelectedExchangePlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokeMySQLPluginDlg() {
        MySqlParams sqlParams = new MySqlParams();
        // SQL plugins are given the profile's server URL before the dialog opens.
        String syncrifyServerUrl = currentProfile.getSyncriServerUrl();
        MySqlPlugin aPlugin = new MySqlPlugin();
        aPlugin.setParams(sqlParams);
        aPlugin.setServerUrl(syncrifyServerUrl);
        aPlugin.setEnabled(true);

        // show dlg
        if( modifySelectedMySqlPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    protected void invokePrePostPluginDlg( boolean isPreScript ) {
        PrePostParams prePostParams = new PrePostParams();

        // One plugin class serves both pre and post scripts; this flag says which one.
        prePostParams.setPreScript(isPreScript);

        PrePostPlugin aPlugin = new PrePostPlugin();
        aPlugin.setParams(prePostParams);
        currentProfile.getHost(-1);

        aPlugin.setEnabled(true);

        // show dlg
        if( modifySelectPrePostPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    /**
     * Returns null when loading fails or the FXML gives no controller. Otherwise it blocks in the
     * modal dialog and returns whatever results the controller holds afterwards.
     */
    private PluginRestoreResults invokeRestoreDlgForExchangePlugin(RestorePlugin selectedPlugin) {
        try {

            final String contentResourceName = "ExchangeRestoreDlgFx.fxml";

            ExchangeRestoreDlgFxController theController = new ExchangeRestoreDlgFxController();

            // The FXML is loaded next to the controller's class. The controller made here only
            // locates the resource; the loader's controller replaces it.
            FXMLLoader loader = new FXMLLoader( ((Object)theController).getClass().getResource( contentResourceName) );
            Parent root = loader.load();

            if( ( theController = ((ExchangeRestoreDlgFxController)loader.getController()) ) == null ) {
                Logger.log(40000, this, "Unable to get controller for " + "SQL Server Plugin" + " dialog. Cannot continue.");
                return null;
            }
            // With no current profile, the dialog opens without a plugin or profile.
            if( currentProfile != null ) {
                // Send the plugin and the backup profile to the controller.
                theController.setPlugin( (ExchangePlugin) selectedPlugin, currentProfile );
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            String dlgTitle = "Microsoft Exchange Restore";
            aStage.setTitle(dlgTitle);
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add( this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality( Modality.APPLICATION_MODAL );
            aStage.showAndWait();

            return theController.getResults();
        }
        catch (Exception e) {
            Logger.log(40000, this, "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
        }
        return null;
    }

    private PluginRestoreResults invokeRestoreDlgForMSQLAndMySQL( RestorePlugin selectedPlugin ) {
        try {

            final String contentResourceName = "GenericPluginRestoreDlgFx.fxml";

            GenericPluginRestoreDlgFxController theController = new GenericPluginRestoreDlgFxController();

            FXMLLoader loader = new FXMLLoader( ((Object)theController).getClass().getResource( contentResourceName) );
            Parent root = loader.load();

            if( ( theController = ((GenericPluginRestoreDlgFxController)loader.getController()) ) == null ) {
                Logger.log(40000, this, "Unable to get controller for " + "SQL Server Plugin" + " dialog. Cannot continue.");
                return null;
            }
            if( currentProfile != null ) {
                theController.setPlugin( selectedPlugin, currentProfile );
            }

            Stage aStage = new Stage();
            Scene scene = new Scene(root);
            aStage.setScene(scene);
            // Plugin type 1 gets the SQL Server title, and every other type gets the MySQL title.
            String dlgTitle =
                    ( selectedPlugin.getPluginType() == 1 ?
                            "Microsoft SQL Server Restore" :
                            "MySQL Restore" );
            aStage.setTitle(dlgTitle);
            aStage.getIcons().add(ClientFX.getInstance().getAppIcon());
            scene.getStylesheets().add( this.getClass().getResource("ClientFXOuterShell.css").toExternalForm());
            aStage.initOwner(this.theScene.getWindow());
            aStage.initModality( Modality.APPLICATION_MODAL );
            aStage.showAndWait();

            return theController.getResults();
        }
        catch (Exception e) {
            Logger.log(40000, this, "Unable to load SQL Server Plugin Dialog box. " + e.getMessage());
        }
        return null;
    }

    protected void invokeSQLServerPluginDlg() {
        SqlServerParams sqlParams = new SqlServerParams();
        String syncrifyServerUrl = currentProfile.getSyncriServerUrl();
        SqlServerPlugin aPlugin = new SqlServerPlugin();
        aPlugin.setParams(sqlParams);
        aPlugin.setServerUrl(syncrifyServerUrl);
        aPlugin.setEnabled(true);

        // show dlg
        if( modifySelectedSqlServerPlugin(aPlugin) ) {
            currentProfile.addPlugin(aPlugin);
            addBackupPluginToTree(aPlugin);
            setProfileDirty();
        }
    }

    @Override
    public boolean isBackupAborted() {
        return backupAborted;
    }

    @Override
    public boolean isRestoreAborted() {
        // Restore is never reported as aborted by this listener.
        return false;
    }

    private void loadCurrentProfile() {
        loadCurrentProfile(null);
    }

    /**
     * Loads a profile and populates various controls with data.
     */
    private void loadCurrentProfile(BackupProfile existingProfile ) {
        // Nothing loads while no profile is selected in the combo.
        if( cmbProfiles.getSelectionModel() == null || cmbProfiles.getSelectionModel().getSelectedIndex() < 0 ) {
            return;
        }

        // Create a profile object for the selected name
        if( existingProfile == null ) {
            String profileName = cmbProfiles.getSelectionModel().getSelectedItem();
            currentProfile = new BackupProfile(profileName);
        }

        // The flag is set while the controls are filled, and the profile is then marked clean.
        // That way, values written into the controls while loading do not leave the profile marked
        // as unsaved.
        loadingInProgress = true;
        inflateControlsWithProfileData();
        displayProfileInfo();
        currentProfile.setDirty(false);
        enableDisableSaveButton();
        loadingInProgress = false;
    }

}
