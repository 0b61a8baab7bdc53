package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import app.crypt.TempFileManager;
import util.Tokenizer;

/**
 * Main window of the Syncrify client.
 */
public class SyncrifyClient extends JFrame 
                                       implements BackupCompletionListener,
                                                  BackupListener,
                                                  events.ProgressListener, KeyListener, TreeWillExpandListener
{
    public static final String encodedLabel = FileUtils.decode("DR@DKO^DQNL^NM");
    
    public static final String pidFilePath      = System.getProperty("client.pid.file", "client.pid");

    public static String abortFileDialogHeader;
    public static String backupDirectory;
    public static String abortButtonText;
    private static String backupTooltip;
    public static String backupButtonText;

    static SyncrifyClient instance = null;
    static int selectedProfileIndex = -1;

    JCheckBox checkSunday;
    JCheckBox checkMonday;
    JCheckBox checkTuesday;
    JCheckBox checkWednesday;
    JCheckBox checkThursday;
    JCheckBox checkFriday;
    JCheckBox checkSaturday;
    private JComboBox<String> hourCombo = new JComboBox<>();
    private JComboBox<String> minuteCombo = new JComboBox<>();
    JComboBox<String> scheduleTypeCombo;
    private JTextField intervalField;
    private JLabel infoLabel;
    JLabel serverInfoLabel;
    List<IncludedFileHolder> includedFileHolders = new ArrayList<>();
    private List<ExcludedFileHolder> excludedFileHolders = new ArrayList<>();
    private List<RestorePlugin> plugins = new ArrayList<>();
    private File logFile;
    private JButton backupButton;
    JButton applyButton;
    private JMenuBar menuBar;
    JComboBox<String> profileCombo = new JComboBox<>(profileComboModel);
    private JPanel mainPanel = new JPanel();
    JMenuItem backupMenuItem;
    JMenuItem restoreMenuItem;
    JMenuItem moveDataMenuItem;
    JMenuItem profileMenuItem;
    JProgressBar progressBar;
    private JLabel progressLabel;
    JTextField profileNameField;
    JTextField serverUrlField;
    JTextField emailField;
    JPasswordField passwordField;
    JPasswordField confirmPasswordField;
    private JPasswordField confirmPasswordField2;
    private JCheckBox saveCredentialsCheckBox = null;
    private JCheckBox compressDataBox = null;
    JCheckBox deleteFromServerBox = null;
    JCheckBox encryptCheckBox = null;
    JCheckBox versioningBox = null;
    private JCheckBox startOnBootCheckBox = null;
    JCheckBox includeVersionsCheck = null;
    private JTextField emailAddressField = null;
    StatusMonitor statusMonitor = null;
    JComboBox<String> backupDirectionCombo;
    boolean backupAborted;
    String encryptionPassword;
    ProgressDialog activeRestore;
    int filesProcessed;
    private boolean backupRunning;
    AdvancedSettings newProfileState;
    int currentServerIndex;
    private boolean serverStatusChecked;

    /**
     * Fetches the selected profile from the server before a restore.
     *
     * @return an error message, or null when the restore may go on
     */
    private String validateRestoreProfile()
    {
        String profileName = getSelectedProfile();

        String existingRemoteProfile = fetchRemoteStatus();
        encryptionPassword = "";
        
        if (existingRemoteProfile == null) 
        {
            AppLog.Logger.log (40000, this, "Unable to fetch existing profile from the server.");
            return Messages.getInstance().getString ("ERROR_FETCHING_PROF_B4_RESTORE");
        }
        
        // A three character reply is a status code from the server
        if (existingRemoteProfile.trim().length() == 3)
        {
        	if (existingRemoteProfile.trim().equals("001")) {
            	return Messages.getInstance().getString ("ERROR_INVALID_UIDPWD_B4_RESTORE");
        	}
        	
        	if (existingRemoteProfile.trim().equals("100")) {
            	return Messages.getInstance().getString ("ERROR_CONNECTING_B4_RESTORE");
        	}

            return null;
        }

        try 
        {
            BackupProfile remoteProfile = new BackupProfile (null);
            remoteProfile.parse (existingRemoteProfile);
        
            String restorePassword = "";
            if (remoteProfile.isEncrypted())
            {
                restorePassword = FileUtils.promptPassword (this, Messages.getInstance().getString ("PROMPT_ENC_PASSWORD"), Messages.getInstance().getString ("TTL_PASSWORD_PROMPT_4_ENC"));
                String correctPassword  = remoteProfile.getEncryptionPassword().substring(7).trim();
                if (restorePassword != null && !correctPassword.equals(restorePassword.hashCode()+""))
                    throw new parsing.RecordParseException(Messages.getInstance().getString ("ERROR_INCORRECT_PWD"), 1);
            }

            if (restorePassword == null)
            {
                return Messages.getInstance().getString ("STS_RESTORING_CANCELLED");
            }
            else 
                if (restorePassword != null && restorePassword.length() > 0)
                     encryptionPassword = restorePassword;
            
        }
        catch (parsing.RecordParseException recordParseException) {
            if (recordParseException.getCode() == 1) {
                return Messages.getInstance().getString ("ERROR_INCPWD_INCORRECT");
            }
        }
        
        BackupProfile currentProfile;

        if (!(currentProfile = new BackupProfile (profileName)).exists())
        {
            if (currentProfile.parse (existingRemoteProfile))
            {
                 loadProfile (true, false, false);
                 currentProfile.setProfileName (profileName);
                 currentProfile.setEncryptionPassword (encryptionPassword);
                 currentProfile.save (false);
                 return null;
            }
            return Messages.getInstance().getString ("ERROR_FETCHING_PROF_META_B4_RESTORE");
        }

        BackupProfile remoteProfile = new BackupProfile (profileName);
        remoteProfile.parse (existingRemoteProfile);
        remoteProfile.setEncryptionPassword (encryptionPassword);
        currentProfile.setProfileName (profileName);
        
        if (!remoteProfile.matches(currentProfile))
        {
            if (askYesNo (Messages.getInstance().getString ("PROMPT_EXISTING_PROF_NO_MATCH")))
            {
                currentProfile.parse (existingRemoteProfile);
                currentProfile.setEncryptionPassword (encryptionPassword);
            }
            currentProfile.save (false);
        }
        
        loadProfile (true, false, false);
        
        if (!currentProfile.getEncryptionPassword().equals(encryptionPassword))
        {
            currentProfile.setEncryptionPassword (encryptionPassword);
            currentProfile.save (false);
        }
        
        return null;
    }

    private boolean restoreSingleFile (File selectedFile, File targetFile, String relativePath, DataOutputStream backupLogWriter,
            IncludedFileHolder tempIncludedFileHolder)
    {
        return new FileRestorer(this)
                .restoreFile(new BackupProfile(getSelectedProfile()), selectedFile, targetFile, relativePath, backupLogWriter, tempIncludedFileHolder, encryptionPassword);
    }

    @Override
    public final boolean restoreSelection (File selectedFile, StringBuffer restoreLog, IncludedFileHolder tempFileHolder)
    {
        DataOutputStream backupLogWriter = null;
        File backupLogTempFile = null;
        try {
            backupLogTempFile = TempFileManager.getInstance().createTempFile ("sLog");
            backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
        } 
        catch (IOException e) {
            AppLog.Logger.log (40000, this, e.getMessage(), e);
        }
        
        long startTime = System.currentTimeMillis();
        FileRestorer restorer = new FileRestorer(this);
        boolean answer = restorer.restoreSelection(new BackupProfile(getSelectedProfile()), selectedFile, backupLogWriter, tempFileHolder, encryptionPassword);
        long endTime = System.currentTimeMillis();
        
        try {
            backupLogWriter.close();
        } 
        catch (IOException e1) {
            AppLog.Logger.log (40000, this, "Unable to close writer for " + backupLogTempFile.getAbsolutePath());
        }
        
        BackupLogBuilder builder = new BackupLogBuilder();
        BackupSummary results = builder.build(0, backupLogTempFile, startTime, endTime, true, 2, ClientProfileEnvironment.getInstance().getLogOptions());
        restoreLog.append(results.getSummary());
        return answer;
    }

    private FolderRestoreResult restoreFolder (TreePath path, File selectedFile, DataOutputStream backupLogWriter, int totalRuns,
            int currentRunNumber)
    {
        FileTreeNode selectedNode = null;
        if (path.getLastPathComponent() instanceof FileTreeNode) {
            selectedNode = (FileTreeNode) path.getLastPathComponent();
        }
        
        RestorePlugin aPlugin = null;
        String relativePath;
        if (selectedNode != null && selectedNode.getNodeType() == 2) {
            aPlugin = (RestorePlugin) selectedNode.getUserObject();
            relativePath = aPlugin.getName();
        } 
        else {
            relativePath = getRelativePath(path, selectedFile);
        }
        
        if (backupAborted) {
            FileUtils.showMessage (this, Messages.getInstance().getString ("LM_BACKUP_ABORTED"));
            return new FolderRestoreResult();
        }
        
        String fileLists;
        try {
            CommunicationUtils cUtils = new CommunicationUtils();
            cUtils.initialize(getServerUrl(true));
            fileLists = cUtils.fetchFileList(getServerUrl(true), profileNameField.getText(), emailField.getText().trim(), new String(passwordField.getPassword()), encryptionPassword,
                    relativePath, true, false);
            if (fileLists != null && fileLists.startsWith("ERROR: ")) {
                AppLog.Logger.log (40000, this, "Response returned from server while restoring folder: " + fileLists);
                FileUtils.showMessage (this, fileLists);
                return new FolderRestoreResult();
            }
        } 
        catch (Throwable e) {
            AppLog.Logger.log (40000, this, e.getMessage(), e);
            FileUtils.showMessage (this, Messages.getInstance().getString ("ERROR_UNABLE_TO_CONNECT_TO_SERVER") + e.getMessage());
            return new FolderRestoreResult();
        }
        
        // One file per line, until the end or the first blank line; lines that fail to parse are skipped
        LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
        List<ServerFileEntry> serverFileList = new ArrayList<>();
        while (true) {
            try {
                String oneLine;
                if ((oneLine = reader.readLine()) == null || oneLine.length() == 0) break;
                serverFileList.add(new ServerFileEntry(oneLine));
            } 
            catch (IOException e) {
                AppLog.Logger.log (40000, this, e.getMessage());
            } 
            catch (parsing.RecordParseException e) {
                AppLog.Logger.log (40000, this, e.getMessage());
            }
        }
        
        int completedSuccessfully = 0;
        int totalFilesToRestore = 0;
        BackupProfile currentProfile = new BackupProfile(profileNameField.getText());
        int timeZoneOffsetForCurrentProfile = !currentProfile.exists() ? 0 : currentProfile.getTimeZoneOffset();
        
        IncludedFileHolder pluginFileHolder = null;
        if (aPlugin != null) {
            pluginFileHolder = aPlugin.getFileHolder();
        }
        
        for (int i = 0; i < serverFileList.size(); i++) {
            if (backupAborted) {
                FileUtils.showMessage (this, Messages.getInstance().getString ("STS_RESTORE_ABORTED"));
                return new FolderRestoreResult();
            }
            int percent = (i + 1) * 100 / serverFileList.size() + (currentRunNumber - 1) * 100;
            progressBar.setValue(percent);
            progressLabel.setText(Messages.getInstance().getString ("STS_PERCENT_COMPLETE", Integer.valueOf(percent / totalRuns)));
            
            ServerFileEntry parser = serverFileList.get(i);
            if (hasParentReference(parser.getPath())) {
                AppLog.Logger.log (40000, this, "Skipping file with parent folder reference in its path: " + parser.getPath());
                continue;
            }
            String pathOnClient;
            if (aPlugin == null) {
                pathOnClient = BackupProfile.resolveClientPath(includedFileHolders, path.getPath()[1].toString(), parser.getPath());
            } 
            else {
                File pluginFolder;
                if ((pluginFolder = aPlugin.getFolder()) == null) {
                    continue;
                }
                String pathOnServer;
                if ((pathOnServer = parser.getPath()).startsWith("/") || pathOnServer.startsWith("\\")) {
                    pathOnServer = pathOnServer.substring(1);
                }
                String posMinusTopLevelFolder = pathOnServer.substring(aPlugin.getName().length());
                pathOnClient = pluginFolder + posMinusTopLevelFolder;
            }
            
            File fileToRestoreOnClient;
            if ((fileToRestoreOnClient = new File(pathOnClient)).getParentFile() != null
                    && !fileToRestoreOnClient.getParentFile().exists()) {
                fileToRestoreOnClient.getParentFile().mkdirs();
            }
            
            if (!parser.isSameAs(fileToRestoreOnClient, timeZoneOffsetForCurrentProfile) && restoreSingleFile(fileToRestoreOnClient,
                    fileToRestoreOnClient, parser.getPath(), backupLogWriter, pluginFileHolder)) {
                long finalDate = parser.getLastModified() + timeZoneOffsetForCurrentProfile;
                AppLog.Logger.log (10000, "SyncrifyClient", "Setting last modified date to: " + FileUtils.formatDate(finalDate));
                fileToRestoreOnClient.setLastModified(finalDate);
                completedSuccessfully++;
                totalFilesToRestore++;
            }
        }
        
        if (aPlugin != null) {
            StringBuffer eBuffer = new StringBuffer();
            if (!aPlugin.complete(2, RestorePlugin.ResultStatus.TDS_SUCCESS, eBuffer, this)) {
                String eMessage = Messages.getInstance().getString ("ERROR_UNABLE_TO_RESTORE", aPlugin.getName(), eBuffer.toString());
                new BackupLogEntry(eMessage, 6, 0L).writeTo(backupLogWriter, null);
                AppLog.Logger.log (40000, this, "Unable to restore " + aPlugin.getName() + ". Error - " + eBuffer.toString());
            }
        }
        
        FolderRestoreResult result = new FolderRestoreResult();
        result.fileCount = completedSuccessfully;
        result.totalCount = totalFilesToRestore;
        return result;
    }

    private void startRestore (BackupProfile selectedProfile, 
    		                   File topLevelFolderForSelectedEntry, 
    		                   File selectedFile, 
    		                   RestoreResults params,
    		                   RestorePlugin selectedPlugin)
    {
        FileUtils.setWaitCursor (this, true);

	    Runnable task = new Runnable() 
	        { 
	          @Override
	          public final void run()
	          {
	          	restoreProfile (selectedProfile, topLevelFolderForSelectedEntry, selectedFile, params, selectedPlugin);
                FileUtils.setWaitCursor (SyncrifyClient.getInstance(), false);
	          }
	        };

	    new Thread (task).start();
    }

    public final void startFileDiff()
    {
        FileUtils.setWaitCursor (activeRestore, true);

    	Runnable task = new Runnable() 
            { 
              @Override
              public final void run()
              {
            	  try {
                    if (!SyncrifyClient.this.profileExistsOnServer())
                        FileUtils.showMessage (SyncrifyClient.getInstance(), Messages.getInstance().getString ("ERROR_NO_PROFILE_FILE_DIFF"));
                    else
                        runFileDiff();
            	  }
            	  catch (IOException e) {
            		  FileUtils.showMessage (SyncrifyClient.getInstance(), Messages.getInstance().getString ("ERROR_UNABLE_2RUN_FILE_DIFF", e.getMessage()));
            	  }
		          FileUtils.setWaitCursor (SyncrifyClient.this.activeRestore, false);
		          
		          SyncrifyClient.this.activeRestore.setVisible(false);
		          SyncrifyClient.this.activeRestore.dispose();
		          setActiveRestore (null);
              }
            };
        new Thread (task).start();
    }

    /**
     * Stores the values on the screen in the selected profile.
     */
    protected final boolean saveProfile (boolean clearCachedData)
    {
        String inputErrorMessage;
        if ((inputErrorMessage = validateConnectionFields()) != null) {
            FileUtils.showMessage (this, inputErrorMessage);
            return false;
        }

        String selectedProfile = getSelectedProfile();
        BackupProfile oneProfile = new BackupProfile (selectedProfile);

        oneProfile.setServerUrls (getServerUrl(false));
        oneProfile.setUserId (emailField.getText().trim());
        oneProfile.setPassword (new String(passwordField.getPassword()));

        oneProfile.getExcludedFileHolders().clear();
        oneProfile.getExcludedFileHolders().addAll(excludedFileHolders);

        oneProfile.getIncludedFileHolders().clear();
        oneProfile.getIncludedFileHolders().addAll(includedFileHolders);

        oneProfile.getPlugins().clear();
        oneProfile.getPlugins().addAll(plugins);
        
        oneProfile.setCompressData(compressDataBox.isSelected());
        oneProfile.setSaveCredentials(saveCredentialsCheckBox.isSelected());
        oneProfile.setDeleteFromServer(deleteFromServerBox.isSelected());

        oneProfile.setVersioningLimit(versioningBox.isSelected()?10000000:0);
        
        oneProfile.setBackupDirection(backupDirectionCombo.getSelectedIndex());
        oneProfile.setIncludeVersions (includeVersionsCheck.isSelected());
        oneProfile.setNotificationAddress(emailAddressField.getText());
        
        oneProfile.setRetryCount (newProfileState.getRetryCount());
        oneProfile.setRetryDelay (newProfileState.getRetryDelay());
        oneProfile.setThreadCount (newProfileState.getThreadCount());
        oneProfile.setBandwidthLimit (newProfileState.getBandwidthLimit());
        oneProfile.setBlockSize (newProfileState.getBlockSize());

        if (isSchedulerInstalled(15))
        {
	        if ((scheduleTypeCombo.getSelectedIndex() == 0))
	        {
	        	oneProfile.setScheduleType(1);
	        	oneProfile.setDaySchedule (checkSunday.isSelected(), checkMonday.isSelected(), checkTuesday.isSelected(), checkWednesday.isSelected(), 
	        			                checkThursday.isSelected(), checkFriday.isSelected(), checkSaturday.isSelected());
	        	
	        	oneProfile.setTime (Integer.parseInt(hourCombo.getSelectedItem().toString()), 
	        			         Integer.parseInt(minuteCombo.getSelectedItem().toString()));
	        }
	        else if (scheduleTypeCombo.getSelectedIndex() == 1)
	        {
	        	if (!FileUtils.isNumeric(intervalField.getText())) intervalField.setText("0");
	        	oneProfile.setScheduleType(2);
	        	oneProfile.setInterval (Integer.parseInt(intervalField.getText()));
	        }
	        else if (scheduleTypeCombo.getSelectedIndex() == 2)
	        {
	        	oneProfile.setScheduleType(3);
	        }
        }
        else {
        	oneProfile.setScheduleType(3);
        }

        if (encryptCheckBox.isSelected()) { 
            String p1 = new String (confirmPasswordField .getPassword());
            String p2 = new String (confirmPasswordField2.getPassword());
            
            if (!p1.equals(p2))
            {
                FileUtils.showMessage (this, Messages.getInstance().getString ("ERROR_ENC_PWD_NO_MATCH"));
                return false;
            }
            
            if (p1.trim().length() == 0)
            {
                FileUtils.showMessage (this, Messages.getInstance().getString ("ERROR_ENC_PWD_BLANK"));
                return false;
            }
            
            if (p1.length() > 16)
            {
                FileUtils.showMessage (this, Messages.getInstance().getString ("ERROR_ENC_PWD_GT16"));
                return false;
            }
            
            oneProfile.setEncryptionPassword (p1);
        }
        else {
            oneProfile.setEncryptionPassword("");
        }

        AppLog.Logger.log (10000, "SyncrifyClient", "Plugin size: " + plugins.size());
        
        oneProfile.save(clearCachedData);
        
        oneProfile.setServerTime (this.currentServerIndex, 0L);
        
        applyButton.setEnabled(false);
        
        if (backupRunning) 
        {
            FileUtils.setWaitCursor (this, true);
            AppEnvironment.getInstance().restartService();
            backupRunning = false;
            FileUtils.setWaitCursor (this, false);
        }
        
        selectAvailableServer (true);
        return true;
    }

    /**
     * Offers to save unsaved profile changes.
     *
     * @return 0 to go on, 1 when the user declined to save, 2 when saving failed
     */
    final int confirmUnsavedChanges() {
        // Verify for unsaved profile and prompt for saving it
        if (applyButton.isEnabled())
        {
            String msg = Messages.getInstance().getString ("PROMPT_TO_SAVE_PROF");
            if (!askYesNo (msg)) return 1;
            if (!saveProfile(false)) return 2;
        }
        return 0;
    }

    private static boolean hasParentReference (String filePath)
    {
        if (filePath == null) return false;
        for (String part : filePath.split("[/\\\\]")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    private static FileTreeNode findNodeNamed (List<FileTreeNode> nodes, String filePath)
    {
        if (filePath == null) return null;
        
        String name = (new File (filePath)).getName();
        
        for (int i = 0; i < nodes.size(); i++) 
            if (nodes.get(i).toString().equals(name)) return nodes.get(i); 
        return null;
    }

    @Override
    public void setLogFile (File logFile)
    {
        this.logFile = logFile;
    }

    private void startStatusViewer ()
    {
        if (settings.ClientSettings.getInstance().isStatusViewerDisabled()) {
            AppLog.Logger.log (20000, this, "Status viewer is disabled");
            return;
        }
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                showStatusViewer();
            }
        };
        new Thread (task).start();
    }

    private void startBackup (File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive,
            boolean threaded)
    {
        if (confirmUnsavedChanges() > 0) return;
        
        // With several servers, wait up to 15 seconds for their status check to finish
        if (new Tokenizer(getServerUrl(false), ",").getCount() > 1) {
            for (int i1 = 0; i1 < 30 && !serverStatusChecked; i1++) {
                try {
                    Thread.sleep(500L);
                } 
                catch (InterruptedException e1) {}
            }
        }
        
        backupAborted = false;
        String validationError;
        if ((validationError = validateConnectionFields()) != null) {
            FileUtils.showMessage (this, validationError);
            return;
        }
        if (!verifyBeforeBackup()) return;
        
        filesProcessed = 0;
        updateControls (false, true);
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                long startTime = System.currentTimeMillis();
                try {
                    performBackup (selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
                } 
                catch (Throwable e) {
                    AppLog.Logger.log (40000, this, e.getMessage(), e);
                }
                if (SyncrifyClient.this.backupDirectionCombo.getSelectedIndex() > 0 && BackupProfile.wasModifiedSince(startTime, SyncrifyClient.this.getSelectedProfile())) {
                    loadProfile (false, true, false);
                }
            }
        };
        
        if (threaded) {
            new Thread (task).start();
            return;
        }
        task.run();
    }

    protected final void confirmDataFolderMove ()
    {
        String question;
        if (PlatformUtils.isWindows()) {
            question = Messages.getInstance().getString ("PROMPT_CONFIRM_DF_MOVE", AppEnvironment.getInstance().getDataFolder(), AppEnvironment.getInstance().getTargetDataFolder(false));
        } 
        else {
            if (!PlatformUtils.isUnix()) return;
            
            Messages messages = Messages.getInstance();
            Object[] os = new Object[2];
            os[0] = AppEnvironment.getInstance().getDataFolder();
            AppEnvironment.getInstance();
            os[1] = AppEnvironment.getDefaultDataFolder(false);
            question = messages.getString ("PROMPT_CONFIRM_DF_MOVE", os);
        }
        
        if (!FileUtils.confirm (this, question)) return;
        moveDataFolder();
    }

    private void moveDataFolder ()
    {
        FileUtils.setWaitCursor (this, true);
        Component me = this;
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                if (PlatformUtils.isWindows()) {
                    AppEnvironment.getInstance().restartService();
                } 
                else if (PlatformUtils.isUnix()) {
                    AppEnvironment.getInstance().stopService();
                    ServiceController controller = new ServiceController();
                    int result;
                    if ((result = controller.start()) == 0) {
                        SyncrifyClient.this.reloadProfile (false, SyncrifyClient.this.profileMenuItem.getText());
                    }
                    SyncrifyClient.this.startStatusViewer();
                }
                refreshMenus (false);
                FileUtils.setWaitCursor (me, false);
            }
        };
        new Thread (task).start();
    }
}
