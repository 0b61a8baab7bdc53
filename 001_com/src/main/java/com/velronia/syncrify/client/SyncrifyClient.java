/*
 * Main window and command-line entry point of a backup client. main reads the arguments and either
 * runs a one-shot mode (service install or removal, status viewer, console, autorun of a profile
 * file) or prepares logging, temp files and configuration, then builds the window on the event
 * thread, trying the FX front end and falling back to Swing. The window keeps three lists that
 * mirror the loaded profile (includedFileHolders, excludedFileHolders and plugins), fills the file
 * tree lazily and marks each node by comparing local files with the server's file list.
 * saveProfile writes the controls back to a ClientProfile, and an enabled Save button is what
 * marks unsaved changes. Backups and restores run on worker threads and report back through the
 * listener callbacks, which move their UI work onto the event dispatch thread.
 */
package com.velronia.syncrify.client;

import app.crypt.HostInfo;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.support2.ClientConfigBackup;
import app.build.ForceVersion;
import com.velronia.syncrify.client.fx.ClientFX;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.service.ClientService;
import com.velronia.syncrify.client.service.ServiceHelper;
import com.velronia.syncrify.client.service.ServiceManager;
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
import javax.swing.JDialog;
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
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.syncrify.statusviewer.JobStatusViewerApp;
import app.crypt.SslTrustConfigurer;
import com.velronia.crypto.FileUtils;
import app.util.OsUtils;
import app.crypt.SequenceGenerator;
import app.crypt.TempFileManager;
import com.velronia.version.BuildInfo;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.border.BevelBorder;
import logging.Logger;
import network.FileNameUtil;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;
import javax.swing.SwingConstants;
import com.velronia.commons.exception.VelroniaException;
import errors.SyncException;
import com.velronia.ui.status.StatusLabelPanel;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FilterBuilder;
import java.awt.Desktop;
import java.io.LineNumberReader;
import java.io.StringReader;
import javax.swing.tree.TreePath;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import com.velronia.a.error.ConfigException;
import com.velronia.syncrify.client.FileDropTree;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.TreeSelectionModel;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalParams;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalDialog;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.prepost.PrePostSettings;
import com.velronia.ui.status.ImagePanel;
import com.velronia.ui.widgets.GradientLabel;
import com.velronia.syncrify.client.plugin.exchange.ExchangeScripts;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangePlugin;
import com.velronia.syncrify.client.plugin.mysql.MySqlConnectionDialog;
import com.velronia.syncrify.client.plugin.mysql.MySQLSettings;
import com.velronia.syncrify.client.plugin.mysql.MySQLPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettingsDialog;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerConfigDialog;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import util.Tokenizer;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;
import com.velronia.ui.dialog.TextDialog;
import com.velronia.common.util.logging.LogWriter;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.syncrify.client.plugin.RestoreResult;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDialog;
import com.velronia.syncrify.client.plugin.mysql.MySQLRestoreTitle;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPluginPanel;
import b.StatusListener;
import launch.LaunchMode;
import report.ReportException;
import app.sync.support.LicenseInfo;
import util.ProcessLauncher;



/**
 * Main window of the Syncrify client.
 */
@SuppressWarnings("serial")
public class SyncrifyClient extends JFrame implements BackupListener, KeyListener, TreeWillExpandListener, FileCallback {

    public static final String encodedLabel = FileUtils.unscramble("DR@DKO^DQNL^NM");
    /**
     * PID file path written by ClientEnvironment.writePidFile in main; the client.pid.file system
     * property overrides the relative default client.pid, which resolves against the working
     * directory.
     */
    public static final String pidFilePath = System.getProperty("client.pid.file", "client.pid");
    /**
     * Filled from Messages in main before any window is built. The backup and restore listeners
     * decide between starting and aborting by comparing the button text with these strings, so
     * they must be loaded before the first click.
     */
    public static String abortButtonText, backupButtonText, abortButtonText2, restoreButtonText;

  private static String       backupTooltip      = null;
    public static String abortTooltip;
    private static String abortingTooltip, deleteScheduleLabel;
    static String addScheduleButtonText, modifyScheduleButtonText;

  /**
   * Holds the BTN_SYNCHRONIZE label. updateModeLabels shows it on the backup button and menu when
   * the direction combo is not on its first entry, and the backup listener treats it like
   * backupButtonText, so either label starts a run.
   */
  public static String backupDirectory = null;

    /**
     * Set once on the event thread inside main's invokeLater. Until then getInstance returns null,
     * so callers reached from console or autorun mode, which never build this window, must not
     * rely on it.
     */
    static SyncrifyClient instance = null;

    static int selectedProfileIndex = -1;

	/**
	 * Minutes after which the -timeout watchdog (ClientTimeoutWatchdog) ends the process.
	 */
    static int timeoutMinutes;

    JCheckBox checkSunday;
// Editable fields
    JCheckBox checkMonday;
    JCheckBox checkTuesday;
    JCheckBox checkWednesday;
    JCheckBox checkThursday;
    JCheckBox checkFriday;
    JCheckBox checkSaturday;
    /**
     * The hour and minute combos are filled by SchedulerPanelFactory. updateScheduleControls
     * selects them by index while saveProfile parses the selected item's text, so the two agree
     * only while item i reads i (0-23 and 0-59).
     */
    private JComboBox<String> hourCombo = new JComboBox<>();
    private JComboBox<String> minuteCombo = new JComboBox<>();
    JComboBox<String> frequencyCombo;
    private JPanel mainPanel = new JPanel();
  // Profile Settings variables (start)
	//Configuration settings
    JTextField profileNameField;
    private JLabel statusLabel;
    private JLabel quotaLabel;
    JLabel serverLabel;
    List<BackupJob> includedFiles = new ArrayList<>();
    private List<FileNameFilter> filterEntries = new ArrayList<>();
    /**
     * Plugins of the loaded profile, kept parallel to the kind-2 nodes under the root. loadProfile
     * replaces the list from the profile, the add and remove actions edit it, and saveProfile
     * copies it back into the profile.
     */
    private List<RestorePlugin> plugins = new ArrayList<>();
    private File currentFolder;
    JButton backupButton;
    JButton restoreButton;
    JButton scheduleButton;
    private JPanel buttonPanel;
    private JMenuBar menuBar;
    private ClientStatus clientState = ClientStatus.getInstance();
    DefaultComboBoxModel<String> profileModel = new DefaultComboBoxModel<>();
    JComboBox<String> profileCombo = new JComboBox<>(profileModel);
    private JPanel topPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    int selectedIndex = -1;
    /**
     * Stays null until initRootNode adds the first entry. The model starts with a null root, and a
     * null root is what ensureProfileLoaded and startRestore test to detect a profile with nothing
     * in it.
     */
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
    JMenuItem checkUpdatesItem;
    JMenu profilesMenu;
    private JMenu toolsMenu;
    private JMenuItem pluginsItem;
    private JMenu helpMenu;
    private JMenuItem sharedFolderItem;
	// Shows backup progress
    JProgressBar progressBar;
    private JLabel progressLabel;
    JTextField portField;
    JTextField userField;
    JTextField emailField;
    JPasswordField confirmPasswordField;
    String selectedProfileName = null;
    private JCheckBox rememberPasswordCheck = null;
    private JCheckBox useSslCheck = null;
    JCheckBox encryptCheck = null;
    JCheckBox compressCheck = null;
    JCheckBox versioningCheck = null;
    JCheckBox autoLoginCheckBox = null;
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
    BackupStartTask backupTask;
    int retryCount;
    /**
     * Read by the one-time tasks in the constructor, by the shared-folder menu action, by
     * runPluginBackup and by saveProfile, which restarts the service and clears the flag when it
     * is set; clearBackupRunning also clears it.
     */
    private boolean backupRunning;
    private boolean restoreRunning;
    SessionState sessionState;
    public String statusText;
    int fileCount;
    private boolean firstRun;
    private JTabbedPane tabbedPane;
    private String enableScheduleText;
    private String disableScheduleText;
    Runnable restoreTask;
    private boolean closing;
    /**
     * True when the FX front end is to be tried. The constructor then skips initGui, and main
     * builds the Swing controls only if ClientFX fails to load.
     */
    private boolean fxLoaderInUse;
    private BackupProgressFrame statusWindow;

    /**
     * Asks for the master password when one is configured.
     * Returns true when the application has been told to exit.
     */
    private static boolean checkMasterPassword() {
        String version;
        // The branding's master password guards startup; a null or empty value skips the prompt
        // entirely and the method returns false.
        if ((version = Branding.getInstance().getMasterPassword()) != null && !version.isEmpty()) {
            String in = null;
            // Five attempts are allowed: after each wrong entry the counter is checked, and the
            // fifth wrong entry (i == 4) exits with status 1. A cancelled prompt returns null and
            // also exits with status 1.
            for (int i = 0; true; i++) {
                in = FileUtils.promptPassword(null, "Password", "Password");
                if (in == null) {
                    System.exit(1);
                    return true;
                }
                if (in.equals(version)) {
                    break;
                } else {
                    FileUtils.showMessage(null, "Incorrect password, try again...");
                }
                if (i >= 4) {
                    System.exit(1);
                    return true;
                } 
            }
        }
        return false;
    }
    
    

    /**
     * Builds the fpx operation URL for the server and lets BackupRunner fetch the profile file
     * (the name plus ClientProfile.profileNameExt) with the given login. forRestore appends
     * 4res=true to the query. Callers read the result as profile XML or a short status code, or
     * null on failure.
     */
    public static String downloadProfile(String remoteServer, String uid, String pwd, String selectedProfile, boolean forRestore) {
        String profFile = selectedProfile + ClientProfile.profileNameExt;
        BackupRunner worker = new BackupRunner(null);
        new ServerClient();
        String url = FileListFetcher.buildOperationUrl(remoteServer, "fpx");
        if (forRestore) {
            url += "&4res=true";
        }
        return worker.fetchProfileFromServer(url, uid, pwd, profFile);
    }

    public static SyncrifyClient getInstance() {
        return instance;
    }

    /**
     * Expects initGui to have run already, since it packs the built frame. The content pane's
     * preferred size is set to the frame size first, so pack keeps the 910 or 780 by 500 size from
     * initGui instead of shrinking to fit; the frame is then centered on screen.
     */
    public static void showMainFrame(String version) {
        instance.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        instance.setTitle(version);
        instance.getContentPane().setPreferredSize(instance.getSize());
        instance.pack();
        instance.setLocationRelativeTo(null);
        instance.setVisible(true);

    }

	public static void main(String args[]) {
		System.getProperty("use.default.ipstack");
		// First pass: any of -skipRedir, -createProfile or -itools leaves the standard streams
		// unredirected; the scan stops at the first of them.
		boolean skipCheck = false;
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
		// Redirection also requires NRFSOSE.dat to be absent from the config folder. The two
		// targets are dated files under logs, one for standard output and one for standard error.
		if (skipCheck == false && (f = new File(ClientEnvironment.getInstance().getConfigFolder(), "NRFSOSE.dat")).exists() == false) {
			File f1 = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs/StdOut_" + FileUtils.dateStamp() + ".log");
			File f2 = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs/StdErr_" + FileUtils.dateStamp() + ".log");

			File fArray[] = f1.getParentFile().listFiles();
			if (fArray != null) {
				for (int x = 0; x < fArray.length; x++) {
					// Before redirecting, StdOut_ and StdErr_ files last modified more than 24
					// hours ago (86,400,000 ms) are deleted. If the logs folder cannot be listed,
					// listFiles returns null and the streams stay on the console.
					if ((fArray[x].getName().startsWith("StdOut_") || fArray[x].getName().startsWith("StdErr_"))
							&& fArray[x].lastModified() < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
						fArray[x].delete();
					}
				}
				FileUtils.redirectStdStreams(f1.getAbsolutePath(), f2.getAbsolutePath());
			} else {
				System.out.println("Parent of STDOUT_.log is null");
			}
		}

		// SSL trust is configured from the strict-SSL file before any network call in this
		// process, so every later HTTP request uses this setup.
		new SslTrustConfigurer().trustAllSslCertificates(ClientEnvironment.getInstance().getStrictSslFile());

		ForceVersion.applyForcedVersion();
		
		// Keeps the raw argument array so ClientRelauncher can restart the client with the same
		// arguments.
		ClientRelauncher.getInstance().setCommandArgs(args);

		boolean setupLogs = true;
		boolean useLog4J = false;

		// Logging mode passed to ClientLogConfigurator: 0 with no arguments, 1 with any arguments,
		// 2 when -sboxApp is present. -statViewer skips log setup altogether.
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
			ClientLogConfigurator config = new ClientLogConfigurator();
			config.initLogging(logsInUse);
		}

		Branding appConfig = Branding.getInstance();

		// An expiry time above one day (86,400,000 ms) that already lies in the past is only
		// logged; startup goes on regardless.
		long prodLastAu = appConfig.getExpiryTime();
		boolean installAtive = prodLastAu > 24 * 60 * 60 * 1000L
				&& prodLastAu < System.currentTimeMillis();
		if (installAtive) {
			Logger.log(Logger.INFO, appConfig, FileUtils.unscramble("cdhkoo` da kkhv fmhcm`qa nM .cdqhowd k`hqS"));
		}

		boolean noNeedToProceed = false;

		boolean unblock = false;
		// Default port of the status server, replaced by the value after -dport when that parses
		// as an integer.
		int dPort = 53110;

        // These static labels are read before any mode branches, so every window created from
        // main, and the button listeners that compare against them, see the localized texts.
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

		// Second pass. Most options here act and end the process: service install and uninstall,
		// printing the service command line (-dri/-dru), restarting the service, submitting logs.
		// -statViewer and -sboxApp hand over to their own applications and return, as does
		// -useSharedRepository.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-timeout")) {
				try {
					// Reads the argument after -timeout. A missing or non-numeric value is caught
					// and leaves timeoutMinutes at 0, so no watchdog starts; a value above zero
					// starts ClientTimeoutWatchdog on its own thread with the current time as its
					// start.
					timeoutMinutes = Integer.parseInt(args[i + 1]);
					long startTime = System.currentTimeMillis();
					if (timeoutMinutes > 0) {
						ClientTimeoutWatchdog tt = new ClientTimeoutWatchdog(startTime);
						Thread t = new Thread(tt);
						t.start();
					}
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (args[i].equalsIgnoreCase("-dport")) {
				try {
					// For example -dport 53200 replaces the default 53110; a missing or bad value
					// leaves the default in place.
					dPort = Integer.parseInt(args[i + 1]);
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (args[i].equalsIgnoreCase("-allowMonitoring")) {
				unblock = true;
			}

			// Installing the service ends the process with status 0, so no later option on the
			// command line is processed.
			if (args[i].equalsIgnoreCase("-installService")) {
				new ServiceManager().install(true);
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-statViewer")) {
				new JobStatusViewerApp().start2();
				return;
			}
			if (args[i].equalsIgnoreCase("-sboxApp")) {
				SyncriBoxMain.startApp(args);
				return;
			}
			if (args[i].equalsIgnoreCase("-dri")) {
				String error = new ServiceManager().buildCommandLine(true);
				System.out.println(error);
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-dru")) {
				String error = new ServiceManager().buildCommandLine(false);
				System.out.println(error);
				System.exit(0);
				return;
			}

			if (args[i].equalsIgnoreCase("-uninstallService")) {
				new ServiceManager().uninstall();
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-restartBMService")) {
				ServiceHelper.getInstance().restartService();
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-submitLogs")) {
				ClientService.getInstance().collectLogs();
				// -submitLogs needs two further arguments, handed to LogSubmitter.submit in order;
				// logs are collected by ClientService first.
				new LogSubmitter().submit(args[i + 1], args[i + 2]);
				System.exit(0);
				return;
			}
			if (args[i].equalsIgnoreCase("-useSharedRepository")) {
				// Unlike the other one-shot options this returns without calling System.exit.
				ClientEnvironment.getInstance().copyToSharedWindows();
				System.out.println("Done");
				return;
			}
		}

		// From here the normal start path runs: the extLibs folder is published as ext.libs.path,
		// the PID file written and the configuration loaded.
		System.setProperty("ext.libs.path", new File(ClientEnvironment.getInstance().getConfigFolder(), "extLibs").getAbsolutePath());
		ClientEnvironment.getInstance().writePidFile(pidFilePath);
		ClientStatus.getInstance();
		ClientConfig.getInstance().reload();

		// Monitoring starts when -allowMonitoring was given or the configuration enables it; the
		// status server listens on dPort.
		if (unblock || ClientConfig.getInstance().isMonitoringEnabled()) {
			ConfigCallbacks.getInstance().setEnabled(true);
			StatusServerManager.getInstance(dPort, StatusServerManager.StatusServerType.FIRST_KIND);
		}

		ClientConfig.getInstance().reload();

		// An existing temp folder from the configuration replaces java.io.tmpdir for the rest of
		// the process; a path that does not exist is logged and the default is kept.
		if (ClientConfig.getInstance().getTempPath() != null && ClientConfig.getInstance().getTempPath().trim().length() > 0) {
			File tempFolder = new File(ClientConfig.getInstance().getTempPath());
			if (tempFolder.exists()) {
				System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
			} else {
				Logger.log(Logger.ERROR, "SyncrifyClient",
						"Value for Temp Folder is referring to an invalid path. " + tempFolder.getAbsolutePath());
			}
		}
		// seq.dat in the config folder supplies a new number on each start under the key
		// SyncrifyClientInstance, which TempFileManager then combines with its SyncCliTmp prefix.
		SequenceGenerator.getInstance(new File(ClientEnvironment.getInstance().getConfigFolder(), "seq.dat").getAbsolutePath());
		int tempFileNo = SequenceGenerator.getInstance().nextValue("SyncrifyClientInstance");

		TempFileManager.getInstance().configure("SyncCliTmp", tempFileNo); // SyncCliTmp = SyncrifyClientTemp
		// Temp files older than temp.cleanup.period days are removed; the default 4 days is 4 x
		// 86,400,000 = 345,600,000 ms.
		TempFileManager.getInstance().cleanupOldFiles(Integer.parseInt(System.getProperty("temp.cleanup.period", "4")) * 86400000L); // Period in days, 4 by default


		// The configuration is backed up on every normal start, before any profile or window is
		// used.
		new ClientConfigBackup().backupConfig();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];

			// An argument ending in the profile extension runs that profile in an autorun progress
			// window on its own thread. noNeedToProceed stops any later profile argument and skips
			// the main window.
			if (noNeedToProceed == false && arg.endsWith(ClientProfile.profileNameExt)) {
				LookAndFeelInstaller.install();

				BackupProgressFrame frame = new BackupProgressFrame(arg, args);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle(Branding.getInstance().getAppName() + " - AutoRun. Version: "
						+ BuildInfo.getInstance().getVersion());
				frame.getContentPane().setPreferredSize(frame.getSize());
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);

				BackupStartTask task = new BackupStartTask(frame);
				Thread autoRunTread = new Thread(task);
				autoRunTread.start();

				noNeedToProceed = true; // Skip the main window
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-AutoRun");
			} else if (arg.equalsIgnoreCase("-console")) {
				// -console runs ConsoleClient and exits with its return code; with no further
				// arguments only the usage text is printed.
				ConsoleClient me = new ConsoleClient();

				// Without further parameters only the usage is printed
				if (args.length < 2) {
					ConsoleClient.printUsage();
					System.exit(0);
					return;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-Console");
				int returnValue = me.runConsole(args);
				noNeedToProceed = true; // Skip the main window
				System.exit(returnValue);
			}
			// -UseDirectDraw only keeps the DirectDraw properties below untouched; it has no other
			// effect here.
			if (arg.equals("-UseDirectDraw")) {
				useLog4J = true;
			}
		}

		if (noNeedToProceed) {
			return;
		}

		LookAndFeelInstaller.install();

		// Unless -UseDirectDraw was given, Java2D DirectDraw and DirectDraw offscreen surfaces are
		// switched off.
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

		// Runs after the look and feel is installed, so the password prompt uses it; a request to
		// exit returns before any window is built.
		if (checkMasterPassword()) {
			return;
		}
		if (OsUtils.isMac()) {
			new DockIconSetter().setDockIcon();
		}

		// Effectively-final alias so the event-thread runnable can hand the arguments to the FX
		// loader.
		String[] args4Fx = args;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public final void run() {
				// The FX front end is used unless useOldGui.txt exists in the config folder or
				// RegexUtil.isModernJvm reports an older JVM.
				boolean useClientFxLoader = true;
				if ((new File(ClientEnvironment.getInstance().getConfigFolder(), "useOldGui.txt")).exists()) {
					useClientFxLoader = false;
				}
				if (useClientFxLoader && RegexUtil.isModernJvm() == false) {
					useClientFxLoader = false;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient");

				// With useClientFxLoader true the constructor skips initGui, so on that path the
				// Swing controls exist only if the fallback below runs.
				instance = new SyncrifyClient(useClientFxLoader);

				String version = Branding.getInstance().getAppName() + " - version: "
						+ BuildInfo.getInstance().getVersion();
				if (useClientFxLoader) {
					// The context class loader is set to the client's loader before control passes
					// to ClientFX; a successful load returns here without showing the Swing frame.
					Thread.currentThread().setContextClassLoader(instance.getClass().getClassLoader());
					if (ClientFX.loadClientFX(args4Fx, version)) {
						return;
					} else {
						Logger.log(Logger.WARN, this,
								"Unable to launch newer Syncrify Client. Ensure Loader.jar is updated.");
						// Fall back to the older Swing client
						instance.selectAvailableServer(false);
						// Builds the Swing controls that the constructor skipped; showMainFrame
						// below then displays them.
						instance.initGui();
					}
				} else if (RegexUtil.isModernJvm() == false) {
					Logger.log(Logger.WARN, this,
							"Unable to use the newer version of Syncrify Client as JRE is an older version. You need at least JRE 1.8 for this client to work.");
				}
				showMainFrame(version);
			}
		});
		
	}

    /**
     * The constructor resets the session state, builds the Swing controls unless the FX loader is
     * in use, runs a set of one-time platform tasks and then tries to spawn the status viewer.
     * Failures in either later step are logged and do not stop construction.
     */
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
		// When the FX loader is in use, initGui is left for the caller to
		// run.
		fxLoaderInUse = useClientFxLoader;

		Logger.log(Logger.INFO, this, "Working directory: " + System.getProperty("user.dir"));

		enableScheduleText = Messages.getInstance().getString("MENU_UNREGISTER_SERVICE");
		disableScheduleText = Messages.getInstance().getString("MENU_REGISTER_SERVICE");
		// initGui runs here only on the Swing path; with the FX loader it is left to main's
		// fallback branch.
		if (fxLoaderInUse == false) {
			initGui();
		}

		try {
			// Labelled block so each step can end the remaining one-time tasks with break; any
			// exception inside is caught below, logged, and construction goes on.
			oneTimeTasks: {
				Logger.log(Logger.DEBUG, "SyncrifyClient", "Running OneTimeTasks");

				if (OsUtils.isMac()) {
					Logger.log(Logger.DEBUG, "SyncrifyClient", "Checking if service path is correct");
					// For Mac, checking if old service paths are still being used.
					// If so registering service with the new path
					boolean fixApplied = false;
					// The Mac service path check can be turned off by setting
					// ignore.service.path.checkup.on.mac to true.
					if (System.getProperty("ignore.service.path.checkup.on.mac", "false").equals("true") == false) {
						MacServiceInstaller service = new MacServiceInstaller();
						boolean askedUser = false;
						boolean declined = false;
						// When the main service plist does not point at this installation, the
						// user is asked; on yes the service is uninstalled and reinstalled, and
						// the same answer is reused for the status viewer so the user is asked
						// only once.
						if (service.verifyPlist() == false) {
							if (FileUtils.confirm(this, Messages.getInstance().getString("PROMPT_SERVICE_WRONG_PATH"))) {
								askedUser = true;
								Logger.log(Logger.WARN, this,
										"It appears the service is being launched from an incorrect path. Will try to fix it");
								service.install(false);
								service.install(true);
								fixApplied = true;
							} else {
								declined = true;
							}
						}

						// A refusal for the main service skips the status viewer check as well.
						if (declined == false) {
							service = new StatViewerInstaller();
							if (service.verifyPlist() == false) {
								if (askedUser || FileUtils.confirm(this, Messages.getInstance().getString("PROMPT_SERVICE_WRONG_PATH"))) {
									Logger.log(Logger.WARN, this,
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

					// After a reinstall the rest of the one-time tasks, including the
					// registerServiceOnMac.txt step, are skipped for this start.
					if (fixApplied) {
						Logger.log(Logger.DEBUG, "SyncrifyClient", "Service paths are correct. Returning");
						break oneTimeTasks;
					}
					File prodBuild = new File(ClientEnvironment.getInstance().getConfigFolder(), "registerServiceOnMac.txt");
					// The marker file requests one re-registration; deleting it afterwards makes
					// the step run only once.
					if (prodBuild.exists()) {
						Logger.log(Logger.DEBUG, "SyncrifyClient",
								"Registering service again because registerServiceOnMac.txt file found");
						// preScriptItem is read here, so this step assumes initGui has built the
						// menu. Otherwise the failure is caught and logged below.
						registerMacService(false, preScriptItem.getText());
						prodBuild.delete();
						break oneTimeTasks;
					}
				}

				// The move to the shared data folder happens here only when backupRunning is set,
				// and the shared-folder menu item is then disabled.
				if (backupRunning) {
					Logger.log(Logger.DEBUG, "SyncrifyClient", "Have to move data to Shared Folder");
					moveDataFolder();
					sharedFolderItem.setEnabled(false);
				} else {
					// Otherwise, on a Mac whose client template is present (bit 2), the service is
					// registered when its plist file does not exist yet.
					if (OsUtils.isMac() && isSchedulerInstalled(2)) {
						Logger.log(Logger.DEBUG, "SyncrifyClient", "Checking if Mac Service is already registered");
						boolean isServiceRegistered = new MacServiceInstaller().getPlistFile().exists();
						if (isServiceRegistered == false) {
							Logger.log(Logger.DEBUG, "SyncrifyClient", "About to register Mac Service");
							registerMacService(false, disableScheduleText);
							Logger.log(Logger.DEBUG, "SyncrifyClient", "Mac Service Registered");
						}
					}
				}
				Logger.log(Logger.DEBUG, "SyncrifyClient", "Completing one time tasks");
			}
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to run One time tasks. " + t.getMessage());
		}
		// The status viewer is spawned whether or not the one-time tasks succeeded.
		try {
			launchStatusViewer(this);
		} catch (Throwable t) {
			Logger.log(Logger.ERROR, this, "Unable to spawn Status Viewer. " + t.getMessage());
		}
	}
	public static String clientConfigPath;
	private JPanel contentPanel;


	JLabel profileNameLabel;
	List<BackupJob> includedFileHolders = new ArrayList<>();
	private List<ServerFileKey> excludedFileHolders = new ArrayList<>();

	
	private JButton newProfileButton;
	//Backup options
	JButton applyButton;
	DefaultComboBoxModel<String> profileComboModel = profileModel;
	JTextField destinationField;
	JTextField descriptionField;

  // Profile Settings variables (end)
	boolean backupAborted;

	/**
	 * Only flags the abort and relabels the button; the running backup stops when the engine next
	 * polls isBackupAborted.
	 */
	private void showCancelling() {
		backupAborted = true;
		backupButton.setText(abortButtonText2);
		backupButton.setToolTipText(abortingTooltip);
	}

	/**
	 * Adds one top-level node (kind 0 for a file, 1 for a folder, file type 1) and a matching
	 * BackupJob with its local path. The node is added before the job is listed.
	 */
	private void addDroppedItem(File droppedFile, String serverPath) {
		int objType = droppedFile.isFile() ? 0 : 1;
		addFolderNode(droppedFile, objType, 1);
		BackupJob oneFileHolder = new BackupJob();
		oneFileHolder.setPath(droppedFile.getAbsolutePath());
		// A null serverPath gets one from ClientProfile.uniqueServerPath, computed from the file
		// and the jobs already listed; restoreFromXml passes the stored server path instead.
		if (serverPath == null) {
			oneFileHolder.setServerPath(ClientProfile.uniqueServerPath(droppedFile, includedFileHolders));
		} else {
			oneFileHolder.setServerPath(serverPath);
		}
		includedFileHolders.add(oneFileHolder);
	}

	

	/**
	 * Loads the profile drop down with the sorted list of available profiles.
	 */
	/**
	 * A click on the profile combo while it holds no profile starts creating one.
	 */
	private void profileComboClicked(MouseEvent e) {
		// A click on an empty profile combo opens the new-profile dialog; with any entries it only
		// opens the drop-down.
		if (profileCombo.getItemCount() == 0) {
			createProfile(this);
		}
	}

	/**
	 * On closing: the window exits unless the user wants the values not yet applied saved and
	 * the save fails, which keeps the window open.
	 */
	private void saveRecentServerValues() {
		// Reset on every close attempt, because a previous failed save left DO_NOTHING_ON_CLOSE in
		// place.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if (applyButton.isEnabled()) {
			String[] options = new String[] { Messages.getInstance().getString("BTN_YES"),
					Messages.getInstance().getString("BTN_NO") };
			if (com.velronia.archive.CommonUtils.showOptionDialog(this, Messages.getInstance().getString("LBL_QUESTION"),
					Messages.getInstance().getString("PROMPT_WANNA_SAVE"), options) && !saveProfile(false)) {
				// Swing calls window listeners before applying the default close operation, so
				// switching to DO_NOTHING_ON_CLOSE here keeps the window open and lets the user
				// correct the input that failed validation.
				setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			}
		}
	}

	private void loadProfileList() {
		// All profiles are listed where shared profiles are allowed, else only the current user's.
		List<String> otherProfiles = ClientProfile.listProfiles(Branding.getInstance().allowSharedProfiles() == false);
		// With no stored profiles the host name is offered as the first entry. Adding the first
		// element to an empty DefaultComboBoxModel selects it, which fires the combo's action
		// listener and loads that profile.
		String hostName = HostInfo.lookupHostName(false); 
		boolean needToIgnoreHost = false;
		if (hostName != null && hostName.length() > 0) {
			if (otherProfiles.size() == 0) {
				// Only if the list of profiles is empty
				// make us the default
				profileComboModel.addElement(hostName);
				needToIgnoreHost = true;
			}
		}
		// Natural String order is case-sensitive, so upper-case names sort first: Alpha, alpha,
		// beta.
		Collections.sort(otherProfiles);
		for (int i = 0; i < otherProfiles.size(); i++) {
			if (needToIgnoreHost && otherProfiles.get(i).equalsIgnoreCase(hostName)) {
				continue;
			}
			profileComboModel.addElement(otherProfiles.get(i));
		}
	}

	
	/**
	 * Top-level entry under the root; initRootNode creates the root on first use. objectType
	 * becomes the node kind that nodePathToFile reads (0 file, 1 folder), and fileType is 1 for a
	 * local entry or 3 when loadProfile shows a folder found only on the server.
	 */
	private void addFolderNode(File folderToBackup, int objectType, int fileType) {
		if (folderToBackup == null) {
			return;
		}

		initRootNode();
		FileTreeNode folderNode = new FileTreeNode(folderToBackup.getAbsolutePath());
		folderNode.setKind(objectType);
		folderNode.setFileType(fileType);
		rootNode.add(folderNode);

		// A node that reports status 1 gets a placeholder child so the tree draws an expand
		// handle; loadNodeChildren replaces it with the real content on first expansion.
		if (folderNode.getStatus() == 1) {
			folderNode.add(new FileTreeNode("Totally Garbage Node"));
		}
	}

	/**
	 * Plugin entries are kind 2, the value nodePathToFile and the context menus test for; a
	 * disabled plugin gets status 1, which startRestore skips.
	 */
	private void addPluginNode(RestorePlugin aPlugin) {
		if (aPlugin == null) {
			return;
		}

		initRootNode();
		FileTreeNode aPluginNode = new FileTreeNode(aPlugin);
		aPluginNode.setStatus(aPlugin.isEnabled() ? 0 : 1);
		aPluginNode.setKind(2);
		aPluginNode.setDescription(aPlugin.getDisplayName());

		rootNode.add(aPluginNode);

	}

	private FileTreeNode createFileNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean filtered) {
		// Delegates to addTreeNode for an existing local entry (addNonExistingDir false); the
		// filtered argument does not change the result.
		return addTreeNode(parent, candidateFileFolders, addFolders, false);
	}

	/**
	 * Three cases: a folder known only on the server gets a Fetching files... placeholder and
	 * returns early; a local folder, when folders are requested, gets the Totally Garbage Node
	 * placeholder; a file, when files are requested, gets status 1 if it is on the exclusion list
	 * and 0 otherwise. Any other combination returns null, which is how populateTree's two passes
	 * separate folders from files.
	 */
	private FileTreeNode addTreeNode(DefaultMutableTreeNode parent, File candidateFileFolders, boolean addFolders, boolean addNonExistingDir) {
		ServerFileKey paddedFileNode;
		FileTreeNode node = null;

		if (addNonExistingDir) {
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setKind(1);
			node.setStatus(0);
			parent.add(node);
			// A folder already on the exclusion list gets no placeholder child, so it shows no
			// expand handle.
			boolean markedAsExcluded = markExcludedNode(node);
			if (!markedAsExcluded) {
				// Placeholder child so the folder can be expanded
				node.add(new FileTreeNode("Fetching files..."));
			}
			return node;
		} else if (candidateFileFolders.isDirectory() && addFolders) {
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setKind(1);
			node.setStatus(0);
			parent.add(node);
			boolean markedAsExcluded = markExcludedNode(node);
			if (!markedAsExcluded) {
				node.add(new FileTreeNode("Totally Garbage Node"));
			}
		} else if (candidateFileFolders.isDirectory() == false && addFolders == false) {
			// File nodes are kind 0, so nodePathToFile appends their name without a trailing
			// separator.
			node = new FileTreeNode(candidateFileFolders.getName());
			node.setKind(0);
			String candidatePath = candidateFileFolders.getAbsolutePath();

			FileTreeNode parentNode = (FileTreeNode) parent;
			BackupJob includedFolderHolder = findIncludedFolder(parentNode);
			String backupFolderServerPath = null;
			if (includedFolderHolder != null) {
				backupFolderServerPath = includedFolderHolder.getServerPath();
			}

			// The exclusion check uses contains, so it relies on ServerFileKey's equals matching
			// both the local path and the server path.
			paddedFileNode = new ServerFileKey();
			paddedFileNode.setExcludedFileName(candidatePath);
			paddedFileNode.setServerPath(backupFolderServerPath);
			boolean excluded = this.excludedFileHolders.contains(paddedFileNode);
			if (excluded) {
				node.setStatus(1);
			} else {
				node.setStatus(0);
			}
			parent.add(node);
		}
		return node;
	}

	
	public final boolean askYesNo(String qMessage) {
		String[] options = new String[] { Messages.getInstance().get("BTN_YES"), Messages.getInstance().get("BTN_NO") };
		return FileUtils.askQuestion(SyncrifyClient.this, Messages.getInstance().get("LBL_QUESTION"), qMessage, options);
	}

	
	/**
	 * A file on disk, relative to the working directory, is tried before the class-path resource,
	 * so icons can be overridden locally. A missing resource gives ImageIcon a null URL, which
	 * throws; that is logged as a warning and the button keeps no icon.
	 */
	private void setButtonIcon(AbstractButton item, String imagePath) {
		try {
			File f = new File(imagePath);
			if (f.exists()) {
				try {
					item.setIcon(new ImageIcon(f.getAbsolutePath()));
					return;
				} catch (Throwable t) {
					; // Proceed. This is OK
				}
			}

			// If file is not there, this should work
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Throwable t) {
			Logger.log(Logger.WARN, this, "Error loading " + imagePath + " file. Error: " + t.getMessage());
		}
	}

	/**
	 * Same lookup order as setButtonIcon; here only the class-path step is wrapped by the warning.
	 */
	private void setMenuItemIcon(JMenuItem item, String imagePath) {
		File f = new File(imagePath);
		if (f.exists()) {
			try {
				item.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable t) {
				; // Proceed. This is OK
			}
		}
		
		// If file is not there, this should work
		try {
			item.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imagePath)));
		} catch (Exception ex) {
			Logger.log(Logger.WARN, this, "Error loading " + imagePath + " file");
		}
	}

	@Override
	public void backupCompleted(final int success, final long timeTaken, final int licenseType, final int emailFlag, final String errorRecipient) {
		// Called from the backup thread; the UI work runs directly on the event dispatch thread or
		// is queued there with invokeLater.
		Runnable rr = new Runnable() {
			@Override
			public final void run() {
				SyncrifyClient.this.onBackupFinished(success, timeTaken, licenseType);
				// onBackupFinished runs before the controls are set.
				SyncrifyClient.this.setIdleState(true, true);
				
			}
		}; 
		
		if (SwingUtilities.isEventDispatchThread()) {
			rr.run();
		} else {
			SwingUtilities.invokeLater(rr);
		}
	}

	/**
	 * Ensures that the top level folder of the given BackupJob exists on
	 * the server side
	 */
	private boolean ensureTopFolder(BackupJob oneHolder) {
		ServerClient cUtils = new ServerClient();
		String serverResponse;
		try {
			// Asks the server for the raw file list of the job's server path. An empty reply means
			// the folder is not on the server (false); a null reply or an IOException counts as
			// present (true), so loadProfile keeps showing the entry when the server cannot be
			// checked.
			serverResponse = cUtils.requestFileListRaw(destinationField.getText(), getSelectedProfile(), emailField.getText(), new String(passwordField.getPassword()), 
					"", oneHolder.getServerPath(), false, false, 2, false);
			if (serverResponse == null) {
				Logger.log(Logger.WARN, this, "Answer is null. This should never happen");
				return true;
			}
			
			if (serverResponse.trim().length() == 0) {
				return false;
			} 
			return true;
		} catch (IOException e) {
			Logger.log(Logger.WARN, this, "Cannot ensure the existing of a top-level folder. Unable to retreive file list from server. " + e.getMessage());
			return true;
		}
	}

	private JButton getNewProfileButton() {
		// Created once on first request and reused; initGui adds it to the branding panel only
		// when profile creation is allowed.
		if (newProfileButton == null) {
			newProfileButton = new JButton();
			newProfileButton.setToolTipText(Messages.getInstance().get("TTP_BTN_NEW_PROFILE"));
			setButtonIcon(newProfileButton, "images/new.gif");
			newProfileButton.setPreferredSize(new Dimension(35, 35));

			newProfileButton.addMouseListener(new MouseAdapter() {
				@Override
				public final void mouseClicked(MouseEvent e) {
					createProfile(SyncrifyClient.this);
				}
			});
		}
		return newProfileButton;
	}
	
	

	
	private Component createBottomPanel() {
		// This local panel is separate from the bottomPanel field, which stays as initialized.
		JPanel bottomPanel = new JPanel();
		bottomPanel.setPreferredSize(new Dimension(10, 75));
		bottomPanel.setLayout(new BorderLayout());

		JPanel statusBarPanel = new JPanel();
		JPanel backupButtonPanel = new JPanel();
		bottomPanel.add(statusBarPanel, "North");
		bottomPanel.add(backupButtonPanel, "Center");

		applyButton = new JButton(Messages.getInstance().get("BTN_SAVE"));
		backupButton = new JButton(backupButtonText);
		restoreButton = new JButton(restoreButtonText);

		backupButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The action is chosen by the button text: the backup or synchronize label starts
				// a threaded backup of the whole profile, the abort label only flags cancellation,
				// and while the aborting label is shown a click does nothing.
				if (backupButton.getText().equals(backupButtonText) || backupButton.getText().equals(backupDirectory)) {
					startBackup(null, null, false, true);
				} else if (backupButton.getText().equals(abortButtonText)) {
					showCancelling();
				}
				
			}
		});

		applyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveProfile(true);
			}
		});
		applyButton.setToolTipText("Click here to save the current profile settings");

		backupButton.setToolTipText(backupTooltip);

		restoreButton.setToolTipText("Click here to restore every file that is backed up");
		restoreButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// When the restore button's text equals clientConfigPath the options dialog opens
				// instead of a restore.
				if (restoreButton.getText().equals(clientConfigPath)) {
					showOptions(SyncrifyClient.this);
				} else {
					onRestoreClicked();
				}
			}
		});

		setButtonIcon(applyButton, "images/save.gif");
		setButtonIcon(backupButton, "images/backup.gif");
		setButtonIcon(restoreButton, "images/restore.gif");

		Dimension buttonSize = new Dimension(135, 30);
		applyButton.setPreferredSize(buttonSize);
		backupButton.setPreferredSize(buttonSize);
		restoreButton.setPreferredSize(buttonSize);

		// Save starts disabled. Edits enable it, and its enabled state doubles as the
		// unsaved-changes flag read on close, by selectAvailableServer and by
		// confirmUnsavedChanges.
		applyButton.setEnabled(false);
		backupButtonPanel.add(applyButton);
		backupButtonPanel.add(backupButton);
		backupButtonPanel.add(restoreButton);

		// Add the progress bar
		progressBar = new JProgressBar(0, 100);
		// The bar starts at 0 of 100; startRestore later raises the maximum to 100 units per
		// top-level entry.
		progressBar.setValue(0);

		progressLabel = new JLabel();
		statusBarPanel.add(progressBar);
		statusBarPanel.add(progressLabel);
		progressLabel.setText(" ");
		progressBar.setVisible(false);
		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		return bottomPanel;
	}

	private Component createCenterPanel() {
		JPanel centerPanel = new JPanel();

		// Null layout: every control is placed at absolute coordinates. Rows are 23 pixels apart
		// from y = 10 (10, 33, 56, 79, 102), labels at x = 10, fields at x = 150, and the tabbed
		// pane starts at y = 125.
		centerPanel.setLayout(null);
		profileNameLabel = new JLabel(Messages.getInstance().get("LBL_PROFILE_NAME") + ": ");
		profileNameLabel.setLocation(10, 10);
		profileNameLabel.setSize(270, LookAndFeelInstaller.baseSize);

		// The name field is built before loadProfileList fills the combo, so its first text is
		// getSelectedProfile's fallback name; loadProfile replaces it.
		profileNameField = new JTextField(getSelectedProfile());
		profileNameField.setLocation(150, 10);
		profileNameField.setSize(270, LookAndFeelInstaller.baseSize);
		profileNameField.setToolTipText(Messages.getInstance().get("TTP_PROFILE_NAME"));
		profileNameField.setEditable(false);

		JLabel remoteUrlLabel = new JLabel(Messages.getInstance().get("LBL_REMOTE_URL") + ": ");
		remoteUrlLabel.setLocation(10, 33);
		remoteUrlLabel.setSize(270, LookAndFeelInstaller.baseSize);

		destinationField = new JTextField("http://");
		destinationField.setLocation(150, 33);
		destinationField.setSize(310, LookAndFeelInstaller.baseSize);

		// When branding forbids editing, the URL field is read-only; only an editable URL gets
		// this window as key listener, which enables Save on typing.
		if (Branding.getInstance().isServerUrlEditable()) {
			destinationField.setToolTipText(Messages.getInstance().get("TTP_REMOTE_URL"));
			destinationField.addKeyListener(this);
			
		} else {
			destinationField.setEditable(false);
		}
		

		JLabel loginEmailLabel = new JLabel(Messages.getInstance().get("LBL_LOGIN_EMAIL") + ": ");
		loginEmailLabel.setLocation(10, 56);
		loginEmailLabel.setSize(270, LookAndFeelInstaller.baseSize);

		emailField = new JTextField("");
		emailField.setLocation(150, 56);
		emailField.setSize(310, LookAndFeelInstaller.baseSize);
		emailField.setToolTipText(Messages.getInstance().get("TTP_LOGIN_EMAIL"));
		emailField.addKeyListener(this);


		JLabel passwordLabel = new JLabel(Messages.getInstance().get("LBL_LOGIN_PWD") + ": ");
		passwordLabel.setLocation(10, 79);
		passwordLabel.setSize(270, LookAndFeelInstaller.baseSize);

		passwordField = new JPasswordField("");
		passwordField.setLocation(150, 79);
		passwordField.setSize(270, LookAndFeelInstaller.baseSize);
		passwordField.setToolTipText(Messages.getInstance().get("TTP_LOGIN_PWD"));
		passwordField.addKeyListener(this);
		
		JLabel serverPathLabel = new JLabel(Messages.getInstance().get("LBL_REMOTE_PATH") + ": ");
		serverPathLabel.setLocation(10, 102);
		serverPathLabel.setSize(270, LookAndFeelInstaller.baseSize);

		descriptionField = new JTextField("");
		descriptionField.setLocation(150, 102);
		descriptionField.setSize(270, LookAndFeelInstaller.baseSize);
		descriptionField.setToolTipText(Messages.getInstance().get("TTP_REMOTE_PATH"));
		// The server-path field stays read-only until onTreeSelectionChanged selects a top-level
		// folder; keyReleased then copies its text into that folder's job.
		descriptionField.setEditable(false);
		descriptionField.addKeyListener(this);
		
		JButton testButton = new JButton("");
		// Placed 10 pixels right of the password field and 2 pixels higher: x = 150 + 270 + 10 =
		// 430, y = 79 - 2 = 77.
		testButton.setLocation(passwordField.getX() + passwordField.getWidth() + 10, passwordField.getY() - 2);
		testButton.setSize(24, 24);
		testButton.setToolTipText(Messages.getInstance().get("TTP_TEST_CONNECTIVITY"));
		setButtonIcon(testButton, "images/test.gif");
		testButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				testConnection();
			}
		});

		
		boolean showServerPathColumn = ClientConfig.getInstance().isServerPathVisible();
		
		
		tabbedPane = createTabbedPane();
		tabbedPane.setLocation(10, 125);
		// The tabbed pane is smaller on a Mac: 500 wide and LookAndFeelInstaller.baseSize + 170 high, against
		// 630 and + 190 elsewhere.
		if (OsUtils.isMac()) {
			tabbedPane.setSize(500, LookAndFeelInstaller.baseSize + 170);
		} else {
			tabbedPane.setSize(630, LookAndFeelInstaller.baseSize + 190);
		}

		// Normalizing on focus loss expands a %USER_NAME% URL and trims trailing parts as soon as
		// either the URL field or the login field is left.
		FocusListener fl = new FocusListener() {
			@Override
			public final void focusGained(FocusEvent e) {
			}

			@Override
			public final void focusLost(FocusEvent e) {
				normalizeServerUrl();
			}
		};

		centerPanel.add(profileNameLabel);
		centerPanel.add(profileNameField);
		centerPanel.add(remoteUrlLabel);
		centerPanel.add(destinationField);
		// The server-path label and field are added only when ClientConfig shows the server path
		// column; both are created either way, so the code that reads descriptionField keeps
		// working.
		if (showServerPathColumn) {
			centerPanel.add(serverPathLabel);
		}
		centerPanel.add(loginEmailLabel);
		centerPanel.add(emailField);
		centerPanel.add(passwordLabel);
		centerPanel.add(passwordField);
		if (showServerPathColumn) {
			centerPanel.add(descriptionField);
		}
		centerPanel.add(testButton);

		centerPanel.add(tabbedPane);

		destinationField.addFocusListener(fl);
		emailField.addFocusListener(fl);

		return centerPanel;
	}
	public final static String pidFileName = System.getProperty( "client.pid.file", "client.pid");
	public static String clientSetting;
	public static String clientOption;
	/**
	 * Selects the kind of schedule: weekly, interval based and the other modes.
	 */
	JComboBox<String> scheduleTypeCombo;
	private JTextField intervalField;

	private JLabel lastRunLabel, nextRunLabel;
	int selectedFolderIndex = -1;
	JMenuItem addFolderButton;
	JPasswordField encPasswordField;
	private JCheckBox sendEmailBox = null;
	private JCheckBox compressDataBox = null;
	JCheckBox deleteFromServerBox = null;
	JCheckBox encryptCheckBox = null;
	JCheckBox versioningBox = null;
	private JCheckBox twoWaySyncBox = null;
	JCheckBox useVssBox = null;
	private JTextField emailAddressField = null;
	ScheduleHandler scheduleHandler = null;
	private JButton deleteScheduleButton;
	private JTextArea descriptionArea;
	//Controlling encryption
	private JLabel encPasswordLabel, retypePasswordLabel;
	// Selects whether we are performing "backup" or "restore"
	JComboBox<String> backupDirectionCombo;
	private EmptyBorder emptyBorder;

	private boolean suppressDirectionEvents = false;
	
	/**
	 * Builds the scheduler, advanced and encryption tabs. Each tab is added only when the branding
	 * or scheduler allows it, but the advanced and encryption controls are always created, since
	 * loadProfile and saveProfile read them regardless.
	 */
	private JTabbedPane createTabbedPane() {
		
		contentPanel = new JPanel();
		JPanel advancedTabPanel = new JPanel();
		JPanel encryptionTabPanel = new JPanel();
		
		JTabbedPane tabbedPane = new JTabbedPane();
		
		{
			// A missing image resource makes ImageIcon throw a NullPointerException; the icons not
			// yet assigned stay null and their tabs are shown without them.
			ImageIcon icon1 = null, icon2 = null, icon3 = null;
			try {
				icon1 = new ImageIcon( getClass().getClassLoader().getResource( "images/scheduler.gif"));
				icon2 = new ImageIcon( getClass().getClassLoader().getResource( "images/advanced.gif"));
				icon3 = new ImageIcon( getClass().getClassLoader().getResource( "images/lock.gif"));
			} catch ( NullPointerException npe) {
				Logger.log( Logger.WARN, this, "Unable to locate images for tabs. ");
			}
			
			// The handler is picked by platform only on the first call and reused afterwards;
			// NullScheduleProvider covers anything that is not Windows, Linux or Mac.
			if ( scheduleHandler == null) {
				scheduleHandler = OsUtils.isWindows() ? new WindowsScheduleProvider() : (OsUtils.isLinux() ? new NoOpProfileStateProvider() : (OsUtils.isMac() ? new MacScheduler() :new NullScheduleProvider()));
			}
			
			// ******** SCHEDULING  ******** 
			if ( scheduleHandler.isScheduleEnabled() && Branding.getInstance().showSchedulerOptions()) {
				tabbedPane.addTab( Messages.getInstance().get("TAB_SCHEDULER"), icon1, contentPanel, Messages.getInstance().get("TTP_SCHEDULING_OPTION"));
				
				// With a scheduler service installed (any bit of 15) the tab edits the schedule
				// stored in the profile; otherwise it shows the operating system scheduler's
				// description with add or modify and delete buttons.
				if (isSchedulerInstalled( 15)) {
					
					contentPanel.setLayout( new BorderLayout());
					JPanel panel = new JPanel();
					FlowLayout layout = new FlowLayout();
					layout.setAlignment( FlowLayout.LEFT);
					layout.setHgap( 1);
					panel.setLayout( layout);
					
					// The entry order is an index contract: saveProfile maps index 0 to scheduling
					// type 1, 1 to type 2 and 2 to type 3, and updateScheduleControls selects
					// indexes from the stored type.
					String [] scheduleTypes = new String [] {Messages.getInstance().get("LBL_SCHED_TYPE_DAILY"), 
							Messages.getInstance().get("LBL_SCHED_TYPE_INTERVAL"),
							Messages.getInstance().get("LBL_SCHED_TYPE_DISABLED")
							};
					JLabel label = new JLabel( "<html><b>" + Messages.getInstance().get("MENU_OPTIONS") + ":</b></html>");
					scheduleTypeCombo = new JComboBox<String>( scheduleTypes);
					lastRunLabel = new JLabel( "Unknown");
					nextRunLabel = new JLabel( "Unknown");
					
					panel.add( label);
					panel.add( scheduleTypeCombo);
					panel.add( new JLabel( "<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().get("LBL_LAST_RAN") + ": </b></html>"));
					panel.add( lastRunLabel);
					panel.add( new JLabel( "<html><b>&nbsp;&nbsp;&nbsp;" + Messages.getInstance().get("LBL_NEXT_RUN") + ": </b></html>"));
					panel.add( nextRunLabel);
					
					// One card per schedule type, switched by the combo
					JPanel detailsPanel = new JPanel();
					// One card per schedule type, registered under the same localized labels as
					// the combo entries; ScheduleTypeListener receives the layout and panel so it
					// can switch cards.
					CardLayout cardLayout = new CardLayout();
					detailsPanel.setLayout( cardLayout);
					scheduleTypeCombo.addActionListener( new ScheduleTypeListener( this, cardLayout, detailsPanel));
	
					JPanel dailyDetailsPanel = new JPanel();
					new SchedulerPanelFactory();
					final Dimension panelSize = new Dimension( 350, 250);
					checkSunday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_SUNDAY"));
					checkMonday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_MONDAY"));
					checkTuesday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_TUESDAY"));
					checkWednesday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_WEDNESDAY"));
					checkThursday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_THURSDAY"));
					checkFriday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_FRIDAY"));
					checkSaturday = new JCheckBox( Messages.getInstance().get("LBL_WEEKDAY_SATURDAY"));
	
					dailyDetailsPanel = SchedulerPanelFactory.createSchedulePanel(checkSunday, checkMonday, checkTuesday, checkWednesday, 
							checkThursday, checkFriday, checkSaturday, hourCombo, minuteCombo, 
							panelSize, false);
					// Any change of a day box or of the hour or minute combo notifies
					// ScheduleChangeListener.
					ScheduleChangeListener listener = new ScheduleChangeListener( this);
					checkSunday.addActionListener( listener);
					checkMonday.addActionListener( listener);
					checkTuesday.addActionListener( listener);
					checkWednesday.addActionListener( listener);
					checkThursday.addActionListener( listener);
					checkFriday.addActionListener( listener);
					checkSaturday.addActionListener( listener);
					hourCombo.addActionListener( listener);
					minuteCombo.addActionListener( listener);
					
					JPanel intervalPanel = new JPanel();
					intervalPanel.setLayout( null);
					JLabel explanatoryLabel = new JLabel( "<html><b>" + Messages.getInstance().get("TTL_SCHEDULING_INTERVAL") + "</b></html>", SwingConstants.LEFT);
					explanatoryLabel.setSize( explanatoryLabel.getPreferredSize());
					explanatoryLabel.setLocation( 50, 10);
					intervalPanel.add( explanatoryLabel);
					
					JLabel lblSpecifyInterval = new JLabel( Messages.getInstance().get("LBL_SPECIFY_INTERVAL"));
					lblSpecifyInterval.setBounds(50, 20, 280, 90);
					JLabel label3 = new JLabel( Messages.getInstance().get("LBL_RUNS_EVERY") + " ");
					label3.setSize( label3.getPreferredSize());
					label3.setLocation( 50, 80);
					intervalField = new JTextField();
					intervalField.setSize( intervalField.getPreferredSize());
					// setBounds replaces the preferred size set just before: the field is 40 x 20
					// at x 170, between the runs-every label and the minutes label.
					intervalField.setBounds(170, 80, 40, 20);
					intervalField.addKeyListener( this);
					JLabel label5 = new JLabel( " minutes ");
					label5.setSize( label5.getPreferredSize());
					label5.setLocation( 210, 80);
					intervalPanel.add( lblSpecifyInterval);
					intervalPanel.add( label3);
					intervalPanel.add( intervalField);
					intervalPanel.add( label5);
					
					JPanel disabledPanel = new JPanel();
					disabledPanel.add( new JLabel( "<html><b><h2>" + Messages.getInstance().get("TTL_SCHEDULING_DISABLED") + "</h2></b></html>"));
					
					detailsPanel.add( dailyDetailsPanel, Messages.getInstance().get("LBL_SCHED_TYPE_DAILY"));
					detailsPanel.add( intervalPanel, Messages.getInstance().get("LBL_SCHED_TYPE_INTERVAL"));
					detailsPanel.add( disabledPanel, Messages.getInstance().get("LBL_SCHED_TYPE_DISABLED"));
					
					contentPanel.add( panel, BorderLayout.NORTH);
					contentPanel.add( detailsPanel, BorderLayout.CENTER);
				} else {
					// Description mode: a read-only text area shows the scheduler's description
					// and the buttons add, modify or delete the task through their listeners.
					contentPanel.setLayout( new BorderLayout());
					descriptionArea = new JTextArea(); 
					scheduleButton = new JButton( addScheduleButtonText);
					deleteScheduleButton = new JButton( deleteScheduleLabel);
	
					JPanel tempButtonsPanel = new JPanel();
					GridLayout gridLayout = new GridLayout( 0, 1); 
					gridLayout.setVgap( 5);
					tempButtonsPanel.setLayout( gridLayout); 
					tempButtonsPanel.add( scheduleButton);
					tempButtonsPanel.add( deleteScheduleButton);
					tempButtonsPanel.add( new JLabel( " "));
					tempButtonsPanel.add( new JLabel( " "));
					
					setButtonIcon( scheduleButton, "images/modifySchedule.gif");
					setButtonIcon( deleteScheduleButton, "images/deleteSchedule.gif");
					deleteScheduleButton.setToolTipText( Messages.getInstance().get("TTP_BTN_DELETE_TASK"));
					
					descriptionArea.setFont( new Font( "Courier New", Font.PLAIN, 11));
					descriptionArea.setWrapStyleWord( true);
					descriptionArea.setLineWrap( true);
					descriptionArea.setEditable( false);
	
					JPanel temp = new JPanel();
					temp.setBorder( emptyBorder);
					temp.setLayout( new BorderLayout());
					temp.add( descriptionArea, BorderLayout.CENTER);
					
					scheduleButton.addActionListener( new AddButtonListener( this));
					deleteScheduleButton.addActionListener( new DeleteScheduleListener(this));
					scheduleButton.setPreferredSize( new Dimension( 100, 10));
					deleteScheduleButton.setPreferredSize( new Dimension( 100, 10));
					contentPanel.add( temp, BorderLayout.CENTER);
					contentPanel.add( tempButtonsPanel, BorderLayout.EAST);
				}					
			}
	
			// ******** ADVANCED  ******** 
			if (Branding.getInstance().showAdvancedOptions()){
				tabbedPane.addTab( Messages.getInstance().get("TAB_ADVANCED"), icon2, advancedTabPanel, Messages.getInstance().get("TTP_TAB_ADVANCED"));
			}
			
			// ******** ENCRYPTION  ******** 
			if (Branding.getInstance().showEncryptionOptions()){
				tabbedPane.addTab( Messages.getInstance().get("TAB_ENCRYPTION"), icon3, encryptionTabPanel, Messages.getInstance().get("TTP_TAB_ENCRYPTION"));
			}
		}

		// Add the checkboxes to advanced tab
		advancedTabPanel.setLayout( new GridLayout( 6, 0));
		encryptionTabPanel.setLayout( null);
		
		encryptCheckBox = new JCheckBox( Messages.getInstance().get("CHK_ENCRYPTION"));
		// A user tick on the encryption box asks whether to open the help page, enables the
		// password fields and marks the profile unsaved.
		encryptCheckBox.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent e) {
				updateEncryptionControls( true);
				applyButton.setEnabled( true);
			}
		});
		
		sendEmailBox = new JCheckBox( Messages.getInstance().get("CHK_SEND_EMAIL"));
		compressDataBox = new JCheckBox( Messages.getInstance().get("CHK_COMPRESS_DATA"));
		deleteFromServerBox = new JCheckBox( Messages.getInstance().get("CHK_DELETE_FILES"));
		emailAddressField = new JTextField( "");
		versioningBox = new JCheckBox( Messages.getInstance().get("CHK_VERSIONING"));
		twoWaySyncBox = new JCheckBox( Messages.getInstance().get("CHK_TWO_WAY_SYNC"));
		useVssBox = new JCheckBox( Messages.getInstance().get("CHK_USE_VSS"));

		// Backup direction combo
		Vector<String> directions = new Vector<String>( 3);
		// The index order matters: saveProfile stores the selected index as the profile direction,
		// applyProfileToControls selects op.getDirection(), and updateModeLabels treats index 0 as
		// a plain backup; index 1 also ticks twoWaySyncBox.
		directions.add( Messages.getInstance().get("LBL_DIRECTION_C2S"));
		directions.add( Messages.getInstance().get("CHK_TWO_WAY_SYNC"));
		directions.add( Messages.getInstance().get("LBL_DIRECTION_S2C"));
		backupDirectionCombo = new JComboBox<String>( directions);
		
		// VSS can only be ticked on Windows.
		useVssBox.setEnabled( OsUtils.isWindows());
		
		JLabel lblWhatIsVersioning = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVersioning.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsVersioning.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( Branding.getInstance().getHelpUrl() + "SyncrifyVersioning.htm");
			}
		});
		lblWhatIsVersioning.setForeground( Color.blue);
		lblWhatIsVersioning.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVersioning.setLocation( 140, 10);
		lblWhatIsVersioning.setSize( 130, 20);
		
		JLabel lblWhatDirection = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatDirection.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatDirection.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( Branding.getInstance().getHelpUrl() + "SyncrifyDirection.htm");
			}
		});
		lblWhatDirection.setForeground( Color.blue);
		lblWhatDirection.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatDirection.setLocation( 140, 10);
		lblWhatDirection.setSize( 130, 20);
		
		JLabel lblWhatIsVSS = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsVSS.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsVSS.addMouseListener( new MouseAdapter() {
			@Override
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( Branding.getInstance().getHelpUrl() + "SyncrifyVSS.htm");
			}
		});
		lblWhatIsVSS.setForeground( Color.blue);
		lblWhatIsVSS.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsVSS.setLocation( 140, 10);
		lblWhatIsVSS.setSize( 130, 20);

		emailAddressField.setToolTipText( Messages.getInstance().get("TTP_EMAIL_RECIPIENTS"));
		sendEmailBox.setToolTipText( Messages.getInstance().get("TTP_CHK_SEND_EMAIL"));
		compressDataBox.setToolTipText( Messages.getInstance().get("TTP_CHK_COMPRESS_DATA"));
		deleteFromServerBox.setToolTipText( Messages.getInstance().get("TTP_CHK_DELETE_OLD_FILE"));
		versioningBox.setToolTipText( Messages.getInstance().get("TTP_CHK_ENABLE_VERSIONING"));
		twoWaySyncBox.setToolTipText( Messages.getInstance().get("TTP_CHK_TWO_WAY_SYNC"));
		useVssBox.setToolTipText( Messages.getInstance().get("TTP_CHK_USE_VSS"));		
		useVssBox.addActionListener( new ActionListener() {
			public final void actionPerformed( ActionEvent e) { onVssToggled();}
		});
		sendEmailBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) { applyButton.setEnabled( true); emailAddressField.setEditable( sendEmailBox.isSelected());} });
		compressDataBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) {applyButton.setEnabled( true);}});
		deleteFromServerBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent e) { applyButton.setEnabled( true); } });
		versioningBox.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) { applyButton.setEnabled( true);}});
		twoWaySyncBox.addActionListener( new ActionListener() { 
			public final void actionPerformed( ActionEvent arg0) {
				// Ticking two-way sync unticks deleting from the server.
				if( twoWaySyncBox.isSelected()) {
					deleteFromServerBox.setSelected( false);
				}
				applyButton.setEnabled( true);
			}
		});

		backupDirectionCombo.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) {
			// loadProfile and applyProfileToControls set suppressDirectionEvents around their own
			// selections so loading a profile does not mark it unsaved.
			if( suppressDirectionEvents) return;
			updateModeLabels();
			applyButton.setEnabled( true);
		}});

		emailAddressField.addKeyListener( new KeyAdapter() { public final void keyTyped( KeyEvent arg0) { applyButton.setEnabled( true);}});
		
		JPanel directionHolder = new JPanel();
		FlowLayout fl;
		(fl = new FlowLayout()).setAlignment( FlowLayout.LEFT);
		directionHolder.setLayout( fl);
		directionHolder.add( new JLabel( Messages.getInstance().get("LBL_DIRECTION")));
		directionHolder.add( backupDirectionCombo);
		
		JButton moreOptionsButton = new JButton( Messages.getInstance().get("BTN_MORE"));
		setButtonIcon( moreOptionsButton, "images/additionalOptions.gif");
		JPanel lastRow = new JPanel();
		lastRow.setLayout( new BorderLayout());
		lastRow.add( lblWhatIsVSS, BorderLayout.WEST);
		lastRow.add( moreOptionsButton, BorderLayout.EAST);
		moreOptionsButton.addActionListener( new ActionListener() { public final void actionPerformed( ActionEvent arg0) { showOptions(SyncrifyClient.this);}});
		
		advancedTabPanel.add( directionHolder);
		advancedTabPanel.add( lblWhatDirection);
		advancedTabPanel.add( deleteFromServerBox);
		advancedTabPanel.add( new JLabel( "   "));
		advancedTabPanel.add( sendEmailBox);
		
		advancedTabPanel.add( emailAddressField);
		advancedTabPanel.add( compressDataBox);
		advancedTabPanel.add( new JLabel( "   "));
		advancedTabPanel.add( versioningBox);
		advancedTabPanel.add( lblWhatIsVersioning);
		advancedTabPanel.add( useVssBox);
		advancedTabPanel.add( lastRow);
		
		
		// Add encryption fields 
		encPasswordLabel = new JLabel( Messages.getInstance().get("LBL_ENC_PASSWORD") + ":");
		retypePasswordLabel = new JLabel( Messages.getInstance().get("LBL_RETYPE_ENC_PASSWORD") + ":");
		encPasswordField = new JPasswordField();
		confirmPasswordField = new JPasswordField();
		JLabel lblWhatIsThis = new JLabel( "<html><u><b>" + Messages.getInstance().get("LBL_WHAT_IS_THIS") + "</b></u></html>");
		lblWhatIsThis.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR));
		lblWhatIsThis.addMouseListener( new MouseAdapter() {
			public final void mouseClicked( MouseEvent arg0) {
				openUrl( Branding.getInstance().getHelpUrl() + "SyncrifyEncryption.htm");
			}
		});
		lblWhatIsThis.setForeground( Color.blue);
		lblWhatIsThis.setToolTipText( Messages.getInstance().get("TTP_LBL_CLICK_FOR_MORE_INFO"));
		lblWhatIsThis.setLocation( 180, 10);
		lblWhatIsThis.setSize( 130, 20);
		
		encryptCheckBox.setLocation( 10, 10);
		encryptCheckBox.setSize( 170, 20);
		encPasswordLabel.setLocation( 15, 35);
		encPasswordLabel.setSize( 200, 20);
		encPasswordField.setLocation( 80, 35);
		encPasswordField.setSize( 200, 20);
		retypePasswordLabel.setLocation( 15, 60);
		retypePasswordLabel.setSize( 200, 20);
		confirmPasswordField.setLocation( 80, 60);
		confirmPasswordField.setSize( 200, 20);
		
		// The window itself is the key listener for the password fields; its
		// keyPressed/keyReleased/keyTyped handle password input.
		encPasswordField.addKeyListener( this);
		confirmPasswordField.addKeyListener( this);
		
		encPasswordField.setToolTipText( Messages.getInstance().get("TTP_TXT_ENC_PASSWORD"));
		confirmPasswordField.setToolTipText( Messages.getInstance().get("TTP_TXT_RETYPE_ENC_PASSWORD"));
		
		encryptionTabPanel.add( encryptCheckBox);
		encryptionTabPanel.add( encPasswordLabel);
		encryptionTabPanel.add( encPasswordField);
		encryptionTabPanel.add( retypePasswordLabel);
		encryptionTabPanel.add( confirmPasswordField);
		encryptionTabPanel.add( lblWhatIsThis);
		
		// Brings the password fields in line with the unticked box without showing the help
		// question.
		updateEncryptionControls( false);
		
		return tabbedPane;
	} // createTabbedPane - end
	
	//Backup stats
	private StatusLabelPanel statusDisplay = new StatusLabelPanel();
	
	/**
	 * The tree shows treeModel; files dropped on it reach onFileDropped, and its expansion and
	 * mouse events are handled by this window and TreeMouseListener.
	 */
	FileDropTree fileTree;

	//1 = profile exists on the server, 2 = it does not, anything else = not checked yet
	int profileOnServerState;
	//Filtering
	String globalFilter;	
	
	//Handling multiple servers
	int currentServerIndex;
	
	/**
	 * Set when the background server probe of selectAvailableServer ends; startBackup waits up to
	 * 15 seconds for it when several servers are configured.
	 */
	private boolean serverSelected;
	private boolean fileListFetched;
	
	/**
	 * RWP data of the loaded profile; buildFileFilter adds an exclusion for its name to every
	 * folder filter.
	 */
	private RwpHolder rwpData;
	
    /**
     * Joins with '|' an exclusion for the RWP name ('^' + name), the selected folder's selection
     * filter and the global filter, then compiles the result with FilterBuilder in mode 3. For
     * example name x, filter *.doc and global *.tmp give ^x|*.doc|*.tmp. Any exception, such as
     * selectedFolderIndex being -1, is logged and the method returns null, so the tree is filled
     * unfiltered.
     */
    private FileNameFilter buildFileFilter() {
		FileNameFilter filter = null;
		
		try {
			BackupJob selectedFolder = includedFileHolders.get(selectedFolderIndex);
			
			String selFilter = selectedFolder.getSelectionFilter();
			
			// The RWP exclusion goes first and is joined to an existing filter with '|'.
			if (rwpData != null && rwpData.name != null && rwpData.name.length() > 0) {
				String exclusion = "^" + rwpData.name;
				
				if (selFilter == null || selFilter.trim().length() == 0) {
					selFilter = exclusion;
				} else {
					selFilter = exclusion + "|" + selFilter;
				}
			}
			
			// An empty folder filter is replaced by the global filter; otherwise the global filter
			// is appended after '|'.
			if (selFilter.trim().length() == 0) {
				selFilter = globalFilter;
			} else {
				selFilter +=  "|" + globalFilter;
			}						
			
			
			if (selFilter.trim().length() == 0) {
				filter = null;
			} else {

				FilterBuilder ff = new FilterBuilder();
				filter = ff.buildFilter(selFilter, 3);
			}
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, this, e.getMessage(), e);
		}

		return filter;
    }
    

	/**
	 * This method is called to start filling in the file tree for objects that reside within
	 * a source folder
	 * @param parent
	 * @param folderToBackup
	 * @param filter Filter used to include which files to backup within the given folder
	 */
	private void populateTree(final FileTreeNode parent, final File folderToBackup, final FileNameFilter filter) {
	
				
		File[] subFolders;
		
		// listFiles returns null for a folder that is missing or cannot be read.
		if (filter == null) {
			Logger.log(Logger.DEBUG, "DebugFileList", "No filter is used when filling tree");
			subFolders = folderToBackup.listFiles();
		} else {
			Logger.log(Logger.DEBUG, "DebugFileList", "Filter is used: " +filter.toString());
			subFolders = folderToBackup.listFiles(filter);
		}
	  
		// Status 3 is the server-only state set by refreshFileStatus; such a folder has no local
		// listing, so only the server's list is fetched to fill it.
		if (subFolders == null && parent.getStatus() == 3) {
			Logger.log(Logger.DEBUG, "DebugFileList", "No subfolders found for " + folderToBackup);
			
			List<FileTreeNode> newlyAddedNodes = new ArrayList<FileTreeNode>();
			
			refreshFileStatus(parent, folderToBackup, newlyAddedNodes);
			return; // No sub folders found for the given folder.
		} else if (subFolders == null) 
			return;
		
		//Create all folder first, then spawn a separate thread to process files and update the  tree
		List<FileTreeNode> newAddedFolderNodes = new ArrayList<FileTreeNode>();
		// First pass adds folder nodes only, because createFileNode with addFolders true returns
		// null for files.
		for (int i = 0; i < subFolders.length; i++) {
			final FileTreeNode aNewFolderNode = createFileNode(parent, subFolders[i], true, filter != null);
			if (aNewFolderNode != null) {
				newAddedFolderNodes.add(aNewFolderNode);
			}
		}
		
		final File finalFolderToBackup = folderToBackup;
		final List<FileTreeNode> finalNewAddedFolderNodes = newAddedFolderNodes;
		// On Windows with the service installed, folder read permissions are checked on a separate
		// thread so the listing is not held up; inspectFolderNodes marks unreadable folders with
		// flag 1.
		if (OsUtils.isWindows()) {
			if (isSchedulerInstalled(1)) {
				Runnable vssStateLoader = new Runnable() {
					public void run() {
						inspectFolderNodes(SyncrifyClient.this, finalFolderToBackup, finalNewAddedFolderNodes);
					}
				};

				new Thread(vssStateLoader).start();
			}
		}
			
		List<FileTreeNode> newlyAddedNodes = new ArrayList<FileTreeNode>(100);
		// Second pass adds the files; names FileNameUtil ignores are skipped here, while the
		// folder pass adds every folder.
		for (int i = 0; i < subFolders.length; i++) {
			final File subFolder = subFolders[i];

			if (FileNameUtil.isIgnoredFile(subFolder.getName())) {
				continue;
			}
			
			final FileTreeNode candidate = createFileNode(parent, subFolders[i], false, false);
			if (candidate == null) continue;

			Logger.log(Logger.DEBUG, "DebugFileList", "Adding: " + candidate);
			newlyAddedNodes.add(candidate);
		}
		
		final List<FileTreeNode> finalNewlyAddedNodes = newlyAddedNodes;
		// The server status of the new file nodes is fetched on a background thread;
		// refreshFileStatus reloads or repaints the tree when statuses change.
		Runnable onFileListFetch = new Runnable() {
			public void run() {
				try {
					refreshFileStatus(parent, finalFolderToBackup, finalNewlyAddedNodes);
				} catch (Throwable e) {
					Logger.log(Logger.ERROR, this, e.getMessage(), e);					
				}
			}
		};
		
		Thread th = new Thread(onFileListFetch);
		th.start();
	}
	
	@Override
	public void decrementThreadCount() { // Does not need implementation
	}

	/**
	 * Removes the selected top-level entry from the profile, optionally deleting its data on the
	 * server first, and then drops its node from the tree.
	 */
	protected final void deleteSelectedFolder() {
		TreePath path = fileTree.getSelectionPath();
		FileTreeNode selectedNode = getSelectedTreeNode();
		
		if (path == null) {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_SELECT_A_FILE2DEL"));
			return;
        }
		   
		// A path of length 1 is the root alone. The entry is looked up by path component 1, the
		// root's child that holds the top-level path or plugin.
		if (path.getPath().length <= 1) {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_INVALID_FILE_SELECTED"));
			return;
		}
		String selectedFolderName = path.getPathComponent(1).toString();
		ConfirmDialog deleteDialog = new ConfirmDialog(this, Messages.getInstance().getString("PROMPT_DELETE_FROM_SERVER"));
		
		// showAndGetResult: 0 cancels; 2 also deletes the entry's data on the server before it is
		// removed locally; any other value removes it locally only.
		int deleteFilesFromServer = deleteDialog.showAndGetResult();
		if (deleteFilesFromServer == 0) {
			return;
		}
			
		int removedIndex = -1;
		
		// Kinds 0 and 1 are file and folder entries matched case-insensitively by local path; kind
		// 2 entries are plugins matched by sub path.
		if (selectedNode != null && (selectedNode.getKind() == 1 || selectedNode.getKind() == 0)) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				if (includedFileHolders.get(i).getPath().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						FileUtils.setWaitCursor(this, true);
						deleteFolderFromServer(includedFileHolders.get(i));
						FileUtils.setWaitCursor(this, false);
					}
					includedFileHolders.remove(i);
					removedIndex = i;
					break;
				}
			}					
		} else if (selectedNode != null && selectedNode.getKind() == 2) {
			for (int i = 0; i < plugins.size(); i++) {
				if (plugins.get(i).getSubPath().equalsIgnoreCase(selectedFolderName)) {
					if (deleteFilesFromServer == 2) {
						BackupJob tempHolder = ((RestorePlugin) selectedNode.getUserObject()).buildHolder();
						if (tempHolder != null) { 
							FileUtils.setWaitCursor(this, true);
							deleteFolderFromServer(tempHolder);
							FileUtils.setWaitCursor(this, false);
						}
					}
					
					plugins.remove(i);						
					removedIndex = i;
					break;
				}
			}					
		}

		// Only an actual removal changes the tree and marks the profile unsaved.
		if (removedIndex >= 0) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot(); 
			root.remove(selectedNode);					
			treeModel.reload();
			applyButton.setEnabled(true);
		}


	}

	/**
	 * Uses the preferred server and the login fields; the profile name comes from the name field,
	 * not from the combo.
	 */
	private void deleteFolderFromServer(BackupJob includedFileHolder) {
		FileListFetcher client = new FileListFetcher();
		client.deleteRemoteFiles(includedFileHolder, getServerUrl(true), emailField.getText().trim(), new String(passwordField.getPassword()), profileNameField.getText());
	}
	
	/**
	 * One switch for both directions. idleing false disables editing and both buttons, then
	 * re-enables only the button of the running job and relabels it as abort; idleing true
	 * restores the labels, the backup ones through updateModeLabels. Runs on the event dispatch
	 * thread, directly or queued.
	 */
	private void setIdleState(final boolean idleing, final boolean backup) {
		final JFrame me = this;
		Runnable setState = new Runnable() {
			public void run() {
				fileTree.setEditable(idleing);
				descriptionField.setEnabled(idleing);
				emailField.setEnabled(idleing);
				passwordField.setEnabled(idleing);
				restoreButton.setEnabled(idleing);
				backupButton.setEnabled(idleing);
	
				// backup selects which button is relabelled: backupButton for a backup,
				// restoreButton for a restore.
				if (backup && !idleing) {
					backupButton.setText(abortButtonText);
					backupButton.setToolTipText(abortTooltip);
					backupButton.setEnabled(true);
				} else if (backup && idleing) {
					updateModeLabels();
					backupButton.setEnabled(true);
				} else if (!backup && !idleing) {
					restoreButton.setText(abortButtonText);
					restoreButton.setEnabled(true);
				} else if (!backup && idleing) {
					restoreButton.setText(restoreButtonText);
					restoreButton.setEnabled(true);
				}
	
				// The progress bar is visible only while busy and always restarts at 0 with an
				// empty label.
				progressBar.setVisible(!idleing);
				progressBar.setValue(0);
				progressLabel.setText(" ");
	
				FileUtils.setWaitCursor(me, !idleing);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			setState.run();
		}else  {
			SwingUtilities.invokeLater(setState);
		}
	}				
	
	@Override
	public void displayError(final String message) {
		// May be called from worker threads; the error dialog is always shown on the event
		// dispatch thread.
		final JFrame me = this;
		Runnable errDisplayer = new Runnable() {
			public void run() {
				FileUtils.showError(me, message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			errDisplayer.run();
		}else  {
			SwingUtilities.invokeLater(errDisplayer);
		}
	}
	
	@Override
	public void displayInfoMessage(final String message) {
		// Same thread handling as displayError, with an information dialog.
		final JFrame me = this;
		Runnable infoDisplayer = new Runnable() {
			public void run() {
				FileUtils.showMessage(me, message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			infoDisplayer.run();
		}else  {
			SwingUtilities.invokeLater(infoDisplayer);
		}
	}
	
	@Override
	public void displayStatus(final String message) {		
		ClientStatus.getInstance().setStatus(message);
		
		// The status is stored in ClientStatus first, so the abort check sees the latest
		// state before the display is queued.
		if (ClientStatus.getInstance().isAbort()) {
			showCancelling();
		}
		
		Runnable displayRunner = new Runnable() {
			public void run() {
				statusDisplay.setMainText(message);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			displayRunner.run();
		}else  {
			SwingUtilities.invokeLater(displayRunner);
		}
	}
	
	/**
	 * Caches the server's answer: 1 exists, 2 does not, any other value asks the server. An answer
	 * other than 1 or 0, such as a connection error, stores 0, so the next call asks again.
	 */
	protected final boolean profileExistsOnServer() {
		if (profileOnServerState == 2) return false; //Skip check, we already did it. Earlier it was found non existent on server
		
		if (profileOnServerState == 1) return true;   //Skip check, we already did it. Earlier it was found existent on server
		
		Logger.log(Logger.DEBUG, "SyncrifyClient", "Checking the existing of a profile on the server.");
		
		boolean flag = false;
		
		String profileName = getSelectedProfile();
		
		ServerClient remoteClient = new ServerClient();
		int answer = remoteClient.profileExistsOnServer(profileName, getServerUrl(true), emailField.getText().trim(), new String(passwordField.getPassword()));
		// ServerClient.profileExistsOnServer answers 1 for found and 0 for not found; any other
		// answer is treated as unknown.
		if (answer == 1) {
			profileOnServerState = 1;
			flag = true;
		} else if (answer == 0) { // Does not exist on the server.
			profileOnServerState = 2;
			flag = false;
		} else {
			profileOnServerState = 0;
			flag = false;
		}
		return flag;
	}
	
	protected final void updateEncryptionControls(boolean askQuestion) {
		// askQuestion is true only for a user's click on the box, so loading a profile never shows
		// the help question.
		if (encryptCheckBox.isSelected() && askQuestion) {
			String question = Messages.getInstance().getString("PROMPT_ENC_QUESTION");
			if (askYesNo(question)) {
				openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyEncryption.htm");
			}
		}
		
		encPasswordLabel.setEnabled(encryptCheckBox.isSelected());
		retypePasswordLabel.setEnabled(encryptCheckBox.isSelected());
		encPasswordField.setEnabled(encryptCheckBox.isSelected());
		confirmPasswordField.setEnabled(encryptCheckBox.isSelected());
	}
	
	//Returns false and offers the help page when no profile has been loaded into the tree yet
	private boolean ensureProfileLoaded() {
		if (treeModel.getRoot() == null) {
			String message = Messages.getInstance().getString("PROMPT_HELP_4_CLIENT");
			if (askYesNo(message)) {
				openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyClient.htm#ClientScreenShot");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Created once per window; later loads only rename it through setUserObject, so the root label
	 * is built from the profile selected at first use until loadProfile renames it.
	 */
	private void initRootNode() {
		if (rootNode == null) {
			String selectedProfile = Messages.getInstance().getString("LBL_PROFILE") + " - " + getSelectedProfile();
			rootNode = new DefaultMutableTreeNode(selectedProfile);
			treeModel.setRoot(rootNode);
		}
	}
	
	private void expandToPath(TreePath path) {
		if (path == null) return;
		
		//Always returns here; the expansion below is currently disabled
		if (System.currentTimeMillis() > 0L) return;
		
		TreePath original = path;
		List<TreePath> pathList = new ArrayList<TreePath>();
		pathList.add(path);
		
		int i = 0;
		TreePath papa;
		for (; i < 50000 && (papa = path.getParentPath()) != null; path = papa, i++) {
			pathList.add(papa);
		}
		
		for (int j = pathList.size() - 1; j >= 0; j--) {
			TreePath onePath = pathList.get(j);
			fileTree.setSelectionPath(onePath);
			onTreeSelectionChanged(onePath);
		}
		
		fileTree.setExpandsSelectedPaths(true);
		fileTree.scrollPathToVisible(original);
	}

	/**
	 * Opens the selected entry with the desktop's default application.
	 */
	protected final void openSelectedFile () {
		TreePath path = fileTree.getSelectionPath();
		if (path == null) return;

		File f; 
		// treePathToFile gives null for the root alone or for a plugin without a folder.
		if ((f = treePathToFile(path)) == null) {
			//No selected file
			return;
		}		
    	
		try {
			Desktop.getDesktop().open(f);
		} catch (IOException eException) {
			FileUtils.showError(this, eException.getMessage());
		}
	}

	
	/**
	 * Fetches the server's file list for one folder and sets each node's status: 1 matching, 4
	 * different, 3 only on the server, 2 only on the client. Server-only entries become new nodes.
	 * The tree is reloaded when nodes were added and repainted when statuses changed.
	 */
	private void refreshFileStatus(FileTreeNode parent, File folderToBackup, List<FileTreeNode> newlyAddedNodes) {
		// Nothing is fetched while the profile is unknown to the server; profileExistsOnServer may
		// ask the server once and caches the answer.
		if (!profileExistsOnServer()) {
			Logger.log(Logger.DEBUG, "SyncrifyClient", "Skipping file fetch from server. Profile does not exist on the remote machine.");
			return;
		}
		
		// A plugin node (plugin level above 0) is addressed by its sub path and its files are
		// mapped into the plugin's folder; a plain folder uses the server path derived from its
		// top-level job.
		int level = parent.getPluginLevel();
		boolean isPlugin = level > 0;
		String relativePath;
		File pluginFolder = null;
		TreePath parentPath = new TreePath(parent.getPath());

		if (isPlugin) {
			RestorePlugin selectedPlugin = (RestorePlugin) parent.getUserObject();
			relativePath = selectedPlugin.getSubPath();
			pluginFolder = selectedPlugin.getFolder();
		} else {
			relativePath = getRelativeFolderPath(parentPath, folderToBackup);
		}

		Logger.log(Logger.DEBUG, "SyncrifyClient", "Wanted to fetch info for: " + folderToBackup);

		ClientProfile profile = new ClientProfile(profileNameField.getText());
		if (!profile.isValid()) {
			Logger.log(Logger.ERROR, "SyncrifyClient", "Selected profile is invalid");
			return;
		}
		
		int timeZoneOffset = profile.getTimeZoneOffset();
		// Tolerance for comparing modification times, 4000 ms unless syncrify.fileDateCompPadding
		// says otherwise: a client time 3 s off still matches, 5 s off does not.
		int fileDatePaddingInMilliseconds = Integer.parseInt( System.getProperty("syncrify.fileDateCompPadding", "4000"));
		
		boolean needToRedraw = false;
		boolean reloadNeeded = false;
		
		try {
			ServerClient remoteClient = new ServerClient();
			String fileLists = remoteClient.requestFileList(
												getServerUrl(true), 
												profileNameField.getText(),
												emailField.getText().trim(), 
												new String(passwordField.getPassword()), 
												new String(encPasswordField.getPassword()), 
												relativePath, 
												false,
												true);
			
			// A reply starting with ERROR: is a server-side failure; it is logged and every node
			// keeps its current status.
			if (fileLists != null && fileLists.startsWith("ERROR: ")) {
				Logger.log(Logger.ERROR, this, "Response returned from server while checking file status: " + fileLists);
				return;
			}
			// Recorded as soon as a usable reply arrives; the catch below clears it again on any
			// failure.
			fileListFetched = true;
			
			LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
			String s;
			//A line that cannot be read or parsed is logged and reading goes on with the next one.
			//The list ends at the first empty line.
			while (true) {
				try {
					// The inner loop stops at the end of the list or at the first empty line. An
					// IOException or SyncException restarts the outer loop, which then
					// reads on from the next line, so one bad record never drops the rest of the
					// list.
					while ((s = reader.readLine()) != null && s.length() != 0) {
						FileStatus rfi = new FileStatus(s);
						if (FileNameUtil.isIgnoredFile(rfi.getPath())) continue;
						Logger.log(Logger.DEBUG, "SyncrifyClient", "One file: " + rfi.getFileName() );

						FileTreeNode newNode = findNodeNamed(newlyAddedNodes, rfi.getFileName());

						// Path component 1 is the top-level entry; for plugins its text is
						// searched inside the remote name to cut that name down to a path under
						// the plugin folder.
						String topLevelFolderPath = parentPath.getPath()[1].toString();
						String remoteFileName = rfi.getFileName();
						Logger.log(Logger.DEBUG, "SyncrifyClient", "TLFP = " + topLevelFolderPath + " and RFN = " + remoteFileName);
						
						File test;

						if (isPlugin) {
							// pos > 0 needs the top-level text somewhere after the first
							// character; everything after it plus one separator goes under the
							// plugin folder. Example: remote /db/a.bak with top level db gives pos
							// 1 and a.bak. A name without it maps under SomeGarbageFolder, a path
							// that is not expected to exist locally.
							int pos = remoteFileName.indexOf(topLevelFolderPath);
							if (pos > 0) {
								//Remove the top level folder + file separator
								test = new File(pluginFolder,  remoteFileName.substring(pos + topLevelFolderPath.length() +1));
							} else {
								test = new File ("SomeGarbageFolder", remoteFileName);
							}
						} else {
							String localPath = ClientProfile.serverFilePath(includedFileHolders, topLevelFolderPath, remoteFileName);  
							test = new File(localPath);
						}
						
						
						// Both copies exist: the local time is shifted by the profile's time-zone
						// offset and compared within the padding. Equal size and close time give
						// status 1, otherwise 4. Example: local 10:00:03, server 10:00:00, offset
						// 0, padding 4000: a 3000 ms difference with equal size gives 1.
						if (test.exists() && newNode != null) {
							//If dates match and size (in bytes match then its OK too
							long ldmOnClient = test.lastModified() - timeZoneOffset;

							//Using a configurable padding to account for dates.
							boolean isDateSame = Math.abs(ldmOnClient - rfi.getLastModified()) < fileDatePaddingInMilliseconds;
							long clientSize = test.length();							
							
							if ( isDateSame && (clientSize == rfi.getSize())) {
								//This node is returning Synchronized status
								newNode.setStatus(1);
							} else {
								Logger.log(Logger.DEBUG, "SyncrifyClient", "File: " + test.getName() +  " did not match on " +  (isDateSame ? "size" : "time") + 
										". LMD on client: " + FileUtils.formatDateTime(ldmOnClient) + 
										". LMD on server: " + FileUtils.formatDateTime(rfi.getLastModified()) +
										"Size on client: " + test.length() + ", size on server: " + rfi.getSize());
								if (!needToRedraw) needToRedraw = true;							
								newNode.setStatus(4);
							}
							newNode.setDate(rfi.getLastModified());
							newNode.setSize(rfi.getSize());
							
						} else {
							// Size -1 marks a folder entry in the server list; one that exists
							// locally without a node of its own is skipped.
							if ( test.exists() && newNode == null && rfi.getSize() == -1) {
								//An intermediate folder that exists locally but has no node of its own
								continue;
							}
							
							//The file exists on the server only
							Logger.log(Logger.DEBUG, "SyncrifyClient", "Local file: " + test.getAbsolutePath() + " not found.");
							// Everything else is shown as a new server-only node with status 3; a
							// folder (size -1) goes through the non-existing-folder branch so it
							// can be expanded later.
							newNode = addTreeNode(parent, test, false, rfi.getSize() == -1);
							newNode.setStatus(3);
							reloadNeeded = true;
							if (!needToRedraw) needToRedraw = true;
							newNode.setDate(rfi.getLastModified());
							newNode.setSize(rfi.getSize());
						}
						
					} //End of parsing the file list from the server
				} catch (IOException ioEt) {
					Logger.log(Logger.ERROR, this, ioEt.getMessage());
					continue;
				} catch (SyncException rpEt) {
					Logger.log(Logger.ERROR, this, rpEt.getMessage());
					continue;
				}
				
				//Nodes without a status were not reported by the server
				for (int i = 0; i < newlyAddedNodes.size(); i++) {
					// Status 0 here means the node was created by populateTree and never matched a
					// server line, so it becomes 2, not on the server.
					if (newlyAddedNodes.get(i).getStatus() == 0) {
						newlyAddedNodes.get(i).setStatus(2);
						if (!needToRedraw) {
							needToRedraw = true;
						}
					}
				}
				break;
			}

		} catch (Throwable imEt) {
			// Any other failure clears fileListFetched and logs the server, profile and path;
			// nodes keep the statuses set before the failure.
			fileListFetched = false;
			String url = getServerUrl(true);
			String profileName = profileNameField.getText();
			String debugString = "Remote server: " + url + ", Profile: " + profileName + ", Path = " + relativePath;
			Logger.log(Logger.ERROR, this, "Wanted to fetch a list of file changes from the server but could not connect. " +
					debugString +
					". Error - " + imEt.getMessage());
		}

		// DefaultTreeModel.reload collapses the reloaded structure, so the parent path is expanded
		// again; status changes alone only need a repaint.
		if (reloadNeeded) {
			treeModel.reload();
			fileTree.expandPath(parentPath);
		}
		
		if (needToRedraw) {
			fileTree.repaint();
		}

		// Empties the caller's list so the same nodes are not matched again by a later call.
		newlyAddedNodes.clear();
	}
	
	
	/**
	 * Returns what downloadProfile returns for the selected profile on the preferred server:
	 * profile XML, a three-character status code, or null.
	 */
	private String fetchRemoteStatus() {
		String			url = getServerUrl(true);

		return downloadProfile(url, emailField.getText().trim(), new String(passwordField.getPassword()), getSelectedProfile(), false);
	}
	
	//Tries the configured servers on another thread and keeps the first one that answers
	private void selectAvailableServer(final boolean forceSelect) {
		// Without forceSelect, unsaved edits leave the current server choice alone.
		if (!forceSelect  && applyButton.isEnabled()) {
			return;
		}
		
		currentServerIndex = 0;		
		serverSelected = false;
		Runnable heartBeat = new Runnable() {
			public void run() {
				
				// Tries each URL of the comma-separated field in order. profileExistsOnServer
				// reads getServerUrl(true), which uses currentServerIndex, so the index is moved
				// to i before probing. Example: a,b with a down: i = 0 fails, i = 1 sets index 1
				// and succeeds. Blank entries are skipped; if none answers, the last index set
				// stays.
				Tokenizer urls = new Tokenizer(getServerUrl(false), ",");
				
				for (int i = 0; i < urls.size(); i++) {
					String anUrl = urls.get(i);
					if (anUrl.trim().length() == 0) continue;
					
					if (i > 0) {
						Logger.log(Logger.INFO, this, "Unable to connect to " + urls.get(i-1) + ". Trying " + anUrl);
						currentServerIndex = i;
					}
					
					if (profileExistsOnServer()) {
						currentServerIndex = i;
						if (i > 0) {
							Logger.log(Logger.INFO, this, "Using " + anUrl + " for server URL");				
						}
						
						break;
					}
				}
				
				// Set even when no server answered; startBackup only waits for the probe to
				// finish, not for it to succeed.
				serverSelected = true;
				
				displayStatus("");
			}
		};
		
		// The initializing text is cleared by the probe thread when it ends.
		displayStatus(Messages.getInstance().getString("STS_INITIALIZING"));
		new Thread(heartBeat).start();
		
	}


	public static final String INTERNAL_NAME = FileUtils.decode("DR@DKO^DQNL^NM");

	public static final String PID_FILE = System.getProperty("client.pid.file", "client.pid");

	public static String startupProfile;
	public static String startupServer;
	public static String startupUser;
	public static String startupPassword;
	private static String startupLanguage;
	public static String configFolder;
	private static String logFolder;
	public static String dataFolder;


	/**
	 * Login password; read into a new String on every server call.
	 */
	JPasswordField passwordField;

	private boolean vssEnabled;

	/**
	 * Script, thread, timeout and bandwidth values copied from the profile by
	 * applyProfileToControls.
	 */
	AdvancedOptions advancedOptions = new AdvancedOptions();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fileProcessed(String filePath, int actionType, long bytesTransferred) {
	}
	

	/**
	 * Handles a file or folder dropped on the tree or chosen by browsing. Dropping a drive root
	 * only warns and offers a help page; the root is still added. The new entry marks the profile
	 * unsaved.
	 */
	public final void onFileDropped(File droppedFile) {
		if (FileUtils.isRootDirectory(droppedFile)) {
			String message = Messages.getInstance().getMessage("PROMPT_WARN_ROOT_FOLDER");
			if (askYesNo(message)) 
				openUrl(Branding.getInstance().getHelpUrl() + "SyncrifyRootFolder.htm");
		}
		// Only dropped files are checked for name clashes, and only against top-level jobs with an
		// empty selection filter; a clash shows a message and nothing is added.
		if (droppedFile.isFile()) {
			for (int i = 0; i < includedFileHolders.size(); i++) {
				File droppedTopFolder;
				if (includedFileHolders.get(i).getSelectionFilter().length() == 0) {
					droppedTopFolder = new File(includedFileHolders.get(i).getPath());
					if (droppedTopFolder.getName().equals(droppedFile.getName())) {
						String message = Messages.getInstance().getMessage("PROMPT_TLF_EXISTS", droppedFile.getName());
						FileUtils.showMessage(this, message);
						return;
					}
				}
			}
		}
		
		addDroppedItem(droppedFile, null);
		treeModel.reload();
		fileTree.repaint();
		applyButton.setEnabled(true);
	}

	private RwpHolder cacheMetadataPlaceholderGuard;

	/**
	 * Attaches the selected profile to the screen controls. The controls are populated with settings obtained from profile. 
	 */

	private void loadProfile(boolean includeMissingFolders, boolean restorePath, boolean forcedQuotaFetch) {

		// Loads the profile selected in the combo into the controls, the three lists and the tree,
		// then probes the servers. A profile without a stored file gets default and branding
		// values instead.
		String loadProfileName = this.getSelectedProfile();
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		
		// Captured before the tree is emptied, so restorePath can select it again afterwards.
		TreePath previouslySelectedPath = this.fileTree.getSelectionPath();

		if (root != null) {
			root.removeAllChildren();
			treeModel.reload();
		}

		ClientProfile op = new ClientProfile(loadProfileName);

		// A profile not stored yet gets default control values, overridden by the branding
		// properties (server.url, send.email.report and others) when present; all three lists are
		// emptied so nothing of the previous profile remains. No tree entries and no server probe
		// follow.
		if (! op.isValid()) {
			Logger.log(Logger.DEBUG, "SyncrifyClient", "Unable to locate profile " + loadProfileName + 
					". Won't fill controls.");

			this.sendEmailBox.setSelected(true);
			this.compressDataBox.setSelected(true);
			this.deleteFromServerBox.setSelected(true);
			this.versioningBox.setSelected(false);
			this.suppressDirectionEvents = true;
			this.backupDirectionCombo.setSelectedIndex(0);
			this.updateModeLabels();
			this.suppressDirectionEvents = false;
			this.twoWaySyncBox.setSelected(false);
			this.useVssBox.setSelected(false);
			this.destinationField.setText("http://");
			this.emailField.setText("");	
			this.passwordField.setText("");
			this.profileNameField.setText("");
			this.encPasswordField.setText("");
			this.confirmPasswordField.setText("");
			this.encryptCheckBox.setSelected(false);

			this.excludedFileHolders.clear();
			this.includedFileHolders.clear();
			this.plugins.clear();

			if (Branding.getInstance().getProperties() != null) {
				this.destinationField.setText(Branding.getInstance().getProperties().getProperty("server.url", this.destinationField.getText()));
				this.sendEmailBox.setSelected(Branding.getInstance().getProperties().getProperty("send.email.report", "true").equalsIgnoreCase("true"));
				this.compressDataBox.setSelected(Branding.getInstance().getProperties().getProperty("compress.data", "true").equalsIgnoreCase("true"));
				this.deleteFromServerBox.setSelected(Branding.getInstance().getProperties().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true"));
				this.versioningBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.versioning", "false").equalsIgnoreCase("true"));
				this.twoWaySyncBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.twoway.sync", "false").equalsIgnoreCase("true"));
				this.emailAddressField.setText(Branding.getInstance().getProperties().getProperty("send.email.report.recipient", this.emailAddressField.getText()));
				this.useVssBox.setSelected(Branding.getInstance().getProperties().getProperty("enable.vss", "false").equalsIgnoreCase("true"));
				this.suppressDirectionEvents = true;
				this.backupDirectionCombo.setSelectedIndex(Integer.parseInt(Branding.getInstance().getProperties().getProperty("backup.direction", 
						"0")));
				this.updateModeLabels();
				this.suppressDirectionEvents = false;
			}
			// The name field shows the combo's name even for a profile that has no file yet.
			this.profileNameField.setText(loadProfileName);
			populateDescription();
			if (rootNode != null) 
				rootNode.setUserObject(Messages.getInstance().getMessage("LBL_PROFILE") + " - " + loadProfileName);
			

			return;
		} 

		applyProfileToControls(op);

		this.rwpData = op.getRansomwareHolder();

		// The lists are replaced, not merged, so they mirror the stored profile exactly;
		// saveProfile later writes them back.
		this.excludedFileHolders.clear();
		this.includedFileHolders.clear();
		this.plugins.clear();

		this.excludedFileHolders.addAll(op.getExcludedObjects());
		this.includedFileHolders.addAll(op.getIncludedObjects());
		this.plugins.addAll(op.getPlugins());

		int totalNodes = 0;

		for (int i = 0; i < op.getIncludedObjects().size(); i++) {
			String addPath = op.getIncludedObjects().get(i).getPath();
			
			BackupJob oneFolder = op.getIncludedObjects().get(i);
			
			File addFile = new File(addPath);
			// Entries that exist locally, or all of them with includeMissingFolders, are shown
			// with file type 1.
			if (includeMissingFolders || addFile.exists()) {

				// Add all top level files and folders

				int objectType = 0;
				// A job with a non-blank selection filter is shown as kind 1 (folder), one without
				// as kind 0.
				if (oneFolder.getSelectionFilter() != null && oneFolder.getSelectionFilter().trim().length() != 0) 
					objectType = 1;
				
	
                addFolderNode(addFile, objectType, 1);
				totalNodes++;
			} else {
				// A missing local entry is shown with file type 3 only when ensureTopFolder
				// reports it on the server; otherwise it stays out of the tree while its job
				// remains in includedFileHolders.
				if (ensureTopFolder(oneFolder)) {
					int objectType = 0;
					if (oneFolder.getSelectionFilter() != null && oneFolder.getSelectionFilter().trim().length() != 0) 
						objectType = 1;
				
					addFolderNode(addFile, objectType, 3);
					totalNodes++;
				}
			}
		}

		for (int i = 0; i < op.getPlugins().size(); i++) {
			RestorePlugin oneLoadedPlugin = op.getPlugins().get(i);

			addPluginNode(oneLoadedPlugin);
			totalNodes++;
		}

		// Marks the top-level nodes that are on the exclusion list.
		refreshAllNodes();

		if (totalNodes > 0) 
			fileTree.expandRow(0); // Expand the first node with the profile name

		if (rootNode != null) 
			rootNode.setUserObject(Messages.getInstance().getMessage("LBL_PROFILE") + " - " + loadProfileName);

		// With the service scheduler the schedule controls mirror the profile; otherwise the
		// operating system scheduler's description is shown.
		if (this.isSchedulerInstalled(15)) {
			this.updateScheduleControls(op);
		} else {
			populateDescription();
		}
		
		// restorePath is used after a backup that changed the profile, to bring back the previous
		// tree selection.
		if (restorePath) {
			if (previouslySelectedPath != null) {
				try {
					expandToPath(previouslySelectedPath);
				} catch (Exception e) {
					Logger.log(Logger.ERROR, this, "Unable to select previously selected path in tree control. " + e.getMessage());
				}
			}
		}
		
		// forcedQuotaFetch decides whether servers are probed even with unsaved edits; the profile
		// combo passes true.
		selectAvailableServer(forcedQuotaFetch);
		
		// The service menu item is enabled only for backup profiles, not SyncriBox ones.
		preScriptItem.setEnabled(!op.isSyncriBoxProfile());

		// Last step, so anything above that enabled Save is undone: a freshly loaded profile has
		// no unsaved changes.
		applyButton.setEnabled(false);
	}

	/**
	 * Copies the stored values of a profile into the controls and advancedOptions; it does not
	 * touch the lists or the tree.
	 */
	private void applyProfileToControls(ClientProfile op) {
		this.destinationField.setText(op.getServerUrl());
		this.emailField.setText(op.getUserEmail());
		this.passwordField.setText(op.getWorkingPassword());
		this.profileNameField.setText(op.getProfileName());
		this.emailAddressField.setText(op.getEmailRecipients());		
		this.encryptCheckBox.setSelected(op.hasEncryptionKey());
		// The stored key fills both password boxes, so saving without edits passes saveProfile's
		// equality check.
		this.encPasswordField.setText(op.getEncryptionKey());
		this.confirmPasswordField.setText(op.getEncryptionKey());
		updateEncryptionControls(false);
		this.sendEmailBox.setSelected(op.isSendEmail());
		this.compressDataBox.setSelected(op.isCompressFilesValue());
		this.deleteFromServerBox.setSelected(op.isDeleteFromServer());
		// Any versions-to-keep above 0 ticks versioning, and saveProfile stores 10,000,000 when
		// ticked, so a stored count such as 5 becomes 10,000,000 after a save through the window.
		this.versioningBox.setSelected(op.getVersionsToKeep() > 0);
		this.twoWaySyncBox.setSelected(op.getDirection() == 1);
		this.suppressDirectionEvents = true;
		this.backupDirectionCombo.setSelectedIndex(op.getDirection());
		this.updateModeLabels();
		this.suppressDirectionEvents = false;
		
		this.advancedOptions.setPreScript(op.getPreScript());
		this.advancedOptions.setPostScript(op.getPostScript());
		this.advancedOptions.setScriptTimeout(op.getScriptTimeout());
		this.advancedOptions.setThreadCount(op.getThreadCount());
		this.advancedOptions.setRunScriptOnError(op.isRunScriptOnError());	
		this.advancedOptions.setBandwidthLimit(op.getBandwidthLimit());

		this.useVssBox.setSelected(op.isUseVss());

		// -----------------------------------------------------------
		// Enable/Disable other controls as appropriate
		// ----------------------------------------------------------- 

		this.emailAddressField.setEditable(this.sendEmailBox.isSelected());
		
	}

	/**
	 * Shows the description of the selected profile's scheduled job in the description area as returned by the scheduler.
	 */
	final void populateDescription() {

		// With the service scheduler installed the description area is not used;
		// updateScheduleControls covers that case.
		if (this.isSchedulerInstalled(15)) {
			return;
			
		}
		String loadProfileName = this.getSelectedProfile();
		if (loadProfileName == null) {
			Logger.log(Logger.WARN, this, "Selected profile is null - cannot populate screen controls.");
			this.updateScheduleButtons(false);
			return;
		}

		Logger.log(Logger.DEBUG, "SyncrifyClient", "Fetching description");
		String description = null;

		description = this.scheduleHandler.getSchedule(loadProfileName);
		if (description != null) 
			if (this.descriptionArea != null) 
				this.descriptionArea.setText(description);  
		Logger.log(Logger.DEBUG, "SyncrifyClient", "Description fetched");

		// Add is offered when no operating system schedule runs for the profile; otherwise the
		// buttons switch to modify and delete.
		boolean canAddNewJob = ! scheduleHandler.isScheduleRunning(loadProfileName);

		this.updateScheduleButtons(canAddNewJob);
	}

	private void updateScheduleControls(ClientProfile op) {
		
		// checkSunday is null when the scheduler tab was built in description mode or not at all;
		// then there is nothing to update.
		if (this.checkSunday == null) 
			return;

		// All days are cleared first so a type that sets no day, or a ConfigException part way
		// through, leaves no ticks from the previous profile.
		this.checkSunday.setSelected(false);
		this.checkMonday.setSelected(false);
		this.checkTuesday.setSelected(false);
		this.checkWednesday.setSelected(false);
		this.checkThursday.setSelected(false);
		this.checkFriday.setSelected(false);
		this.checkSaturday.setSelected(false);

		if (op == null) {
			this.hourCombo.setSelectedIndex(0);
			this.minuteCombo.setSelectedIndex(0);
			this.scheduleTypeCombo.setSelectedIndex(0);
			this.nextRunLabel.setText("");
			this.lastRunLabel.setText("");


		} else {
			// A last-run time of 0 or less shows Unknown.
			this.lastRunLabel.setText(op.getLastRanAt() > 0 ? FileUtils.formatDateTime(op.getLastRanAt()) : "Unknown");
			
			// Type 1 is daily: each day is one bit (Sunday 1, Monday 2 ... Saturday 64) and the
			// time is minutes after midnight split into hour and minute indexes.
			if (op.getSchedulingType() == 1) {
				try {
					this.checkSunday.setSelected(op.isDaySetForDaily(1));
					this.checkMonday.setSelected(op.isDaySetForDaily(2));
					this.checkTuesday.setSelected(op.isDaySetForDaily(4));
					this.checkWednesday.setSelected(op.isDaySetForDaily(8));
					this.checkThursday.setSelected(op.isDaySetForDaily(16));
					this.checkFriday.setSelected(op.isDaySetForDaily(32));
					this.checkSaturday.setSelected(op.isDaySetForDaily(64));

					// Example: 570 minutes gives hour index 570 / 60 = 9 and minute index 570 -
					// 540 = 30, that is 09:30.
					int hourIndex = op.getSchedulerMinutes() / 60;
					int minuteIndex = op.getSchedulerMinutes() - (hourIndex * 60);
					this.hourCombo.setSelectedIndex(hourIndex);
					this.minuteCombo.setSelectedIndex(minuteIndex);
					
				} catch (ConfigException e) {
					this.displayError(e.getMessage()); 
				}
				this.scheduleTypeCombo.setSelectedIndex(0);
				this.updateNextRunLabel(op);
				
			} else if (op.getSchedulingType() == 2) {

				// Type 2 keeps the interval in the same scheduler-minutes field.
				this.intervalField.setText("" + op.getSchedulerMinutes());
				this.scheduleTypeCombo.setSelectedIndex(1);
				this.updateNextRunLabel(op);
				
			} else if (op.getSchedulingType() == 3) {

				// Type 3 is a disabled schedule: third combo entry and no next run.
				this.scheduleTypeCombo.setSelectedIndex(2);
				this.nextRunLabel.setText("N/A");
				
			} else if (op.getSchedulingType() == 0) {
				// Type 0 is a profile still on the operating system scheduler: a running schedule
				// is shown as daily on all seven days at its next run time, otherwise as disabled.
				if (this.scheduleHandler.isScheduleRunning(op.getProfileName())) {
					long nextRunAt = this.scheduleHandler.getScheduleTime(op.getProfileName());
					this.checkSunday.setSelected(true);
					this.checkMonday.setSelected(true);
					this.checkTuesday.setSelected(true);
					this.checkWednesday.setSelected(true);
					this.checkThursday.setSelected(true);
					this.checkFriday.setSelected(true);
					this.checkSaturday.setSelected(true);

					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(nextRunAt);
					this.hourCombo.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
					this.minuteCombo.setSelectedIndex(cal.get(Calendar.MINUTE));

					this.scheduleTypeCombo.setSelectedIndex(0);
					this.nextRunLabel.setText(FileUtils.formatDateTime(nextRunAt));
				} else {
					this.scheduleTypeCombo.setSelectedIndex(2);
					this.nextRunLabel.setText("N/A");
				}

			} else if (op.getSchedulingType() == 4) {

				// Type 4 selects a fourth combo entry.
				this.scheduleTypeCombo.setSelectedIndex(3);
				this.nextRunLabel.setText("N/A");
			}
		}
	}

	private void loadNodeChildren(TreePath path) {
		// First records which top-level job the path belongs to (exact path match), so
		// buildFileFilter uses that job's selection filter; a path of the root alone resets the
		// index to -1.
		Object[] nodes = path.getPath();
		if (nodes != null && nodes.length >= 2) {
			String includedFileName = nodes[1].toString();
			for (int i = 0; i < this.includedFileHolders.size(); i++) {
				if (this.includedFileHolders.get(i).getPath().equals(includedFileName)) {
					selectedFolderIndex = i;
					break;
				}
			}
		} else {
			selectedFolderIndex = -1;
		}

		// Only FileTreeNode paths that map to a file are filled; placeholders are replaced on the
		// first expansion only.
		if (path.getLastPathComponent() instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) path.getLastPathComponent();

			Object[] pathElements = node.getPath();
			File selectedNode = nodePathToFile(pathElements);
			if (selectedNode != null && node instanceof FileTreeNode) {
				FileTreeNode currNode = node;
				int currNodeType = currNode.getPluginLevel();
				
				// Placeholder children are replaced by the real content on first expansion
				if ((currNodeType == 0) && currNode.getChildCount() == 1 && 
						(currNode.getFirstChild().toString().equals("Totally Garbage Node") || 
						currNode.getFirstChild().toString().equals("Fetching files..."))) {
					currNode.removeAllChildren();
					populateTree(currNode, selectedNode, buildFileFilter());
					treeModel.reload();
				} else if (currNodeType > 0 && currNode.getFirstChild().toString().equals("Totally Garbage Node")) {
					// Plugin nodes are filled from the plugin holder's path without any filter.
					currNode.removeAllChildren();
					RestorePlugin currObj = (RestorePlugin)currNode.getUserObject();
					
					populateTree(currNode, new File(currObj.buildHolder().getPath()), null);
				}
			}
		}
	}

	/**
	 * Trims the user name, puts it in place of the %USER_NAME% token of the server URL and strips a trailing "/" and "/app" from the URL. 
	 */
	protected final void normalizeServerUrl() {
		this.emailField.setText(this.emailField.getText().trim());
		
		String username = this.emailField.getText();
		String url = this.destinationField.getText();
		if ((username != null && username.trim().length() != 0) && 
				(url != null && url.indexOf("%USER_NAME%") != -1)) {
			// The trimmed user name passes through FileUtils.stripChar for '@', '.' and '_' before
			// it replaces every %USER_NAME% in the URL.
			username = FileUtils.stripChar(username, '@');
			username = FileUtils.stripChar(username, '.');
			username = FileUtils.stripChar(username, '_');
			url = FileUtils.replaceAll(url, "%USER_NAME%", username, true);
			
			this.destinationField.setText(url);
		}

		String serverUrl = this.destinationField.getText();
		if (serverUrl.endsWith("/")) {
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
			this.destinationField.setText(serverUrl);
		}
			
		if (serverUrl.endsWith("/app")) 
			this.destinationField.setText(serverUrl.substring(0, serverUrl.length() - 4));
			
	}

	/**
	 * Converts a path, as represented in the tree, into a File. The first element in the array is always
	 * the root node and is not part of the physical file path. A plugin node restarts the path at the plugin's folder.
	 */
	public static File nodePathToFile(Object[] nodes) {
		if (nodes.length <= 1) 
			return null;

		StringBuffer filePath = new StringBuffer();
		for (int i = 1; i < nodes.length; i++) {
			FileTreeNode currNode = (FileTreeNode) nodes[i];
			// Example: root, folder C:\data (kind 1), file a.txt (kind 0) gives C:\data +
			// separator + a.txt. A plugin node (kind 2) discards what came before and restarts at
			// its folder followed by '/'; a plugin without a folder gives null.
			if (currNode.getKind() == 0) {
				filePath.append(nodes[i].toString());
				
			} else if (currNode.getKind() == 1) {
				filePath.append(nodes[i].toString()).append(FileUtils.fileSeparator);
				
			} else if (currNode.getKind() == 2) {
				filePath.setLength(0);
				File pluginObj = ((RestorePlugin)currNode.getUserObject()).getFolder();
				if (pluginObj == null) 
					return null;
					
				filePath.append(pluginObj.getAbsolutePath()).append("/");
				
			}
		}
		return new File(filePath.toString());
	}

	private File treePathToFile(TreePath currentPath) {
		if (currentPath == null) 
			return null;

		Object[] nodes = currentPath.getPath();
		return nodePathToFile(nodes);
	}

	private String getRelativeFolderPath(TreePath currentPath, File currentFolder) {
		return ClientProfile.serverPathFor(this.includedFileHolders, 
				currentPath.getPath()[1].toString(), currentFolder);
	}

	final String getSelectedProfile() {
		// With nothing selected the fixed name Big_File is returned.
		if (this.profileCombo.getSelectedItem() == null) 
			return "Big_File";

		String profileName = this.profileCombo.getSelectedItem().toString();
		// Spaces become underscores, the same replacement createProfile applies to new names: My
		// Docs is returned as My_Docs.
		profileName = profileName.replace(' ', '_');
		return profileName;
	}

	/**
	 * Returns the currently selected tree node, or null when nothing or a non file node is selected.
	 */
	final FileTreeNode getSelectedTreeNode() {

		if (this.fileTree.getSelectionPath() == null) 
			return null;

		if (this.fileTree.getSelectionPath().getLastPathComponent() instanceof FileTreeNode) {
			return (FileTreeNode) this.fileTree.getSelectionPath().getLastPathComponent();
		}
		return null;
	}

	@Override
	public int getPreferredHostIndex() {
		return this.currentServerIndex;
	}

	/**
	 * usePreferred picks entry currentServerIndex of the comma-separated field through
	 * ClientProfile.selectServerHost; false returns the whole field. One trailing '/' is removed
	 * in both cases.
	 */
	private String getServerUrl(boolean usePreferred) {
		String uri = null;
		if (usePreferred) 
			uri = ClientProfile.selectServerHost(this.destinationField.getText(), this.currentServerIndex);
		else 
			uri = this.destinationField.getText();
			
		if (uri.endsWith("/")) 
			uri = uri.substring(0, uri.length() - 1);
			
		return uri;
	}

	final String getAppUrl(boolean usePreferred) {
		// Always uses the preferred server, whatever the argument.
		return this.getServerUrl(true) + "/app";
	}

	/**
	 * Walks up to the level-1 ancestor, the top-level entry, and returns the job whose path equals
	 * its text, ignoring case; null for the root or an entry without a job, such as a plugin.
	 */
	private BackupJob findIncludedFolder(FileTreeNode currentNode) {
		FileTreeNode folderNode = currentNode;
		while (true) {
			if (folderNode.getLevel() == 1 || folderNode.isRoot()) 
				break;
				
			else if (folderNode.getParent() instanceof FileTreeNode) 
				folderNode = (FileTreeNode) folderNode.getParent();
			else 
				break;
		}

		Iterator<BackupJob> iterator = this.includedFileHolders.iterator();
		while (iterator.hasNext()) {
			BackupJob oneIncludedFileHolder = iterator.next();
			if (oneIncludedFileHolder.getPath().equalsIgnoreCase(folderNode.toString())) 
				return oneIncludedFileHolder;
				
		}
		return null;

	}

	/**
	 * VSS is only used when the environment supports it and the box is checked.
	 */
	protected final void onVssToggled() {
		Messages.getInstance().getMessage("PROMPT_USE_VSS");
		// A custom home configuration turns VSS off whatever the box shows.
		this.vssEnabled = ! ClientEnvironment.getInstance().isCustomHomeConfigured() && this.useVssBox.isSelected();
		this.applyButton.setEnabled(true);
	}

	@Override
	public void incrementThreadCount() {
	}

	private File pendingBackupFile;
	private JButton exitButton;

	private JPanel brandingPanel;

	private JPanel leftPanel = new JPanel(), rightPanel = new JPanel();
	private DefaultTreeModel defaultTreeModel = new DefaultTreeModel(rootNode);

	private JPopupMenu contextMenu;

	JMenuItem backupMenuItem, selectionFilterItem, restoreVersionItem, restoreFileItem, backupSelectedItem, restoreFolderItem,
			modifyPluginItem, blockDiffItem,
			diffReportItem;
	private JMenuItem runBackupItem;
	JMenuItem preScriptItem, removeEntryItem;
	JMenu contextSubMenu;

	private JMenu backupMenu;
	private JMenuItem resetProfileItem;
	private JMenu restoreMenu;

	/** Set when the shared data folder item has been added to the Tools menu. */
	private boolean sharedFolderItemShown;

	// ///////////////////////////////////////////////////////
	// ///////////////////////////////////////////////////////

	private void initGui() {
		{// Try to load the App Icon from disk first, then from the class path...
			// The app icon is read from disk first, then from the class path; if both fail the
			// default frame icon stays.
			boolean iconLoaded = false;
			File iconFile = new File("images/appicon.gif");
			if (iconFile.exists()) {
				try {
					this.setIconImage(new ImageIcon(iconFile.getAbsolutePath()).getImage());
					iconLoaded = true;
				} catch (Throwable ignore) {
				}
			}
			if (!iconLoaded) {
				try {
					this.setIconImage(new ImageIcon(this.getClass().getClassLoader().getResource("images/appicon.gif")).getImage());
				} catch (Throwable ignore) {
				}
			}
		}

		// Make sure we have the AppConfig instance initialized...
		Branding.getInstance();

		// //// Main Menu //////////////////////////////////////////////////////////////
		menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu(Messages.getInstance().getText("MENU_FILE")); //$NON-NLS-1$
		JMenu toolsMenu = new JMenu(Messages.getInstance().getText("MENU_TOOLS")); //$NON-NLS-1$
		JMenu helpMenu = new JMenu(Messages.getInstance().getText("MENU_HELP")); //$NON-NLS-1$

		JMenuItem exitItem = new JMenuItem(Messages.getInstance().getText("MENU_EXIT")); //$NON-NLS-1$
		JMenuItem newProfileItem = new JMenuItem(Messages.getInstance().getText("MENU_ADD_PROFILE")); //$NON-NLS-1$
		JMenuItem openBrowserItem = new JMenuItem(Messages.getInstance().getText("MENU_OPEN_BROWSER")); //$NON-NLS-1$
		JMenuItem usingSyncrifyItem = new JMenuItem(Messages.getInstance().getText("MENU_USING_SYNCRIFY", Branding.getInstance().getAppName())); //$NON-NLS-1$ //$NON-NLS-2$
		JMenuItem aboutSyncrifyItem = new JMenuItem(Messages.getInstance().getText("MENU_ABOUT_SYNCRIFY", Branding.getInstance().getAppName())); //$NON-NLS-1$ //$NON-NLS-2$
		JMenuItem openDataFolderItem = new JMenuItem(Messages.getInstance().getText("MENU_OPEN_DATA_FOLDER")); //$NON-NLS-1$
		JMenuItem encryptDecryptItem = new JMenuItem(Messages.getInstance().getText("MENU_ENCRYPT_DECRYPT_FILES")); //$NON-NLS-1$
		JMenuItem seedItem = new JMenuItem(Messages.getInstance().getText("MENU_INITIALIZE_SEEDING")); //$NON-NLS-1$
		resetProfileItem = new JMenuItem(Messages.getInstance().getText("MENU_RESET_RWP")); //$NON-NLS-1$
		JMenuItem optionsItem = new JMenuItem(Messages.getInstance().getText("MENU_OPTIONS")); //$NON-NLS-1$
		sharedFolderItem = new JMenuItem(Messages.getInstance().getText("MENU_SHARED_DATA_FOLDER")); //$NON-NLS-1$
		JMenuItem checkForUpdatesItem = new JMenuItem(Messages.getInstance().getText("MENU_CHECK_FOR_UPDATES")); //$NON-NLS-1$
		JMenuItem deleteVersionsItem = new JMenuItem(Messages.getInstance().getText("MENU_REMOVE_VERSION")); //$NON-NLS-1$
		JMenuItem deleteAllFilesItem = new JMenuItem(Messages.getInstance().getText("MENU_DELETE_ALL_FILE")); //$NON-NLS-1$
		// Starts with disableScheduleText; updateScheduleMenuText later sets it from the service
		// status, and registerMacService reads this label to choose between installing and
		// uninstalling. It is added to the Utilities menu only on a Mac.
		preScriptItem = new JMenuItem(disableScheduleText);

		JMenu utilityMenu = new JMenu(Messages.getInstance().getText("MENU_UTILITIES")); //$NON-NLS-1$
		utilityMenu.add(deleteVersionsItem); // Allow "Remove Versions" on all platforms.
		if (System.getProperty("allow.file.removal.from.server", "false").equals("true")) { // Disable this by default. This feature //$NON-NLS-1$//$NON-NLS-2$
			utilityMenu.add(deleteAllFilesItem); // will allow deletion of user's data!
		}
		if (OsUtils.isMac()) {
			utilityMenu.add(preScriptItem);
		}

		JMenuItem debugItem = new JMenuItem("Debugging"); //$NON-NLS-1$

		// Attach the images and the action listeners to the menu items...
		setMenuItemIcon(exitItem, "images/exit16.gif"); //$NON-NLS-1$
		setMenuItemIcon(newProfileItem, "images/new16.gif"); //$NON-NLS-1$
		setMenuItemIcon(openBrowserItem, "images/browse.gif"); //$NON-NLS-1$
		setMenuItemIcon(usingSyncrifyItem, "images/help.gif"); //$NON-NLS-1$
		setMenuItemIcon(aboutSyncrifyItem, "images/appicon16.gif"); // //$NON-NLS-1$
		setMenuItemIcon(openDataFolderItem, "images/folder_closed_16.gif");  //$NON-NLS-1$
		setMenuItemIcon(encryptDecryptItem, "images/lock.gif"); //$NON-NLS-1$
		setMenuItemIcon(seedItem, "images/seeding.gif"); //$NON-NLS-1$
		setMenuItemIcon(optionsItem, "images/httpProxy.gif"); //$NON-NLS-1$
		setMenuItemIcon(resetProfileItem, "images/reset.gif"); //$NON-NLS-1$
		setMenuItemIcon(sharedFolderItem, "images/switchToShared.gif"); //$NON-NLS-1$
		setMenuItemIcon(checkForUpdatesItem, "images/updates.gif"); //$NON-NLS-1$
		setMenuItemIcon(utilityMenu, "images/utilities.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteVersionsItem, "images/deleteVersions.gif"); //$NON-NLS-1$
		setMenuItemIcon(deleteAllFilesItem, "images/deleteAllFiles.gif"); //$NON-NLS-1$
		setMenuItemIcon(preScriptItem, "images/preScript.gif"); //$NON-NLS-1$

		preScriptItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				registerMacService(false, preScriptItem.getText());
			}

		});

		debugItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyDebuggingFrame frame = new SyncrifyDebuggingFrame(SyncrifyClient.this);
				frame.setVisible(true);
			}
		});

		checkForUpdatesItem.addActionListener(new ActionListener() { // Check for updates menu performer
			public void actionPerformed(ActionEvent e) {
				checkForUpgrade(SyncrifyClient.this);
			}
		});

		deleteVersionsItem.addActionListener(new ActionListener() { // Delete versions menu performer
			public void actionPerformed(ActionEvent e) {
				if (Branding.getInstance().isProfileCreationAllowed()) {
					deleteOlderVersions(SyncrifyClient.this);
				} else {
					deleteOlderVersions(SyncrifyClient.this);
				}
			}
		});
		deleteAllFilesItem.addActionListener(new ActionListener() { // Delete files menu performer
			public void actionPerformed(ActionEvent e) {
				deleteAllFiles(SyncrifyClient.this);
			}
		});

		// ///////////////// Action listeners /////////////////////////////////////////
		sharedFolderItem.addActionListener(new ActionListener() { // Shared Backup folder change
			public void actionPerformed(ActionEvent e) {
				// Moving the data folder needs valid login fields and no running backup.
				if (validateConnectionFields() != null) {
					return;
				}
				if (backupRunning) {
					FileUtils.displayMessage(SyncrifyClient.this,
							Messages.getInstance().getText("MSG_SHARE_FOLDER_CHANGE_NOT_POSSIBLE_BACKUP_RUNNING"),
							Messages.getInstance().getText("MSG_CHANGE_SHARE_NOT_POSSIBLE"), true);
					return;
				}
				confirmDataFolderMove();
			}
		});
		exitItem.addActionListener(new ActionListener() { // Exit menu performer
			public void actionPerformed(ActionEvent e) {
				// Exit goes through a WINDOW_CLOSING event so the unsaved-changes prompt in the
				// window listener runs first.
				SyncrifyClient.this.dispatchEvent(new WindowEvent(SyncrifyClient.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		newProfileItem.addActionListener(new ActionListener() { // New Profile menu performer
			public void actionPerformed(ActionEvent e) {
				createProfile(SyncrifyClient.this);
			}
		});
		openDataFolderItem.addActionListener(new ActionListener() { // Open Data Folder menu performer
			public void actionPerformed(ActionEvent e) {
				new OpenConfigFolderListener(SyncrifyClient.this).actionPerformed(e);
			}
		});
		openBrowserItem.addActionListener(new ActionListener() { // Open the web interface in the default browser
			public void actionPerformed(ActionEvent e) {
				openUrl(getAppUrl(true));
			}
		});
		usingSyncrifyItem.addActionListener(new ActionListener() { // Help Menu
			public void actionPerformed(ActionEvent e) {
				openUrl(Branding.getInstance().getHelpUrl());
			}
		});
		aboutSyncrifyItem.addActionListener(new ActionListener() { // About Menu
			public void actionPerformed(ActionEvent e) {
				AboutDialog aboutDialog = new AboutDialog(SyncrifyClient.this, AboutDialog.STYLE_PICTURE, "images/client_splash.gif"); //$NON-NLS-1$
				aboutDialog.setCancelButton(null);
				aboutDialog.setVisible(true);
			}
		});
		encryptDecryptItem.addActionListener(new ActionListener() { // Encrypt / Decrypt Menu
			public void actionPerformed(ActionEvent e) {
				EncryptDialog frm = new EncryptDialog(SyncrifyClient.this);
				frm.setVisible(true);
			}
		});
		seedItem.addActionListener(new ActionListener() { // Seeding menu item
			public void actionPerformed(ActionEvent e) {
				startSeeding();
			}
		});
		optionsItem.addActionListener(new OptionsMenuListener(SyncrifyClient.this)); // Options Menu (in Tools)
		resetProfileItem.addActionListener(new ActionListener() { // Repair Local Profile...

			public void actionPerformed(ActionEvent e) {
				verifyBackup();
			}
		});

		// Put the menu items together
		// ========================================================================================
		if (Branding.getInstance().isProfileCreationAllowed()) {
			fileMenu.add(newProfileItem);
		}
		fileMenu.add(openBrowserItem);
		fileMenu.add(openDataFolderItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		helpMenu.add(usingSyncrifyItem);
		helpMenu.add(aboutSyncrifyItem);

		if (OsUtils.isWindows() && System.currentTimeMillis() == 0) {
			helpMenu.addSeparator();
			helpMenu.add(checkForUpdatesItem);
		}

		toolsMenu.add(encryptDecryptItem);
		toolsMenu.addSeparator();
		toolsMenu.add(utilityMenu);
		toolsMenu.add(seedItem);
		toolsMenu.add(optionsItem);
		toolsMenu.add(resetProfileItem);

		// The shared-folder item appears only for interactive Windows and Mac sessions, not when
		// running as a service.
		if (!LaunchMode.isRunningAsService()) {
			if (OsUtils.isWindows() || OsUtils.isMac()) {
				toolsMenu.addSeparator();
				toolsMenu.add(sharedFolderItem);
				sharedFolderItemShown = true;
			}
		}
		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		menuBar.add(helpMenu);
		this.setJMenuBar(menuBar);

		// //// File tree context menu //////////////////////////////////////////////////////////////

		contextMenu = new JPopupMenu();

		JMenuItem deleteProfileItem = new JMenuItem(Messages.getInstance().getText("PPM_DELETE_PROFILE")); //$NON-NLS-1$
		setMenuItemIcon(deleteProfileItem, "images/deleteProfile.gif"); //$NON-NLS-1$
		deleteProfileItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfile(SyncrifyClient.this);
			}
		});

		removeEntryItem = new JMenuItem(Messages.getInstance().getText("PPM_REMOVE_SELECTED_ENTRY")); //$NON-NLS-1$
		setMenuItemIcon(removeEntryItem, "images/deleteSchedule.gif"); //$NON-NLS-1$
		removeEntryItem.addActionListener(new ActionListener() { // Remove the selected entry
			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					deleteSelectedFolder();
				}
			}

		});
		JMenuItem addFolderItem = new JMenuItem(Messages.getInstance().getText("PPM_ADD_FILE_FOLDER")); // Add File/Folder //$NON-NLS-1$
		setMenuItemIcon(addFolderItem, "images/addFolder.gif"); //$NON-NLS-1$
		addFolderItem.addActionListener(new ActionListener() { // Add File/Folder(s)
			public void actionPerformed(ActionEvent e) {
				browseAndAddFile(SyncrifyClient.this);
			}
		});

		runBackupItem = new JMenuItem(Messages.getInstance().getText("PPM_RUN_BACKUP")); // Backup! //$NON-NLS-1$
		setMenuItemIcon(runBackupItem, "images/backup.gif"); //$NON-NLS-1$
		runBackupItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs a full threaded backup of the profile; the overload ignores both flags.
				startBackup(true, false);
			}
		});
		backupSelectedItem = new JMenuItem(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected Item //$NON-NLS-1$
		setMenuItemIcon(backupSelectedItem, "images/backupSelected.gif"); //$NON-NLS-1$
		backupSelectedItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				backupSelectedItem(SyncrifyClient.this);
			}
		});

		backupMenuItem = new JMenuItem(Messages.getInstance().getText("MENU_EXPLORE")); // Explore Backup //$NON-NLS-1$
		setMenuItemIcon(backupMenuItem, "images/explore.gif"); //$NON-NLS-1$
		backupMenuItem.addActionListener(new ActionListener() { // Browse backup in file browser
			public void actionPerformed(ActionEvent e) {
				Object o = fileTree.getLastSelectedPathComponent();
				if (!(o instanceof FileTreeNode)) {
					return;
				}
				exploreBackup((FileTreeNode) o);
			}
		});

		restoreFileItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_SELECTED_FILE")); // Restore The Selected Files //$NON-NLS-1$
		setMenuItemIcon(restoreFileItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFileItem.addActionListener(new ActionListener() { // Restore only the selected files...
			public void actionPerformed(ActionEvent e) {
				Object[] obs = fileTree.getSelectionPaths();
				if (obs != null && obs.length > 0) {
					restoreSelectedFile(SyncrifyClient.this);
				}
			}
		});
		restoreFolderItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_SELECTED_FOLDER")); // Restore folder (full path)
		setMenuItemIcon(restoreFolderItem, "images/restoreOneFile.gif"); //$NON-NLS-1$
		restoreFolderItem.addActionListener(new ActionListener() { // Restore the selected folder...

			public void actionPerformed(ActionEvent e) {
				Object[] obs = fileTree.getSelectionPaths();
				if (obs != null && obs.length > 0) {
					restoreSelectedFolder(SyncrifyClient.this);
				}
			}
		});
		restoreVersionItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_PREVIOUS_VERSION")); // Restore Older Versions //$NON-NLS-1$
		setMenuItemIcon(restoreVersionItem, "images/restoreOlderVersions.gif"); //$NON-NLS-1$
		restoreVersionItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// showRestoreOlderVersionsDialog returns false after the version dialog has done
				// the restore, so the later call is not reached.
				if (showRestoreOlderVersionsDialog() == false) {
					return;
				}
				restoreSelectedFile(SyncrifyClient.this);
			}
		});
		JMenuItem restoreItem = new JMenuItem(Messages.getInstance().getText("PPM_RESTORE_ALL_FILES")); // Restore All Files //$NON-NLS-1$
		setMenuItemIcon(restoreItem, "images/restore.gif"); //$NON-NLS-1$
		restoreItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int answer = JOptionPane.showConfirmDialog(SyncrifyClient.this, Messages.getInstance().getText("CONFIRM_RESTORE_ALL_FILES"), "Syncrify", JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.NO_OPTION) {
					return;
				}
				startRestore();
			}
		});
		selectionFilterItem = new JMenuItem(Messages.getInstance().getText("PPM_SELECTION_FILTER")); // Selection Filter //$NON-NLS-1$
		setMenuItemIcon(selectionFilterItem, "images/filter.gif"); //$NON-NLS-1$
		selectionFilterItem.addActionListener(new ActionListener() { // Selection Filter...
			public void actionPerformed(ActionEvent e) {
				editFilter(SyncrifyClient.this);
			}
		});
		diffReportItem = new JMenuItem(Messages.getInstance().getText("PPM_FILE_DIFF_REPORT")); // File Difference Reports //$NON-NLS-1$
		setMenuItemIcon(diffReportItem, "images/report.gif"); //$NON-NLS-1$
		diffReportItem.addActionListener(new ActionListener() { // File difference report...
			public void actionPerformed(ActionEvent e) {
				showDataDiffReport(SyncrifyClient.this);
			}
		});
		blockDiffItem = new JMenuItem(Messages.getInstance().getText("PPM_BLOCK_DIFF")); // Block Differencing //$NON-NLS-1$
		setMenuItemIcon(blockDiffItem, "images/blockDiff.gif"); //$NON-NLS-1$
		blockDiffItem.addActionListener(new ActionListener() { // Block Diffing...
			public void actionPerformed(ActionEvent e) {
				new BlockDiffingProtector(SyncrifyClient.this, treePathToFile(fileTree.getSelectionPath()));
			}
		});

		final JMenuItem sqlServerItem = new JMenuItem("MS SQL Server"); //$NON-NLS-1$
		setMenuItemIcon(sqlServerItem, "images/mssql.gif"); //$NON-NLS-1$
		sqlServerItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				// A node whose first tag is a RestorePlugin is edited instead of adding a new
				// plugin.
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				if (aPlugin == null) addSqlServerBackup(); else editSelectedPlugin();
			}
		});

		final JMenuItem mySQLItem = new JMenuItem("MySQL"); //$NON-NLS-1$
		setMenuItemIcon(mySQLItem, "images/mysql.gif"); //$NON-NLS-1$
		mySQLItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				if (aPlugin == null) addMysqlBackup(); else editSelectedPlugin();
			}
		});
		final JMenuItem exchangeItem = new JMenuItem("MS Exchange"); // MS Exchange
		setMenuItemIcon(exchangeItem, "images/exchange.gif"); //$NON-NLS-1$
		exchangeItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (!(comp instanceof FileTreeNode)) {
					return; // Maybe this is a null object...
				}
				RestorePlugin aPlugin = null;
				FileTreeNode ftn = (FileTreeNode) comp;
				if (ftn.getTag(0) != null && ftn.getTag(0) instanceof RestorePlugin) {
					aPlugin = (RestorePlugin) ftn.getTag(0);
				}
				if (aPlugin == null) addExchangeBackup(); else editSelectedPlugin();
			}
		});

		final JMenuItem bareMetalItem = new JMenuItem("Bare Metal");
		setMenuItemIcon(bareMetalItem, "images/bareMetal.gif"); //$NON-NLS-1$
		bareMetalItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// A null plugin makes savePlugin create a new bare-metal plugin; a selected one is
				// edited.
				BareMetalPlugin aPlugin = null;

				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					if (((FileTreeNode) comp).getTag(0) instanceof BareMetalPlugin) {
						aPlugin = (BareMetalPlugin) ((FileTreeNode) comp).getTag(0);
					}
				}
				savePlugin(aPlugin);
			}
		});

		final JMenuItem preScriptInCtx = new JMenuItem(Messages.getInstance().getText("PPM_PRE_SCRIPT")); // Pre Backup
		setMenuItemIcon(preScriptInCtx, "images/preScript.gif"); //$NON-NLS-1$
		preScriptInCtx.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addPrePostScript(true);
			}
		});
		final JMenuItem postScriptInCtx = new JMenuItem(Messages.getInstance().getText("PPM_POST_SCRIPT"));  // Post Backup
		setMenuItemIcon(postScriptInCtx, "images/postScript.gif"); //$NON-NLS-1$
		postScriptInCtx.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				addPrePostScript(false);
			}
		});

		modifyPluginItem = new JMenuItem(Messages.getInstance().getText("BTN_MODIFY_SCHED")); // Modify Plugins //$NON-NLS-1$
		modifyPluginItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Object comp = fileTree.getLastSelectedPathComponent();
				if (comp instanceof FileTreeNode) {
					// Dispatches on the node's first tag: the database and mail plugins are edited
					// through editSelectedPlugin, bare metal through savePlugin.
					Object aTag = ((FileTreeNode) comp).getTag(0);
					if (aTag instanceof SqlServerPlugin) {
						editSelectedPlugin();
					} else if (aTag instanceof MySQLPlugin) {
						editSelectedPlugin();
					} else if (aTag instanceof ExchangePlugin) {
						editSelectedPlugin();
					} else if (aTag instanceof BareMetalPlugin) {
						savePlugin((BareMetalPlugin) aTag);
					}
				}
			}
		});
		setMenuItemIcon(modifyPluginItem, "images/modifyPlugin.gif"); //$NON-NLS-1$

		contextSubMenu = new JMenu("Plugins"); //$NON-NLS-1$

		JMenu pluginMenu = new JMenu(Messages.getInstance().getText("PPM_NEW")); // New //$NON-NLS-1$

		pluginMenu.add(preScriptInCtx);
		pluginMenu.add(postScriptInCtx);
		// The SqlServerPlugin, ExchangePlugin and BareMetalPlugin items are added only on Windows.
		if (OsUtils.isWindows()) {
			pluginMenu.add(sqlServerItem);
		}
		pluginMenu.add(mySQLItem);
		if (OsUtils.isWindows()) {
			pluginMenu.add(exchangeItem);
		}
		if (OsUtils.isWindows()) {
			pluginMenu.add(bareMetalItem);
		}
		contextSubMenu.add(modifyPluginItem);
		contextSubMenu.add(pluginMenu);
		setMenuItemIcon(contextSubMenu, "images/plugin.gif"); //$NON-NLS-1$
		setMenuItemIcon(pluginMenu, "images/newPlugin.gif"); //$NON-NLS-1$

		contextMenu.add(backupMenuItem);
		contextMenu.add(addFolderItem);
		contextMenu.addSeparator();
		contextMenu.add(selectionFilterItem); // Selection Filter...
		contextMenu.add(diffReportItem); // File Difference Reports...
		if (Branding.getInstance().getLanguage2().equalsIgnoreCase("en") || System.getProperty("show.block.diff", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// Only in the English version unless explicitly enabled...
			contextMenu.add(blockDiffItem);
		}

		restoreMenu = new JMenu(restoreButtonText); // Restore
		restoreMenu.add(restoreFileItem); // Restore selected files
		restoreMenu.add(restoreVersionItem); // Restore files from previous versions
		restoreMenu.add(restoreFolderItem); // Restore selected folder
		restoreMenu.add(restoreItem); // Restore all files for the profile

		backupMenu = new JMenu(backupButtonText); // Backup
		backupMenu.add(backupSelectedItem); // Backup selected file
		backupMenu.add(runBackupItem); // Backup everything

		contextMenu.add(contextSubMenu);
		contextMenu.addSeparator();

		contextMenu.add(backupMenu);
		contextMenu.add(restoreMenu);

		contextMenu.addSeparator();
		contextMenu.add(removeEntryItem); // Remove Selected Entry
		if (Branding.getInstance().isProfileCreationAllowed()) {
			contextMenu.add(deleteProfileItem); // Delete profile...
		}
		contextMenu.addPopupMenuListener(new PopupMenuListener() { // To show/hide the menu items based on the selection...

			// Runs every time the menu opens and sets each item's state from the current
			// selection; anything other than exactly one non-root node gives the basic menu.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				FileTreeNode selected = null;
				boolean displayOnlyBasicMenu = false;
				try {
					if (fileTree.getSelectionPaths() == null || fileTree.getSelectionPaths().length != 1) {
						displayOnlyBasicMenu = true;
					} else {
						selected = (FileTreeNode) fileTree.getLastSelectedPathComponent();
						if (selected == null || selected.isRoot()) {
							displayOnlyBasicMenu = true;
						}
					}
				} catch (RuntimeException ignore) {
					ignore.printStackTrace();
					displayOnlyBasicMenu = true;
				}
				// Later branches may disable it again when a plugin is found.
				deleteProfileItem.setEnabled(true);
				boolean updateFolderItems = true;
				if (displayOnlyBasicMenu) { // No single node selected...
					deleteAllFilesItem.setEnabled(false);
					modifyPluginItem.setEnabled(false);
					blockDiffItem.setEnabled(false);
					selectionFilterItem.setEnabled(false);
					backupMenu.setEnabled(false);
					restoreMenu.setEnabled(false);
					removeEntryItem.setEnabled(false);
					backupMenuItem.setEnabled(false);
					backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected File

					selected = null; // A null selection leads to a basic menu.
					updateFolderItems = false;
				} else {
					deleteAllFilesItem.setEnabled(true);

					modifyPluginItem.setEnabled(true);
					blockDiffItem.setEnabled(true);
					selectionFilterItem.setEnabled(true);
					backupMenu.setEnabled(true);
					restoreMenu.setEnabled(true);
					removeEntryItem.setEnabled(true);

					backupMenuItem.setEnabled(true);

					if (selected.isLeaf()) {
						backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP")); // Backup Selected File
					} else {
						backupSelectedItem.setText(Messages.getInstance().getText("PPM_RUN_SELECTED_BACKUP2")); //$NON-NLS-1$
					}
				}
				FileTreeNode pluginFound = null;
				Object aTag = null;
				resetProfileItem.setEnabled(true);
				sharedFolderItem.setEnabled(true);
				restoreMenu.setEnabled(true);
				backupMenu.setEnabled(true);
				if (selected == null) {
					contextSubMenu.setEnabled(false);
					return;
				} else {
					contextSubMenu.setEnabled(true);
				}
				// From here the top-level ancestor (path element 1) stands in for the selection,
				// since plugins are top-level entries.
				FileTreeNode temp = selected.getPath().length > 1 ? (FileTreeNode) selected.getPath()[1] : null;
				if (temp != null) {
					selected = temp;
				}
				pluginFound = null;
				// A tag of a known plugin type takes the child at the same index as pluginFound
				// and ends the scan; any other RestorePlugin tag shows the multiple-plugins
				// warning and the scan goes on.
				for (int i = 0; i < selected.getTagCount(); i++) {
					if (selected.getTag(i) != null && selected.getTag(i) instanceof RestorePlugin) {
						aTag = selected.getTag(i);
						if (aTag instanceof SqlServerPlugin || aTag instanceof MySQLPlugin || aTag instanceof BareMetalPlugin || aTag instanceof ExchangePlugin) {
							pluginFound = (FileTreeNode) selected.getChildAt(i);
							break;
						}
						FileUtils.displayMessage(SyncrifyClient.this, Messages.getInstance().getText("PPM_MULTIPLE_PLUGINS_WARNING"), "Unknown plugin(s) found!", true);
					}
				}

				if (pluginFound != null) { // We found a plugin. Disable a bunch of stuff...
					restoreFolderItem.setEnabled(true);
					runBackupItem.setEnabled(true);
					runBackupItem.setToolTipText(null);
					sharedFolderItem.setEnabled(false);
					sharedFolderItem.setToolTipText(Messages.getInstance().getText("SHARED_MENU_IS_NOT_AVAILABLE"));
					backupSelectedItem.setText(Messages.getInstance().getText("PPM_PLUGIN_SELECTED")); // Plugin Selected
					if (aTag instanceof SqlServerPlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_SQL_SERVER_SEL"));
					} else if (aTag instanceof MySQLPlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_MYSQL_SEL"));
					} else if (aTag instanceof ExchangePlugin) {
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_EXCHANGE_SEL"));
					} else if (aTag instanceof BareMetalPlugin) {
						selectionFilterItem.setEnabled(false);
						backupSelectedItem.setText(Messages.getInstance().getText("MENU_BARE_METAL_SEL"));
					}
					// More than one restore point disables the local reset item; a single one
					// disables restoring older versions.
					if (pluginFound.getRestorePoint() > 1) { // There are multiple restore points...
						resetProfileItem.setEnabled(false);
						resetProfileItem.setToolTipText(Messages.getInstance().getText("PLUGIN_IS_SELECTED"));
					} else {
						restoreVersionItem.setEnabled(false);
						restoreVersionItem.setToolTipText(Messages.getInstance().getText("PLUGIN_SELECTED_ONE_RESTORE_POINT")); // Plugin selected for a single restore point...
					}
					updateFolderItems = false;
				}
				if (updateFolderItems) {
					// On platforms other than Windows and Mac, outside the service, shared folders
					// are not offered; elsewhere any bare-metal plugin in the profile disables the
					// shared-folder item.
					if (!LaunchMode.isRunningAsService() && !OsUtils.isWindows() && !OsUtils.isMac()) {
						sharedFolderItem.setEnabled(false);
					} else {
						// Look for a bare metal plugin in the full list...
						boolean found = false;
						for (int i = 0; i < plugins.size(); i++) {
							if (plugins.get(i) instanceof BareMetalPlugin) {
								found = true;
								break;
							}
						}
						if (found) {
							sharedFolderItem.setEnabled(false);
							sharedFolderItem.setToolTipText(Messages.getInstance().getText("SHARED_MENU_IS_NOT_AVAILABLE"));
						} else {
							sharedFolderItem.setEnabled(true);
						}
					}
					restoreFolderItem.setEnabled(true);
					runBackupItem.setEnabled(true);
				}

				// Let's now see if the selected entry is 2-way sync'd or shared.
				if (getServerUrl(false).startsWith(BackupUtil.STR_JARGON)) { // Folder sharing...
					// A server URL starting with BackupUtil.STR_JARGON is a shared folder, where a
					// full run is not offered; otherwise it is enabled only for a two-way sync
					// entry while running as a service.
					runBackupItem.setEnabled(false);
					runBackupItem.setToolTipText(Messages.getInstance().getText("RUN_BACKUP_NOT_AVAILABLE_FOR_SHARED_FOLDERS"));
				}
				else if (selected == null || selected.getTwoWaySyncFlag() == false || !LaunchMode.isRunningAsService()) {
					runBackupItem.setEnabled(false);
					runBackupItem.setToolTipText(Messages.getInstance().getText("BACKUP_ALL_NOT_AVAILABLE_ADMIN_FOLDERS"));
				} else {
					runBackupItem.setEnabled(true);
					runBackupItem.setToolTipText(null);
				}
				deleteProfileItem.setEnabled(true);
				if (pluginFound != null) {
					deleteProfileItem.setEnabled(false);

				}
				// Delete-all needs some profile; with no selection the first entry stands in, with
				// spaces replaced.
				String selectedProfileName = null;
				if (profileCombo.getItemCount() > 0) {
					selectedProfileName = (String) profileCombo.getSelectedItem();
					if (selectedProfileName == null) {
						selectedProfileName = profileCombo.getItemAt(0).replace(' ', '_');
					} else {
						selectedProfileName = selectedProfileName.toString().replace(' ', '_');
					}
				} else {
					selectedProfileName = null;
				}
				deleteAllFilesItem.setEnabled(selectedProfileName != null);
				Branding ac = Branding.getInstance();
				// Branding that forbids profile creation also disables block diff, plugin editing
				// and every new-plugin item.
				if (ac.isProfileCreationAllowed()) {
					blockDiffItem.setEnabled(true);
					modifyPluginItem.setEnabled(true);
					preScriptInCtx.setEnabled(true);
					postScriptInCtx.setEnabled(true);
					sqlServerItem.setEnabled(true);
					mySQLItem.setEnabled(true);
					exchangeItem.setEnabled(true);
					bareMetalItem.setEnabled(true);
				} else {
					blockDiffItem.setEnabled(false);
					modifyPluginItem.setEnabled(false);
					// Disable all plugins
					preScriptInCtx.setEnabled(false);
					postScriptInCtx.setEnabled(false);
					sqlServerItem.setEnabled(false);
					mySQLItem.setEnabled(false);
					exchangeItem.setEnabled(false);
					bareMetalItem.setEnabled(false);
				}
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		// ########################################################################################
		this.setLayout(new BorderLayout());

		// Window size is 910 x 500, narrowed to 780 on Windows; showMainFrame later packs to this
		// size.
		int width = 910;

		if (OsUtils.isWindows()) {
			width = 780;
		}
		this.setSize(width, 500);

		// Let's do the branding panel at the top of the window...
		if (brandingPanel == null) {

			// Branding may supply an image, a background color and right alignment; without an
			// image a plain panel is used.
			String brandingImage = Branding.getInstance().getProperties().getProperty("client.branding.image", "");  //$NON-NLS-1$ //$NON-NLS-2$
			String brandingColor = Branding.getInstance().getProperties().getProperty("client.branding.bkColor", "");  //$NON-NLS-1$ //$NON-NLS-2$
			boolean alignRight = Branding.getInstance().getProperties().getProperty("client.branding.image.rightAlign", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

			if (brandingImage != null && brandingImage.length() != 0) {
				brandingPanel = new ImagePanel(brandingImage, brandingColor, true, alignRight);
			} else {
				brandingPanel = new JPanel();
			}

			FlowLayout fl = new FlowLayout();
			fl.setAlignment(FlowLayout.LEFT);
			brandingPanel.setLayout(fl);

			// Main branding panel is created. Let's start adding other components to it...
			////// Let's first attach the 'Exit' button at the upper left corner
			if (exitButton == null) {
				exitButton = new JButton();
				exitButton.setToolTipText(Messages.getInstance().getText("TTP_BTN_EXIT")); //$NON-NLS-1$
				setButtonIcon(exitButton, "images/exit.gif"); //$NON-NLS-1$
				exitButton.setPreferredSize(new Dimension(35, 35));
				exitButton.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						SyncrifyClient.this.dispatchEvent(new WindowEvent(SyncrifyClient.this, WindowEvent.WINDOW_CLOSING));
					}
				});
			}
			brandingPanel.add(exitButton);

			// Let us add the profile combo...
			boolean b = Branding.getInstance().isProfileCreationAllowed();
			// The new-profile button, label and combo are shown only when branding allows profile
			// creation; the combo exists either way because the rest of the window reads it.
			if (b) {
				brandingPanel.add(getNewProfileButton());
			}
			JLabel profileLabel = new JLabel("        " + Messages.getInstance().getText("LBL_AVAILABLE_PROFILES") + ":"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (b) {
				brandingPanel.add(profileLabel);
			}
			profileCombo.setPreferredSize(new Dimension(200, 23));
			final SyncrifyClient frame = this;
			// Every selection in the profile combo reloads the profile and forces a server probe.
			profileCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					frame.loadProfile(false, false, true);
				}
			});
			profileCombo.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					profileComboClicked(e);
				}
			});
			if (b) {
				brandingPanel.add(profileCombo);
			}
		}
		this.add(brandingPanel, BorderLayout.PAGE_START);

		// //////////////////////////////////////////////////////////// //
		// //////// Left panel displays the file tree //////////////////////////////////////
		// //////////////////////////////////////////////////////////// //
		JScrollPane fileListSp = null;

		{// Show the header label for the file tree panel
			GradientLabel headerLabel = new GradientLabel();
			headerLabel.setText(" " + Messages.getInstance().getText("LBL_FILE_TREE_HEADER")); //$NON-NLS-1$ //$NON-NLS-2$
			headerLabel.setStartColor(Color.gray);
			headerLabel.setPreferredSize(new Dimension(10, 26));

			// Files dropped on the tree are passed to onFileDropped.
			fileTree = new FileDropTree(treeModel, SyncrifyClient.this::onFileDropped);
			// The popup is built above, before the tree that shows it on the platform's popup trigger.
			fileTree.setComponentPopupMenu(contextMenu);
			fileListSp = new JScrollPane();
			leftPanel.setLayout(new BorderLayout());
			leftPanel.add(headerLabel, BorderLayout.NORTH);
			leftPanel.add(fileListSp, BorderLayout.CENTER);

			fileListSp.getViewport().add(fileTree);

			// Let us configure the tree; this frame is attached as its TreeWillExpandListener
			fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			fileTree.setCellRenderer(new FileTreeCellRenderer());

			fileTree.setShowsRootHandles(true);
			// This window is the TreeWillExpandListener, so every expansion first fills the node
			// through loadNodeChildren.
			fileTree.addTreeWillExpandListener(this);
			fileTree.addMouseListener(new TreeMouseListener(SyncrifyClient.this));
		}

		// Show the header label for the options panel
		GradientLabel rightHeaderLabel = new GradientLabel();
		rightHeaderLabel.setText(" " + Messages.getInstance().getText("LBL_OPTIONS_HEADER")); //$NON-NLS-1$ //$NON-NLS-2$
		rightHeaderLabel.setStartColor(Color.gray);
		rightHeaderLabel.setPreferredSize(new Dimension(10, 26));

		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(rightHeaderLabel, BorderLayout.NORTH);
		rightPanel.add(createCenterPanel(), BorderLayout.CENTER);
		rightPanel.add(createBottomPanel(), BorderLayout.SOUTH);

		// Let us now create a SPLIT panel
		JSplitPane mainPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
		mainPanel.setOneTouchExpandable(true);
		mainPanel.setDividerLocation(250);

		this.add(mainPanel, BorderLayout.CENTER);

		this.add(statusDisplay, BorderLayout.PAGE_END);

		// Migration of older schedules runs before any profile is loaded into the controls.
		migrateOlderScheduler();
		// The list loads once the tree and option controls exist: adding the first entry fires the
		// combo listener, which loads that profile into them.
		loadProfileList();
		loadProfile(false, false, false);
		// Nothing configured yet: suggest the usual user folders
		if ((plugins == null || plugins.size() <= 0)
				&& includedFileHolders.size() <= 0
				&& profileCombo.getModel().getSize() <= 1) {

			// First-run suggestion: with no plugins, no jobs and at most one profile, the user's
			// Desktop and, where present, Documents, Music, Pictures and Videos (or their My
			// forms) are added to the tree and job list without saving.
			boolean explore = false;
			String home = System.getProperty("user.home"); // //$NON-NLS-1$

			File desktop = new File(home, "Desktop"); //$NON-NLS-1$
			if (desktop.exists()) {
				addDroppedItem(desktop, null);
				explore = true;
			}

			File docs = new File(home, "Documents"); //$NON-NLS-1$
			if (docs.exists()) {
				addDroppedItem(docs, null);
				explore = true;
			} else {
				docs = new File(home, "My Documents"); //$NON-NLS-1$
				if (docs.exists()) {
					addDroppedItem(docs, null);
					explore = true;
				}
			}
			File music = new File(home, "Music"); //$NON-NLS-1$
			if (music.exists()) {
				addDroppedItem(music, null);
				explore = true;
			} else {
				music = new File(home, "My Music"); //$NON-NLS-1$
				if (music.exists()) {
					addDroppedItem(music, null);
					explore = true;
				}
			}
			File photos = new File(home, "Pictures"); //$NON-NLS-1$
			if (photos.exists()) {
				addDroppedItem(photos, null);
				explore = true;
			} else {
				photos = new File(home, "My Pictures"); //$NON-NLS-1$
				if (photos.exists()) {
					addDroppedItem(photos, null);
					explore = true;
				}
			}
			File videos = new File(home, "Videos"); //$NON-NLS-1$
			if (videos.exists()) {
				addDroppedItem(videos, null);
				explore = true;
			} else {
				videos = new File(home, "My Videos"); //$NON-NLS-1$
				if (videos.exists()) {
					addDroppedItem(videos, null);
					explore = true;
				}
			}
			// The usage tip appears on its own thread after a two second pause.
			if (explore == true) {
				Runnable run = new Runnable() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException ignore) {
						}
						new ShowUsageTipTask(SyncrifyClient.this, SyncrifyClient.this).run();
					}
				};
				Thread t = new Thread(run);
				t.start();
			}
		}

		// saveRecentServerValues decides on each close whether the frame exits or stays open.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				saveRecentServerValues();
			}
		});
		// On a Mac the service menu label is set from the current service status.
		updateScheduleMenuText();
	}

	/**
	 * This method initiates the Seeding process.
	 */
	protected final void startSeeding() {

		// Returns at once whenever the profile model has entries.
		if (profileComboModel.getSize() > 0) {
			return;
		}

		String question = Messages.getInstance().getText("PROMPT_B4_SEEDING"); //$NON-NLS-1$
		if (askYesNo(question)) {
			FileUtils.setWaitCursor(SyncrifyClient.this, true);

			final String profileName = getSelectedProfile();
			ClientProfile bp = new ClientProfile(profileName);

			// Seeding runs on the calling thread under a wait cursor.
			BackupRunner fr = new BackupRunner(SyncrifyClient.this);
			fr.seed(bp);

			FileUtils.setWaitCursor(SyncrifyClient.this, false);
		}
	}

	protected final void savePlugin(BareMetalPlugin aPlugin) {
		// New plugin: fresh params and settings are edited and, on OK, the plugin is added to the
		// list and the tree. Existing plugin: its own params and settings objects are passed to
		// the dialog and set back on OK.
		boolean newEntry = false;
		BareMetalParams ipp;
		PrePostSettings ppe;

		if (aPlugin == null) {
			aPlugin = new BareMetalPlugin();
			ipp = new BareMetalParams();
			ppe = new PrePostSettings();
			newEntry = true;
		} else { // Transfer the values to the Dialog and modify...
			ppe = aPlugin.getSettings();
			ipp = aPlugin.getParams();
		}

		BareMetalDialog dialog = new BareMetalDialog(SyncrifyClient.this);
		// On OK the profile is marked unsaved and the tree repainted.
		if (dialog.showDialog(ipp, ppe)) {

			aPlugin.setParams(ipp);
			aPlugin.setSettings(ppe);
			getServerUrl(true);

			if (newEntry) {
				plugins.add(aPlugin);
				addPluginNode(aPlugin);
			}
			applyButton.setEnabled(true);
			defaultTreeModel.reload();
			fileTree.repaint();
		}
	}


	public static final String DECODED_TEXT = FileUtils.decode("DR@DKO^DQNL^NM");
	public static final String PID_FILE_NAME = System.getProperty("client.pid.file", "client.pid");
	public static String labelText;
	public static String captionText;
	public static String backupButtonLabel;
	public static String headerText;
	private static String promptText;
	private static String hintText;
	public static String messageText;
	
	JCheckBox optionCheckBox;
	List<BackupJob> backupFolders = new ArrayList<BackupJob>();
	private List<ServerFileKey> excludedFiles = new ArrayList<ServerFileKey>();

	JMenuItem contextMenuItem;
	JMenuItem popupMenuItem;
	private JMenuItem runModeMenuItem;
	boolean busy;
	String encryptionPassword;
	// The password a running restore task decrypts with, and its state: -2 while it runs, -1 idle
	String restorePassword = "";
	/**
	 * Starts at -1, the idle value.
	 */
	int restoreState = -1;
	
	

	protected final void addExchangeBackup() {
		// Same pattern for every new plugin: fresh settings are edited in a dialog, and only on OK
		// is the plugin created, marked active, added to the list and the tree, and Save enabled.
		ExchangeSettings exchangeParams = new ExchangeSettings();
		PrePostSettings prePostParms = new PrePostSettings();

		ExchangeScripts exchangeDialog = new ExchangeScripts(this);
		if (exchangeDialog.showExportDialog(exchangeParams, prePostParms) == true) {
			ExchangePlugin aPlugin = new ExchangePlugin();
			aPlugin.setSettings(exchangeParams);
			aPlugin.setSettings(prePostParms);
			getServerUrl(true);
			aPlugin.setActive(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addMysqlBackup() {
		// Same pattern as addExchangeBackup; the preferred server URL is given to the dialog and
		// stored in the plugin.
		MySQLSettings mySqlParms = new MySQLSettings();
		String serverUrl = getServerUrl(true);
		MySqlConnectionDialog mySqlDialog = new MySqlConnectionDialog(this, serverUrl);
		if (mySqlDialog.showDialog(mySqlParms) == true) {
			MySQLPlugin aPlugin = new MySQLPlugin();
			aPlugin.setConfig(mySqlParms);
			aPlugin.setServerUrl(serverUrl);
			aPlugin.setActive(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addPrePostScript(boolean preScript) {
		// preScript selects whether the new plugin runs before or after the backup; otherwise as
		// addExchangeBackup.
		PrePostSettings prePostParms = new PrePostSettings();
		prePostParms.setPreScript(preScript);

		PrePostSettingsDialog prePostDialog = new PrePostSettingsDialog(this);
		if (prePostDialog.showDialog(prePostParms) == true) {
			PrePostPlugin aPlugin = new PrePostPlugin();
			aPlugin.setSettings(prePostParms);
			this.getServerUrl(true);
			aPlugin.setActive(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	protected final void addSqlServerBackup() {
		// Same pattern as addMysqlBackup, with the SQL server settings dialog.
		SQLServerSettings sqlServerParms = new SQLServerSettings();
		String serverUrl = getServerUrl(true);

		SqlServerConfigDialog sqlServerDialog = new SqlServerConfigDialog(this, serverUrl);
		if (sqlServerDialog.showAndEdit(sqlServerParms) == true) {
			SqlServerPlugin aPlugin = new SqlServerPlugin();
			aPlugin.setSettings(sqlServerParms);
			aPlugin.setServerUrl(serverUrl);
			aPlugin.setActive(true);
			this.plugins.add(aPlugin);
			applyButton.setEnabled(true);
			addPluginNode(aPlugin);
			treeModel.reload();
			fileTree.repaint();
		}
	}

	

	@Override
	public boolean isBackupAborted() {
		// Polled by the backup engine; when aborted while the button shows backupButtonLabel, the
		// mode labels are reset.
		if(backupAborted && backupButton.getText().equals(backupButtonLabel)) {
			updateModeLabels();
		}
		return backupAborted;
	}

	@Override
	public boolean isRestoreAborted() {
		// The busy flag doubles as the restore-abort answer.
		return busy;
	}

	final boolean isBackupRunning() {
		return backupRunning;
	}
	
	/**
	 * Checks whether a requested scheduler service has been installed. The following flags are included in the <code>typeBit</code>:
	 * 1 - Windows service
	 * 2 - Mac service
	 * 4 - never reported as installed
	 * Can pass in any combination of the above. 
	 */
	public final boolean isSchedulerInstalled( int typeBit ){
		// Bit 1: on Windows the service executable named by control.panel.service.exe (default
		// BMService.exe, relative to the working directory) exists. Bit 2: on a Mac the client
		// template exists in user.dir. Example: 15 checks both; 1 on a Mac is false.
		if( ( typeBit & 1 ) == 1 ){ // Windows option is set
			if( !OsUtils.isWindows() ) {
				// not on Windows
			} else {
				File file = new File( System.getProperty("control.panel.service.exe", "BMService.exe" ));
				if (file.exists()) {
					return true;    // Scheduler is installed
				}
			}
		}
		
		if( ( typeBit & 2 ) == 2 ){ // Mac option is set
			File file = new File( System.getProperty( "user.dir", "."), ClientEnvironment.clientTmplName);
			if (OsUtils.isMac() && file.exists()) {
				return true;    // Scheduler is installed
			}
		}
		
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
		// Any key in a field this window listens to marks the profile unsaved; in the server-path
		// field it also writes the text into the selected job.
		if ( e.getSource() == descriptionField ) {
			if ( selectedFolderIndex >= 0 ) {
				includedFileHolders.get( selectedFolderIndex ).setServerPath( descriptionField.getText() );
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
		
		// Only runs when a scheduler service is installed; each profile is read, and profiles
		// still on the operating system scheduler are moved to a service schedule.
		if( !isSchedulerInstalled( 15 )){
			return;
		}

		try {
			
			List<String> profileList = ClientProfile.listProfiles( false );
			
				for( int index = 0; index < profileList.size(); index++ ){
					
					ClientProfile profile1 = new ClientProfile( profileList.get( index ));

					if( OsUtils.isWindows()){

				        // Windows: a type-0 profile with a live operating system schedule becomes
				        // a daily service schedule on all seven days at that schedule's next run
				        // time, and the operating system task is removed.
				        if( profile1.isScheduled() && profile1.getSchedulingType() == 0 &&  scheduleHandler.isScheduleRunning( profile1.getProfileName())){
				        	long scheduledTime = scheduleHandler.getScheduleTime( profile1.getProfileName());
				        	GregorianCalendar cal = new GregorianCalendar();
				        	cal.setTimeInMillis( scheduledTime );
				        	
				        	profile1.setSchedulerTime( cal.get( Calendar.HOUR_OF_DAY), cal.get( Calendar.MINUTE ));
				        	profile1.setSchedulerDays( true, true, true, true, true, true, true ); // every day of the week
				        	
				        	profile1.setSchedulingType( 1 );
				        	profile1.setWindowsSchedulerEnabled( false);
				        	Logger.log( Logger.INFO, this, "Profile " + profile1.getProfileName() + " updated to use Service rather than Windows Scheduler." );
				        	scheduleHandler.removeSchedule( profile1.getProfileName() );
				        }
				        
				        
					} else if( OsUtils.isMac()) {

						// Mac: types 0 and 3 with a live schedule are read from the profile's
						// plist.
						if( profile1.isScheduled() && ( profile1.getSchedulingType() == 0 || profile1.getSchedulingType() == 3 )
							&&  scheduleHandler.isScheduleRunning( profile1.getProfileName())){

							boolean success;
							ProfileSchedule plist = new ProfileSchedule( profile1.getProfileName() );
							if( !plist.loadSettings() ){
								success = false;
							} else {
								int backupType = plist.getScheduleType();
								int hour = plist.getHour();
								int minute = plist.getMinute();
								// Plist type 1 copies hour, minute and the day bits (Sunday 1
								// through Saturday 64); type 2 becomes an interval using the
								// plist's minute value; any other type, or an unreadable plist,
								// leaves the schedule in place.
								if( backupType == 1 ){
									// bit mask of the scheduled days
									int dayMask = plist.getDays();
									profile1.setSchedulingType( 1 );
									profile1.setSchedulerTime( hour, minute );
									profile1.setSchedulerDays( ( dayMask & 1 ) == 1, ( dayMask & 2 ) == 2, ( dayMask & 4 ) == 4, ( dayMask & 8 ) == 8,
											( dayMask & 0x10 ) == 16, ( dayMask & 0x20 ) == 32, ( dayMask & 0x40 ) == 64 );
									success = true;
								} else if( backupType != 2 ){
									Logger.log( Logger.INFO, this, "Invalid backup type encountered in the plist file. BackupType = " + backupType );
									success = false;
								} else {
									profile1.setSchedulingType( 2 );
									profile1.setSchedulerMinutes( minute );
									success = true;
								}
							}
							// The operating system schedule is removed only when the values were
							// taken over.
							if( success ){
								profile1.setWindowsSchedulerEnabled( false);
								
								scheduleHandler.removeSchedule( profile1.getProfileName() );
								
							}
				        	Logger.log( Logger.INFO, this, "Profile " + profile1.getProfileName() + " updated to use Service rather than Windows Scheduler." );
				        }
					}
					
				}
			
		} catch( Throwable t ){
    		Logger.log( Logger.ERROR, this, "Unable to migrate older scheduler to service." + " Error: " + t.getMessage()); //$NON-NLS-1$
			
		}
	}


	private void updateScheduleButtons( boolean addSchedule ){
		// Returns quietly when scheduling is off; the buttons exist only in description mode.
		if( !this.scheduleHandler.isScheduleEnabled()) return;
		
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
		// Dispatch by sort order: 1 SqlServerPlugin, 2 PrePostPlugin, 3 MySQLPlugin, 4
		// ExchangePlugin, 5 BareMetalPlugin. The dialogs edit the plugin's own settings objects,
		// and OK only marks the profile unsaved.
		String serverUrl = getServerUrl(true);
		FileTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode == null || selectedNode.getKind() != 2) {
			return;
		}

		RestorePlugin aPlugin = (RestorePlugin) selectedNode.getUserObject();
		if (aPlugin.getSortOrder() == 1) {
			SqlServerPlugin sqlServerPlugin = (SqlServerPlugin) aPlugin;
			SqlServerConfigDialog sqlServerDialog = new SqlServerConfigDialog(this, serverUrl);
			if (sqlServerDialog.showAndEdit(sqlServerPlugin.getSettings()) == true) {
				applyButton.setEnabled(true);
			}
			sqlServerDialog.dispose();
		} else if (aPlugin.getSortOrder() == 2) {
			PrePostPlugin prePostPlugin = (PrePostPlugin) aPlugin;
			PrePostSettingsDialog preBackupDialog = new PrePostSettingsDialog(this);
			if (preBackupDialog.showDialog(prePostPlugin.getSettings()) == true) {
				applyButton.setEnabled(true);
			}
			preBackupDialog.dispose();
		} else if (aPlugin.getSortOrder() == 4) {
			ExchangePlugin exchangePlugin = (ExchangePlugin) aPlugin;
			ExchangeScripts exchangeDialog = new ExchangeScripts(this);
			if (exchangeDialog.showExportDialog(exchangePlugin.getExchangeSettings(), exchangePlugin.getSettings()) == true) {
				applyButton.setEnabled(true);
			}
			exchangeDialog.dispose();
		} else if (aPlugin.getSortOrder() == 3) {
			MySQLPlugin mySqlPlugin = (MySQLPlugin) aPlugin;
			MySqlConnectionDialog mySqlDialog = new MySqlConnectionDialog(this, serverUrl);
			if (mySqlDialog.showDialog(mySqlPlugin.getConfig()) == true) {
				applyButton.setEnabled(true);
			}
			mySqlDialog.dispose();
		} else if (aPlugin.getSortOrder() == 5) {
			savePlugin((BareMetalPlugin) aPlugin);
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
		// An empty URL shows an error instead of opening; a malformed one reports the
		// URISyntaxException text.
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
		
		if( !OsUtils.isMac() ) return;
		
		MacServiceInstaller serviceInstaller = new MacServiceInstaller();
		Logger.log(Logger.INFO, this, "Registering service on Mac OS X as " + System.getProperty("user.name") ); //$NON-NLS-1$ //$NON-NLS-2$
		// The current menu label picks the action: when it equals enableScheduleText the service
		// is removed (install(false)); otherwise it is installed and the configuration saved and
		// reloaded.
		if( menuText.equalsIgnoreCase( enableScheduleText )) {
			serviceInstaller.install( false );
		} else {
			serviceInstaller.install( true );
			ClientConfig.getInstance().save();
			ClientConfig.getInstance().reload();						
		}
		// The label is then read back from the service status, so it always reflects the result.
		updateScheduleMenuText();
	}
	
	/**
	 * Removes file exclusion related entries
	 * @param nodePath
	 */
	private void removeFileEntries( String nodePath ){
		// Iterates backwards so removals do not shift entries not yet visited.
		for( int index = excludedFileHolders.size() - 1; index >= 0; index-- ){
			if (excludedFileHolders.get(index).getExcludedFileName().equals(nodePath)) {
				excludedFileHolders.remove( index );
			}
		}
	}
	
	protected final void verifyBackup(){
		ServerClient serverClient = new ServerClient();
		ClientProfile profile = new ClientProfile(getSelectedProfile());
		// Clears the selected profile's RWP state on the server, then reports success.
		serverClient.clearRwp(profile, true);
		
		displayInfoMessage(Messages.getInstance().getString("MSG_OPERATION_COMPLETED_SUCCESSFULLY")); //$NON-NLS-1$
		// The reset item stays enabled only while the profile's RWP state is 1.
		resetProfileItem.setEnabled(profile.getRansomwareState()==1);
	}
	
	@Override
	public void restoreCompleted( final int totalFiles, final int completedSuccessfully, final long timeSpent, final File backupLogFile ){
		// Forwards to onRestoreCompleted on the event dispatch thread.
		final SyncrifyClient frame = this;
		Runnable restoreCompleted = new Runnable(){
			@Override
			public void run(){
				onRestoreCompleted(frame, totalFiles, completedSuccessfully, timeSpent, backupLogFile);
			}
		};
		
		if( SwingUtilities.isEventDispatchThread() ){
			restoreCompleted.run();
		} else {
			SwingUtilities.invokeLater( restoreCompleted );
		}
	}
	
	/**
	 * Opens the selected entry in the desktop's file browser; for a file, its folder.
	 */
	private void exploreBackup(FileTreeNode node) {
		File selectedFile = treePathToFile(new TreePath(node.getPath()));
		if (selectedFile == null) {
			return;
		}
		// For a file its parent folder is opened.
		if (selectedFile.isFile()) {
			selectedFile = selectedFile.getParentFile();
		}
		try {
			Desktop.getDesktop().open(selectedFile);
		} catch (IOException e) {
			displayError(e.getMessage());
		}
	}

	/**
	 * Shows the versions of the selected file; the dialog restores the version the user picks,
	 * so no further restore follows (false).
	 */
	private boolean showRestoreOlderVersionsDialog() {
		showVersionDialog();
		return false;
	}

	protected final void showVersionDialog(){
		VersionDialog versionDialog = new VersionDialog( this );
		FileTreeNode oneNode;
		
		// If nothing selected then do not do anything
		TreePath path = fileTree.getSelectionPath();
		if(path == null){
			return;
		}
		
		// When encryption is ticked, the password for the version dialog is taken from the confirm
		// field.
		if (encryptCheckBox.isSelected()) {
			encryptionPassword = new String(confirmPasswordField.getPassword());
		}
		
		// Get the selected node
		if( path.getParentPath().getLastPathComponent() instanceof FileTreeNode){
			// Uses the parent node when it is a FileTreeNode, otherwise the node itself.
			oneNode = (FileTreeNode) path.getParentPath().getLastPathComponent(); // Get the parent node
		} else {
			oneNode = (FileTreeNode) path.getLastPathComponent();  // Get the selected node
		}
		
		File file = treePathToFile( path );
		
		if( file == null ){
			return;
		}

		
		BackupJob fileHolder = null;
		// A node at plugin level supplies the plugin's holder, so versions are looked up under the
		// plugin.
		if( oneNode.getPluginLevel() > 0 ){
			RestorePlugin plugin = (RestorePlugin) oneNode.getUserObject();
			fileHolder = plugin.buildHolder();
		}
		
		ClientProfile aProfile = new ClientProfile(profileNameField.getText());
		
		String topLevelFolder = path.getPath()[1].toString();
		versionDialog.showDialog( this, file, getServerUrl(true), fileHolder, aProfile, topLevelFolder);
	}
	
	private boolean restoreFromXml(String localXML) {
		// Rebuilds the tree and controls from server profile XML, but only after FileListVerifier
		// accepts its included entries; a refusal returns false and changes nothing.
		ClientProfile profile = new ClientProfile(null);
		profile.loadFromXml(localXML);
		FileListVerifier verifier = new FileListVerifier(this);
		boolean accepted = verifier.verify(profile.getIncludedObjects());
		if (!accepted) {
			return false;
		}
		for (int index = 0; index < profile.getIncludedObjects().size(); index++) {
			File source;
			String serverPath;
			// A single-file job gets an empty local placeholder created and backdated by
			// 863,913,600,000 ms (9999 x 86,400,000), so the server copy is the newer one; folder
			// jobs keep their stored server paths.
			if (profile.getIncludedObjects().get(index).isSingleFile()) {
				serverPath = "";
				source = new File(profile.getIncludedObjects().get(index).getPath());
				try {
					source.createNewFile();
					// backdate the file by 9999 days
					source.setLastModified(System.currentTimeMillis() - 863913600000L);
				} catch (IOException io) {
					// ignored
				}
			} else {
				serverPath = profile.getIncludedObjects().get(index).getServerPath();
				source = new File(profile.getIncludedObjects().get(index).getPath());
			}
			addDroppedItem(source, serverPath);
		}
		applyProfileToControls(profile);
		
		// The stored key is not put into the controls: the encryption fields are cleared, the last
		// tab selected and the user reminded to type the key.
		if (profile.getEncryptionKey() != null && profile.getEncryptionKey().length() > 0) {
			encPasswordField.setText("");
			confirmPasswordField.setText("");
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
		// Restores every top-level entry of the tree from the server into its original place,
		// writing a temporary log, and finally reports the totals through restoreCompleted.
		backupAborted = false;
		
		String err = validateConnectionFields();
		
		if( err != null ) {
				FileUtils.showError( this, Messages.getInstance().getString( "ERROR_NO_URL_B4_RESTORE")); //$NON-NLS-1$
				return;
		}
		
		// validateRestoreProfile may replace or reload the local profile and sets
		// encryptionPassword, which every file restore below uses.
		err = validateRestoreProfile();
		if (err != null) {
			FileUtils.showError(this, err);
			return;
		}

		DataOutputStream os = null;
		File tmpLogFile = null;
		try {
			tmpLogFile = TempFileManager.getInstance().createTempFile("sLog");
			// If the temporary log cannot be opened, os stays null; the later writes skip it and it
			// is not closed.
			os = new DataOutputStream( 
					new BufferedOutputStream( 
							new FileOutputStream( tmpLogFile )));
		} catch (IOException ex) {
			Logger.log(Logger.ERROR, this, ex.getMessage(), ex);
		}

		long startTime = System.currentTimeMillis();
		setIdleState( false, false);
		
		// rt.high counts files that needed restoring and rt.low those restored.
		IntPair rt = new IntPair();

		final DefaultMutableTreeNode r = (DefaultMutableTreeNode) treeModel.getRoot();
		// A profile with no entries reports -1 files, which onRestoreCompleted treats as a failed
		// restore.
		if (r == null) {
			setIdleState( true, false);
			BackupLogEntry logEntry = new BackupLogEntry( Messages.getInstance().getString("ERROR_NO_TLF_B4_RESTORE"), //$NON-NLS-1$
				6, 
				0L);
			logEntry.writeTo(os, null);
			try {
				if (os != null) os.close();
			} catch (IOException ex1) {
				// nothing
			}
			restoreCompleted( -1, 0, 0L, tmpLogFile );
			return;
		}

		Enumeration<?> topFiles = r.children();
		int totalFolders = r.getChildCount();
		int processedCount = 0;
		// Each top-level entry gets 100 progress units; restoreFolder places its progress in its
		// own run's range.
		progressBar.setMaximum(totalFolders*100);

		while (topFiles.hasMoreElements()) {
			processedCount++;
			FileTreeNode pFile = (FileTreeNode) topFiles.nextElement();
			// Status 1 top-level entries, which addPluginNode gives a disabled plugin, are
			// skipped.
			if(pFile.getStatus()==1){
				continue;
			}
			TreePath pFilePath = new TreePath(pFile.getPath());

			File rootFile;
			if( pFile.getKind()==2){
				RestorePlugin plugin = (RestorePlugin) pFile.getUserObject();
				if( (rootFile = plugin.getFolder()) == null ){
					continue;
				}
			} else {
				rootFile = new File(pFile.toString());	
			}
			
			// A missing folder entry (kind 1) is created first so it can receive files.
			if (!rootFile.exists() && pFile.getKind()==1 ) {
				rootFile.mkdirs();
			}

			IntPair localTally = null;
			// Folders go through restoreFolder; anything else is restored as one file, counted as
			// 1 needed and 1 done on success.
			if (rootFile.isDirectory()) {
				localTally = restoreFolder(pFilePath, rootFile, os, totalFolders, processedCount);
			} else {
				// Cannot create a folder from a file - so maintain file level counts
				localTally = new IntPair();
				localTally.high = 1;
				String path = getRelativeFolderPath( pFilePath, rootFile );
				if (restoreSingleFile( rootFile, rootFile, path, os, null)) {
					localTally.low = 1;
				}
			}
			
			rt.high += localTally.high;
			rt.low += localTally.low;
		}

		long timeSpent = System.currentTimeMillis() - startTime;
		setIdleState( true, false );
		try {
			if (os != null) os.close();
		} catch (IOException ex1) {
			// nothing
		}
		restoreCompleted( rt.high, rt.low, timeSpent, tmpLogFile );
	}

    public static String abortFileDialogHeader;
    JLabel infoLabel;
    // The popup that shows a file's state on the server, made on first use
    DocStatusPopup docStatusPopup;
    JLabel serverInfoLabel;
    private File logFile;
    JMenuItem restoreMenuItem;
    JMenuItem moveDataMenuItem;
    JTextField serverUrlField;
    private JCheckBox startOnBootCheckBox = null;
    StatusServerManager statusMonitor = null;
    /**
     * The dialog shown while a file diff runs; startFileDiff hides, disposes and clears it when
     * finished.
     */
    RestoreDialog activeRestore;
    int filesProcessed;
    /**
     * Retry, thread, bandwidth and block-size values written by saveProfile; editProfileSettings
     * replaces it only when its dialog is accepted, and createProfile resets it.
     */
    ProfileSettings newProfileState = new ProfileSettings();
    private boolean serverStatusChecked;

    /**
     * Fetches the selected profile from the server before a restore.
     *
     * @return an error message, or null when the restore may go on
     */
    private String validateRestoreProfile()
    {
        String profileName = getSelectedProfile();

        // The reply is either profile XML or a three-character status code.
        String existingRemoteProfile = fetchRemoteStatus();
        encryptionPassword = "";
        
        if (existingRemoteProfile == null) 
        {
            Logger.log (Logger.ERROR, this, "Unable to fetch existing profile from the server.");
            return Messages.getInstance().getString ("ERROR_FETCHING_PROF_B4_RESTORE");
        }
        
        // A three character reply is a status code from the server
        if (existingRemoteProfile.trim().length() == 3)
        {
        	// 001 is a login failure and 100 a connection failure; any other three-character code
        	// lets the restore go on without an encryption password.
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
            ClientProfile remoteProfile = new ClientProfile (null);
            remoteProfile.loadFromXml (existingRemoteProfile);
        
            String restorePassword = "";
            // The stored key is compared, after its first seven characters, with the String hash
            // of the typed password. Example: abc hashes to 96354, so the stored text must read
            // 96354 after that prefix.
            if (remoteProfile.hasEncryptionKey())
            {
                restorePassword = FileUtils.promptPassword (this, Messages.getInstance().getString ("PROMPT_ENC_PASSWORD"), Messages.getInstance().getString ("TTL_PASSWORD_PROMPT_4_ENC"));
                String correctPassword  = remoteProfile.getEncryptionKey().substring(7).trim();
                if (restorePassword != null && !correctPassword.equals(restorePassword.hashCode()+""))
                    throw new VelroniaException(Messages.getInstance().getString ("ERROR_INCORRECT_PWD"), 1);
            }

            // A cancelled prompt skips the check and cancels the restore here; a typed password is
            // kept for every file restore.
            if (restorePassword == null)
            {
                return Messages.getInstance().getString ("STS_RESTORING_CANCELLED");
            }
            else 
                if (restorePassword != null && restorePassword.length() > 0)
                     encryptionPassword = restorePassword;
            
        }
        catch (VelroniaException recordParseException) {
            // An incorrect password maps to its own message; exceptions with any other code fall
            // through and the restore goes on.
            if (recordParseException.getCode() == 1) {
                return Messages.getInstance().getString ("ERROR_INCPWD_INCORRECT");
            }
        }
        
        ClientProfile currentProfile;

        // No local profile yet: the server XML is saved locally under the selected name with the
        // typed key, and the controls reload from it.
        if (!(currentProfile = new ClientProfile (profileName)).isValid())
        {
            if (currentProfile.loadFromXml (existingRemoteProfile))
            {
                 loadProfile (true, false, false);
                 currentProfile.setProfileName (profileName);
                 currentProfile.setEncryptionKey (encryptionPassword);
                 currentProfile.save (false);
                 return null;
            }
            return Messages.getInstance().getString ("ERROR_FETCHING_PROF_META_B4_RESTORE");
        }

        ClientProfile remoteProfile = new ClientProfile (profileName);
        remoteProfile.loadFromXml (existingRemoteProfile);
        remoteProfile.setEncryptionKey (encryptionPassword);
        currentProfile.setProfileName (profileName);
        
        // A local profile that differs from the server copy is replaced only if the user agrees;
        // it is saved either way.
        if (!remoteProfile.matchesProfile(currentProfile))
        {
            if (askYesNo (Messages.getInstance().getString ("PROMPT_EXISTING_PROF_NO_MATCH")))
            {
                currentProfile.loadFromXml (existingRemoteProfile);
                currentProfile.setEncryptionKey (encryptionPassword);
            }
            currentProfile.save (false);
        }
        
        loadProfile (true, false, false);
        
        // Finally the local key is aligned with the password just typed.
        if (!currentProfile.getEncryptionKey().equals(encryptionPassword))
        {
            currentProfile.setEncryptionKey (encryptionPassword);
            currentProfile.save (false);
        }
        
        return null;
    }

    private boolean restoreSingleFile (File selectedFile, File targetFile, String relativePath, DataOutputStream backupLogWriter,
            BackupJob tempIncludedFileHolder)
    {
        // Each call builds a new BackupRunner and reads the selected profile from disk again.
        return new BackupRunner(this)
                .restoreFile(new ClientProfile(getSelectedProfile()), selectedFile, targetFile, relativePath, backupLogWriter, tempIncludedFileHolder, encryptionPassword);
    }

    @Override
    public final boolean restoreSelection (File selectedFile, StringBuffer restoreLog, BackupJob tempFileHolder)
    {
        // Restores one selection into a temporary log, then appends the report built from that log
        // to restoreLog; the result is BackupRunner's answer.
        DataOutputStream backupLogWriter = null;
        File backupLogTempFile = null;
        try {
            backupLogTempFile = TempFileManager.getInstance().createTempFile ("sLog");
            backupLogWriter = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupLogTempFile)));
        } 
        catch (IOException e) {
            Logger.log (Logger.ERROR, this, e.getMessage(), e);
        }
        
        long startTime = System.currentTimeMillis();
        BackupRunner restorer = new BackupRunner(this);
        boolean answer = restorer.restoreSelectedFile(new ClientProfile(getSelectedProfile()), selectedFile, backupLogWriter, tempFileHolder, encryptionPassword);
        long endTime = System.currentTimeMillis();
        
        try {
            if (backupLogWriter != null) backupLogWriter.close();
        } 
        catch (IOException e1) {
            Logger.log (Logger.ERROR, this, "Unable to close writer for " + backupLogTempFile.getAbsolutePath());
        }
        
        BackupReportBuilder builder = new BackupReportBuilder();
        String results = builder.buildReport(answer, backupLogTempFile, startTime, endTime, true);
        restoreLog.append(results);
        return answer;
    }

    private IntPair restoreFolder (TreePath path, File selectedFile, DataOutputStream backupLogWriter, int totalRuns,
            int currentRunNumber)
    {
        // Restores every file of one folder or plugin that differs from the server and returns the
        // tally: high files needed, low files restored.
        FileTreeNode selectedNode = null;
        if (path.getLastPathComponent() instanceof FileTreeNode) {
            selectedNode = (FileTreeNode) path.getLastPathComponent();
        }
        
        RestorePlugin aPlugin = null;
        String relativePath;
        if (selectedNode != null && selectedNode.getKind() == 2) {
            aPlugin = (RestorePlugin) selectedNode.getUserObject();
            relativePath = aPlugin.getSubPath();
        } 
        else {
            relativePath = getRelativeFolderPath(path, selectedFile);
        }
        
        // An abort raised before the list is fetched returns an empty tally (0 needed, 0 done).
        if (backupAborted) {
            FileUtils.showMessage (this, Messages.getInstance().getString ("LM_BACKUP_ABORTED"));
            return new IntPair();
        }
        
        String fileLists;
        try {
            ServerRequestClient cUtils = new ServerRequestClient();
            fileLists = cUtils.fetchFileList(getServerUrl(true), profileNameField.getText(), emailField.getText().trim(), new String(passwordField.getPassword()), encryptionPassword,
                    relativePath, true, false);
            if (fileLists != null && fileLists.startsWith("ERROR: ")) {
                Logger.log (Logger.ERROR, this, "Response returned from server while restoring folder: " + fileLists);
                FileUtils.showMessage (this, fileLists);
                return new IntPair();
            }
        } 
        catch (Throwable e) {
            Logger.log (Logger.ERROR, this, e.getMessage(), e);
            FileUtils.showMessage (this, Messages.getInstance().getString ("ERROR_UNABLE_TO_CONNECT_TO_SERVER") + e.getMessage());
            return new IntPair();
        }
        
        // One file per line, until the end or the first blank line; lines that fail to parse are skipped
        LineNumberReader reader = new LineNumberReader(new StringReader(fileLists));
        List<FileStatus> serverFileList = new ArrayList<>();
        while (true) {
            try {
                String oneLine;
                if ((oneLine = reader.readLine()) == null || oneLine.length() == 0) break;
                serverFileList.add(new FileStatus(oneLine));
            } 
            catch (IOException e) {
                Logger.log (Logger.ERROR, this, e.getMessage());
            } 
            catch (SyncException e) {
                Logger.log (Logger.ERROR, this, e.getMessage());
            }
        }
        
        int completedSuccessfully = 0;
        int totalFilesToRestore = 0;
        ClientProfile currentProfile = new ClientProfile(profileNameField.getText());
        // An invalid local profile uses a time-zone offset of 0.
        int timeZoneOffsetForCurrentProfile = !currentProfile.isValid() ? 0 : currentProfile.getTimeZoneOffset();
        
        BackupJob pluginFileHolder = null;
        if (aPlugin != null) {
            pluginFileHolder = aPlugin.buildHolder();
        }
        
        for (int i = 0; i < serverFileList.size(); i++) {
            if (backupAborted) {
                FileUtils.showMessage (this, Messages.getInstance().getString ("STS_RESTORE_ABORTED"));
                return new IntPair();
            }
            // Example: third of 10 files in run 2 of 4 gives 3 x 100 / 10 + 100 = 130 of a 400
            // maximum, shown as 130 / 4 = 32 percent.
            int percent = (i + 1) * 100 / serverFileList.size() + (currentRunNumber - 1) * 100;
            progressBar.setValue(percent);
            progressLabel.setText(Messages.getInstance().getString ("STS_PERCENT_COMPLETE", Integer.valueOf(percent / totalRuns)));
            
            FileStatus parser = serverFileList.get(i);
            // Entries with a '..' path component are skipped and logged, so every restored path
            // stays under its target folder.
            if (hasParentReference(parser.getPath())) {
                Logger.log (Logger.ERROR, this, "Skipping file with parent folder reference in its path: " + parser.getPath());
                continue;
            }
            String pathOnClient;
            if (aPlugin == null) {
                // Plain folders map the server path back to a local path through the top-level
                // job.
                pathOnClient = ClientProfile.serverFilePath(includedFileHolders, path.getPath()[1].toString(), parser.getPath());
            } 
            else {
                File pluginFolder;
                if ((pluginFolder = aPlugin.getFolder()) == null) {
                    continue;
                }
                String pathOnServer;
                // Plugin entries: a leading slash is dropped, the sub path's length is cut from
                // the front and the rest is appended to the plugin folder. Example: /sql/db1.bak
                // with sub path sql becomes folder + /db1.bak.
                if ((pathOnServer = parser.getPath()).startsWith("/") || pathOnServer.startsWith("\\")) {
                    pathOnServer = pathOnServer.substring(1);
                }
                String posMinusTopLevelFolder = pathOnServer.substring(aPlugin.getSubPath().length());
                pathOnClient = pluginFolder + posMinusTopLevelFolder;
            }
            
            File fileToRestoreOnClient;
            if ((fileToRestoreOnClient = new File(pathOnClient)).getParentFile() != null
                    && !fileToRestoreOnClient.getParentFile().exists()) {
                fileToRestoreOnClient.getParentFile().mkdirs();
            }
            
            // Files that FileStatus.matchesLocalFile already reports as matching are neither
            // counted nor restored.
            boolean needsRestore = !parser.matchesLocalFile(fileToRestoreOnClient, timeZoneOffsetForCurrentProfile);
            if (needsRestore) {
                totalFilesToRestore++;
            }
            if (needsRestore && restoreSingleFile(fileToRestoreOnClient,
                    fileToRestoreOnClient, parser.getPath(), backupLogWriter, pluginFileHolder)) {
                // After a successful restore the file gets the server time plus the profile's
                // time-zone offset.
                long finalDate = parser.getLastModified() + timeZoneOffsetForCurrentProfile;
                Logger.log (Logger.DEBUG, "SyncrifyClient", "Setting last modified date to: " + FileUtils.formatDateTime(finalDate));
                fileToRestoreOnClient.setLastModified(finalDate);
                completedSuccessfully++;
            }
        }
        
        // After its files, a plugin runs its own restore step (mode 2, success status); a failure
        // is written to the restore log.
        if (aPlugin != null) {
            StringBuffer eBuffer = new StringBuffer();
            if (!aPlugin.performRestore(2, RestorePlugin.ResultStatus.TDS_SUCCESS, eBuffer, this)) {
                String eMessage = Messages.getInstance().getString ("ERROR_UNABLE_TO_RESTORE", aPlugin.getDisplayName(), eBuffer.toString());
                new BackupLogEntry(eMessage, 6, 0L).writeTo(backupLogWriter, null);
                Logger.log (Logger.ERROR, this, "Unable to restore " + aPlugin.getDisplayName() + ". Error - " + eBuffer.toString());
            }
        }
        
        IntPair result = new IntPair();
        result.low = completedSuccessfully;
        result.high = totalFilesToRestore;
        return result;
    }

    /**
     * Restores the selected entry of the profile with the chosen options (another folder, an
     * earlier date, a plugin's data) through runPluginBackup.
     */
    final void restoreProfile(ClientProfile oneProfile, File restoreLocation, File selectedFileOrFolder,
            RestoreOptions params, RestorePlugin selectedPlugin)
    {
        runPluginBackup(this, oneProfile, restoreLocation, selectedFileOrFolder, params, selectedPlugin);
    }

    private void startRestore (ClientProfile selectedProfile, 
    		                   File topLevelFolderForSelectedEntry, 
    		                   File selectedFile, 
    		                   RestoreOptions params,
    		                   RestorePlugin selectedPlugin)
    {
        // Runs restoreProfile on a new thread; the thread resets the wait cursor through
        // getInstance when done.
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

    /**
     * Writes the file difference report of the selected entry against the server, skipping the
     * matched files when the report dialog asks so.
     */
    private void runFileDiff() throws IOException
    {
        // The top-level job supplies the server path; an entry without one uses an empty path.
        TreePath path = fileTree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof FileTreeNode)) return;
        BackupJob topFolder = findIncludedFolder((FileTreeNode) path.getLastPathComponent());
        new FileDiffReporter(new ClientProfile(getSelectedProfile()), treePathToFile(path),
                topFolder == null ? "" : topFolder.getServerPath(), new ClientDiffReportHost(this, this),
                dataDiffDialog == null || dataDiffDialog.isSkipMatchedFiles()).generateReport();
    }

    public final void startFileDiff()
    {
        // Expects the caller to have set activeRestore; the thread hides and disposes it and
        // clears the field when done.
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
		          activeRestore = null;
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
        // Login fields are validated first; an error leaves everything unsaved and returns false,
        // which keeps the window open on close.
        if ((inputErrorMessage = validateConnectionFields()) != null) {
            FileUtils.showMessage (this, inputErrorMessage);
            return false;
        }

        String selectedProfile = getSelectedProfile();
        ClientProfile oneProfile = new ClientProfile (selectedProfile);

        // The whole comma-separated URL list is stored, not only the preferred host.
        oneProfile.setServerUrl (getServerUrl(false));
        oneProfile.setUserEmail (emailField.getText().trim());
        oneProfile.setPassword (new String(passwordField.getPassword()));

        // The profile's lists are replaced with the window's lists, so removals made in the tree
        // are saved too.
        oneProfile.getExcludedObjects().clear();
        oneProfile.getExcludedObjects().addAll(excludedFileHolders);

        oneProfile.getIncludedObjects().clear();
        oneProfile.getIncludedObjects().addAll(includedFileHolders);

        oneProfile.getPlugins().clear();
        oneProfile.getPlugins().addAll(plugins);
        
        oneProfile.setCompressFiles(compressDataBox.isSelected());
        oneProfile.setSendEmail(sendEmailBox.isSelected());
        oneProfile.setDeleteFromServer(deleteFromServerBox.isSelected());

        // Versioning ticked stores 10,000,000 versions to keep, unticked stores 0.
        oneProfile.setVersionsToKeep(versioningBox.isSelected()?10000000:0);
        
        oneProfile.setDirection(backupDirectionCombo.getSelectedIndex());
        oneProfile.setUseVss (useVssBox.isSelected());
        oneProfile.setEmailRecipients(emailAddressField.getText());
        
        // These values come from newProfileState.
        oneProfile.setRetryCount (newProfileState.getRetryCount());
        oneProfile.setRetryDelay (newProfileState.getRetryDelay());
        oneProfile.setThreadCount (newProfileState.getThreadCount());
        oneProfile.setBandwidthLimit (newProfileState.getBandwidthLimit());
        oneProfile.setBlockSize (newProfileState.getBlockSize());

        // Index 0 gives type 1 with the day boxes and the hour and minute parsed from the combo
        // texts; index 1 gives type 2 with the interval, a non-number becoming 0; index 2 gives
        // type 3.
        if (isSchedulerInstalled(15))
        {
	        if ((scheduleTypeCombo.getSelectedIndex() == 0))
	        {
	        	oneProfile.setSchedulingType(1);
	        	oneProfile.setSchedulerDays (checkSunday.isSelected(), checkMonday.isSelected(), checkTuesday.isSelected(), checkWednesday.isSelected(), 
	        			                checkThursday.isSelected(), checkFriday.isSelected(), checkSaturday.isSelected());
	        	
	        	oneProfile.setSchedulerTime (Integer.parseInt(hourCombo.getSelectedItem().toString()), 
	        			         Integer.parseInt(minuteCombo.getSelectedItem().toString()));
	        }
	        else if (scheduleTypeCombo.getSelectedIndex() == 1)
	        {
	        	if (!FileUtils.isNumber(intervalField.getText())) intervalField.setText("0");
	        	oneProfile.setSchedulingType(2);
	        	oneProfile.setSchedulerMinutes (Integer.parseInt(intervalField.getText()));
	        }
	        else if (scheduleTypeCombo.getSelectedIndex() == 2)
	        {
	        	oneProfile.setSchedulingType(3);
	        }
        }
        else {
        	// Without a service scheduler the stored type is always 3.
        	oneProfile.setSchedulingType(3);
        }

        // Both encryption entries must match, be non-blank and have at most 16 characters: secret
        // is accepted, a 17-character password is refused. Unticked encryption stores an empty
        // key.
        if (encryptCheckBox.isSelected()) { 
            String p1 = new String (encPasswordField.getPassword());
            String p2 = new String (confirmPasswordField.getPassword());
            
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
            
            oneProfile.setEncryptionKey (p1);
        }
        else {
            oneProfile.setEncryptionKey("");
        }

        Logger.log (Logger.DEBUG, "SyncrifyClient", "Plugin size: " + plugins.size());
        
        oneProfile.save(clearCachedData);
        
        // After saving, the next-run information goes to the server chosen by currentServerIndex.
        oneProfile.sendNextRunInfo (this.currentServerIndex, 0L);
        
        applyButton.setEnabled(false);
        
        // If backupRunning is set, the service is restarted and the flag cleared.
        if (backupRunning) 
        {
            FileUtils.setWaitCursor (this, true);
            ServiceHelper.getInstance().restartService();
            backupRunning = false;
            FileUtils.setWaitCursor (this, false);
        }
        
        // Saving always re-probes the servers, bypassing the unsaved-changes check.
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
            // Nothing to do when Save is disabled; otherwise No returns 1 and a failed save 2.
            String msg = Messages.getInstance().getString ("PROMPT_TO_SAVE_PROF");
            if (!askYesNo (msg)) return 1;
            if (!saveProfile(false)) return 2;
        }
        return 0;
    }

    private static boolean hasParentReference (String filePath)
    {
        if (filePath == null) return false;
        // Splits on both '/' and '\': a/../b is true, a/..b is false.
        for (String part : filePath.split("[/\\\\]")) {
            if (part.equals("..")) return true;
        }
        return false;
    }

    private static FileTreeNode findNodeNamed (List<FileTreeNode> nodes, String filePath)
    {
        if (filePath == null) return null;
        
        // Matches by the last name component only: x/y/a.txt matches the first node named a.txt.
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
        // Unless branding disables it, launchStatusViewer runs on its own thread.
        if (Branding.getInstance().isStatusViewerDisabled()) {
            Logger.log (Logger.INFO, this, "Status viewer is disabled");
            return;
        }
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                launchStatusViewer(SyncrifyClient.this);
            }
        };
        new Thread (task).start();
    }

    private void startBackup (File selectedFileOrFolder, File topLevelFolderForSelectedFolder, boolean singleFolderBackupRecursive,
            boolean threaded)
    {
        // Any outcome other than 0 (declined or failed save) cancels the backup.
        if (confirmUnsavedChanges() > 0) return;
        
        // With several servers, wait up to 15 seconds for their status check to finish
        if (new Tokenizer(getServerUrl(false), ",").getCount() > 1) {
            // With more than one server, polls every 500 ms up to 30 times (15 s) for
            // selectAvailableServer to finish, then goes on with whatever server is chosen.
            for (int i1 = 0; i1 < 30 && !serverSelected; i1++) {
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
        if (!ensureProfileLoaded()) return;
        
        filesProcessed = 0;
        // The window switches to the busy state before the work starts, threaded or not.
        setIdleState (false, true);
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                long startTime = System.currentTimeMillis();
                try {
                    runBackup (SyncrifyClient.this, selectedFileOrFolder, topLevelFolderForSelectedFolder, singleFolderBackupRecursive);
                } 
                catch (Throwable e) {
                    Logger.log (Logger.ERROR, this, e.getMessage(), e);
                }
                // For any direction other than plain backup, a profile file changed during the run
                // is reloaded, keeping the tree selection.
                if (SyncrifyClient.this.backupDirectionCombo.getSelectedIndex() > 0 && ClientProfile.isProfileModifiedAfter(startTime, SyncrifyClient.this.getSelectedProfile())) {
                    loadProfile (false, true, false);
                }
            }
        };
        
        // threaded false runs on the calling thread; backupWithTemporaryProfile uses that so it
        // can put the profile back after the run.
        if (threaded) {
            new Thread (task).start();
            return;
        }
        task.run();
    }

    protected final void confirmDataFolderMove ()
    {
        String question;
        // Windows gets the Windows shared path; on Unix the Mac shared path is offered; other
        // systems return without asking.
        if (OsUtils.isWindows()) {
            question = Messages.getInstance().getString ("PROMPT_CONFIRM_DF_MOVE", ClientEnvironment.getInstance().getConfigFolder(), ClientEnvironment.getInstance().getWindowsSharedDataPath(false));
        } 
        else {
            if (!OsUtils.isUnix()) return;
            
            Messages messages = Messages.getInstance();
            Object[] os = new Object[2];
            os[0] = ClientEnvironment.getInstance().getConfigFolder();
            ClientEnvironment.getInstance();
            os[1] = ClientEnvironment.getMacSharedDataPath(false);
            question = messages.getString ("PROMPT_CONFIRM_DF_MOVE", os);
        }
        
        if (!FileUtils.confirm (this, question)) return;
        moveDataFolder();
    }

    private void moveDataFolder ()
    {
        // The copy runs on a separate thread; on Unix the service is reloaded and, if that
        // succeeds, the profile reloaded, then the status viewer restarted.
        FileUtils.setWaitCursor (this, true);
        Component me = this;
        
        Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                if (OsUtils.isWindows()) {
                    ClientEnvironment.getInstance().copyToSharedWindows();
                } 
                else if (OsUtils.isUnix()) {
                    ClientEnvironment.getInstance().copyToSharedMac();
                    MacServiceInstaller controller = new MacServiceInstaller();
                    if (controller.load()) {
                        SyncrifyClient.this.loadProfile (false, false, false);
                    }
                    SyncrifyClient.this.startStatusViewer();
                }
                updateScheduleMenuText ();
                FileUtils.setWaitCursor (me, false);
            }
        };
        new Thread (task).start();
    }
	public static String abortingButtonText;
	DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<>();
	JComboBox<String> comboBox = new JComboBox<>(comboModel);
	private JPanel upperPanel = new JPanel();
	private JPanel lowerPanel = new JPanel();

	/**
	 * Index of the job the engine is running, reported through updateCurrentlyRunningBackupIndex.
	 */
	int runningBackupIndex;
	boolean cancelRequested;
	int pendingSteps;
	private boolean autoExpandOnSelect;
	private boolean pendingRefresh;
	
	// Toggles the exclusion of the node at the given path and updates the exclusion list
	private synchronized void toggleExclusion(final TreePath oneTreePath) {

		// Synchronized on the window, so concurrent clicks change the exclusion list one at a
		// time.
		final Object oneNode = oneTreePath.getLastPathComponent();
		if (oneNode instanceof FileTreeNode) {
			final FileTreeNode oneTreeNode = (FileTreeNode) oneNode;
			// Toggles the node's check state first; the branches below act on the new state.
			oneTreeNode.toggleCheck();

			final File parentFile;

			if ((parentFile = treePathToFile(oneTreePath)) != null) {
				String fullPath = parentFile.getAbsolutePath();

				// Newly excluded (state 1) folder, or a node not loaded yet: loaded children are
				// dropped and the branch collapsed, ancestors get the node's mark and partial
				// state 2.
				if (oneTreeNode.getCheckState() == 1
						&& (oneTreeNode.getChildCount() > 0 || oneTreeNode.getLoadState() == 0)) {
					if (oneTreeNode.getLoadState() == 1) {
						oneTreeNode.removeAllChildren();
						treeModel.reload();
						fileTree.collapsePath(oneTreePath);
					}

					// Mark all ancestor nodes from the current node up to root
					Object[] nodes = oneTreePath.getPath();
					for (int counter = 0; counter < nodes.length - 1; counter++) {
						if (nodes[counter] instanceof FileTreeNode) {
							((FileTreeNode) nodes[counter]).setSelectionMark(oneTreeNode.getSelectionMark());
							((FileTreeNode) nodes[counter]).setCheckState(2);
						}
					}
					// The subtree is marked excluded, and one exclusion entry replaces any old
					// ones for this path, tagged with the owning job's server path.
					oneTreeNode.markSubtreeExcluded();
					removeFileEntries(fullPath);

					ServerFileKey excludedFile = new ServerFileKey();
					excludedFile.setExcludedFileName(fullPath);
					BackupJob owner;
					if ((owner = findIncludedFolder(oneTreeNode)) != null) {
						excludedFile.setServerPath(owner.getServerPath());
					}
					excludedFileHolders.add(excludedFile);

				} else if (oneTreeNode.getCheckState() == 0
						&& oneTreeNode.getChildCount() == 0) {
					// Re-included empty node: a loaded node gets a placeholder back so it can
					// expand again.
					if (oneTreeNode.getLoadState() == 1) {
						final FileTreeNode garbageNode = new FileTreeNode("Totally Garbage Node");
						oneTreeNode.add(garbageNode);
					}

					// work from this new node up to root and mark
					removeFileEntries(fullPath);
					// The path's exclusions are removed and every ancestor gets selection mark 1.
					Object[] nodes = oneTreePath.getPath();
					for (int counter = 0; counter < nodes.length - 1; counter++) {
						if (nodes[counter] instanceof FileTreeNode) {
							((FileTreeNode) nodes[counter]).setSelectionMark(1);
						}
					}

				} else if (oneTreeNode.getCheckState() == 0  &&
						oneTreeNode.getChildCount() == 1 &&
						( oneTreeNode.getFirstChild().toString().equals( "Totally Garbage Node"))
					){
						// work from this new node up to root and mark
						removeFileEntries(fullPath);
						// Re-included node still holding only its placeholder: its exclusions are
						// removed and the ancestors marked, leaving the children as they are.
						final Object[] nodes = oneTreePath.getPath();
						for (int counter = 0; counter < nodes.length - 1; counter++) {
							if (nodes[counter] instanceof FileTreeNode) {
								((FileTreeNode) nodes[counter]).setSelectionMark(1);
							}
						}
				}
			}
			// Every toggle marks the profile unsaved.
			applyButton.setEnabled(true);
			fileTree.repaint();
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event)	throws ExpandVetoException 
	{}

	@Override
	public void treeWillExpand(TreeExpansionEvent event)	throws ExpandVetoException 
	{
		// Every expansion loads lazily, before the tree shows the children.
		loadNodeChildren(event.getPath());
	}

	final void updateModeLabels() {
		// Index 0 shows the backup label and allows restore; any other direction shows the
		// synchronize label and disables restore.
		if (backupDirectionCombo.getSelectedIndex() == 0) {
			backupButton.setText(backupButtonText);
			backupMenu.setText(backupButtonText);
			restoreButton.setEnabled(true);
		} else {
			backupButton.setText(backupDirectory);
			backupMenu.setText(backupDirectory);
			restoreButton.setEnabled(false);
		}
	}
	
	@Override
	public void updateCurrentlyRunningBackupIndex(final int runningBackupIndex) {
		this.runningBackupIndex = runningBackupIndex;
	}

	private void updateNextRunLabel(final ClientProfile oneProfile) {
		
		// nextRunDelay(0) gives a delay in ms or one of three special values just above
		// Long.MIN_VALUE: MIN_VALUE + 101 disabled, + 102 no next run, + 103 error.
		long nextRunIn = oneProfile.nextRunDelay(0L);
		
		// Special values mark a disabled schedule, an error and no next run
		if(nextRunIn==-9223372036854775707L){
			nextRunLabel.setText(Messages.getInstance().getString("LBL_SCHED_TYPE_DISABLED"));
		}else if(nextRunIn == -9223372036854775705L) {
			nextRunLabel.setText(Messages.getInstance().getString("LOG_ERROR"));
		}else if(nextRunIn == -9223372036854775706L) {
			nextRunLabel.setText("N/A");
		}else{
			// A normal delay is shown as now plus the delay.
			long answer = System.currentTimeMillis()+nextRunIn;
			nextRunLabel.setText(FileUtils.formatDateTime(answer));
		}
	}
	
	@Override
	public void updatePercentComplete(final int percentComplete) {
		// Progress updates move to the event dispatch thread.
		Runnable doWorkRunnable = new Runnable() {
			@Override
			public final void run() {
				updateProgress(SyncrifyClient.this, percentComplete);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			doWorkRunnable.run();
		} else {
			SwingUtilities.invokeLater(doWorkRunnable);
		}
	}

	
	/**
	 * Called when user selects a node in the tree
	 * @param selPath
	 */
	protected final void onTreeSelectionChanged(TreePath selPath) {
		
		if (selPath.getLastPathComponent() instanceof FileTreeNode) {
			final FileTreeNode fmn = (FileTreeNode) selPath.getLastPathComponent();
			// Status 2 is not on the server, 3 only on the server, 4 different; any other status
			// clears the status line.
			if (fmn.getStatus() == 2) {
				displayStatus(Messages.getInstance().getString("STS_NOT_ON_SERVER"));
			} else if (fmn.getStatus() == 3) {
				displayStatus(Messages.getInstance().getString("STS_NOT_ON_CLIENT"));
			} else if (fmn.getStatus() == 4) {
				displayStatus(Messages.getInstance().getString("STS_DOES_NOT_MATCH"));
			} else {
				displayStatus("");
			}

			// Extra work only for nodes whose children are not loaded yet.
			if( fmn != null && fmn.getLoadState() == 0){
				// On a Mac, check each unloaded node once for a symbolic link
				if( OsUtils.isMac() && isSchedulerInstalled(1) && ! fmn.hasFlag(4)){

					fmn.setFlag(4);
					new Thread( new Runnable(){

						public void run() {
							File file = nodePathToFile(fmn.getPath());
							if (file != null && Files.isSymbolicLink(file.toPath())) {
								fmn.setFlag(8);
								treeModel.nodeChanged(fmn);
							}
						} 
					}).start();
				}
				

				// Auto-expanding on select needs both autoExpandOnSelect and the configuration
				// switch; children are loaded on a separate thread.
				if( autoExpandOnSelect && ClientConfig.getInstance().isAutoExpandEnabled() ) {
					Thread expandThread = new Thread( new Runnable() {
						public void run() {
							loadNodeChildren(new TreePath(fmn.getPath()));
						}
					});
					expandThread.start();
				}
			}
		}

		Object[] paths = selPath.getPath();
		if (paths == null || paths.length < 2) {
			// CASE 1: There are no paths selected
			descriptionField.setText("");
			descriptionField.setEditable(false);
			selectedFolderIndex = -1;
		} else {
			// CASE 2: A path is selected
			String selected = paths[1].toString();

			// A top-level job without a server path gets a unique one the first time it is
			// selected.
			for (int i = 0; i < includedFileHolders.size(); i++) {
				if (includedFileHolders.get(i).getPath().equals(selected)) {
										
					// if description is not filled in earlier, then generate one
					if(includedFileHolders.get(i).getServerPath()==null 
							|| includedFileHolders.get(i).getServerPath().length()==0) {
						includedFileHolders.get(i).setServerPath(ClientProfile.uniqueServerPath(new File(selected), includedFileHolders));
					}
					
					descriptionField.setText(includedFileHolders.get(i).getServerPath());
					
					// disable/enable editing the description field
					File temp = new File(selected);
					// A single file keeps its server path read-only; folders and missing paths are
					// editable.
					if (temp.exists() == true && temp.isFile() == true) {
						descriptionField.setEditable(false);
					} else {
						descriptionField.setEditable(true);
					}
					selectedFolderIndex = i;
					break;
				}
			}
		}
	}
	
	private void updateScheduleMenuText() {
		if (OsUtils.isMac() == false) {
			return;
		}

		MacServiceInstaller lacBackupInstaller = new MacServiceInstaller();
		int status = lacBackupInstaller.queryStatus();
		// Status 0 sets enableScheduleText, so the next click uninstalls; any other status sets
		// disableScheduleText, so the next click installs.
		if (status == 0) {
			preScriptItem.setText(enableScheduleText);
		} else {
			preScriptItem.setText(disableScheduleText);
		}
	}

	private void refreshAllNodes() {
		// Only top-level nodes are checked here; deeper nodes are marked as addTreeNode creates
		// them.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (root == null) {
			return;
		}

		for (int i = 0; i < root.getChildCount(); i++) {
			markExcludedNode((FileTreeNode)root.getChildAt(i));
		}
	}
	
	/**
	 * Mark if a node is excluded
	 * 
	 * @param node
	 */
	private boolean markExcludedNode(FileTreeNode node) {
		// Load state 2 skips the check.
		if (node.getLoadState() == 2) {
			return false;
		}

		File current = nodePathToFile(node.getPath());
		String currentPath = current.getAbsolutePath();
		
		BackupJob oneFolder = findIncludedFolder(node);
		for (int i = 0; i < excludedFileHolders.size(); i++) {
			ServerFileKey oneFile = excludedFileHolders.get(i);
			String aPath = oneFile.getExcludedFileName();
			// An exact path match with the same server path sets state 1 and returns true, so no
			// placeholder is added; an exclusion below the node sets partial state 2 and the scan
			// continues. Example: excluded C:\d\x\y marks node C:\d\x partial.
			if(oneFolder!=null && oneFolder.getServerPath().equals(oneFile.getServerPath())
																	&& aPath.equals(currentPath)) {
				node.setCheckState(1);
				return true;
			} else if(oneFolder!=null && oneFolder.getServerPath().equals(oneFile.getServerPath())
																		&& aPath.startsWith(currentPath)) {
				node.setCheckState(2);
			}
		}
		return false;
	}
	
	/**
	 * Do validations on fields like server URL, login and password.
	 */
	final String validateConnectionFields() {
		try {
			// Only the first URL of the list is checked: an unparsable one or one without a host
			// fails; then the login must be non-blank and the password non-empty. Returns the
			// first error message or null.
			final URL url = new URL(ClientProfile.selectServerHost(getServerUrl(false), 0));

			if (url.getHost() == null || url.getHost().trim().length() == 0) {
				return Messages.getInstance().getString("ERROR_URL_LEFT_BLANK");
			}
		} catch (final Throwable t) {
			return Messages.getInstance().format("ERROR_INVALID_URL", t.getMessage());
		}
		
		// User name must be filled in
		if (emailField.getText()==null || emailField.getText().trim().length()==0) {
			return Messages.getInstance().getString("ERROR_LOGIN_LEFT_BLANK");
		}

		// check password now
		if (passwordField.getPassword() == null || passwordField.getPassword().length == 0) {
			return Messages.getInstance().getString("ERROR_PWD_LEFT_BLANK");
		}
		return null;
	}

	private void clearPendingRefresh() {
		pendingRefresh = false;
	}

	// Asks whether the window may close while a backup is running
	private boolean confirmCloseDuringBackup() {
		// While the backup button shows the abort label, a No keeps the window open and returns
		// true.
		if (backupButton.getText().equals(abortButtonText)) {
			String[] options = new String[2];
			options[0] = Messages.getInstance().getString("BTN_YES");
			options[1] = Messages.getInstance().getString("BTN_NO");
			if (!FileUtils.askQuestion(this, Messages.getInstance().getString("LBL_QUESTION"),
					Messages.getInstance().getString("PROMPT_BACKUP_IN_PROGRESS"), options)) {
				setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				return true;
			}
		}
		return false;
	}

	private int confirmBeforeClose() {
		return confirmUnsavedChanges();
	}

	private void addSchedule() {
		String profileName = getSelectedProfile();
		// validateSchedule gates setSchedule; the description and buttons refresh afterwards.
		if (scheduleHandler.validateSchedule(profileName)) {
			scheduleHandler.setSchedule(profileName);
			populateDescription();
			if (scheduleHandler.isScheduleRunning(profileName)) {
				scheduleButton.setText(modifyScheduleButtonText);
			}
		} else {
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNABLE_TO_ADD_SCHEDULE"));
		}
	}

	private void editSchedule() {
		String profileName = getSelectedProfile();
		// Editing rewrites the schedule and refreshes the description.
		scheduleHandler.setSchedule(profileName);
		populateDescription();
	}

	private void removeSchedule() {
		scheduleHandler.removeSchedule(getSelectedProfile());
		populateDescription();
	}

	private void refreshTreeLater() {
		// Refreshes exclusion marks and repaints on the event dispatch thread.
		Runnable runnable = new Runnable() {
			public void run() {
				refreshAllNodes();
				fileTree.repaint();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	private void onBackupFinished(int status, long startTime, int fileCount) {
		// Shows the run's report, optionally mails it, offers the log and returns the window to
		// idle.
		progressBar.setValue(100);
		progressLabel.setText("100% complete");
		String report;
		// An aborted run reports only the abort text; otherwise the report is built from the log
		// file set by setLogFile.
		if (backupAborted) {
			report = Messages.getInstance().getString("LM_BACKUP_ABORTED");
		} else {
			report = new BackupReportBuilder()
					.buildReport(status == 0, logFile, System.currentTimeMillis() - startTime, System.currentTimeMillis(), true);
		}
		// With manual email configured, the subject is chosen by status (0 success, -1 failure,
		// any other error) and sent only when the profile's email box is ticked.
		if (ClientConfig.getInstance().isManualEmail()) {
			BackupRunner mailSender = new BackupRunner(null);
			String mailUrl = FileListFetcher.buildOperationUrl(getServerUrl(true), "usps");
			ClientProfile profile = new ClientProfile(profileNameField.getText());
			EmailSubjects template = new FileListFetcher().fetchEmailSettings(getServerUrl(true));
			String subject;
			if (status == 0) {
				subject = template.getSuccessSubject(profile);
			} else if (status == -1) {
				subject = template.getFailureSubject(profile);
			} else {
				subject = template.getErrorSubject(profile);
			}
			if (sendEmailBox.isSelected()) {
				mailSender.sendEmail(mailUrl, emailField.getText().trim(), new String(passwordField.getPassword()),
						emailAddressField.getText(), subject, report, false, false);
			}
		}
		// Negative statuses, such as -1 after a lock failure in runBackup, skip the offer to show
		// the log.
		if (status >= 0) {
			String question;
			if (status == 0) {
				question = Messages.getInstance().format("PROMPT_WANNA_SEE_LOG", FileUtils.formatDuration(startTime));
			} else {
				question = Messages.getInstance().format("PROMPT_WANNA_SEE_LOG_WITH_ERRORS",
						FileUtils.formatDuration(startTime));
			}
			if (askYesNo(question)) {
				TextDialog logDialog = new TextDialog(this, "Backup Log", true);
				logDialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
				logDialog.setText(report);
				logDialog.setVisible(true);
			}
		}
		setIdleState(true, true);
		// The pending backup file is deleted once the run has finished.
		if (pendingBackupFile != null) {
			pendingBackupFile.delete();
		}
	}

	private void startBackup(boolean interactive, boolean force) {
		// Both flags are ignored; this always starts a full threaded backup.
		startBackup(null, null, false, true);
	}

	// Downloads the latest client jar and hands it to the updater
	private void downloadClientUpdate() {
		// Downloads the client jar into patches under the config folder.
		String url = getServerUrl(true) + "/app?operation=dnci&type=jar";
		String dataDir = ClientEnvironment.getInstance().getConfigFolder();
		File patchDir = new File(dataDir, "patches");
		File patchJar = new File(patchDir, "SyncrifyClient.jar");
		if (!patchDir.exists()) {
			patchDir.mkdirs();
		}
		if (HttpDownloader.download(patchJar, url)) {
			String workDir = System.getProperty("user.dir");
			File updater;
			// If SyncUpdate.exe exists in the working directory it is started detached with -s
			// source and -t target, and this process exits so the updater can replace the jar;
			// otherwise the error is logged.
			if ((updater = new File(workDir, "SyncUpdate.exe")).exists()) {
				String[] command = {updater.getAbsolutePath(), "-s", patchJar.getAbsolutePath(), "-t",
						workDir + FileUtils.fileSeparator + "SyncrifyClient.jar"};
				ProcessRunner runner = new ProcessRunner();
				LogWriter.log(LogWriter.INFO, this, "Executing: " + String.join(" ", command));
				runner.startDetached(command, null);
				System.exit(0);
			} else {
				LogWriter.log(LogWriter.ERROR, this, "Unable to find " + updater.getAbsolutePath()
						+ ". Cannot copy SyncrifyClient.jar to " + workDir);
			}
		} else {
			LogWriter.log(LogWriter.ERROR, this, "Unable to download " + url);
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT"));
		}
		// Reached only when the process did not exit; resets the wait cursor.
		FileUtils.setWaitCursor(this, false);
	}

	private void startClientUpdate() {
		Runnable updateTask = new Runnable() {
			public void run() {
				downloadClientUpdate();
			}
		};
		FileUtils.setWaitCursor(this, true);
		new Thread(updateTask).start();
	}

	private void resetPendingSteps() {
		pendingSteps = 0;
	}

	private void onRestoreClicked() {
		// The confirmation text comes from an HTML resource; only a confirmed dialog acts.
		String question = new ResourceResolver().resolve("/resources/RestoreQuestion.htm");
		HtmlDialog confirmDialog;
		if ((confirmDialog = new HtmlDialog(this, Messages.getInstance().getString("TTL_ARE_YOU_SURE"), question,
				true)).showAndGetResult()) {
			// While a restore runs the button shows the abort label, and a confirmed click only
			// flags the abort.
			if (restoreButton.getText().equals(abortButtonText)) {
				backupAborted = true;
				return;
			}
			Runnable restoreTask = new Runnable() {
				public void run() {
					startRestore();
				}
			};
			backupAborted = false;
			new Thread(restoreTask).start();
		}
	}

	void requestCancel() {
		cancelRequested = true;
	}

	// Checks the server version and credentials, and offers to pull the profile from the server
	private void testConnection() {
		String error;
		// Checks the server version and login, and for a new profile name offers to pull the
		// server's copy.
		if ((error = validateConnectionFields()) != null) {
			FileUtils.showError(this, error);
			return;
		}
		String appUrl = getAppUrl(true);
		WebRequest request = new WebRequest();
		try {
			// Posts operation=version with the credentials to the /app URL; an HTTP code of 400 or
			// more is an error.
			Map params = new HashMap<>();
			params.put("operation", "version");
			params.put("uid", emailField.getText().trim());
			params.put("pwd", new String(passwordField.getPassword()));
			String response = request.post(appUrl, params);
			if (request.getResponseCode() >= 400) {
				FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER")
						+ " - Http Response Code: " + request.getResponseCode());
				return;
			}
			if (response != null) {
				Tokenizer tokens;
				int version;
				// The reply is split on '|'; the first token must be 6 and a second token of 0
				// means the login failed. Example: 6|1 passes, 5|1 reports a version mismatch, 6|0
				// an authentication failure.
				if ((version = Integer.parseInt((tokens = new Tokenizer(response, "|")).getToken(0).trim())) != 6) {
					FileUtils.showError(this, Messages.getInstance().getString("ERROR_VERSION_MISMATCH"));
					return;
				}
				if (tokens.getCount() >= 2) {
					if (tokens.getToken(1).trim().equals("0")) {
						FileUtils.showMessage(this, Messages.getInstance().getString("ERROR_AUTH_FAILED"));
						return;
					}
					int profilePulled;
					// A blank name or one with a local profile file only reports success.
					if (profileNameField.getText().trim().length() == 0) {
						profilePulled = 0;
					} else {
						ClientProfile profile;
						if ((profile = new ClientProfile(profileNameField.getText())).isValid()) {
							profilePulled = 0;
						} else {
							String serverXml;
							// A server copy of at least five characters may be pulled after the
							// user agrees: the tree and lists are cleared and rebuilt through
							// restoreFromXml.
							if ((serverXml = downloadProfile(destinationField.getText(), emailField.getText(),
									new String(passwordField.getPassword()), profileNameField.getText(), true)) != null
									&& serverXml.trim().length() >= 5) {
								if (!askYesNo(Messages.getInstance().getString("PROMPT_PULL_PROFILE"))) {
									profilePulled = 0;
								} else {
									DefaultMutableTreeNode root;
									if ((root = (DefaultMutableTreeNode) treeModel.getRoot()) != null) {
										root.removeAllChildren();
										treeModel.reload();
									}
									includedFileHolders.clear();
									excludedFileHolders.clear();
									destinationField.getText();
									emailField.getText();
									new String(passwordField.getPassword());
									profileNameField.getText();
									restoreFromXml(serverXml);
									ClientProfile pulledProfile;
									(pulledProfile = new ClientProfile(null)).loadFromXml(serverXml);
									profilePulled = 1;
								}
							} else {
								profilePulled = 0;
							}
						}
					}
					if (profilePulled == 0) {
						FileUtils.showMessage(this, Messages.getInstance().getString("STS_CONN_SUCCESS"));
						return;
					}
					return;
				}
				FileUtils.showMessage(this, Messages.getInstance().getString("STS_CONN_SUCCESS"));
				return;
			}
			LogWriter.log(LogWriter.ERROR, this, "Fetch URL returned null.");
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return;
		} catch (FileNotFoundException e1) {
			FileUtils.showError(this,
					Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl(true))
					+ " - HTTP Code: " + request.getResponseCode());
			return;
		} catch (IOException e1) {
			FileUtils.showError(this,
					Messages.getInstance().format("ERROR_UNABLE_TO_CONNECT_TO_SERVER", getServerUrl(true))
					+ " - " + e1.getMessage());
			return;
		} catch (NumberFormatException e1) {
			// A non-numeric first token ends here.
			FileUtils.showError(this, Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
			return;
		}
	}

	// Edits a copy of the settings and keeps it only when the dialog is accepted
	private void editProfileSettings() {
		ProfileSettings copy;
		(copy = new ProfileSettings()).setHost(newProfileState.getHost());
		copy.setUser(newProfileState.getUser());
		copy.setPassword(newProfileState.getPassword());
		copy.setPort(newProfileState.getPort());
		copy.setAuthRequired(newProfileState.isAuthRequired());
		copy.setEnabled(newProfileState.isEnabled());
		ProfileSettingsDialog settingsDialog;
		// The dialog edits a copy, so a cancelled dialog leaves newProfileState unchanged.
		if ((settingsDialog = new ProfileSettingsDialog(this, copy)).showDialog()) {
			newProfileState = copy;
			applyButton.setEnabled(true);
		}
	}
    
  /**
   * Compared case-insensitively with each server profile name in createProfile; a match rejects
   * the new profile.
   */
  public static final String RESERVED_PROFILE_NAME     = FileUtils.decode("DR@DKO^DQNL^NM");
  public static final String CLIENT_PID_FILE_VALUE     = System.getProperty("client.pid.file", "client.pid");

  
  JMenuItem
            contextMenuItem2,
      contextMenuItem3,
      contextMenuItem4,
      contextMenuItem5,
      contextMenuItem7,
      contextMenuItem9, contextMenuItem10;
      
  private JMenuItem contextMenuItem12;

  String lastBrowseDir = null;

  /**
   * Dialog of the last data-difference report; its skip-matched-files choice is read when the
   * report runs.
   */
  FileDiffReportDialog dataDiffDialog;
  JDialog progressDialog;

  static void applyScheduleSettings(SyncrifyClient client)
  {
    // Writes only the day boxes into the profile named in the name field and saves it.
    ClientProfile profile = new ClientProfile(client.profileNameField.getText());
    profile.setSchedulerDays(client.checkSunday.isSelected(), client.checkMonday.isSelected(),
        client.checkTuesday.isSelected(), client.checkWednesday.isSelected(),
        client.checkThursday.isSelected(), client.checkFriday.isSelected(), client.checkSaturday.isSelected());
    profile.save(false);
  }

  static void closeWindow(SyncrifyClient client)
  {
    // Posting WINDOW_CLOSING through the event queue runs the same close checks as the exit
    // button.
    client.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(client, WindowEvent.WINDOW_CLOSING));
  }

  static void loadChildrenFor(SyncrifyClient client, TreePath path)
  {
    client.loadNodeChildren(path);
  }

  static void checkForUpgrade(SyncrifyClient client)
  {
    if (client.getServerUrl(true).trim().length() == 0)
    {
      FileUtils.showMessage(client, Messages.getInstance().getString("MSG_NO_VERSION_AVAILABLE"));
      return;
    }
    // An update is downloaded only when the server's build number is above 555 and above this
    // build; otherwise the no-version message is shown.
    int latestVersion = new FileListFetcher().fetchBuildNumber(client.getServerUrl(true));
    if (latestVersion > 555 && latestVersion > BuildInfo.getInstance().getBuildNumber())
    {
      Runnable task = client::downloadClientUpdate;
      FileUtils.setWaitCursor(client, true);
      new Thread(task).start();
      return;
    }
    FileUtils.showMessage(client, Messages.getInstance().getString("MSG_NO_VERSION_AVAILABLE"));
  }

  static void deleteOlderVersions(SyncrifyClient client)
  {
    String loginError = client.validateConnectionFields();
    if (loginError != null)
    {
      FileUtils.showError(client, loginError);
      return;
    }
    if (FileUtils.confirm(client, Messages.getInstance().getString("PROMPT_DELETE_OLDER_VERSION")))
    {
      try
      {
        String url = client.getServerUrl(true);
        Map<String, String> params = new HashMap<String, String>();
        // operation cu with st dov and the profile name; a reply of 100 is success, 001 an
        // authentication failure, anything else is shown as a failure.
        params.put("operation", "cu");
        params.put("uid", client.emailField.getText().trim());
        params.put("pwd", new String(client.passwordField.getPassword()));
        params.put("st", "dov");
        params.put("pn", client.profileNameField.getText().trim());
        String response = new HttpPoster().post(url, params);
        if (response != null)
        {
          String code = response.trim();
          if (code.equals("100"))
          {
            client.displayInfoMessage(Messages.getInstance().getString("LBL_SUCCESS"));
            return;
          }
          if (code.equals("001"))
          {
            client.displayError(Messages.getInstance().getString("ERROR_AUTH_FAILED"));
            return;
          }
          client.displayError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"));
          return;
        }
        Logger.log(Logger.ERROR, client, "Fetch URL returned null.");
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
      catch (IOException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER",
            client.getServerUrl(true)) + " - " + e.getMessage());
        return;
      }
      catch (NumberFormatException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
    }
  }

  static void deleteAllFiles(SyncrifyClient client)
  {
    String loginError = client.validateConnectionFields();
    if (loginError != null)
    {
      FileUtils.showError(client, loginError);
      return;
    }
    if (FileUtils.confirm(client, Messages.getInstance().getString("PROMPT_DELETE_EVERY_FILE")))
    {
      try
      {
        String url = client.getServerUrl(true);
        Map<String, String> params = new HashMap<String, String>();
        // Same request as deleteOlderVersions with st def and no profile name.
        params.put("operation", "cu");
        params.put("uid", client.emailField.getText().trim());
        params.put("pwd", new String(client.passwordField.getPassword()));
        params.put("st", "def");
        String response = new HttpPoster().post(url, params);
        if (response != null)
        {
          String code = response.trim();
          if (code.equals("100"))
          {
            client.displayInfoMessage(Messages.getInstance().getString("LBL_SUCCESS"));
            return;
          }
          if (code.equals("001"))
          {
            client.displayError(Messages.getInstance().getString("ERROR_AUTH_FAILED"));
            return;
          }
          client.displayError(Messages.getInstance().getString("LBL_EMAIL_FAILURE"));
          return;
        }
        Logger.log(Logger.ERROR, client, "Fetch URL returned null.");
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
      catch (IOException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER",
            client.getServerUrl(true)) + " - " + e.getMessage());
        return;
      }
      catch (NumberFormatException e)
      {
        client.displayError(Messages.getInstance().getString("ERROR_UNEXPECTED_RESP_FROM_SERVER"));
        return;
      }
    }
  }

  static String serverAddressOf(SyncrifyClient client, boolean usePreferred)
  {
    return client.getServerUrl(usePreferred);
  }

  static void startBackgroundAction(SyncrifyClient client)
  {
    BackgroundAction action = new BackgroundAction(client);
    new Thread(action).start();
  }

  static void showOptions(SyncrifyClient client)
  {
    // Opens the proxy settings dialog.
    ProxySettingsDialog dialog = new ProxySettingsDialog(client);
    dialog.showDialog();
  }

  static void createProfile(SyncrifyClient client)
  {
    // The dialog starts with the current server, login and password.
    String server = client.getServerUrl(false);
    String userId = client.emailField.getText().trim();
    String password = new String(client.passwordField.getPassword());
    NewProfileDialog dialog = new NewProfileDialog(client);
    if (dialog.showAndCollect(server, userId, password))
    {
      String profileName = dialog.getProfileName();
      String newServer = dialog.getServerUrl();
      String newUserId = dialog.getLoginEmail();
      String newPassword = dialog.getPassword();
      if (profileName != null && profileName.length() != 0)
      {
        FileUtils.setWaitCursor(client, true);
        // Spaces become underscores, matching getSelectedProfile.
        String newProfileName = profileName.replace(' ', '_');
        StringBuffer errors = new StringBuffer();
        // A null list from the server means no connection and aborts the creation.
        List<?> serverProfiles = new FileListFetcher().listProfiles(newServer, newUserId, newPassword, false, errors);
        if (serverProfiles == null)
        {
          FileUtils.showError(client, Messages.getInstance().getString("ERROR_UNABLE_TO_CONNECT_TO_SERVER", newServer));
          FileUtils.setWaitCursor(client, false);
          dialog.dispose();
          return;
        }
        // look for the reserved name or an existing profile of the same name on the server
        boolean existsOnServer = false;
        // The scan stops at the first match of either the reserved name or the new name.
        boolean reservedName = false;
        StringBuffer buffer = new StringBuffer(1024);
        buffer.append(RESERVED_PROFILE_NAME);
        for (int i = 0; i < serverProfiles.size(); i++)
        {
          String serverProfile = (String) serverProfiles.get(i);
          if (serverProfile.trim().equalsIgnoreCase(buffer.toString()))
          {
            reservedName = true;
            break;
          }
          if (serverProfile.equalsIgnoreCase(newProfileName))
          {
            existsOnServer = true;
            break;
          }
        }
        FileUtils.setWaitCursor(client, false);
        if (reservedName)
        {
          buffer.setLength(0);
          buffer.append(Messages.getInstance().getString(Messages.getErrorKey(1)));
          FileUtils.showError(client, buffer.toString());
          dialog.dispose();
          return;
        }
        // Adding and selecting the new name fires the combo listener, so the new profile loads
        // with default values.
        client.profileComboModel.addElement(newProfileName);
        client.profileCombo.setSelectedIndex(client.profileComboModel.getSize() - 1);
        // If the profile exists on the server and the user chose restore, the server copy is
        // pulled through restoreFromXml; a refusal by FileListVerifier removes the entry again and
        // selects the first profile.
        if (existsOnServer && dialog.isRestoreSelected()
            && !client.restoreFromXml(downloadProfile(dialog.getServerUrl(), dialog.getLoginEmail(), dialog.getPassword(), newProfileName, true)))
        {
          client.profileComboModel.removeElement(newProfileName);
          if (client.profileCombo.getItemCount() > 0)
          {
            client.profileCombo.setSelectedIndex(0);
          }
          client.applyButton.setEnabled(false);
          return;
        }
        client.destinationField.setText(newServer);
        client.emailField.setText(newUserId);
        client.passwordField.setText(newPassword);
        if (client.isSchedulerInstalled(15))
        {
          client.loadProfile(false, false, false);
        }
        else
        {
          client.populateDescription();
        }
        // New profiles start with fresh retry, thread and bandwidth settings.
        client.newProfileState = new ProfileSettings();
        client.refreshTreeLater();
        FileUtils.showMessage(client, Messages.getInstance().getString("MSG_PROFILE_CREATED"));
        dialog.dispose();
        return;
      }
      dialog.dispose();
      return;
    }
  }

  static void deleteProfile(SyncrifyClient client)
  {
    String profileName = client.getSelectedProfile();
    if (client.askYesNo(Messages.getInstance().getString("PROMPT_DELETE_PROFILE", profileName)))
    {
      // The delete runs on a separate thread after the user confirms.
      DeleteProfileTask task = new DeleteProfileTask(client, profileName, client);
      new Thread(task).start();
    }
  }

  static void browseAndAddFile(SyncrifyClient client)
  {
    // The chooser starts in lastBrowseDir, which is user.dir on first use.
    if (client.lastBrowseDir == null)
    {
      client.lastBrowseDir = System.getProperty("user.dir");
    }
    System.setProperty("velronia.jfilechooser.title", Messages.getInstance().getString("PPM_ADD_FILE_FOLDER"));
    File file = FileUtils.chooseFile(client, client.lastBrowseDir, "", false, 3);
    if (file != null)
    {
      client.onFileDropped(file);
    }
  }

  static void backupSelectedItem(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
      return;
    }
    File file = client.treePathToFile(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
      return;
    }
    // The top-level entry (path element 1) is passed with the selection; the backup is recursive
    // and threaded.
    client.startBackup(file, new File(selectionPath.getPath()[1].toString()), true, true);
  }

  static void restoreSelectedFile(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
      return;
    }
    File file = client.treePathToFile(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_RESTORE"));
      return;
    }
    // The restore of the selected file runs in RestoreSelectedTask on its own thread.
    RestoreSelectedTask task = new RestoreSelectedTask(client, file, selectionPath);
    new Thread(task).start();
  }

  static void restoreSelectedFolder(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_NO_FILE_SELECTED_B4_BACKUP"));
      return;
    }
    File file = client.treePathToFile(selectionPath);
    if (file == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_INVALID_SEL_B4_BACKUP"));
      return;
    }
    // Nothing happens while busy is set.
    if (!client.busy)
    {
      // Plugin nodes are restored through the plugin's own version dialog, chosen by sort order: 1
      // SqlServerPluginPanel, 3 MySQLRestoreTitle, 4 ExchangeRestoreDialog; sort order 2
      // (pre/post) and other values are refused.
      if (client.getSelectedTreeNode().getKind() == 2)
      {
        // plugin node: let the plugin's own dialog pick what to restore
        FileTreeNode node = client.getSelectedTreeNode();
        if (node != null && node.getKind() == 2)
        {
          RestorePlugin plugin = (RestorePlugin) node.getUserObject();
          // A plugin without versioning information cannot be restored this way.
          if (plugin.getVersioningInfo(null) == null)
          {
            Logger.log(Logger.ERROR, client, "Versioning is NOT available for the selected plugin. " + plugin.getDisplayName());
            return;
          }
          ClientProfile profile = new ClientProfile(client.getSelectedProfile());
          RestoreResult choice;
          if (plugin.getSortOrder() == 1)
          {
            SqlServerPluginPanel restoreDialog = new SqlServerPluginPanel(client);
            choice = restoreDialog.show(profile, plugin);
            restoreDialog.dispose();
          }
          else if (plugin.getSortOrder() == 3)
          {
            MySQLRestoreTitle restoreDialog = new MySQLRestoreTitle(client);
            choice = restoreDialog.show(profile, plugin);
            restoreDialog.dispose();
          }
          else
          {
            if (plugin.getSortOrder() == 2)
            {
              Logger.log(Logger.ERROR, client, "Cannot restore a pre/post plugin ");
              return;
            }
            if (plugin.getSortOrder() != 4)
            {
              Logger.log(Logger.ERROR, client, "Invalid plugin type encountered. Plugin type: " + plugin.getSortOrder());
              return;
            }
            ExchangeRestoreDialog restoreDialog = new ExchangeRestoreDialog(client);
            choice = restoreDialog.showRestoreDialog(profile, plugin);
            restoreDialog.dispose();
          }
          if (choice.isOkPressed())
          {
            RestoreOptions options = new RestoreOptions();
            options.setOriginalFolderPath(file.getAbsolutePath());
            options.setRecursive(true);
            options.setVersioningEnabled(client.versioningBox.isSelected());
            // COPY_NEWER_FILES and an unchanged restore folder are fixed for plugin restores,
            // because the target folder is always the plugin's own backup folder.
            options.setOptions(RestoreOptions.COPY_NEWER_FILES);
            options.setRestoreFolderChanged(false);
            // With a version chosen, the restore goes back to that version's date in the profile's
            // time zone.
            if (choice.getSelectedVersion() != null)
            {
              options.setDateToGoBack(choice.getSelectedVersion().getDate(profile.getTimeZoneOffset()));
            }
            File pluginFolder = plugin.getFolder();
            // The plugin's identifier is added to the profile's plugin ids before the restore
            // starts.
            profile.getPluginIds().add(plugin.getIdentifier());
            client.startRestore(profile, pluginFolder, file, options, plugin);
          }
        }
        return;
      }
      // Plain entries use RestoreByDaysDialog. A changed restore folder goes through startRestore
      // with the options; otherwise RestoreFolderTask restores in place, creating the folder
      // first.
      RestoreOptions options = new RestoreOptions();
      RestoreByDaysDialog restoreDialog = new RestoreByDaysDialog(client);
      options.setOriginalFolderPath(file.getAbsolutePath());
      options.setRecursive(true);
      options.setVersioningEnabled(client.versioningBox.isSelected());
      File topFolder = new File(selectionPath.getPath()[1].toString());
      if (restoreDialog.show(options))
      {
        client.busy = false;
        client.setIdleState(true, false);
        if (options.isRestoreFolderChanged())
        {
          client.startRestore(new ClientProfile(client.getSelectedProfile()), topFolder, file, options, null);
          return;
        }
        boolean recursive = options.isRecursive();
        if (!file.exists())
        {
          file.mkdirs();
        }
        RestoreFolderTask task = new RestoreFolderTask(client, topFolder, file, recursive, null);
        new Thread(task).start();
      }
    }
  }

  static void editFilter(SyncrifyClient client)
  {
    // Only valid for a selected top-level job; any other index is logged.
    if (client.selectedFolderIndex >= 0 && client.selectedFolderIndex < client.includedFileHolders.size())
    {
      BackupJob holder = client.includedFileHolders.get(client.selectedFolderIndex);
      String filter = FileUtils.promptWithDefault(client, Messages.getInstance().getString("PROMPT_SEL_FILTER"), holder.getSelectionFilter());
      // Null is a cancelled prompt; an empty string clears the filter.
      if (filter != null)
      {
        holder.setSelectionFilter(filter);
        client.refreshTreeLater();
        TreePath selectionPath = client.fileTree.getSelectionPath();
        Object lastPathComponent;
        if (selectionPath != null && (lastPathComponent = selectionPath.getLastPathComponent()) != null
            && lastPathComponent instanceof FileTreeNode)
        {
          FileTreeNode node = (FileTreeNode) lastPathComponent;
          // The selected node is emptied and collapsed so its children reload with the new filter
          // on next expansion; a folder gets its placeholder back to stay expandable.
          node.removeAllChildren();
          // placeholder child keeps the folder node expandable
          if (node.getKind() == 1)
          {
            node.add(new FileTreeNode("Totally Garbage Node"));
          }
          client.fileTree.collapsePath(selectionPath);
        }
      }
      return;
    }
    Logger.log(Logger.ERROR, client, "Value of includedFolderIndex > the size of includedFileHolders.");
  }

  static void showDataDiffReport(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    if (selectionPath == null)
    {
      FileUtils.showError(client, Messages.getInstance().getString("PROMPT_4_DATA_DIFF_REP"));
      return;
    }
    String selectedName = selectionPath.getLastPathComponent().toString();
    // The dialog is kept in dataDiffDialog, where the diff report later reads its
    // skip-matched-files choice.
    client.dataDiffDialog = new FileDiffReportDialog(selectedName);
    client.dataDiffDialog.setLocationRelativeTo(instance);
    client.dataDiffDialog.setVisible(true);
  }

  /**
   * The versions of the selected file are listed and restored by the client's VersionDialog.
   */
  static void showFileVersions(SyncrifyClient client)
  {
    client.showVersionDialog();
  }

  static void updateContextMenu(SyncrifyClient client)
  {
    TreePath selectionPath = client.fileTree.getSelectionPath();
    FileTreeNode node = client.getSelectedTreeNode();
    // Visibility by selection: the root or nothing shows profile-level items; a folder or node
    // with children shows folder restore and explore; a plain file shows the file restore items
    // and block diff; a path that maps to no file hides them.
    boolean rootSelected = selectionPath == null || selectionPath.getPath().length == 1;
    if (client.progressDialog != null && client.progressDialog.isVisible())
    {
      client.progressDialog.setVisible(false);
    }
    if (selectionPath != null && selectionPath.getPath().length == 2)
    {
      client.contextMenuItem2.setVisible(true);
      client.contextMenuItem10.setVisible(true);
    }
    else
    {
      client.contextMenuItem2.setVisible(false);
      client.contextMenuItem10.setVisible(false);
    }
    boolean hasChildren = node != null && node.getChildCount() > 0;
    File file = client.treePathToFile(selectionPath);
    client.contextMenuItem7.setVisible(node != null && node.getKind() == 2);
    client.contextMenuItem2.setVisible(node != null && node.getKind() != 2);
    client.contextMenuItem9.setVisible(rootSelected || node != null && node.getKind() != 2);
    client.blockDiffItem.setVisible(false);
    client.contextSubMenu.setVisible(rootSelected || node != null && node.getKind() == 2);
    client.contextMenuItem5.setVisible(!rootSelected);
    client.backupMenuItem.setVisible(!rootSelected);
    client.contextMenuItem3.setVisible(!rootSelected);
    client.contextMenuItem4.setVisible(!rootSelected);
    client.restoreFolderItem.setVisible(!rootSelected);
    client.restoreFolderItem.setText(Messages.getInstance().getString("PPM_RESTORE_SELECTED_FOLDER"));
    // A plugin node's own restore label replaces the folder restore text when it has one.
    RestorePlugin plugin;
    if (node != null && node.getUserObject() instanceof RestorePlugin
        && (plugin = (RestorePlugin) node.getUserObject()).getRestoreMenuText() != null)
    {
      client.restoreFolderItem.setText(plugin.getRestoreMenuText());
    }
    if (!rootSelected)
    {
      if (file == null)
      {
        client.contextMenuItem3.setVisible(false);
        client.contextMenuItem4.setVisible(false);
        client.contextMenuItem5.setVisible(false);
        client.restoreFolderItem.setVisible(false);
        client.backupMenuItem.setVisible(false);
        return;
      }
      if (file.isDirectory() || hasChildren)
      {
        client.contextMenuItem3.setVisible(false);
        client.contextMenuItem4.setVisible(false);
        client.contextMenuItem5.setVisible(true);
        client.restoreFolderItem.setVisible(true);
        client.backupMenuItem.setVisible(true);
        return;
      }
      if (file.isFile())
      {
        client.contextMenuItem3.setVisible(true);
        client.contextMenuItem4.setVisible(true);
        client.contextMenuItem5.setVisible(false);
        client.blockDiffItem.setVisible(true);
        client.restoreFolderItem.setVisible(false);
        client.backupMenuItem.setVisible(false);
      }
    }
  }

  static void addChildren(SyncrifyClient client, FileTreeNode node, File file, List list, StatusListener listener)
  {
    // The listener is ignored; only the server status of the list's nodes is refreshed.
    client.refreshFileStatus(node, file, list);
  }
	int completedFileCount;
	private boolean logChanged;

	static void inspectFolderNodes(SyncrifyClient client, File file, List nodes) {
		// Checks read permission of each folder node once; a folder with a message gets flag 1 and
		// is logged, and the tree repaints if any changed.
		boolean changed = false;
		for (int i = 0; i < nodes.size(); i++) {
			// flag 4 marks a node that has already been inspected
			if (nodes.get(i) != null && !((FileTreeNode) nodes.get(i)).hasFlag(4)) {
				((FileTreeNode) nodes.get(i)).setFlag(4);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.get(i);
				File folder;
				String result;
				if ((folder = nodePathToFile(node.getPath())).isDirectory()
						&& (result = new FileListFetcher().checkReadPermission(folder)) != null) {
					Logger.log(Logger.ERROR, client, result);
					((FileTreeNode) nodes.get(i)).setFlag(1);
					changed = true;
				}
			}
		}
		if (changed) {
			client.fileTree.repaint();
		}
	}

	static void inspectFileNode(SyncrifyClient client, FileTreeNode node) {
		File file = nodePathToFile(node.getPath());
		String result;
		// A node whose write check returns a message gets flag 1 and that message as status text.
		if ((result = new FileListFetcher().checkWritePermission(file)) != null) {
			node.setFlag(1);
			node.setStatusText(result);
			client.fileTree.repaint();
		}
	}

	static boolean refreshQuota(SyncrifyClient client) {
		String server = client.getServerUrl(true);
		String userId = client.emailField.getText().trim();
		String password = new String(client.passwordField.getPassword());
		// The global filter is reset first and, on success, taken from the quota note.
		client.globalFilter = "";
		// Runs only with server, login and password filled; returns true then even when the quota
		// fetch failed.
		if (server.trim().length() != 0 && userId.trim().length() != 0
				&& password.trim().length() != 0) {
			QuotaInfo quota;
			if ((quota = new FileListFetcher().fetchQuota(server, userId, password, client.getSelectedProfile())) != null) {
				// A quota of 0 or less shows the used size alone, otherwise used/quota.
				if (quota.quotaBytes <= 0L) {
					client.statusDisplay.setDetailText(FileUtils.formatByteSize(quota.usedBytes));
				} else {
					client.statusDisplay.setDetailText(FileUtils.formatByteSize(quota.usedBytes) + "/"
							+ FileUtils.formatByteSize(quota.quotaBytes));
				}
				client.globalFilter = quota.note;
			} else {
				client.statusDisplay.setDetailText("");
			}
			return true;
		}
		return false;
	}

	static void markLogChanged(SyncrifyClient client, boolean changed) {
		client.logChanged = true;
	}

	static void onRestoreCompleted(SyncrifyClient client, int totalFiles,
			int completedSuccessfully, long timeSpent, File logFile) {
		boolean showLog;
		// Equal totals, including 0 of 0, count as success.
		if (totalFiles == completedSuccessfully) {
			showLog = client.askYesNo(Messages.getInstance().getString(
					"PROMPT_4_LOG_AFTER_SUCCESS_RESTORE", Integer.valueOf(totalFiles),
					FileUtils.formatDuration(timeSpent)));
		} else {
			showLog = client.askYesNo(Messages.getInstance().getString(
					"PROMPT_4_LOG_AFTER_FAILED_RESTORE"));
		}
		if (showLog) {
			TextDialog dialog = new TextDialog(client, Messages.getInstance()
					.getString("TTL_RESTORE_LOG"), true);
			dialog.setButtonText(Messages.getInstance().getString("BTN_CLOSE"));
			String summary = Messages.getInstance().getString("LM_RESTORE_COMPLETE",
					FileUtils.formatDuration(timeSpent), Integer.valueOf(completedSuccessfully),
					Integer.valueOf(totalFiles - completedSuccessfully));
			BackupReportBuilder builder = new BackupReportBuilder();
			// -1: nothing restored, 0: everything restored, else the number of failures
			int failedCount;
			if (completedSuccessfully == 0 && totalFiles > 0) {
				failedCount = -1;
			} else if (completedSuccessfully == totalFiles) {
				failedCount = 0;
			} else {
				failedCount = totalFiles - completedSuccessfully;
			}
			String report = builder.buildReport(failedCount == 0, logFile,
					System.currentTimeMillis() - timeSpent, System.currentTimeMillis(), true);
			dialog.setText(summary + "\r\n" + report + "\r\n");
			dialog.setVisible(true);
		}
		// If the server keeps client logs, a summary is sent with the restore start time; the
		// temporary log is then deleted and the window set idle.
		long restoreStartTime = System.currentTimeMillis() - timeSpent;
		BackupRunner engine = new BackupRunner(null);
		String server = client.getServerUrl(true);
		LicenseInfo serverInfo;
		if ((serverInfo = engine.fetchServerInfo(server)) != null
				&& serverInfo.isSaveClientBackupLog()) {
			engine.sendBackupSummary(client.emailField.getText().trim(),
					client.profileNameField.getText(), restoreStartTime, server, logFile,
					totalFiles, 1000L);
		}
		logFile.delete();
		client.setIdleState(true, false);
		client.busy = false;
	}

	static void restoreSingleFile(SyncrifyClient client, TreePath path, File file) {
		// walk up from the selected node to the nearest plugin node, if any
		FileTreeNode pluginNode = null;
		// Looks for the nearest plugin-level node, starting at the selection.
		if (client.fileTree.getSelectionPath() != null) {
			Object component = client.fileTree.getSelectionPath().getLastPathComponent();
			while (component instanceof FileTreeNode) {
				FileTreeNode candidate = (FileTreeNode) component;
				if (candidate.getPluginLevel() > 0) {
					pluginNode = candidate;
					break;
				}
				// getPreviousNode steps to the preceding node in preorder, which for a first child
				// is its parent.
				component = candidate.getPreviousNode();
			}
		}
		BackupJob includedFolder = null;
		String serverPath;
		if (pluginNode != null && pluginNode.getPluginLevel() > 0) {
			RestorePlugin plugin = (RestorePlugin) pluginNode.getUserObject();
			// Plugin files are addressed as the holder's server path + '/' + file name.
			serverPath = plugin.buildHolder().getServerPath() + "/" + file.getName();
			includedFolder = plugin.buildHolder();
		} else {
			serverPath = client.getRelativeFolderPath(path, file);
		}
		File target = file;
		RestoreDialog dialog;
		if ((dialog = new RestoreDialog(client)).showDialog()) {
			// A chosen existing folder redirects the target to that folder under the same name;
			// otherwise the file is restored over itself.
			if (dialog.getSelectedFolder() != null && dialog.getSelectedFolder().isDirectory()) {
				target = new File(dialog.getSelectedFolder(), file.getName());
			}
			long startTime = System.currentTimeMillis();
			client.setIdleState(false, false);
			client.progressBar.setMaximum(100);
			int restored = 0;
			DataOutputStream logStream = null;
			File logFile = null;
			try {
				logFile = TempFileManager.getInstance().createTempFile("sLog");
				logStream = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(logFile)));
			} catch (IOException e) {
				Logger.log(Logger.ERROR, client, e.getMessage(), e);
			}
			if (client.restoreSingleFile(file, target, serverPath, logStream, includedFolder)) {
				restored++;
			}
			long endTime = System.currentTimeMillis();
			client.setIdleState(true, false);
			try {
				if (logStream != null) logStream.close();
			} catch (IOException e) {
				// ignored
			}
			// Reported as 1 file needed and 0 or 1 restored.
			client.restoreCompleted(1, restored, endTime - startTime, logFile);
		}
	}

	static void enableControls(SyncrifyClient client, boolean enabled, boolean secondFlag) {
		// The second flag is ignored; the controls are switched as for a restore.
		client.setIdleState(enabled, false);
	}

	static IntPair restorePath(SyncrifyClient client, TreePath path, File file,
			DataOutputStream stream, int first, int second) {
		// Runs restoreFolder as run 1 of 1 (progress 0-100); the given counters are not used.
		return client.restoreFolder(path, file, stream, 1, 1);
	}

	static void backupWithTemporaryProfile(SyncrifyClient client, File sourceFile,
			File targetFile, boolean manual, BackupJob includedFolder) {
		ClientProfile profile;
		// The profile file is copied aside, changed for one run (transfer mode 2, no server
		// deletion, no VSS, no server profile, no scripts, plus an extra included job) and saved;
		// the finally block puts the copy back.
		File profileFile = (profile = new ClientProfile(client.getSelectedProfile())).getProfileFile();
		File profileCopy = new File(profileFile.getAbsoluteFile() + ".copy");
		try {
			FileUtils.copyFile(profileFile, profileCopy);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, client, "Unable to copy " + profileFile.getAbsolutePath()
					+ " to " + profileCopy.getAbsolutePath());
			return;
		}
		int direction = profile.getDirection();
		boolean deleteFromServer = profile.isDeleteFromServer();
		long lastModified = profileFile.lastModified();
		boolean includeVersions = profile.isUseVss();
		if (includedFolder != null) {
			profile.getIncludedObjects().add(includedFolder);
		}
		profile.setTransferMode(2);
		profile.setDeleteFromServer(false);
		profile.setUseVss(false);
		profile.setServerProfileEnabled(false);
		profile.setRunScripts(false);
		profile.save(false);
		try {
			// Runs unthreaded so the finally block waits for the backup before restoring the
			// profile.
			client.startBackup(targetFile, sourceFile, manual, false);
		} catch (Throwable e) {
			Logger.log(Logger.ERROR, client, e.getMessage());
			return;
		} finally {
			// put the original profile file back in place
			if (!profileFile.delete()) {
				Logger.log(Logger.ERROR, client,
						"Unable to delete original profile file. Cannot rename "
								+ profileCopy.getAbsolutePath() + " to "
								+ profileFile.getAbsolutePath());
			} else {
				// The old modification time is written back, so the file looks as it did before
				// the temporary edits.
				profileCopy.renameTo(profileFile);
				profileFile.setLastModified(lastModified);
			}
			// The controls are reloaded from the restored profile and Save disabled again.
			client.backupDirectionCombo.setSelectedIndex(direction);
			client.loadProfile(false, false, false);
			client.deleteFromServerBox.setSelected(deleteFromServer);
			client.useVssBox.setSelected(includeVersions);
			client.applyButton.setEnabled(false);
			client.setIdleState(true, false);
		}
	}

	static SyncTally runPluginBackup(SyncrifyClient client, ClientProfile profile,
			File sourceFile, File targetFile, RestoreOptions options, RestorePlugin plugin) {
		// While another job is running, no restore is attempted and an empty result is returned.
		if (client.backupRunning) {
			return new SyncTally();
		}
		BackupRunner engine = new BackupRunner(client);
		String profilePath = client.getSelectedProfile();
		// The engine shows status while the restore runs.
		engine.showStatus = true;
		if (profile.isValid()) {
			// If the lock cannot be taken, only a recent lock or the user's refusal stop the run
			// with an empty SyncTally.
			if (!profile.acquireLock(true)) {
				Logger.log(Logger.ERROR, client, "Unable to lock profile " + profile.getProfileName());
				File lockFile;
				// a lock younger than three hours is treated as still active
				if ((lockFile = profile.getLockFile()).lastModified() >= System
						.currentTimeMillis() - 10800000L) {
					client.displayError(Messages.getInstance().getString(
							"ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					return new SyncTally();
				}
				if (!client.askYesNo(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						FileUtils.formatDateTime(lockFile.lastModified())))) {
					return new SyncTally();
				}
			}
			// Errors collected by the engine are shown when not every item succeeded; the lock is
			// released afterwards either way.
			StringBuffer errors = new StringBuffer();
			SyncTally result;
			if (!(result = engine.runSelectedRestore(profile, sourceFile, targetFile, options,
					errors, plugin)).allSucceeded()) {
				client.displayError(errors.toString());
			}
			if (!profile.releaseLock()) {
				Logger.log(Logger.ERROR, client,
						"Unable to release profile lock for: " + profile.getProfileName());
			}
			return result;
		}
		// An invalid profile shows an error and returns an empty tally.
		Logger.log(Logger.ERROR, client, profilePath + " is NOT a valid profile");
		client.displayError(Messages.getInstance().getString("ERROR_UNABLE_TO_READ_PROFILE"));
		return new SyncTally();
	}

	static void createDiffReport(SyncrifyClient client, TreePath path, FileDiffReportHost view) {
		if (path == null || path.getPathCount() < 2) {
			FileUtils.showMessage(client, Messages.getInstance().getString(
					"PROMPT_4_DATA_DIFF_REP"));
			return;
		}
		ClientProfile profile = new ClientProfile(client.getSelectedProfile());
		File localFile = client.treePathToFile(path);
		File rootFolder = new File(path.getPath()[1].toString());
		try {
			// The root folder's name, not its server path, is passed as the top-level name.
			new FileDiffReporter(profile, localFile, rootFolder.getName(), view,
					client.dataDiffDialog == null || client.dataDiffDialog.isSkipMatchedFiles()).generateReport();
		} catch (IOException e) {
			Logger.log(Logger.ERROR, client, e.getMessage());
			view.displayStatus(e.getMessage());
		}
	}

	static void openRestoreBrowser(SyncrifyClient client) throws IOException {
		TreePath selectionPath;
		if ((selectionPath = client.fileTree.getSelectionPath()) == null) {
			FileUtils.showMessage(client, Messages.getInstance().getString(
					"PROMPT_NO_FILE_SELECTED_B4_RESTORE"));
			return;
		}
		// The selected entry is restored through the restore-by-days dialog.
		restoreSelectedFolder(client);
	}

	static void clearActiveRestore(SyncrifyClient client, RestoreDialog dialog) {
		client.activeRestore = null;
	}

	static void launchStatusViewer(SyncrifyClient client) {
		// The viewer starts only when a scheduler service is installed (any kind, 15), the client
		// is not running as a service and no SkipSV.dat file exists in the home directory.
		if (client.isSchedulerInstalled(15) && !LaunchMode.isRunningAsService()
				&& !new File(AppHome.getInstance().getHomeDirectory(), "SkipSV.dat").exists()) {
			// The viewer runs from a copy of the client jar in svLibs, copied from reqLibs when
			// missing or older.
			File viewerJar = new File(AppHome.getInstance().getHomeDirectory() + "svLibs",
					ClientEnvironment.clientJarName);
			File sourceJar;
			if (!(sourceJar = new File(AppHome.getInstance().getHomeDirectory() + "reqLibs",
					ClientEnvironment.clientJarName)).exists()) {
				Logger.log(Logger.WARN, client, ClientEnvironment.clientJarName
						+ " not found in reqLibs. Cannot spawn status viewer.");
				return;
			}
			if (viewerJar.exists()) {
				if (viewerJar.lastModified() < sourceJar.lastModified()) {
					try {
						FileUtils.copyFile(sourceJar, viewerJar);
					} catch (IOException e) {
						Logger.log(Logger.WARN, client, "Unable to copy " + sourceJar + " to "
								+ viewerJar + ". Will run an older version. " + e.getMessage());
					}
				}
			} else {
				try {
					if (!viewerJar.getParentFile().exists()) {
						viewerJar.getParentFile().mkdirs();
					}
					FileUtils.copyFile(sourceJar, viewerJar);
				} catch (IOException e) {
					Logger.log(Logger.ERROR, client, "Unable to copy " + sourceJar + " to "
							+ viewerJar + ". Cannot spawn status viewer. " + e.getMessage());
					return;
				}
			}
			// harmless placeholder option unless a custom home is set
			String homeOption = "-DsomeValue=1";
			if (System.getProperty("syncrify.custom.home") != null) {
				homeOption = "-Dsyncrify.custom.home="
						+ System.getProperty("syncrify.custom.home");
			}
			String[] command;
			// On a Mac apple.awt.UIElement keeps the viewer out of the Dock.
			if (OsUtils.isMac()) {
				command = new String[] { ClientEnvironment.getInstance().getJvmPath(null), homeOption,
						"-Dapple.awt.UIElement=true", "-jar", viewerJar.getAbsolutePath(),
						"-statViewer" };
			} else {
				command = new String[] { ClientEnvironment.getInstance().getJvmPath(null), homeOption,
						"-jar", viewerJar.getAbsolutePath(), "-statViewer" };
			}
			Logger.log(Logger.DEBUG, "SyncrifyClient",
					"Spawning status viewer: " + String.join(", ", command));
			// Only a successful launch is logged.
			if (new ProcessLauncher().launch(command, null)) {
				Logger.log(Logger.INFO, client, "Successfully launched StatViewer");
			}
		}
	}

	static void runBackup(SyncrifyClient client, File sourceFile, File targetFile,
			boolean manual) {
		BackupRunner engine = new BackupRunner(client);
		String profilePath = client.getSelectedProfile();
		ClientProfile profile = new ClientProfile(profilePath);
		engine.showStatus = true;
		if (profile.isValid()) {
			// The lock is taken with true only for a selected-item backup, where both files are
			// given.
			if (!profile.acquireLock(sourceFile != null && targetFile != null)) {
				Logger.log(Logger.ERROR, client, "Unable to lock profile " + profile.getProfileName());
				File lockFile;
				// a lock younger than three hours is treated as still active
				if ((lockFile = profile.getLockFile()).lastModified() >= System
						.currentTimeMillis() - 10800000L) {
					client.displayError(Messages.getInstance().getString(
							"ERROR_UNABLE_2_LOCK", lockFile.getAbsolutePath()));
					// Lock problems still call backupCompleted with -1, so the window leaves its
					// busy state.
					client.backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "");
					return;
				}
				if (!client.askYesNo(Messages.getInstance().getString("ERROR_LOCKED_PROF",
						FileUtils.formatDateTime(lockFile.lastModified())))) {
					client.backupCompleted(-1, 0L, -1, profile.getEmailFlag(), "");
					return;
				}
			}
			// the time check keeps this server profile merge from running
			if (profile.isServerProfileEnabled()
					&& ClientConfig.getInstance().isServerProfileAllowed()
					&& System.currentTimeMillis() == 123L) {
				String serverXml = downloadProfile(client.getServerUrl(true), client.emailField.getText().trim(),
						new String(client.passwordField.getPassword()), profile.getProfileName(), false);
				boolean merged = false;
				if (serverXml.length() > 10) {
					ClientProfile serverProfile;
					(serverProfile = new ClientProfile(null)).loadFromXml(serverXml);
					if (profile.mergeProfile(serverProfile, true, false)) {
						profile.setServerProfileEnabled(false);
						merged = true;
					}
				}
				if (merged) {
					client.loadProfile(true, true, false);
				}
			}
			// The engine runs with the selection arguments; a failed lock release afterwards is
			// logged.
			engine.runBackup(profile, sourceFile, targetFile, manual);
			if (!profile.releaseLock()) {
				Logger.log(Logger.ERROR, client,
						"Unable to release profile lock for: " + profile.getProfileName());
				return;
			}
		} else {
			Logger.log(Logger.ERROR, client, profilePath + " is NOT a valid profile");
			// An invalid profile reports -1 so the window returns to idle.
			client.backupCompleted(-1, 0L, -1, 0, "");
		}
	}

	static void clearBackupRunning(SyncrifyClient client, boolean running) {
		client.backupRunning = false;
	}

	static void updateProgress(SyncrifyClient client, int percent) {
		// Records server contact on every progress update.
		BackupStatus.getInstance().updateLastServerContact();
		// completedFileCount -1 or -2 shows the percent as given.
		if (client.completedFileCount == -1) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.completedFileCount == -2) {
			client.progressBar.setValue(percent);
			client.progressLabel.setText(percent + "% complete");
			return;
		}
		if (client.includedFileHolders.size() == 0) {
			client.progressBar.setValue(0);
			client.progressLabel.setText("0% complete");
			return;
		}
		// overall progress across all included folders
		int overall;
		// Otherwise the current job's percent is scaled by the number of jobs and added to the
		// finished jobs' share. Example: 3 jobs, 1 done, current at 60 percent gives 60 / 3 + 100
		// / 3 = 20 + 33 = 53. Results outside 0-99 leave the bar unchanged.
		if ((overall = percent / client.includedFileHolders.size()
				+ client.completedFileCount * 100 / client.includedFileHolders.size()) >= 0
				&& overall < 100) {
			client.progressBar.setValue(overall);
			client.progressLabel.setText(overall + "% complete");
		}
	}


	// Called by the listeners and tasks kept as top-level classes (AddButtonListener,
	// BackupOrCancelListener, TreeMouseListener, BlockDiffTask, the Client...Listener classes and
	// others) to reach the client's private members or to call a member with fixed arguments.

	static void addSchedule(SyncrifyClient client) {
		client.addSchedule();
	}

	static void editSchedule(SyncrifyClient client) {
		client.editSchedule();
	}

	static void refreshAllNodes(SyncrifyClient client) {
		client.refreshAllNodes();
	}

	static void removeSchedule(SyncrifyClient client) {
		client.removeSchedule();
	}

	static void initGui(SyncrifyClient client) {
		client.initGui();
	}

	static void startThreadedBackup(SyncrifyClient client, File selectedFileOrFolder, File topLevelFolder) {
		// Threaded, non-recursive backup of the given selection.
		client.startBackup(selectedFileOrFolder, topLevelFolder, false, true);
	}

	static void testConnection(SyncrifyClient client) {
		client.testConnection();
	}

	static void startInteractiveBackup(SyncrifyClient client) {
		// Full threaded backup of the profile.
		client.startBackup(true, false);
	}

	static void loadProfile(SyncrifyClient client, boolean includeMissingFolders, boolean restorePath, boolean forcedQuotaFetch) {
		client.loadProfile(includeMissingFolders, restorePath, forcedQuotaFetch);
	}

	static void onRestoreClicked(SyncrifyClient client) {
		client.onRestoreClicked();
	}

	static void toggleNodeExclusion(SyncrifyClient client, TreePath path) {
		// Delegates to the synchronized toggleExclusion.
		client.toggleExclusion(path);
	}

	// The filter or callback is not passed on: addChildren is called without a status listener.
	static void addChildrenWithoutListener(SyncrifyClient client, FileTreeNode node, File file, List list, FileNameFilter filter) {
		addChildren(client, node, file, list, null);
	}

	static void addChildrenWithoutListener(SyncrifyClient client, FileTreeNode node, File file, List list, com.velronia.commons.b.ProgressCallback callback) {
		addChildren(client, node, file, list, null);
	}

	// Block-by-block compare of the selected file with its copy on the server, reported to the dialog
	static void compareWithServerCopy(SyncrifyClient client, TreePath path, BlockDiffDialog dialog) {
		File file = client.treePathToFile(path);
		BackupJob topFolder = client.findIncludedFolder((FileTreeNode) path.getLastPathComponent());
		// Needs both a file for the path and its top-level job; errors are logged and shown in the
		// dialog.
		if (file == null || topFolder == null) {
			return;
		}
		ClientProfile profile = new ClientProfile(client.getSelectedProfile());
		try {
			new BackupRunner(client).uploadDeltaFile(profile, file, new File(topFolder.getPath()),
					topFolder.getServerPath(), dialog, profile.getEncryptionKey());
		} catch (VelroniaException e) {
			Logger.log(Logger.ERROR, client, e.getMessage());
			dialog.displayError(e.getMessage());
		}
	}
}
