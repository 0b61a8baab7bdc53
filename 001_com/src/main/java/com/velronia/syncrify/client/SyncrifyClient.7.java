package com.velronia.syncrify.client;

import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeDialog;
import com.velronia.syncrify.client.plugin.exchange.ExchangeParams;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlDialog;
import com.velronia.syncrify.client.plugin.mysql.MySqlParams;
import com.velronia.syncrify.client.plugin.mysql.MySqlPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostParams;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerParams;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import logging.AppLog;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import app.crypt.TempFileManager;
import ui.BackupProgressListener;
import com.velronia.syncrify.client.FileDropTree;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, BackupListener, BackupProgressListener,  KeyListener, TreeWillExpandListener  {

	public static final String DECODED_TEXT = FileUtils.decode("DR@DKO^DQNL^NM");
	public static final String PID_FILE_NAME = System.getProperty("client.pid.file", "client.pid");
	public static String labelText;
	public static String captionText;
	public static String backupButtonLabel;
	public static String headerText;
	private static String promptText;
	public static String statusText;
	private static String hintText;
	static String addScheduleButtonText;
	static String modifyScheduleButtonText;
	public static String messageText;
	static SyncrifyClient instance = null;
	
	JCheckBox optionCheckBox;
	private JPanel contentPanel;
	List<BackupFolder> backupFolders = new ArrayList<BackupFolder>();
	private List<ExcludedFile> excludedFiles = new ArrayList<ExcludedFile>();
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();

	private JButton browseButton;
	private JButton newProfileButton;
	JButton applyButton;

	DefaultComboBoxModel<String> profileComboModel = new DefaultComboBoxModel<String>();
	JComboBox<String> profileCombo = new JComboBox<String>(profileComboModel);

	private JPanel leftPanel = new JPanel();
	int selectedFolderIndex = -1;
	
	private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

	JMenuItem contextMenuItem;
	JMenuItem popupMenuItem;
	JMenu contextSubMenu;
	private JMenuItem runModeMenuItem;

	JProgressBar progressBar;
	
	JTextField profileNameField;
	JTextField descriptionField;
	JPasswordField confirmPasswordField;
	private JPasswordField confirmPasswordField2;
	
	JCheckBox encryptCheckBox = null;
	PluginRestoreResult activeProfile = null;
	
	JButton scheduleButton;
	private JButton deleteScheduleButton;

	private JTextArea descriptionArea;
	FileDropTree fileTree;
	JButton backupButton;
	boolean backupAborted;
	boolean busy;
	String encryptionPassword;
	private JTabbedPane tabbedPane;
	private String enableScheduleText;
	
	

	protected final void addExchangeBackup() {
		ExchangeParams exchangeParams = new ExchangeParams();
		PrePostParams prePostParms = new PrePostParams();

		ExchangeDialog exchangeDialog = new ExchangeDialog(this);
		if (exchangeDialog.showDialog(exchangeParams, prePostParms) == true) {
			ExchangePlugin aPlugin = new ExchangePlugin();
			aPlugin.applyParams(exchangeParams);
			aPlugin.applyScriptParams(prePostParms);
			getServerUrl(true);
			aPlugin.setEnabled(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addMysqlBackup() {
		MySqlParams mySqlParms = new MySqlParams();
		String serverUrl = getServerUrl(true);
		MySqlDialog mySqlDialog = new MySqlDialog(this, serverUrl);
		if (mySqlDialog.showDialog(mySqlParms) == true) {
			MySqlPlugin aPlugin = new MySqlPlugin();
			aPlugin.applyParams(mySqlParms);
			aPlugin.setServerUrl(serverUrl);
			aPlugin.setEnabled(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addPrePostScript(boolean preScript) {
		PrePostParams prePostParms = new PrePostParams();
		prePostParms.setPreScript(preScript);

		PrePostDialog prePostDialog = new PrePostDialog(this);
		if (prePostDialog.showDialog(prePostParms) == true) {
			PrePostPlugin aPlugin = new PrePostPlugin();
			aPlugin.applyParams(prePostParms);
			this.getServerUrl(true);
			aPlugin.setEnabled(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addSqlServerBackup() {
		SqlServerParams sqlServerParms = new SqlServerParams();
		String serverUrl = getServerUrl(true);

		SqlServerDialog sqlServerDialog = new SqlServerDialog(this, serverUrl);
		if (sqlServerDialog.showDialog(sqlServerParms) == true) {
			SqlServerPlugin aPlugin = new SqlServerPlugin();
			aPlugin.applyParams(sqlServerParms);
			aPlugin.setServerUrl(serverUrl);
			aPlugin.setEnabled(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	

	@Override
	public boolean isBackupAborted() {
		// When an abort is seen after the button has already returned to the backup label, the
		// mode labels are refreshed before the flag is reported.
		if(backupAborted && backupButton.getText().equals(backupButtonLabel)) {
			updateModeLabels();
		}
		return backupAborted;
	}

	@Override
	public boolean isRestoreAborted() {
		// The restore abort state is reported from the busy flag, not from backupAborted.
		return busy;
	}
	
	/**
	 * Checks whether a requested scheduler service has been installed. The following flags are included in the <code>typeBit</code>:
	 * 1 - Windows service
	 * 2 - Mac service
	 * 4 - never reported as installed
	 * Can pass in any combination of the above. 
	 */
	public final boolean isSchedulerInstalled( int typeBit ){
		if( ( typeBit & 1 ) == 1 ){ // Windows option is set
			if( !PlatformUtils.isWindows() ) {
				// not on Windows
			} else {
				// The service executable path can be overridden by the control.panel.service.exe
				// system property and is resolved against the working directory when relative.
				File file = new File( System.getProperty("control.panel.service.exe", "BMService.exe" ));
				if (file.exists()) {
					return true;    // Scheduler is installed
				}
			}
		}
		
		if( ( typeBit & 2 ) == 2 ){ // Mac option is set
			File file = new File( System.getProperty( "user.dir", "."), AppEnvironment.macServiceMarker);
			if (PlatformUtils.isMac() && file.exists()) {
				return true;    // Scheduler is installed
			}
		}
		
		// Bit 4 always yields false, so passing only 4 never reports a scheduler.
		if( ( typeBit & 4 ) == 4 ) {
			return false;
		}

		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		if ( e.getSource() == descriptionField ) {
			// A negative index means no folder is selected; any key release still enables Apply.
			if ( selectedFolderIndex >= 0 ) {
				backupFolders.get( selectedFolderIndex ).setLocalPath( descriptionField.getText() );
			}
		}
		applyButton.setEnabled( true );
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
		
	}
	
	/**
	 * Moves profiles that are still scheduled through the older operating system scheduler over to the service.
	 */
	private void migrateOlderScheduler(){
		
		// Passing 15 sets every flag bit, so migration proceeds if the Windows service executable
		// or the Mac service marker is present; otherwise nothing is migrated.
		if( !isSchedulerInstalled( 15 )){
			return;
		}

		try {
			
			List<String> profileList = BackupProfile.listProfileNames( false );
			
				for( int index = 0; index < profileList.size(); index++ ){
					
					BackupProfile profile1 = new BackupProfile( profileList.get( index ));

					if( PlatformUtils.isWindows()){

				        // Only daily-type profiles (schedule type 0) that still have a plist entry
				        // are converted; the plist time supplies the hour and minute, and every
				        // weekday is enabled because the old schedule ran daily.
				        if( profile1.isScheduled() && profile1.getScheduleType() == 0 &&  activeProfile.hasPlist( profile1.getName())){
				        	long scheduledTime = activeProfile.getPlistTime( profile1.getName());
				        	GregorianCalendar cal = new GregorianCalendar();
				        	cal.setTimeInMillis( scheduledTime );
				        	
				        	profile1.setScheduleTime( cal.get( Calendar.HOUR_OF_DAY), cal.get( Calendar.MINUTE ));
				        	profile1.setDays( true, true, true, true, true, true, true ); // every day of the week
				        	
				        	// Type 1 marks the profile as service-scheduled; the plist entry is
				        	// cleared afterwards so a second run does not migrate the same profile
				        	// again.
				        	profile1.setScheduleType( 1 );
				        	profile1.setWindowsSchedulerEnabled( false);
				        	AppLog.log( 20000, this, "Profile " + profile1.getName() + " updated to use Service rather than Windows Scheduler." );
				        	activeProfile.clearPlist( profile1.getName() );
				        }
				        
				        
					} else if( PlatformUtils.isMac()) {

						// On Mac, profiles of schedule type 0 or 3 qualify, and the launchd plist
						// is read to recover the real schedule instead of assuming every day.
						if( profile1.isScheduled() && ( profile1.getScheduleType() == 0 || profile1.getScheduleType() == 3 )
							&&  activeProfile.hasPlist( profile1.getName())){

							SchedulerMigration migration = new SchedulerMigration();
							boolean success;
							LaunchdPlist plist = new LaunchdPlist( profile1.getName() );
							// A plist that is not loaded leaves the profile unchanged and keeps
							// its plist entry, so a later run can try again.
							if( !plist.isLoaded() ){
								success = false;
							} else {
								int backupType = plist.getBackupType();
								int hour = plist.getHour();
								int minute = plist.getMinute();
								if( backupType == 1 ){
									// bit mask of the scheduled days
									int dayMask = plist.getDayMask();
									profile1.setScheduleType( 1 );
									profile1.setScheduleTime( hour, minute );
									profile1.setDays( ( dayMask & 1 ) == 1, ( dayMask & 2 ) == 2, ( dayMask & 4 ) == 4, ( dayMask & 8 ) == 8,
											( dayMask & 0x10 ) == 16, ( dayMask & 0x20 ) == 32, ( dayMask & 0x40 ) == 64 );
									success = true;
								} else if( backupType != 2 ){
									AppLog.log( 20000, migration, "Invalid backup type encountered in the plist file. BackupType = " + backupType );
									success = false;
								} else {
									profile1.setScheduleType( 2 );
									// For an interval schedule the plist minute field is taken as
									// the repeat interval in minutes.
									profile1.setRepeatMinutes( minute );
									success = true;
								}
							}
							if( success ){
								profile1.setWindowsSchedulerEnabled( false);
								
								activeProfile.clearPlist( profile1.getName() );
								
							}
				        	// This message is logged for every qualifying Mac profile, including
				        	// those where success is false.
				        	AppLog.log( 20000, this, "Profile " + profile1.getName() + " updated to use Service rather than Windows Scheduler." );
				        }
					}
					
				}
			
		} catch( Throwable t ){
    		AppLog.log( 40000, this, "Unable to migrate older scheduler to service." + " Error: " + t.getMessage()); //$NON-NLS-1$
			
		}
	}


	private void updateScheduleButtons( boolean addSchedule ){
		// Does nothing until the active profile is ready; the null checks below cover calls made
		// before the controls are built.
		if( !this.activeProfile.isReady()) return;
		
		if( scheduleButton == null || deleteScheduleButton == null || descriptionArea == null ){
			// If objects have not been initialized yet
			return;
		}
		if ( addSchedule == true ) {
			scheduleButton.setText( addScheduleButtonText );
			deleteScheduleButton.setEnabled( false );
			scheduleButton.setToolTipText( Messages.getInstance().getString( "TTP_BTN_ADD_SCHEDULE")); //$NON-NLS-1$
			descriptionArea.setText( Messages.getInstance().getString( "STS_DEFAULT_SCHED_MSG")); //$NON-NLS-1$
		} else {
			scheduleButton.setText( modifyScheduleButtonText );
			deleteScheduleButton.setEnabled( true);
			scheduleButton.setToolTipText( Messages.getInstance().getString( "TTP_BTN_MODIFY_SCHEDULE"));		// Update the tool tip for the Add/Modify button appropriately  //$NON-NLS-1$
		}		
	}
	
	protected final void editSelectedPlugin() {
		String serverUrl = getServerUrl(true);
		FileTreeNode selectedNode = getSelectedTreeNode();
		// Only type 2 nodes hold a plugin; plugin types 1 to 5 pick the matching dialog, and an
		// unknown type does nothing.
		if (selectedNode == null || selectedNode.getType() != 2) {
			return;
		}

		RestorePlugin aPlugin = (RestorePlugin) selectedNode.getUserObject();
		if (aPlugin.getType() == 1) {
			SqlServerPlugin sqlServerPlugin = (SqlServerPlugin) aPlugin;
			SqlServerDialog sqlServerDialog = new SqlServerDialog(this, serverUrl);
			// The dialog edits the plugin's own params object, so Apply is enabled only when the
			// user confirms.
			if (sqlServerDialog.showDialog(sqlServerPlugin.getParams()) == true) {
				applyButton.setEnabled(true);
			}
			sqlServerDialog.dispose();
		} else if (aPlugin.getType() == 2) {
			PrePostPlugin prePostPlugin = (PrePostPlugin) aPlugin;
			PrePostDialog preBackupDialog = new PrePostDialog(this);
			if (preBackupDialog.showDialog(prePostPlugin.getParams()) == true) {
				applyButton.setEnabled(true);
			}
			preBackupDialog.dispose();
		} else if (aPlugin.getType() == 4) {
			ExchangePlugin exchangePlugin = (ExchangePlugin) aPlugin;
			ExchangeDialog exchangeDialog = new ExchangeDialog(this);
			if (exchangeDialog.showDialog(exchangePlugin.getExchangeParams(), exchangePlugin.getScriptParams()) == true) {
				applyButton.setEnabled(true);
			}
			exchangeDialog.dispose();
		} else if (aPlugin.getType() == 3) {
			MySqlPlugin mySqlPlugin = (MySqlPlugin) aPlugin;
			MySqlDialog mySqlDialog = new MySqlDialog(this, serverUrl);
			if (mySqlDialog.showDialog(mySqlPlugin.getParams()) == true) {
				applyButton.setEnabled(true);
			}
			mySqlDialog.dispose();
		} else if (aPlugin.getType() == 5) {
			editBareMetalPlugin((BareMetalPlugin) aPlugin);
		}
	}
	/**
	 * Opens the file in the local systems viewer
	 */
	public final void openFile( File file ){
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException ex) {
			FileUtils.showError(this, ex.getMessage());
		}
	}
	/**
	 * Opens the URL in the default browser
	 */
	public final void openUrl( String url ){
		if( url ==  null || url.trim().length() == 0 ){
			FileUtils.showError(this, Messages.getInstance().getString( "ERROR_EMPTY_URL_B4_BROWSING")); //$NON-NLS-1$
			return;
		}
		try {
			Desktop.getDesktop().browse(new URI( url ));
		} catch (IOException ex) {
			FileUtils.showError(this, ex.getMessage());
		} catch (URISyntaxException ex) {
			FileUtils.showError(this, ex.getMessage());
		}
	}

	public final void registerMacService( boolean statusViewer, String menuText ) {
		
		if( !PlatformUtils.isMac() ) return;
		
		MacServiceInstaller serviceInstaller = new MacServiceInstaller();
		AppLog.log(20000, this, "Registering service on Mac OS X as " + System.getProperty("user.name") ); //$NON-NLS-1$ //$NON-NLS-2$
		// Install is called with false when the menu text equals the enable-schedule text, and
		// with true otherwise, after which settings are saved and reapplied.
		if( menuText.equalsIgnoreCase( enableScheduleText )) {
			serviceInstaller.install( false );
		} else {
			serviceInstaller.install( true );
			AppSettings.getInstance().saveSettings();
			AppSettings.getInstance().applySettings();						
		}
		updateScheduleMenuText();
	}
	
	/**
	 * Removes file exclusion related entries
	 * @param nodePath
	 */
	private void removeFileEntries( String nodePath ){
		// Iterates backwards so that removing an entry does not shift the indexes still to be
		// visited; every entry with a matching path is removed.
		for( int index = excludedFiles.size() - 1; index >= 0; index-- ){
			if (excludedFiles.get(index).getPath().equals(nodePath)) {
				excludedFiles.remove( index );
			}
		}
	}
	
	protected final void verifyBackup(){
		ServerClient serverClient = new ServerClient();
		BackupProfile profile = new BackupProfile(getSelectedProfile());
		serverClient.clearRwp(profile, true);
		
		displayInfoMessage(Messages.getInstance().getString("MSG_OPERATION_COMPLETED_SUCCESSFULLY")); //$NON-NLS-1$
		// The run-mode item stays enabled only while the profile's run mode is 1.
		runModeMenuItem.setEnabled(profile.getRunMode()==1);
	}
	
	@Override
	public void restoreCompleted( final int totalFiles, final int completedSuccessfully, final long timeSpent, final File backupLogFile ){
		final SyncrifyClient frame = this;
		Runnable restoreCompleted = new Runnable(){
			@Override
			public void run(){
				notifyRestoreCompleted(frame, totalFiles, completedSuccessfully, timeSpent, backupLogFile);
			}
		};
		
		// Completion work touches Swing components, so it runs directly on the event dispatch
		// thread or is queued there from any other thread.
		if( SwingUtilities.isEventDispatchThread() ){
			restoreCompleted.run();
		} else {
			SwingUtilities.invokeLater( restoreCompleted );
		}
	}
	
	protected final void showVersionDialog(){
		VersionDialog versionDialog = new VersionDialog( this );
		FileTreeNode oneNode;
		
		// If nothing selected then do not do anything
		TreePath path = fileTree.getSelectionPath();
		if(path == null){
			return;
		}
		
		// The password typed into the confirm field is kept so the version dialog can read
		// encrypted backups.
		if (encryptCheckBox.isSelected()) {
			encryptionPassword = new String(confirmPasswordField.getPassword());
		}
		
		// Get the selected node
		if( path.getParentPath().getLastPathComponent() instanceof FileTreeNode){
			oneNode = (FileTreeNode) path.getParentPath().getLastPathComponent(); // Get the parent node
		} else {
			oneNode = (FileTreeNode) path.getLastPathComponent();  // Get the selected node
		}
		
		File file = treePathToFile( path );
		
		if( file == null ){
			return;
		}

		
		BackupFolder fileHolder = null;
		if( oneNode.getPluginLevel() > 0 ){
			RestorePlugin plugin = (RestorePlugin) oneNode.getUserObject();
			fileHolder = plugin.getBackupFolder();
		}
		
		BackupProfile aProfile = new BackupProfile(profileNameField.getText());
		
		// Index 1 is the top-level folder below the root; this relies on the selection being at
		// least one level deep.
		String topLevelFolder = path.getPath()[1].toString();
		versionDialog.showVersions( this, file, getServerUrl(true), fileHolder, aProfile, topLevelFolder);
	}
	
	private boolean restoreFromXml(String localXML) {
		BackupProfile profile = new BackupProfile(null);
		profile.loadFromXml(localXML);
		FileListVerifier verifier = new FileListVerifier(this);
		boolean accepted = verifier.verify(profile.getFileList());
		// If the verifier rejects the file list, nothing is added and the controls are left
		// unchanged.
		if (!accepted) {
			return false;
		}
		for (int index = 0; index < profile.getFileList().size(); index++) {
			File source;
			String serverPath;
			// Kind "F" entries are created as empty local files with no server path, so they can
			// be added to the tree even when absent.
			if (((BackupFolder) profile.getFileList().get(index)).getKind().equals("F")) {
				serverPath = "";
				source = new File(((BackupFolder) profile.getFileList().get(index)).getLocalPath());
				try {
					source.createNewFile();
					// backdate the file by 9999 days
					source.setLastModified(System.currentTimeMillis() - 863913600000L);
				} catch (IOException io) {
					// ignored
				}
			} else {
				serverPath = ((BackupFolder) profile.getFileList().get(index)).getServerPath();
				source = new File(((BackupFolder) profile.getFileList().get(index)).getLocalPath());
			}
			addDroppedItem(source, serverPath);
		}
		applyProfileToControls(profile);
		
		// The stored key is not put into the password fields; they are cleared and the last tab is
		// shown so the user enters the password again.
		if (profile.getEncryptionKey() != null && profile.getEncryptionKey().length() > 0) {
			confirmPasswordField.setText("");
			confirmPasswordField2.setText("");
			if (tabbedPane.getComponentCount() > 0) {
				tabbedPane.setSelectedIndex(tabbedPane.getComponentCount() - 1);
			}
			displayInfoMessage(Messages.getInstance().getString("MSG_ENCRYPTION_REMINDER"));
		}

		treeModel.reload();
		fileTree.repaint();
		return true;
	}

	protected final void startRestore() {
		backupAborted = false;
		
		String err = validateConnectionFields();
		
		// Any validation error is replaced by the fixed no-URL message rather than shown as
		// returned.
		if( err != null ) {
				FileUtils.showError( this, Messages.getInstance().getString( "ERROR_NO_URL_B4_RESTORE")); //$NON-NLS-1$
				return;
		}
		
		err = checkRestoreError();
		if (err != null) {
			FileUtils.showError(this, err);
			return;
		}

		DataOutputStream os = null;
		File tmpLogFile = null;
		try {
			tmpLogFile = TempFileManager.getInstance().createTempFile("sLog");
			// If the temporary log cannot be opened, os stays null and the later writes and close
			// receive null.
			os = new DataOutputStream( 
					new BufferedOutputStream( 
							new FileOutputStream( tmpLogFile )));
		} catch (IOException ex) {
			AppLog.log(40000, this, ex.getMessage(), ex);
		}

		long startTime = System.currentTimeMillis();
		setIdleState( false, false);
		
		RestoreTally rt = new RestoreTally();

		final DefaultMutableTreeNode r = (DefaultMutableTreeNode) treeModel.getRoot();
		if (r == null) {
			setIdleState( true, false);
			LogEntry logEntry = new LogEntry( Messages.getInstance().getString("ERROR_NO_TLF_B4_RESTORE"), //$NON-NLS-1$
				6, 
				0L);
			logEntry.write(os, null);
			try {
				os.close();
			} catch (IOException ex1) {
				// nothing
			}
			restoreCompleted( -1, 0, 0L, tmpLogFile );
			return;
		}

		Enumeration<?> topFiles = r.children();
		int totalFolders = r.getChildCount();
		int processedCount = 0;
		// Each top-level entry gets 100 progress units; for example 3 folders give a maximum of
		// 300.
		progressBar.setMaximum(totalFolders*100);

		while (topFiles.hasMoreElements()) {
			// The count is advanced before the skip check, so skipped entries still use up their
			// share of the progress range.
			processedCount++;
			FileTreeNode pFile = (FileTreeNode) topFiles.nextElement();
			if(pFile.getStatus()==1){
				continue;
			}
			TreePath pFilePath = new TreePath(pFile.getPath());

			File rootFile;
			// A plugin node is restored into the file its plugin reports; a null file skips that
			// node.
			if( pFile.getType()==2){
				RestorePlugin plugin = (RestorePlugin) pFile.getUserObject();
				if( (rootFile = plugin.getFile()) == null ){
					continue;
				}
			} else {
				rootFile = new File(pFile.toString());	
			}
			
			// Only type 1 nodes have a missing root created as a folder; other missing roots go
			// down the single-file path below.
			if (!rootFile.exists() && pFile.getType()==1 ) {
				rootFile.mkdirs();
			}

			RestoreTally localTally = null;
			if (rootFile.isDirectory()) {
				localTally = restoreFolder(pFilePath, rootFile, os, totalFolders, processedCount);
			} else {
				// Cannot create a folder from a file - so maintain file level counts
				localTally = new RestoreTally();
				localTally.total = 1;
				String path = getRelativeFolderPath( pFilePath, rootFile );
				if (restoreFile( rootFile, rootFile, path, os, null)) {
					localTally.completed = 1;
				}
			}
			
			rt.total += localTally.total;
			rt.completed += localTally.completed;
		}

		long timeSpent = System.currentTimeMillis() - startTime;
		setIdleState( true, false );
		try {
			os.close();
		} catch (IOException ex1) {
			// nothing
		}
		// The totals cover restored entries only; nodes with status 1 or with no plugin file are
		// not counted.
		restoreCompleted( rt.total, rt.completed, timeSpent, tmpLogFile );
	}
}
