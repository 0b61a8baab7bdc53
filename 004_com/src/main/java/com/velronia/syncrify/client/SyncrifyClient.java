/*
 * Starts the client process from main, which works through the command-line arguments in three
 * passes. The first pass picks a logging profile or prints the build and exits. The second pass
 * runs one-shot utility modes, such as service install or removal, a telnet session, the stat
 * viewer or log submission, and then returns or exits. The third pass starts an auto-run profile
 * window or console mode. When none of these take over, main sets up Swing texts, checks the
 * master password, and on the event thread picks a web, JavaFX or Swing front end, recording the
 * choice in clientType on the singleton. Console redirection and network setup come first, and
 * client properties are loaded before the temp folder, sequence store and temp file manager are
 * set up.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.fx.ClientFX;
import com.velronia.syncrify.client.service.ServiceManager;
import com.velronia.syncrify.client.syncribox.SyncriBoxMain;
import com.velronia.syncrify.util.ClientBranding;
import com.velronia.syncrify.util.StartupCleanup;
import com.velronia.syncrify.util.UtilInitializer;
import common.NetworkSetup;
import common.OsInfo;
import common.RandomUtil;
import common.SequenceStore;
import common.TempFileManager;
import platform.JavaVersion;
import com.velronia.version.BuildInfo;
import stats.StatViewer;
import telnet.TelnetClient;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Singleton reached through getInstance; its one instance field is clientType, where 1 means the
 * Swing window, 2 the JavaFX client and 3 the web client with a tray icon, and a property value of
 * 0 is turned into 3.
 */
public class SyncrifyClient {

    /**
     * Asks for the branding master password, if one is set. Returns true when the caller must stop.
     */
    private static boolean promptMasterPassword() {
        String masterPwd = ClientBranding.getInstance().getMasterPassword();
        if (masterPwd == null || masterPwd.isEmpty()) {
            return false;
        }
        
        // Allows five attempts: i runs from 0 to 4, and a wrong entry when i is 4 ends the process
        // with status 1.
        for (int i = 0; i < 5; i++) {
            String enteredValue = RandomUtil.promptInput(null, "Password", "Password");

            // A null entry ends the process with status 1 at once, without further attempts.
            if (enteredValue == null) {
                System.exit(1);
                return true;
            } else if (enteredValue.equals(masterPwd)) {
                return false;
            } else {
                RandomUtil.showMessage((Component) null, "Incorrect password, try again...");
            }

            // Checked after the message, so the fifth wrong entry is also reported before the
            // exit.
            if (i >= 4) {
                System.exit(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the profile extension to the selected name and builds a server URL for the fpx
     * request, adding a restore flag when pForRestore is set. Returns the file name that the
     * downloader reports for the saved download.
     */
    public static String fetchProfileFile(String pServer, String userId, String password, String selectedProfileFile,
            boolean pForRestore) {
        String repoFilePath = selectedProfileFile + ProfileFiles.EXTENSION;
        ProfileDownloader auth = new ProfileDownloader(null);

        String urlStr = new ServerUrlBuilder().build(pServer, "fpx");
        if (pForRestore) {
            // The restore flag is added with an ampersand, as one more query parameter.
            urlStr += "&4res=true";
        }
        String savedFileName = auth.download(urlStr, userId, password, repoFilePath);        
        return savedFileName;
    }

    /**
     * Created on the first call to getInstance.
     */
    private static SyncrifyClient instance = null;

    /**
     * Front end for this run, written on the event thread in main before it is read there, so the
     * default of 2 does not decide the choice.
     */
    public int clientType = 2;

    public static String savedValue;


    /**
     * Name from the system property client.pid.file, default client.pid. main writes it after the
     * second argument pass, so modes that return or exit earlier write no PID file.
     */
    public static final String pidFileName = System.getProperty("client.pid.file", "client.pid");

    public static final String encodedLabel = RandomUtil.decode("DR@DKO^DQNL^NM");

    /**
     * Minutes the process may run, taken from the value after -timeout; while it is at or below
     * zero, startTimeoutWatcher returns without starting a thread.
     */
    private static int timeoutMinutes = -1;

    public static SyncrifyClient getInstance() {
        if (instance == null) {
            instance = new SyncrifyClient();
        }
        return instance;
    }

    /**
     * Starts a thread that checks every 30 seconds whether timeoutMinutes have passed since this
     * call. When they have, it asks a running backup to abort, waits two minutes, then logs and
     * ends the process with status 0.
     */
    private static void startTimeoutWatcher() {
        // Read before the guard, so the deadline counts from when the watcher is requested, not
        // from process start.
        final long startTime = System.currentTimeMillis();
        if (timeoutMinutes <= 0) {
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Recomputed on every pass from the static field. The 1000L makes the last
                    // multiplication long; for example, 90 minutes gives 90 * 60 * 1000 =
                    // 5,400,000 ms.
                    long timeoutInMilliSeconds = timeoutMinutes * 60 * 1000L;
                    if (startTime + timeoutInMilliSeconds < System.currentTimeMillis()) {
                        // The abort request and the 120-second wait happen only while a backup
                        // runs; the exit that follows happens whether or not the backup stopped.
                        if (BackupController.getInstance().isRunning()) {
                            BackupController.getInstance().setAbort(true);
                            LoggingFW.log(20000, this, LogContext.getInstance().getPrefix() + "Sent to a message to abort client due to timeout");
                            try {
                                Thread.sleep(120000L);
                            } catch (InterruptedException e) {
                            }

                            LoggingFW.log(20000, this,
                                    LogContext.getInstance().getPrefix() + "Waited two minutes for the client to abort without success.");
                        }

                        LoggingFW.log(20000, this,
                                LogContext.getInstance().getPrefix() + "Terminating due to timeout. Start time: " + RandomUtil.formatTime(startTime));
                        System.exit(0);
                    }
                    try {
                        // Polls every 30 seconds, so the exit can come up to about half a minute
                        // after the deadline.
                        Thread.sleep(30000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Tests for the web client by trying to load a marker class. A missing class is logged and
     * returns false, which makes main use clientType 2 instead of 3.
     */
    public static boolean isWebClientAvailable() {
        String className = "com.velronia.syncrify.client.web.EmptyClass";

        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            LoggingFW.log(30000, "SyncrifyClient", "Web client not found. Will switch to interactive GUI.");
            return false;
        }
    }

    /**
     * Sets the content pane's preferred size to the frame's current size so pack keeps that size.
     * A null reference to setLocationRelativeTo centers the frame on screen, and closing the frame
     * ends the JVM.
     */
    public static void showMainWindow(String pFrameTitle) {
        MainFrame.getInstance().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        MainFrame.getInstance().setTitle(pFrameTitle);
        MainFrame.getInstance().getContentPane().setPreferredSize(MainFrame.getInstance().getSize());
        MainFrame.getInstance().pack();
        MainFrame.getInstance().setLocationRelativeTo(null);
        MainFrame.getInstance().setVisible(true);
    }

    public static void main(String[] args) {
        // Created first because redirectConsoleOutput, on the next lines, builds its paths from
        // this object's home directory.
        AppEnvironment.getInstance();

        System.getProperty("use.default.ipstack");
        redirectConsoleOutput(args);

        new NetworkSetup().apply(AppEnvironment.getInstance().getNetworkConfig());

        UtilInitializer.initialize();
        ErrorHandler.getInstance().register(args);

        boolean useDirectDraw = false;

        // Logging profile passed to LoggingConfigurator: 0 with no arguments, 1 with any
        // arguments, 2 when -sboxApp is among them.
        int profileType = 1;
        if (args.length == 0) {
            profileType = 0;
        }

        boolean configureLogging = true;

        // First pass: the console-facing modes -statViewer, -talkToService and
        // -findPermissionIssues skip logging configuration, and -build prints the build and exits
        // before anything else is set up.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-statViewer") || args[i].equalsIgnoreCase("-talkToService")
                    || args[i].equalsIgnoreCase("-findPermissionIssues")) {
                configureLogging = false;
            }
            if (args[i].equalsIgnoreCase("-sboxApp")) {
                profileType = 2;
            }
            if (args[i].equalsIgnoreCase("-build")) {
                System.out.println(BuildInfo.getInstance().getBuild());
                System.exit(0);
                return;
            }
        }

        // Initialize logging
        if (configureLogging) {
            new LoggingConfigurator().configure(profileType);
        }

        ClientBranding.getInstance().isExpired(true);

        boolean noNeedToProceed = false;
        // Default monitoring port, replaced by the value after -dport.
        int debugPort = 53110;
        boolean startDebugServer = false;
        MainFrame.initialize();

        // Options that are handled before the client properties are loaded
        for (int i = 0; i < args.length; i++) {
            String oneEntry = args[i];
            if (oneEntry.equalsIgnoreCase("-timeout")) {
                try {
                    // For example, -timeout 90 starts the watcher at once. A missing or
                    // non-numeric value is caught below and leaves the timeout unset.
                    timeoutMinutes = Integer.parseInt(args[i + 1]);
                    startTimeoutWatcher();
                } catch (Throwable e) {
                    System.out.println("Unable to set terminateTimeout. " + e.getMessage());
                }
            }
            if (oneEntry.equalsIgnoreCase("-httpPort")) {
                try {
                    // i is advanced so the port is not read as a flag. When -httpPort is the last
                    // argument, args[i] throws and only a message is printed.
                    i++;
                    System.setProperty("custom.http.port.value", args[i]);
                } catch (IndexOutOfBoundsException e) {
                    System.out.println("HTTP port is missing. Will use a random port");
                }
            }
            if (oneEntry.equalsIgnoreCase("-dport")) {
                try {
                    debugPort = Integer.parseInt(args[i + 1]);
                } catch (Throwable e) {
                    System.out.println("Unable to set debugPort. " + e.getMessage());
                }
            }
            if (oneEntry.equalsIgnoreCase("-allowMonitoring")) {
                // Starts the monitoring server after properties load; properties that allow
                // monitoring start it as well.
                startDebugServer = true;
            }
            if (oneEntry.equalsIgnoreCase("-installService")) {
                new ServiceManager().install(true);
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-talkToService")) {
                String defaultHost = "localhost";
                // Port defaults to the configured service port. -tPort and -tHost anywhere in the
                // arguments override port and host, and the last occurrence wins.
                String defaultPort = "" + CoreProperties.getInstance().getServicePort();
                for (int k = 0; k < args.length; k++) {
                    if (args[k].equalsIgnoreCase("-tPort")) {
                        defaultPort = args[k + 1];
                    } else if (args[k].equalsIgnoreCase("-tHost")) {
                        defaultHost = args[k + 1];
                    }
                }
                String[] targs = { defaultHost, defaultPort };
                try {
                    System.out.println("Connecting to " + targs[0] + " on port " + targs[1]);
                    System.setProperty("telnet.client.quit.terminates", "true");
                    TelnetClient.connect(targs);
                } catch (NullPointerException ne) {
                    System.out.println("Terminating...");
                } catch (Exception e) {
                    System.out.println("Exception occurred running TC: " + e.getMessage());
                }
                return;
            }
            if (oneEntry.equalsIgnoreCase("-findPermissionIssues")) {
                new PermissionChecker().check(args);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-statViewer")) {
                new StatViewer().show();
                return;
            }
            if (oneEntry.equalsIgnoreCase("-sboxApp")) {
                SyncriBoxMain.launch(args);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-dri")) {
                String command = new ServiceManager().getRegistrationCommand(true);
                System.out.println(command);
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-dru")) {
                String command = new ServiceManager().getRegistrationCommand(false);
                System.out.println(command);
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-uninstallService")) {
                new ServiceManager().uninstall();
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-restartBMService")) {
                ServiceManager.getInstance().restartService();
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-submitLogs")) {
                ServiceManager.getInstance().prepareLogSubmission();
                // Reads the two arguments after -submitLogs; with fewer, the array access throws
                // out of main before the exit.
                new LogSubmitter().submit(args[i + 1], args[i + 2]);
                System.exit(0);
                return;
            }
            if (oneEntry.equalsIgnoreCase("-useSharedRepository")) {
                AppEnvironment.getInstance().useSharedRepository();
                System.out.println("Done");
                return;
            }
            if (oneEntry.equalsIgnoreCase("-justLogs")) {
                // Logging load mode: three threads started half a second apart, plus the main
                // thread, each write 500 numbered lines, one every 300 ms, tagged with the shared
                // curTime.
                final long curTime = System.currentTimeMillis();
                int sleepTime = 300;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Names each thread by the milliseconds since the mode began, roughly T0,
                        // T500 and T1000, so lines from the different threads can be told apart.
                        Thread.currentThread().setName("T" + (System.currentTimeMillis() - curTime));
                        for (int j = 0; j < 500; j++) {
                            LoggingFW.log(20000, "SyncrifyClient",
                                    LogContext.getInstance().getPrefix() + "Just logging: " + j + " - " + curTime);
                            RandomUtil.sleep(300);
                        }
                    }
                };
                new Thread(task).start();
                RandomUtil.sleep(500);
                new Thread(task).start();
                RandomUtil.sleep(500);
                new Thread(task).start();
                for (int j = 0; j < 500; j++) {
                    LoggingFW.log(20000, "SyncrifyClient",
                            LogContext.getInstance().getPrefix() + "Just logging: " + j + " - " + curTime);
                    RandomUtil.sleep(300);
                }
                return;
            }
        }

        // Normal start from here on: the PID file is written, the backup controller is created,
        // and properties are loaded before isMonitoringAllowed is read.
        System.setProperty("ext.libs.path", new File(AppEnvironment.getInstance().getHomeDir(), "extLibs").getAbsolutePath());
        AppEnvironment.getInstance().writePidFile(pidFileName);
        BackupController.getInstance();
        CoreProperties.getInstance().load(false);
        if (startDebugServer || CoreProperties.getInstance().isMonitoringAllowed()) {
            MonitoringState.getInstance().setEnabled(true);
            DebugServer.start(debugPort, DebugServer.ServerType.SYNCRIFY_GUI);
        }
        CoreProperties.getInstance().initialize();

        // Use the configured temp folder if it exists
        if (CoreProperties.getInstance().getTempFolder() != null
                && CoreProperties.getInstance().getTempFolder().trim().length() > 0) {
            File tempFolder = new File(CoreProperties.getInstance().getTempFolder());
            if (tempFolder.exists()) {
                System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
            } else {
                LoggingFW.log(40000, "SyncrifyClient", LogContext.getInstance().getPrefix()
                        + "Value for Temp Folder is referring to an invalid path. " + tempFolder.getAbsolutePath());
            }
        }

        // Each launch takes the next value of the instance counter stored in seq.dat and saves it
        // straight away; that value goes into the temp file prefix together with SyncCliTmp.
        String sequenceFileName = new File(AppEnvironment.getInstance().getHomeDir(), "seq.dat").getAbsolutePath();
        SequenceStore.init(sequenceFileName);
        int instanceId = SequenceStore.getInstance().next("SyncrifyClientInstance");
        SequenceStore.getInstance().save();
        TempFileManager.getInstance().setPrefix("SyncCliTmp", instanceId);
        // Cleanup period is given in days by temp.cleanup.period, default 4, and converted to ms:
        // 4 * 86,400,000 = 345,600,000. A non-numeric value throws out of main.
        TempFileManager.getInstance().setCleanupPeriod(Integer.parseInt(System.getProperty("temp.cleanup.period", "4")) * 86400000L);
        new StartupCleanup().execute();

        // Auto-run profiles and console mode
        for (int i = 0; i < args.length; i++) {
            String oneEntry = args[i];
            if (!noNeedToProceed && oneEntry.endsWith(ProfileFiles.EXTENSION)) {
                UiSetup.initialize();
                AutoRunFrame frame = new AutoRunFrame(oneEntry, args);
                frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
                frame.setTitle(ClientBranding.getInstance().getAppTitle("Syncrify Client") + " - AutoRun. Version: "
                        + BuildInfo.getInstance().getVersion());
                frame.getContentPane().setPreferredSize(frame.getSize());
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
                frame.start();
                noNeedToProceed = true;
                System.setProperty("velronia.http.user.agent", "SyncrifyClient-AutoRun");
            } else if (oneEntry.equalsIgnoreCase("-console")) {
                ConsoleRunner console = new ConsoleRunner();
                if (args.length < 2) {
                    console.printUsage();
                    System.exit(ConsoleRunner.USAGE_EXIT_CODE);
                    return;
                }
                System.setProperty("velronia.http.user.agent", "SyncrifyClient-Console");
                int exitCode = console.run(args);
                noNeedToProceed = true;
                System.exit(exitCode);
            }
            // Compared with equals, so unlike the other flags this one is case-sensitive.
            if (oneEntry.equals("-UseDirectDraw")) {
                useDirectDraw = true;
            }
        }

        // After an auto-run window is started, main ends here without building the main client
        // window.
        if (noNeedToProceed) {
            return;
        }

        UiSetup.initialize();

        // Unless -UseDirectDraw was given, Java2D DirectDraw and its offscreen acceleration are
        // switched off.
        if (!useDirectDraw) {
            System.setProperty("sun.java2d.noddraw", "true");
            System.setProperty("sun.java2d.ddoffscreen", "false");
        }

        // Replaces Swing's built-in file chooser captions with localized messages in the UIManager
        // defaults, which file choosers read when they are created.
        UIManager.put("FileChooser.lookInLabelText", LocalizedManager.getInstance().getMessage("DLG_LOOK_IN_LABLE"));
        UIManager.put("FileChooser.filesOfTypeLabelText", LocalizedManager.getInstance().getMessage("DLG_FILE_TYPE"));
        UIManager.put("FileChooser.upFolderToolTipText", LocalizedManager.getInstance().getMessage("DLG_UP_FOLDER"));
        UIManager.put("FileChooser.openButtonText", LocalizedManager.getInstance().getMessage("BTN_OPEN"));
        UIManager.put("FileChooser.cancelButtonText", LocalizedManager.getInstance().getMessage("BTN_CANCEL"));

        if (promptMasterPassword()) {
            return;
        }

        if (OsInfo.isMac()) {
            new MacSetup().install();
        }

        // Final copy so that the anonymous Runnable can capture the arguments.
        final String[] args4Fx = args;

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Example: property value 0 with no web client class gives 0, then 3, then 2, and
                // 2 is kept only if JavaFX is usable, otherwise it becomes 1. The
                // enable.syncrifyfx.client property forces 2, and a JRE before 8 then forces 1.
                int clientType = CoreProperties.getInstance().getClientType();
                if (System.getProperty("enable.syncrifyfx.client", "false").equals("true")) {
                    clientType = 2;
                }

                if (!JavaVersion.isJava8OrLater()) { // older JREs get the legacy client
                    clientType = 1;
                }

                getInstance().clientType = clientType;
                if (getInstance().clientType == 0) {
                    getInstance().clientType = 3;
                }
 
                if (getInstance().clientType == 3 && !isWebClientAvailable()) {
                    getInstance().clientType = 2;
                }

                // Fall back to the Swing client when the FX client can't be used
                if (getInstance().clientType == 2) {

                    // Either marker file in the home directory, a JRE before 8, a missing JavaFX
                    // Application class, or use.swing.syncrify.gui=true turns choice 2 into the
                    // Swing window (1).
                    boolean canUseFx = !new File(AppEnvironment.getInstance().getHomeDir(), "useOldGui.txt").exists()
                            && !new File(AppEnvironment.getInstance().getHomeDir(), "useSwingGui.txt").exists();

                    canUseFx = canUseFx && JavaVersion.isJava8OrLater();

                    if (!RandomUtil.isClassAvailable("javafx.application.Application")) {
                        canUseFx = false;
                    }

                    if (System.getProperty("use.swing.syncrify.gui", "false").equalsIgnoreCase("true")) {
                        canUseFx = false;
                    }

                    if (!canUseFx) {
                        getInstance().clientType = 1;
                    }
                }

                System.setProperty("velronia.http.user.agent", "SyncrifyClient");
                String version = ClientBranding.getInstance().getAppTitle("Syncrify Client");
                version += " - version: " + BuildInfo.getInstance().getVersion();
                
                getInstance();
                MonitorClientLoggeedInUser monitor = new MonitorClientLoggeedInUser();
                // Reports are cleaned after the number of days in
                // delete.reports.after.this.many.days, default 60.
                monitor.scheduleReportCleanup(Integer.parseInt(System.getProperty("delete.reports.after.this.many.days", "60")));

                // If the web server fails to start, clientType becomes 2 and the check below opens
                // the JavaFX client, so a failed web start falls through to a desktop window.
                if (getInstance().clientType == 3) {
                    boolean status = getInstance().startWebClient();
                    if (status) {
                        ClientTray p = new ClientTray();
                        p.create();
                        p.show();
                        
                        if (OsInfo.isWindows() || OsInfo.isMac()) {
                            // On Windows and macOS the main frame is created even with the web
                            // client, but it is not shown here.
                            MainFrame.getInstance();
                        }
                    } else {
                        // unable to start web client, show standalone GUI
                        getInstance().clientType = 2;
                    }
                } 

                if (getInstance().clientType == 2) {

                    MainFrame.getInstance();
                    // Sets this thread's context class loader to the loader of the frame, for code
                    // on this thread that resolves classes through the context loader.
                    Thread.currentThread().setContextClassLoader(MainFrame.getInstance().getClass().getClassLoader());
                    
                    // When the JavaFX client cannot be loaded, the legacy Swing layout is prepared
                    // and shown in the same frame.
                    if (!ClientFX.loadClientFX(args4Fx, version)) {
                        LoggingFW.log(30000, this, LogContext.getInstance().getPrefix() + "Unable to launch newer Syncrify Client. Ensure Loader.jar is updated.");
                        MainFrame.getInstance().prepareLegacyGui();
                        
                        showMainWindow(version);
                    }
                   
                } else if (getInstance().clientType == 1) {
                    MainFrame.getInstance();
                    // Logs why the older window is used on a JRE before 8; the window is shown
                    // either way.
                    if (!JavaVersion.isJava8OrLater()) {
                        LoggingFW.log(30000, this, LogContext.getInstance().getPrefix()
                                + "Unable to use the newer version of Syncrify Client as JRE is an older version. You need at least JRE 1.8 for this client to work.");
                    }

                    showMainWindow(version);
                }
            }
        });

    }

    /**
     * Sends stdout and stderr to dated StdOut_ and StdErr_ files under logs in the home directory.
     * A console-facing flag, a skip flag or the NRFSOSE.dat file leaves the console as it is.
     * Before redirecting, it deletes such files older than 24 hours.
     */
    public static void redirectConsoleOutput(String[] pArgs) {
        for (String arg : pArgs) {
            if (arg.equalsIgnoreCase("-talkToService") || arg.equalsIgnoreCase("-findPermissionIssues")
                    || arg.equalsIgnoreCase("-build")) {
                return;
            }
        }

        // Debug-only log of the raw arguments, each in brackets, for example "[-timeout], [90], ".
        if (LoggingFW.isDebugEnabled("SyncrifyClient") && pArgs != null && pArgs.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < pArgs.length; i++) {
                sb.append("[").append(pArgs[i]).append("], ");
            }
            LoggingFW.log(10000, "SyncrifyClient", LogContext.getInstance().getPrefix() + sb.toString());
        }

        if (pArgs != null && pArgs.length > 0) {
            for (int i = 0; i < pArgs.length; i++) {
                if (pArgs[i].equalsIgnoreCase("-skipRedir") || pArgs[i].equalsIgnoreCase("-createProfile")
                        || pArgs[i].equalsIgnoreCase("-itools")) {
                    return;
                }
            }
        }

        File skipRedir = new File(AppEnvironment.getInstance().getHomeDir(), "NRFSOSE.dat");
        if (skipRedir.exists()) {
            return;
        }

        File stdOut = new File(AppEnvironment.getInstance().getHomeDir(), "logs/StdOut_" + RandomUtil.getDateStamp() + ".log");
        File stdErr = new File(AppEnvironment.getInstance().getHomeDir(), "logs/StdErr_" + RandomUtil.getDateStamp() + ".log");

        // Discard redirected output files older than a day
        File[] files = stdOut.getParentFile().listFiles();
        // listFiles returns null when the logs directory is missing or cannot be read; in that
        // case nothing is redirected.
        if (files == null) {
            System.out.println("Parent of STDOUT_.log is null");
            return;
        } else {
            for (int i = 0; i < files.length; i++) {
                if ((files[i].getName().startsWith("StdOut_") || files[i].getName().startsWith("StdErr_"))
                        && files[i].lastModified() < System.currentTimeMillis() - 24 * 3600 * 1000) {
                    files[i].delete();
                }
            }
        }

        RandomUtil.redirectOutput(stdOut.getAbsolutePath(), stdErr.getAbsolutePath());
    }

    /**
     * Private, so getInstance is the only way to get the object.
     */
    private SyncrifyClient() {

    }

    /**
     * Reads pClientTypeNeeded as a bit mask. Bit 1 matches when the Windows service executable
     * exists, and bit 2 matches when the macOS template file is present; no other bit gives a
     * match. Example: mask 3 on macOS with the template file fails the Windows test and then
     * returns true.
     */
    public boolean matchesClientType(int pClientTypeNeeded) {
        int WINDOWS = 1;
        int MAC = 2;
        int LINUX = 3;
        int OTHER = 4;

        boolean yes = (pClientTypeNeeded & WINDOWS) == WINDOWS;
        if (yes) {
            if (isWindowsServiceInstalled()) {
                return true;
            }
        }

        yes = (pClientTypeNeeded & MAC) == MAC;
        if (yes) {
            if (isMacClientAvailable()) {
                return true;
            }
        }

        yes = (pClientTypeNeeded & OTHER) == OTHER;
        if (yes) {
            return false;
        }
        return false;
    }

    private boolean isMacClientAvailable() {
        // Resolved against the working directory from user.dir, which defaults to the current
        // directory.
        File templateFile = new File(System.getProperty("user.dir", "."), AppEnvironment.MAC_TEMPLATE_FILE);
        if (OsInfo.isMac() && templateFile.exists()) {
            return true;
        }
        return false;

    }

    private boolean isWindowsServiceInstalled() {
        if (!OsInfo.isWindows()) {
            return false;
        }
        // Executable path from control.panel.service.exe; a relative path is resolved against the
        // working directory.
        File bmServiceFile = new File(System.getProperty("control.panel.service.exe", "BMService.exe"));
        return bmServiceFile.exists();
    }

    /**
     * Loads the web client class by name through this class's loader, calls its static
     * getInstance, and then calls startServer on the result, all by reflection so the class is
     * needed only at run time. Any Throwable yields false, and main then takes the JavaFX path.
     */
    private boolean startWebClient() {
        String currentDir = System.getProperty("user.dir");
        LoggingFW.log(20000, "SyncrifyClient", LogContext.getInstance().getPrefix() + "Working directory: " + currentDir);

        try {
            String className = "com.velronia.syncrify.client.web.WebClient";
            Class<?> clazz = Class.forName(className, true, getClass().getClassLoader());

            Method method = clazz.getMethod("getInstance");
            method.setAccessible(false);
            Object mainObj = method.invoke(null);

            Method method2 = clazz.getMethod("startServer");
            method2.invoke(mainObj);

            return true;
        } catch (Throwable t) {
            // For an InvocationTargetException, the cause's message is added in an extra log
            // entry, because the wrapper carries the real failure as its target; the general entry
            // below is written as well.
            if (t instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) t;
                String msg = ite.getTargetException().getMessage();
                LoggingFW.log(40000, "SyncrifyClient", "Unable to start TC for SyncrifyClient Web due to: "
                        + t.getClass().getName() + " exception. Error: " + t.getMessage() + ". Deeper: " + msg,
                        t);
            }

            LoggingFW.log(40000, "SyncrifyClient", "Unable to start TC for SyncrifyClient Web due to: "
                    + t.getClass().getName() + " exception. Error: " + t.getMessage(), t);
            return false;
        }

    }

}
