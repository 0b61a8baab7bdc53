/*
 * Starts the client process and holds the widgets and state of its main window. main() reads the
 * arguments three times. A first pass only checks for -statViewer, which turns off log setup. A
 * second pass handles options and one-shot commands, most of which end the process. After shared
 * setup (pid lock, AppContext, proxy, monitoring, temp folder, sequence counter, temp cleanup,
 * config backup), a third pass chooses auto-run from a profile file or console mode, and otherwise
 * the GUI is built on the Swing event thread. The static button texts, instance and
 * terminateTimeout are shared between main() and the rest of the client.
 */
package com.velronia.syncrify.client;

import com.velronia.cache.BuildInfo;
import com.velronia.common.gui.FileTreeListener;
import com.velronia.syncrify.client.FileDropTree;
import com.velronia.common.gui.model.FileStatusModel;
import com.velronia.archive.GlobalUtils;
import com.velronia.archive.SequenceCounter;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.logging.CallerLocationLayout;
import com.velronia.syncrify.client.service.ServiceManager;
import com.velronia.syncrify.statusviewer.JobStatusViewerApp;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.support2.ClientConfigBackup;
import com.velronia.syncrify.support2.ForcedVersion;
import com.velronia.syncrify.support2.SslTrustConfigurer;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

// Main Swing window of the client. main() reads the command-line options,
// sets up logging and the temp folder, and starts the chosen mode.
public class SyncrifyClient extends JFrame implements FileTreeListener, FileCallback, TransferListener,	KeyListener, TreeWillExpandListener {
	/**
	 * Read from the client.pid.file system property, defaulting to client.pid, and locked by
	 * main() only after every one-shot command has had the chance to exit.
	 */
	public static final String pidFileName = System.getProperty("client.pid.file", "client.pid");
	
	/**
	 * These button texts stay null until main() loads them from Messages, which it does before any
	 * mode that could read them is started.
	 */
	static String abortButtonText;
	static String backupButtonText; 
	private static String abortingButtonText;
	static String restoreButtonText;
	private static String backupButtonTooltip; 
	static String abortButtonTooltip;
	private static String abortingButtonTooltip;
	private static String deleteTaskButtonText;
	static String addScheduleButtonText;
	static String modifyScheduleButtonText;
	static String synchronizeButtonText;
	
	static SyncrifyClient instance = null;
	/**
	 * Stays -1 unless -timeout is parsed; only a positive value starts the watchdog thread.
	 */
	static int terminateTimeout = -1;

	public static SyncrifyClient getInstance() {
		return instance;
	}

	/**
	 * 
	 * @param args
	 *            Command line arguments passed to the application, if any.
	 */
	public static void main(String[] args) {
		System.getProperty("use.default.ipstack");

		Branding b = Branding.getInstance();
		long expiryTime = b.getExpiryTime();
		// Only logs, and never stops startup: values of one day in milliseconds (86400000) or less
		// are skipped, so an expiry of 0 never triggers, while any larger value already in the
		// past does.
		if(expiryTime > 86400000L && expiryTime < System.currentTimeMillis()) {
			ActivityLog.log(20000, b, GlobalUtils.decode("cdhkoo` da kkhv fmhcm`qa nM .cdqhowd k`hqS"));
		}

		new SslTrustConfigurer().applyTrustAllPolicy(ClientHome.getInstance().getStrictSslFile());
		ForcedVersion.applyForcedVersion();
		boolean useDirectDraw = false;

		// Logging is not set up when "-statViewer" is given.
		boolean initLogging = true;
		// The first scan exists only so that logging can be skipped for the status viewer before
		// any log file is opened.
		for (int j = 0; j < args.length; j++) {
			if (args[j].equalsIgnoreCase("-statViewer")) {
				initLogging  = false;
			}
		}

		if ( initLogging ) {
			LogContext logContext = new LogContext();
			LogContext lc2 = logContext;
			int l = args.length;
			LogContext lc = lc2;
			int k = l;

			// The home directory string is joined directly with "logs/" and "debug.txt", so these
			// paths rely on it ending with a separator.
			File dir = new File( ClientHome.getInstance().getHomeDir() + "logs/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			File dbg = new File(ClientHome.getInstance().getHomeDir() + "debug.txt");
			File f = new File(ClientHome.getInstance().getHomeDir(), "noSepLog.dat");

			String dest = "";
			
			// A launch without arguments writes to its own log file unless noSepLog.dat exists
			if ( k == 0 && !f.exists()) {
				dest = dir.getAbsolutePath() + GlobalUtils.FILE_SEPARATOR + "SyncrifyClientGUI.log";
			} else {
				dest = dir.getAbsolutePath() + GlobalUtils.FILE_SEPARATOR + "SyncrifyClient.log";
			}
			
			try {
				final a.a.b.s appender = new a.a.b.s(new CallerLocationLayout("%d {%-5p %t} [%c] $L - %m%n"), dest, true);
				// The size string comes from the max.log.file.size system property and defaults to
				// 5mb.
				appender.b(System.getProperty("max.log.file.size", "5mb"));
				a.a.b.l.f().a(appender);

				/*
				 * Apply a level to every logger named in debug.txt
				 */
				if ( dbg.exists()) {
					// Each non-blank line of debug.txt is taken as a logger name; the set removes
					// duplicate lines, and nothing is applied if readLinesInto returns false.
					Set set = new HashSet();
					if ( GlobalUtils.readLinesInto(set, dbg) ) {
						for (String s : (Set<String>) set) {
							if (s != null && s.length() > 0 ) {
								a.a.b.l.a(s).a(a.a.b.j.c);
							}
						}
					}
				}
				ActivityLog.log(20000, lc,  "-------------- NEW SESSION - Build #: " + BuildInfo.getInstance().getBuildNumber() + " -----------");
			} catch (IOException e) {
				// A failure here is only printed, so startup goes on without the file output and
				// the session banner.
				System.out.println(e.getMessage());
			}
		}

		/*
		 * Start command line args parsing
		 */
		boolean autoStart = false;
		// Used only when monitoring is turned on at the StatusServer step below.
		int dport = 53110;
		boolean allowMonitoring = false;

		abortButtonText = Messages.getInstance().getString( "BTN_ABORT" );
		backupButtonText  = Messages.getInstance().getString( "BTN_BACKUP" );
		abortingButtonText  = Messages.getInstance().getString( "BTN_ABORTING" );
		restoreButtonText = Messages.getInstance().getString( "BTN_RESTORE" );
		backupButtonTooltip = Messages.getInstance().getString( "TTP_BTN_BACKUP" );
		abortButtonTooltip = Messages.getInstance().getString( "TTP_BTN_ABORT" );
		abortingButtonTooltip = Messages.getInstance().getString( "TTP_BTN_ABORTING" );
		deleteTaskButtonText =  Messages.getInstance().getString( "BTN_DELETE_TASK" );
		addScheduleButtonText = Messages.getInstance().getString( "BTN_ADD_SCHED" );
		modifyScheduleButtonText = Messages.getInstance().getString( "BTN_MODIFY_SCHED" );
		synchronizeButtonText = Messages.getInstance().getString( "BTN_SYNCHRONIZE" );
		
		// An option that takes a value reads args[j+1] without skipping it, so the value is also
		// checked as an option on the next pass of the loop; a missing value throws inside the try
		// and leaves the default in place.
		for (int j = 0; j < args.length; j++) {
			String arg = args[j];

			if (arg.equalsIgnoreCase("-timeout")) {
				try {
					// For example, "-timeout 30" stores 30 and starts a watchdog with the current
					// time, while "-timeout 0" stores 0 and starts none.
					terminateTimeout = Integer.parseInt(args[j + 1]);
					long currTime = System.currentTimeMillis();
					if ( terminateTimeout > 0) {
						TimeoutWatchdog wd = new TimeoutWatchdog(currTime);
						new Thread(wd).start();
					}
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (arg.equalsIgnoreCase("-dport")) {
				try {
					dport = Integer.parseInt(args[j+1]);
				} catch (Throwable t) {
					System.out.println("Unable to set terminateTimeout. " + t.getMessage());
				}
			}

			if (arg.equalsIgnoreCase("-allowMonitoring")) {
				allowMonitoring = true;
			}

			if (arg.equalsIgnoreCase("-installService")) {
				ServiceManager sd = new ServiceManager();
				sd.install(true);
				System.exit(0);
				break;
			}

			// Returning here skips the pid lock, AppContext and every later setup step, which
			// matches the first scan's decision to skip logging.
			if (arg.equalsIgnoreCase("-statViewer")) {
				new JobStatusViewerApp().start2();
				return;
			}

			if (arg.equalsIgnoreCase("-dri")) {
				ServiceManager sd = new ServiceManager();
				String ret = sd.configureRealtime(true);
				System.out.println(ret);
				System.exit(0);
				break;
			}
			
			if (arg.equalsIgnoreCase("-dru")) {
				ServiceManager sd = new ServiceManager();
				String ret = sd.configureRealtime(false);
				System.out.println(ret);
				System.exit(0);
				break;
			}

			if (arg.equalsIgnoreCase("-uninstallService")) {
				ServiceManager sd = new ServiceManager();
				sd.uninstall();
				System.exit(0);
				break;
			}

			if (arg.equalsIgnoreCase("-restartBMService")) {
				ServiceManager sd = ServiceManager.getInstance();
				sd.restartService();
				System.exit(0);
				break;
			}

			if (arg.equalsIgnoreCase("-submitLogs")) {
				ServiceManager sd = ServiceManager.getInstance();
				sd.prepareLogs();
				// -submitLogs needs two following arguments; if one is missing, the index error is
				// not caught here.
				new LogSubmitter().submit(args[j+1], args[j+2]);
				System.exit(0);
				break;
			}
			
			if (arg.equalsIgnoreCase("-useSharedRepository")) {
				ClientHome.getInstance().shareWindowsData();
				System.out.println("Done");
				// Returns before the pid file is locked, so this command can run alongside another
				// client.
				return;
			}
		}
		/*
		 * Done parsing command line arguments
		 */

		System.setProperty("ext.libs.path", new File(ClientHome.getInstance().getHomeDir(), "extLibs").getAbsolutePath());
		
		// The lock is taken only once all one-shot commands above have had their chance to exit or
		// return.
		ClientHome.getInstance().lockFile(pidFileName);
		
		AppContext.init();
		
		ClientProfile2 clientProfile = ClientProfile2.getInstance();
		clientProfile.applyProxySettings(false);

		// Either the -allowMonitoring flag or the profile setting is enough to start the hasher
		// and the status server on dport.
		if (allowMonitoring || ClientProfile2.getInstance().isEnableMonitoring() ) {
			FileHasher.getInstance().start(true);
			StatusServer.getInstance(dport);
		}
		
		ClientProfile2.getInstance().updateBuildNumber();
		
		// Point java.io.tmpdir at the configured temp folder
		if (ClientProfile2.getInstance().getTempFolderPath() != null 
				&& ClientProfile2.getInstance().getTempFolderPath().trim().length() > 0) {
			File tempFolder = new File (ClientProfile2.getInstance().getTempFolderPath());
			
			// Only an existing folder is applied
			if (tempFolder.exists()) {
				System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());	
			}
			else {
				ActivityLog.log(40000, "SyncrifyClient", "Value for Temp Folder is referring to an invalid path. " + tempFolder.getAbsolutePath());
			}
		}
		
		// Start TempFileManager and schedule temporary file removal within the configured interval.
		String sequenceFilePath = new File(ClientHome.getInstance().getHomeDir(), "seq.dat").getAbsolutePath();
		// This call with a path must come before the no-argument getInstance() on the next line,
		// which relies on the counter already being set up with seq.dat.
		SequenceCounter.getInstance(sequenceFilePath);
		// Each launch draws the next number for this key, so every client instance gets its own id
		// for its temp file names.
		int instanceId = SequenceCounter.getInstance().nextSequence("SyncrifyClientInstance");
		
		TempFileManager.getInstance().configure("SyncCliTmp", instanceId);
		// The period comes from the temp.cleanup.period property, defaulting to "4"; a non-numeric
		// value throws NumberFormatException, which is not caught here.
		TempFileManager.getInstance().scheduleCleanup(Integer.parseInt(System.getProperty("temp.cleanup.period", "4")));

		new ClientConfigBackup().backup();
		
		// The third scan picks the run mode: the first argument ending in the profile extension
		// starts auto-run, and autoStart stops any later profile argument from opening a second
		// frame.
		for (int j = 0; j < args.length; j++) {
			String arg = args[j];

			if (!autoStart && arg.endsWith(ClientProfile.profileExtension)) {
				//******* AUTO START MODE				
				
				// instantiate and display the progress frame
				LookAndFeelInstaller.applyLookAndFeel();
				// The frame receives both the profile path and the full argument array.
				BackupProgressFrame progressFrame = new BackupProgressFrame(arg, args);
				progressFrame.setDefaultCloseOperation(EXIT_ON_CLOSE);
				
				String appName = Branding.getInstance().getAppName();

				progressFrame.setTitle(appName + " - AutoRun. Version: " + BuildInfo.getInstance().getVersionString());
				progressFrame.getContentPane().setPreferredSize(progressFrame.getSize());
				progressFrame.pack();
				progressFrame.setLocationRelativeTo(null);// center the frame on the screen
				progressFrame.setVisible(true);

				// start the backup (in a separate thread)
				BackupStartTask bst = new BackupStartTask(progressFrame);
				// The backup runs off the calling thread, and main() goes on to set the user agent
				// while it starts.
				new Thread(bst).start();
				
				autoStart = true;
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-AutoRun");
			}

			else if (arg.equalsIgnoreCase("-console")) {
				//******* CONSOLE MODE
				ConsoleSyncMain main = new ConsoleSyncMain();
				// "-console" with no other argument prints usage and exits with 0; otherwise the
				// result of run(args) becomes the process exit code.
				if ( args.length < 2 ) {
					ConsoleSyncMain.printUsage();
					System.exit(0);
					break;
				}
				System.setProperty("velronia.http.user.agent", "SyncrifyClient-Console");
				int resultCode = main.run(args);
				autoStart = true;
				System.exit(resultCode);
			}
			// Unlike the other options, this one is matched case-sensitively.
			if ( arg.equals("-UseDirectDraw")) {
				useDirectDraw = true;
			}
		}

		if (autoStart) {
			// In auto-run mode main() ends here, leaving the progress frame and the backup thread
			// running.
			return;
		}		
		
		LookAndFeelInstaller.applyLookAndFeel();

		// Unless -UseDirectDraw was given, these two system properties turn off DirectDraw before
		// the GUI is built.
		if ( !useDirectDraw ) {
			System.setProperty("sun.java2d.noddraw", "true");
			System.setProperty("sun.java2d.ddoffscreen", "false");
		}
		
		// GUI Strings
		UIManager.put("FileChooser.lookInLabelText", Messages.getInstance().getString( "DLG_LOOK_IN_LABLE" ));		
		UIManager.put("FileChooser.filesOfTypeLabelText", Messages.getInstance().getString( "DLG_FILE_TYPE" ));		
		UIManager.put("FileChooser.upFolderToolTipText", Messages.getInstance().getString( "DLG_UP_FOLDER" ));		
		UIManager.put("FileChooser.openButtonText", Messages.getInstance().getString( "BTN_OPEN" ));
		UIManager.put("FileChooser.cancelButtonText", Messages.getInstance().getString( "BTN_CANCEL" ));

		// The window is built later on the Swing event thread, after main() returns.
		SwingUtilities.invokeLater( new ClientStartupTask() );
	}

	JCheckBox sundayBox;
	JCheckBox mondayBox;
	JCheckBox tuesdayBox;
	JCheckBox wednesdayBox;
	JCheckBox thursdayBox;
	JCheckBox fridayBox;
	JCheckBox saturdayBox;

	private JComboBox hourCombo = new JComboBox();

	private JComboBox maxSizeComboBox = new JComboBox();

	JComboBox filterModeComboBox;

	private JPanel optionsPanel;

	private JTextField filterDaysField;

	private JLabel firstLabel;

	private JLabel secondLabel;

	JLabel statusLabel;

	List includedFileHolders = new ArrayList();

	List excludedFolders = new ArrayList();

	private List folderList = new ArrayList();

	File backupLogFile;

	private JButton firstButton;

	private JButton cancelButton;

	JButton actionButton;

	private JPanel buttonPanel;

	private JMenuBar menuBar;

	FileStatusModel fileStatusModel = new FileStatusModel();

	DefaultComboBoxModel comboModel = new DefaultComboBoxModel();

	JComboBox modelComboBox = new JComboBox(comboModel);

	private JPanel mainPanel = new JPanel();

	private JPanel rightPanel = new JPanel();

	/**
	 * Starts at -1, which is outside the valid row indexes.
	 */
	int selectedRow = -1;

	private DefaultMutableTreeNode rootNode = null;

	/**
	 * Built with a null root, so the tree model has no nodes until a root is set.
	 */
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);

	private JPopupMenu popupMenu;

	JMenuItem menuItem1;

	JMenuItem menuItem2;

	JMenuItem menuItem3;

	JMenuItem menuItem4;

	JMenuItem menuItem5;

	JMenuItem menuItem6;

	JMenuItem menuItem7;

	JMenuItem menuItem8;

	JMenuItem menuItem9;

	private JMenuItem menuItem10;

	private JMenuItem menuItem11;

	JMenuItem menuItem12;

	JMenu optionsMenu;

	private JMenu menu2;

	private JMenu menu3;

	private JMenuItem menuItem13;

	JProgressBar progressBar;

	JLabel progressLabel;

	/*
	 * These fields capture value read from the profile
	 */
	JTextField profileNameField;

	JTextField serverField;

	JTextField pathField;

	JTextField userIdField;

	JPasswordField passwordField;

	JPasswordField encPasswordField;

	private JPasswordField encPasswordConfirmField;

	String currentUser = null;

	/**
	 * Std check boxes for the options panel
	 */
	JCheckBox checkBox1 = null;

	private JCheckBox checkBox2 = null;

	JCheckBox checkBox3 = null;

	JCheckBox checkBox4 = null;

	JCheckBox checkBox5 = null;

	JCheckBox checkBox6 = null;

	JCheckBox checkBox7 = null;

	JTextField emailRecipientField = null;

	ScheduleManager handler = null;

	JButton actionButton1;

	private JButton actionButton2;

	private JTextArea logArea;

	private JLabel encPasswordLabel;

	private JLabel encryptionConfirmLabel;

	JComboBox backupDirectionCombo;

	private EmptyBorder emptyBorder;

	FileDropTree fileTree;

	int completedCount;

	JButton actionButton3;

	JButton actionButton4;

	/**
	 * Together with inProgress, this holds the state of the current run as seen by the window.
	 */
	boolean abortRequested;

	boolean canBackup;

	String encryptionPassword;

	FileDiffReportDialog activeTask;

	int mode;

	boolean flagU;

	boolean flagV;

	TransferCounters currentProfile;

	private String excludePattern;

	int counter;

	boolean inProgress;

	private JTabbedPane tabbedPane;
	private String enableAutoRunText;
	private String disableAutoRunText;

	DocStatusPopup progressWindow;

	/**
	 * Starts false as a plain boolean field.
	 */
	private boolean fileStatusLoaded;
}
