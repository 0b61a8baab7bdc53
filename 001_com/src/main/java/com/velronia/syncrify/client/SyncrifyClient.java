package com.velronia.syncrify.client;

import app.build.AppConfig;
import build.BuildValidator;
import app.build.ForceVersion;
import com.velronia.syncrify.client.fx.ClientFX;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.service.ClientService;
import com.velronia.syncrify.client.service.ServiceInstaller;
import com.velronia.syncrify.client.syncribox.SyncriBoxMain;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import logging.AppLog;
import netutil.AddressUtils;
import state.ClientState;
import statviewer.StatViewerLauncher;
import sysutil.EnvironmentSetup;
import com.velronia.crypto.FileUtils;
import app.sysutil.PlatformUtils;
import sysutil.SequenceManager;
import app.crypt.TempFileManager;
import tree.BackupProgressListener;
import tree.TreeHandler;
import com.velronia.version.BuildInfo;

public class SyncrifyClient extends JFrame implements BackupCompletionListener, ProfileListener, BackupProgressListener, KeyListener, TreeWillExpandListener {

    public static final String encodedLabel = FileUtils.unscramble("DR@DKO^DQNL^NM");
    public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid");
    public static String abortButtonText, backupButtonText, abortButtonText2, restoreButtonText;
    private static String backupTooltip;
    public static String abortTooltip;
    private static String abortingTooltip, deleteScheduleLabel;
    static String addScheduleButtonText, modifyScheduleButtonText;
    public static String backupDirectory;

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
    JComboBox<String> frequencyCombo;
    private JPanel mainPanel;
    private JTextField profileNameField;
    private JLabel statusLabel;
    private JLabel quotaLabel;
    JLabel serverLabel;
    List<IncludedFileHolder> includedFiles = new ArrayList<>();
    private List<FilterEntry> filterEntries = new ArrayList<>();
    private List<RestorePlugin> plugins = new ArrayList<>();
    private File currentFolder;
    private JButton backupButton;
    private JButton restoreButton;
    JButton scheduleButton;
    private JPanel buttonPanel;
    private JMenuBar menuBar;
    private ClientState clientState = new ClientState();
    DefaultComboBoxModel<String> profileModel = new DefaultComboBoxModel<>();
    JComboBox<String> profileCombo = new JComboBox<>(profileModel);
    private JPanel topPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    int selectedIndex = -1;
    private DefaultMutableTreeNode rootNode = null;
    private DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private JPopupMenu treePopup;
    JMenuItem newProfileItem;
    JMenuItem deleteProfileItem;
    JMenuItem renameProfileItem;
    JMenuItem importProfileItem;
    JMenuItem exportProfileItem;
    JMenuItem optionsItem;
    JMenuItem logsItem;
    JMenuItem aboutItem;
    JMenuItem helpItem;
    private JMenuItem exitItem;
    JMenuItem serviceMenuItem;
    JMenuItem checkUpdatesItem;
    JMenu profilesMenu;
    private JMenu toolsMenu;
    private JMenuItem pluginsItem;
    private JMenu helpMenu;
    private JMenuItem sharedFolderItem;
    JProgressBar progressBar;
    private JLabel progressLabel;
    JTextField serverField;
    JTextField portField;
    JTextField userField;
    JTextField emailField;
    JPasswordField passwordField;
    JPasswordField confirmPasswordField;
    private JPasswordField encryptionKeyField;
    String selectedProfileName = null;
    private JCheckBox rememberPasswordCheck = null;
    private JCheckBox useSslCheck = null;
    JCheckBox encryptCheck = null;
    JCheckBox compressCheck = null;
    JCheckBox versioningCheck = null;
    private JCheckBox autoLoginCheckBox = null;
    JCheckBox proxyCheck = null;
    private JTextField proxyField = null;
    ProfileSettings profileSettings = null;
    JButton connectButton;
    private JButton browseButton;
    private JTextArea logArea;
    private JLabel versionLabel;
    private JLabel messageLabel;
    JComboBox<String> protocolCombo;
    private EmptyBorder panelBorder;
    TreeHandler treeHandler;
    int selectedRow;
    JButton addButton;
    JButton removeButton;
    boolean connected;
    boolean aborting;
    String sessionId;
    BackupTask backupTask;
    int retryCount;
    private boolean backupRunning;
    private boolean restoreRunning;
    SessionState sessionState;
    String statusText;
    int fileCount;
    private boolean firstRun;
    private JTabbedPane tabbedPane;
    private String enableScheduleText;
    private String disableScheduleText;
    RestoreTask restoreTask;
    private boolean closing;
    private boolean busy2;
    private StatusWindow statusWindow;

    /**
     * Asks for the master password when one is configured.
     * Returns true when the application has been told to exit.
     */
    private static boolean checkMasterPassword() {
        String version;
        // A master password is only enforced when one is configured and non-empty; otherwise the
        // method returns false at once and startup goes on.
        if ((version = AppConfig.getInstance().getMasterPassword()) != null && !version.isEmpty()) {
            String in = null;
            // Each pass is one attempt. With i running 0 to 4, the user gets five tries before the
            // process exits with status 1.
            for (int i = 0; true; i++) {
                in = FileUtils.promptInput(null, "Password", "Password");
                // Cancelling the prompt yields null and exits immediately, without counting as a
                // wrong attempt.
                if (in == null) {
                    System.exit(1);
                    return true;
                }
                if (in.equals(version)) {
                    break;
                } else {
                    FileUtils.showMessage((Component) null, "Incorrect password, try again...");
                }
                // This check comes after the failure message, so the fifth wrong entry is still
                // reported before the exit.
                if (i >= 4) {
                    System.exit(1);
                    return true;
                } 
            }
        }
        return false;
    }
    
    

    /**
     * Fetches the stored profile file named selectedProfile plus the profile extension. The
     * returned string is whatever the download yields.
     */
    public static String downloadProfile(String remoteServer, String uid, String pwd, String selectedProfile, boolean forRestore) {
        String profFile = selectedProfile + BackupProfile.FILE_EXTENSION;
        BackupRunner worker = new BackupRunner(null);
        new ServerClient();
        String url = ServerClient.buildUrl(remoteServer, "fpx");
        // The extra query flag marks the request as being for a restore rather than a backup.
        if (forRestore) {
            url += "&4res=true";
        }
        String rnd = worker.download(url, uid, pwd, profFile);
        return rnd;
    }

    public static SyncrifyClient getInstance() {
        return instance;
    }

    /**
     * Requires instance to have been set, which main does on the event thread before calling this.
     */
    public static void showMainFrame(String version) {
        instance.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        instance.setTitle(version);
        // The current frame size becomes the preferred content size, so pack() keeps that size
        // instead of shrinking to fit the components.
        instance.getContentPane().setPreferredSize(instance.getSize());
        instance.pack();
        instance.setLocationRelativeTo(null);
        instance.setVisible(true);

    }

	public static void main(String args[]) {
		System.getProperty("use.default.ipstack");
		boolean skipCheck = false;
		// Any one of these flags turns off the redirection of standard streams below. The first
		// match ends the scan.
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-skipRedir")) {
					skipCheck = true;
					break;
				} else if (args[i].equalsIgnoreCase("-createProfile")) {
					skipCheck = true;
					break;
				} else if (args[i].equalsIgnoreCase("-itools")) {
					skipCheck = true;
					break;
				}
			}
		}

		// Redirect standard output and error to daily log files, removing those older than a day
		File f;
		// Redirection only happens when no flag suppressed it and the marker file is absent from
		// the home directory.
		if (skipCheck == false && (f = new File(AppEnvironment.getInstance().getHomeDir(), "NRFSOSE.dat")).exists() == false) {
			File f1 = new File(AppEnvironment.getInstance().getHomeDir(), "logs/StdOut_" + FileUtils.dateStamp() + ".log");
			File f2 = new File(AppEnvironment.getInstance().getHomeDir(), "logs/StdErr_" + FileUtils.dateStamp() + ".log");

			File fArray[] = f1.getParentFile().listFiles();
			if (fArray != null) {
				for (int x = 0; x < fArray.length; x++) {
					// Old files are those last modified more than 24*60*60*1000 = 86,400,000 ms
					// (one day) ago. Only the StdOut_ and StdErr_ logs are removed.
					if ((fArray[x].getName().startsWith("StdOut_") || fArray[x].getName().startsWith("StdErr_"))
							&& fArray[x].lastModified() < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
						fArray[x].delete();
					}
				}
				// If the logs directory cannot be listed, no redirection takes place and output
				// stays on the console.
				FileUtils.redirectStdStreams(f1.getAbsolutePath(), f2.getAbsolutePath());
			} else {
				System.out.println("Parent of STDOUT_.log is null");
			}
		}

		EnvironmentSetup envSetup = new EnvironmentSetup();
		envSetup.load(AppEnvironment.getInstance().getEnvironmentFile());

		ForceVersion.applyForcedVersion();
		
		RestartChecker.getInstance().check(args);

		boolean setupLogs = true;
		boolean useLog4J = false;

		// The log mode is 0 with no arguments and 1 with any argument. It becomes 2 only when
		// -sboxApp is present.
		int logsInUse = args.length == 0 ? 0 : 1;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-statViewer")) {
				// Logs are not configured for the status viewer
				setupLogs = false;
			}
			if (args[i].equalsIgnoreCase("-sboxApp")) {
				logsInUse = 2;
			}
		}

		if (setupLogs) {
			LogConfigurator config = new LogConfigurator();
			config.configure(logsInUse);
		}

		AppConfig appConfig = AppConfig.getInstance();

		long prodLastAu = appConfig.getExpirationTime();
		// The first condition rules out values of a day or less. The flag is only set when a real
		// expiration time has already passed.
		boolean installAtive = prodLastAu > 24 * 60 * 60 * 1000L
				&& prodLastAu < System.currentTimeMillis();
		if (installAtive) {
			AppLog.log(20000, appConfig, FileUtils.unscramble("cdhkoo` da kkhv fmhcm`qa nM .cdqhowd k`hqS"));
		}

		boolean noNeedToProceed = false;

		boolean unblock = false;
		// This default port is used unless -dport gives another one.
		int dPort = 53110;

        abortButtonText = Messages.getInstance().getString("BTN_ABORT");
        backupButtonText = Messages.getInstance().getString("BTN_BACKUP");
        abortButtonText2 = Messages.getInstance().getString("BTN_ABORTING");
        restoreButtonText = Messages.getInstance().getString("BTN_RESTORE");
        backupTooltip = Messages.getInstance().getString("TTP_BTN_BACKUP");
        abortTooltip = Messages.getInstance().getString("TTP_BTN_ABORT");
        abortingTooltip = Messages.getInstance().getString("TTP_BTN_ABORTING");
        deleteScheduleLabel = Messages.getInstance().getString("BTN_DELETE_TASK");
        addScheduleButtonText = Messages.getInstance().getString("BTN_ADD_SCHED");
        modifyScheduleButtonText = Messages.getInstance().getString("BTN_MODIFY_SCHED");
        backupDirectory = Messages.getInstance().getString("BTN_SYNCHRONIZE");

		// Arguments are handled in the order given, so the first terminating flag decides the
		// outcome and later flags are never seen.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-timeout")) {
				try {
					// This reads the next argument. A missing or non-numeric value is caught
					// below, only printed, and startup continues without a timer.
					selectedProfileIndex = Integer.parseInt(args[i + 1]);
					long startTime = System.currentTimeMillis();
					// Zero or a negative value starts no termination timer.
					if (selectedProfileIndex > 0) {
						TerminateTimer tt = new TerminateTimer(startTime);
						Thread t = new Thread(tt);
						t.start();
					}
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (args[i].equalsIgnoreCase("-dport")) {
				try {
					dPort = Integer.parseInt(args[i + 1]);
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (args[i].equalsIgnoreCase("-allowMonitoring")) {
				unblock = true;
			}

			if (args[i].equalsIgnoreCase("-installService")) {
				new ServiceInstaller().install(true);
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-statViewer")) {
				new StatViewerLauncher().launch();
				return;
			}
			if (args[i].equalsIgnoreCase("-sboxApp")) {
				SyncriBoxMain.launch(args);
				return;
			}
			if (args[i].equalsIgnoreCase("-dri")) {
				String error = new ServiceInstaller().getServiceCommand(true);
				System.out.println(error);
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-dru")) {
				String error = new ServiceInstaller().getServiceCommand(false);
				System.out.println(error);
				System.exit(0);
				return;
			}

			if (args[i].equalsIgnoreCase("-uninstallService")) {
				new ServiceInstaller().uninstall();
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-restartBMService")) {
				ClientService.getInstance().restart();
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-submitLogs")) {
				ClientService.getInstance().collectLogs();
				// The two arguments after -submitLogs are required here.
				new LogSubmitter().submit(args[i + 1], args[i + 2]);
				System.exit(0);
				return;
			}
			// Unlike the service flags, this returns without System.exit, so the JVM ends only
			// when no other non-daemon threads remain.
			if (args[i].equalsIgnoreCase("-useSharedRepository")) {
				AppEnvironment.getInstance().useSharedRepository();
				System.out.println("Done");
				return;
			}
		}

		// This point is reached only when no terminating flag matched, so the PID file is written
		// just for runs that go on.
		System.setProperty("ext.libs.path", new File(AppEnvironment.getInstance().getHomeDir(), "extLibs").getAbsolutePath());
		AppEnvironment.getInstance().writePidFile(pidFilePath);
		ResourceInitializer.init();
		ClientConfig.getInstance().load(false);

		// The debug server starts on dPort when either the command line or the saved configuration
		// allows monitoring.
		if (unblock || ClientConfig.getInstance().isMonitoringAllowed()) {
			ConfigCallbacks.getInstance().setEnabled(true);
			DebugServer.start(dPort, DebugServer.ServerType.CLIENT);
		}

		ClientConfig.getInstance().reload();

		// A blank or whitespace-only setting leaves the JVM default temp folder unchanged. A path
		// that does not exist is logged and also ignored.
		if (ClientConfig.getInstance().getTempFolder() != null && ClientConfig.getInstance().getTempFolder().trim().length() > 0) {
			File tempFolder = new File(ClientConfig.getInstance().getTempFolder());
			if (tempFolder.exists()) {
				System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
			} else {
				AppLog.log(40000, "SyncrifyClient",
						"Value for Temp Folder is referring to an invalid path. " + tempFolder.getAbsolutePath());
			}
		}
		SequenceManager.init(new File(AppEnvironment.getInstance().getHomeDir(), "seq.dat").getAbsolutePath());
		// Each launch takes the next number from seq.dat, so that temp file prefixes differ
		// between client instances.
		int tempFileNo = SequenceManager.getInstance().next("SyncrifyClientInstance");

		TempFileManager.getInstance().setPrefix("SyncCliTmp", tempFileNo); // SyncCliTmp = SyncrifyClientTemp
		// The property is given in days. The default of 4 gives 4 * 86,400,000 = 345,600,000 ms. A
		// non-numeric value makes parseInt throw here.
		TempFileManager.getInstance().setCleanupPeriod(Integer.parseInt(System.getProperty("temp.cleanup.period", "4")) * 86400000L); // Period in days, 4 by default


		BuildValidator buildVal = new BuildValidator();
		buildVal.validate();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			// A profile file argument opens the AutoRun window and starts its task on a separate
			// thread. The main window is then skipped.
			if (noNeedToProceed == false && arg.endsWith(BackupProfile.FILE_EXTENSION)) {
				MacMenuSetup.setup();

				AutoRunFrame frame = new AutoRunFrame(arg, args);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle(AppConfig.getInstance().getProductName("Syncrify Client") + " - AutoRun. Version: "
						+ BuildInfo.getInstance().getVersion());
				frame.getContentPane().setPreferredSize(frame.getSize());
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);

				AutoRunTask task = new AutoRunTask(frame);
				Thread autoRunTread = new Thread(task);
				autoRunTread.start();

				noNeedToProceed = true; // Skip the main window
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-AutoRun");
			} else if (arg.equalsIgnoreCase("-console")) {
				ConsoleClient me = new ConsoleClient();

				// Without further parameters only the usage is printed
				if (args.length < 2) {
					ConsoleClient.printUsage();
					System.exit(0);
					return;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-Console");
				int returnValue = me.run(args);
				noNeedToProceed = true; // Skip the main window
				// The process exits with the console run's result code, so the main window is
				// never reached.
				System.exit(returnValue);
			}
			// When this flag is given, the DirectDraw system properties below are left unset.
			if (arg.equals("-UseDirectDraw")) {
				useLog4J = true;
			}
		}

		if (noNeedToProceed) {
			return;
		}

		MacMenuSetup.setup();

		if (useLog4J == false) {
			System.setProperty("sun.java2d.noddraw", "true");
			System.setProperty("sun.java2d.ddoffscreen", "false");
		}

		// Localizing JFileChooser labels
		UIManager.put("FileChooser.lookInLabelText", Messages.getInstance().getString("DLG_LOOK_IN_LABLE"));
		UIManager.put("FileChooser.filesOfTypeLabelText", Messages.getInstance().getString("DLG_FILE_TYPE"));
		UIManager.put("FileChooser.upFolderToolTipText", Messages.getInstance().getString("DLG_UP_FOLDER"));
		UIManager.put("FileChooser.openButtonText", Messages.getInstance().getString("BTN_OPEN"));
		UIManager.put("FileChooser.cancelButtonText", Messages.getInstance().getString("BTN_CANCEL"));

		// The password prompt runs after the file chooser labels are localized and before any main
		// window exists, so exiting here shows nothing.
		if (checkMasterPassword()) {
			return;
		}
		if (PlatformUtils.isMac()) {
			new MacUiSetup().setup();
		}

		String[] args4Fx = args;
		// The frame is created on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public final void run() {
				boolean useClientFxLoader = true;
				// The FX loader is used unless the useOldGui.txt marker exists or the JRE is not
				// modern enough.
				if ((new File(AppEnvironment.getInstance().getHomeDir(), "useOldGui.txt")).exists()) {
					useClientFxLoader = false;
				}
				if (useClientFxLoader && AddressUtils.isModernJre() == false) {
					useClientFxLoader = false;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient");

				instance = new SyncrifyClient(useClientFxLoader);

				String version = AppConfig.getInstance().getProductName("Syncrify Client") + " - version: "
						+ BuildInfo.getInstance().getVersion();
				if (useClientFxLoader) {
					// The context class loader is set to the one that loaded this class before the
					// FX client is loaded.
					Thread.currentThread().setContextClassLoader(instance.getClass().getClassLoader());
					// When the FX client starts, it takes over, and the Swing frame is never
					// shown.
					if (ClientFX.loadClientFX(args4Fx, version)) {
						return;
					} else {
						AppLog.log(30000, this,
								"Unable to launch newer Syncrify Client. Ensure Loader.jar is updated.");
						// Fall back to the older Swing client
						instance.selectAvailableServer(false);
						instance.initGui();
					}
				} else if (AddressUtils.isModernJre() == false) {
					AppLog.log(30000, this,
							"Unable to use the newer version of Syncrify Client as JRE is an older version. You need at least JRE 1.8 for this client to work.");
				}
				showMainFrame(version);
			}
		});
		
	}

    public SyncrifyClient(boolean useClientFxLoader) {
		new CompoundBorder(new SoftBevelBorder(1), new EmptyBorder(5, 5, 5, 5));
		panelBorder = new EmptyBorder(5, 5, 5, 5);
		treeHandler = new TreeHandler(treeModel, this);
		selectedRow = -1;
		connected = false;
		aborting = false;
		sessionId = null;
		retryCount = 0;
		backupRunning = false;
		restoreRunning = false;
		sessionState = new SessionState();
		statusText = "";
		fileCount = 0;
		firstRun = true;
		// When the FX loader is in use, busy2 stays true and initGui is left for the caller to
		// run.
		busy2 = useClientFxLoader;

		AppLog.log(20000, this, "Working directory: " + System.getProperty("user.dir"));

		enableScheduleText = Messages.getInstance().getString("MENU_UNREGISTER_SERVICE");
		disableScheduleText = Messages.getInstance().getString("MENU_REGISTER_SERVICE");
		if (busy2 == false) {
			initGui();
		}

		try {
			// This labelled block lets the Mac branches stop the remaining one-time tasks early
			// with break.
			oneTimeTasks: {
				AppLog.log(10000, "SyncrifyClient", "Running OneTimeTasks");

				if (PlatformUtils.isMac()) {
					AppLog.log(10000, "SyncrifyClient", "Checking if service path is correct");
					// For Mac, checking if old service paths are still being used.
					// If so registering service with the new path
					boolean fixApplied = false;
					// Setting the system property to "true" skips the plist path check completely.
					if (System.getProperty("ignore.service.path.checkup.on.mac", "false").equals("true") == false) {
						MacService service = new MacService();
						boolean askedUser = false;
						boolean declined = false;
						// A refusal at the first prompt sets declined, which also skips the status
						// viewer check below.
						if (service.verifyPlist() == false) {
							if (FileUtils.confirm(this, Messages.getInstance().getString("PROMPT_SERVICE_WRONG_PATH"))) {
								askedUser = true;
								AppLog.log(30000, this,
										"It appears the service is being launched from an incorrect path. Will try to fix it");
								service.install(false);
								// The service is installed with false and then with true, in that
								// order, to register it again under the current path.
								service.install(true);
								fixApplied = true;
							} else {
								declined = true;
							}
						}

						if (declined == false) {
							service = new StatViewerInstaller();
							if (service.verifyPlist() == false) {
								// If the user already agreed for the service, no second prompt is
								// shown.
								if (askedUser || FileUtils.confirm(this, Messages.getInstance().getString("PROMPT_SERVICE_WRONG_PATH"))) {
									AppLog.log(30000, this,
											"It appears the statViewer is being launched from an incorrect path. Will try to fix it");
									service.install(false);
									service.install(true);
									fixApplied = true;
								} else {
									// A refusal counts as no fix at all
									fixApplied = false;
								}
							}
						}
					}

					// Once any path was fixed, the marker file and the shared-folder or
					// registration step below are skipped for this run.
					if (fixApplied) {
						AppLog.log(10000, "SyncrifyClient", "Service paths are correct. Returning");
						break oneTimeTasks;
					}
					File prodBuild = new File(AppEnvironment.getInstance().getHomeDir(), "registerServiceOnMac.txt");
					if (prodBuild.exists()) {
						AppLog.log(10000, "SyncrifyClient",
								"Registering service again because registerServiceOnMac.txt file found");
						// serviceMenuItem is read here, so this step assumes initGui has built the
						// menu. Otherwise the failure is caught and logged below.
						handleServiceMenu(false, serviceMenuItem.getText());
						// The marker is deleted after use, so the re-registration runs only once
						// per marker file.
						prodBuild.delete();
						break oneTimeTasks;
					}
				}

				if (backupRunning) {
					AppLog.log(10000, "SyncrifyClient", "Have to move data to Shared Folder");
					moveDataToSharedFolder();
					sharedFolderItem.setEnabled(false);
				} else {
					// On a Mac with option 2 enabled, the service is registered only if the
					// configuration says it is not registered yet.
					if (PlatformUtils.isMac() && isOptionEnabled(2)) {
						AppLog.log(10000, "SyncrifyClient", "Checking if Mac Service is already registered");
						boolean isServiceRegistered = ClientConfig.getInstance().isServiceRegistered();
						if (isServiceRegistered == false) {
							AppLog.log(10000, "SyncrifyClient", "About to register Mac Service");
							handleServiceMenu(false, disableScheduleText);
							AppLog.log(10000, "SyncrifyClient", "Mac Service Registered");
						}
					}
				}
				AppLog.log(10000, "SyncrifyClient", "Completing one time tasks");
			}
		} catch (Throwable t) {
			AppLog.log(40000, this, "Unable to run One time tasks. " + t.getMessage());
		}
		// The status viewer is launched in its own try block, so a failure there is logged without
		// affecting the one-time tasks.
		try {
			showStatusViewer();
		} catch (Throwable t) {
			AppLog.log(40000, this, "Unable to spawn Status Viewer. " + t.getMessage());
		}
	}


}
