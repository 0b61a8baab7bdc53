package com.velronia.syncrify.client;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Reads client settings from a file named ClientConfig.xml located in the
 * application home directory.
 * <p>
 * This class is available as a singleton.
 */
public final class ClientConfig extends XmlConfig{
	/**
	 * Singleton settings loaded once from ClientConfig.xml in the home directory; without the file
	 * all fields keep their defaults.
	 */
	private String commandLine=null;
	private static int counter=0;
	private static ClientConfig singleton=null;
	private boolean useFolderCache;
	private String proxyHost			= "";
	private String proxyPassword		= "";
	private String proxyUser			= "";
	private String proxyPort			= "";
	private String clientId				= "";
	private int maxThreads				= 5;
	private int cacheExpiryDays			= 30;
	private int localPort				= 51110;
	private String preferredServer		= "";
	private String tempPath				= "";
	private boolean summarizedReports;
	private boolean serverToClientDisabled;
	private boolean manualEmail;
	private boolean monitoringEnabled;
	private int remoteControlMode;
	private boolean singleThreadForLargeFiles = true;
	private String cacheDirectory		= "";
	private int dirListingWaitMinutes	= 30;
	private int jobStaleTimeHours		= 24;
	private boolean lockDisabled;
	private int refreshInterval			= 5;
	private int logSetting;
	private boolean backupSymLinks;
	private boolean defaultBinding		= true;
	private boolean fileLockingEnabled;
	private String failureEmailSubject	= "";
	private String successEmailSubject	= "";
	private String successWithErrorsEmailSubject = "";
	private boolean serverPathVisible;
	private boolean autoExpandEnabled;
	private boolean serverProfileAllowed;
	private String hostName				= "";
	private String nicSetting			= "";
	private int sleepTimeBeforeRetrying;
	private int chunkSize;
	private File configFile;

	/** Remote control mode that turns remote control off; 0 turns it on. */
	public static final int REMOTE_CONTROL_OFF		= 1;
	/** Same as {@link #REMOTE_CONTROL_OFF}. */
	public static final int REMOTE_CONTROL_DISABLED	= REMOTE_CONTROL_OFF;
	/** E-mail the backup report only when the backup had errors. */
	public static final int E_ON_BACKUP_ERROR		= 1;
	/** E-mail the backup report only when the backup succeeded. */
	public static final int E_ON_BACKUP_SUCCESS		= 2;

	/**
	 * Returns the singleton instance of ClientConfig
	 */
	public final static ClientConfig getInstance(){
		if ( singleton == null){
			singleton = new ClientConfig();
		}
		return singleton;
	}
	/**
	 * Instantiates <code>ClientConfig</code>. Looks for the configuration file
	 * <code>ClientConfig.xml</code> in the application home directory.
	 */
	private ClientConfig(){
		reload();
	}

	/**
	 * Reads ClientConfig.xml again; settings missing from the file keep their current values.
	 */
	public final void reload(){
		String defaultPath = 				AppHome.getInstance().getHomeDirectory();
		
		File f = new File( defaultPath + "ClientConfig.xml");
		this.configFile = f;
		if ( f.exists()){
			if ( !readConfigFile( f)){
				// A read failure leaves the proxy fields empty and the command line null.
				LoggingFW.log( LoggingFW.ERROR, this, "Unable to read profile. Cannot continue.");
				return;
			}

			this.proxyHost			= this.getEmbeddedNodeValue( "proxyHost");
			this.proxyPort			= this.getEmbeddedNodeValue( "proxyPort", "");
			this.proxyUser			= this.getEmbeddedNodeValue( "proxyUser");
			this.proxyPassword		= this.getEmbeddedNodeValue( "proxyPassword");
			this.clientId			= this.getEmbeddedNodeValue( "clientId", "");
			this.fileLockingEnabled	= this.getEmbeddedNodeValue( "lockFilesBeforeBackup", "false").equals( "true");
			this.failureEmailSubject = this.getEmbeddedNodeValue( "emailSubject4Failure");
			this.successEmailSubject = this.getEmbeddedNodeValue( "emailSubject4Success");
			this.successWithErrorsEmailSubject = this.getEmbeddedNodeValue( "emailSubject4SuccessWithAtLeastOneError");
			this.maxThreads			= this.getEmbeddedNodeValueInt( "maxClientThreads", 5);
			this.useFolderCache = this.getEmbeddedNodeValue( "useFolderCacheInParentFolder", "false").equals( "true");
			this.serverPathVisible	= this.getEmbeddedNodeValue( "showServerPath", "false").equals( "true");
			this.autoExpandEnabled	= this.getEmbeddedNodeValue( "autoExpandEnabled", "false").equals( "true");
			this.serverProfileAllowed = this.getEmbeddedNodeValue( "serverProfileAllowed", "false").equals( "true");
			this.cacheExpiryDays	= this.getEmbeddedNodeValueInt( "cacheStaleDays", 30);
			this.getEmbeddedNodeValueInt( "buildNumberInConfig", 0);
			this.localPort			= this.getEmbeddedNodeValueInt( "serviceMonitoringPort", 51110);
			this.preferredServer	= this.getEmbeddedNodeValue( "preferredServerUrl", "");
			this.hostName			= this.getEmbeddedNodeValue( "macHN", "");
			this.nicSetting			= this.getEmbeddedNodeValue( "macNIC", "1234567890FF");
			this.tempPath			= this.getEmbeddedNodeValue( "tempFolderPath", "");
			this.summarizedReports	= this.getEmbeddedNodeValue( "sendSummaryReport", "false").equals( "true");
			this.serverToClientDisabled = this.getEmbeddedNodeValue( "serverToClientDisabled", "false").equals( "true");
			this.manualEmail		= this.getEmbeddedNodeValue( "sendEmailAlways", "false").equals( "true");
			this.commandLine = this.getEmbeddedNodeValue( "commandLineForClient", "");
			this.monitoringEnabled	= this.getEmbeddedNodeValue( "enableMonitoring", "false").equals( "true");
			this.remoteControlMode	= this.getEmbeddedNodeValueInt( "remoteControlEnabled", 0);
			this.singleThreadForLargeFiles = this.getEmbeddedNodeValue( "smartThreadingAllowed", "true").equals( "true");
			this.cacheDirectory		= this.getEmbeddedNodeValue( "cacheDirectory", "");
			this.dirListingWaitMinutes = this.getEmbeddedNodeValueInt( "dirListingWaitMinutes", 30);
			this.jobStaleTimeHours	= this.getEmbeddedNodeValueInt( "jobStaleTimeHours", 24);
			this.lockDisabled		= this.getEmbeddedNodeValue( "lockCheckDisabled", "false").equals( "true");
			this.refreshInterval	= this.getEmbeddedNodeValueInt( "statusRefreshSeconds", 5);
			this.sleepTimeBeforeRetrying = this.getEmbeddedNodeValueInt( "sleepTimeBeforeRetrying", 0);
			this.chunkSize			= this.getEmbeddedNodeValueInt( "chunkSize", 0);
			this.logSetting			= this.getEmbeddedNodeValueInt( "logSetting", 0);
			this.backupSymLinks		= this.getEmbeddedNodeValue( "backupSymLinks", "false").equals( "true");
			this.defaultBinding		= this.getEmbeddedNodeValue( "useDefaultBinding", "true").equals( "true");

			// A long stored password is in encoded form
			if ( this.proxyPassword != null && this.proxyPassword.length()> 16)
				this.proxyPassword = GenericUtils.decrypt( this.proxyPassword, 8);
			// An empty or blank command line is stored as null, so callers test for null rather
			// than empty.
			if ( this.commandLine.trim().length() ==0)
				this.commandLine = null;
		}
	}
	/**
	 * @return Returns the proxyHost.
	 */
	public final String getProxyHost() {
		return this.proxyHost;
	}
	/**
	 * @return Returns the proxyPass.
	 */
	public final String getProxyPassword() {
		return this.proxyPassword;
	}
	/**
	 * @return Returns the proxyUser.
	 */
	public final String getProxyUser() {
		return this.proxyUser;
	}

	public final void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public final void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public final void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public final String getProxyPort() {
		return this.proxyPort;
	}

	public final void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public final String getClientId() {
		return this.clientId;
	}
	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return The most threads a backup may use
	 */
	public final int getMaxThreads() {
		return this.maxThreads;
	}

	public final void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	/** Same as {@link #getMaxThreads()}. */
	public final int getThreadCount() {
		return this.maxThreads;
	}

	/**
	 * @return Days after which a folder cache is rebuilt
	 */
	public final int getCacheExpiryDays() {
		return this.cacheExpiryDays;
	}

	/**
	 * @return true when the folder caches are kept in the backed up folders themselves
	 */
	public final boolean storeCacheInSourceFolder() {
		return this.useFolderCache;
	}

	/**
	 * @return Folder of the folder caches when they are not kept in the source folders; empty
	 * for the home directory
	 */
	public final String getCacheDirectory() {
		return this.cacheDirectory.length() > 0 ? this.cacheDirectory : AppHome.getInstance().getHomeDirectory();
	}

	/**
	 * @return Port of the client's status (monitoring) server
	 */
	public final int getLocalPort() {
		return this.localPort;
	}

	/** Same as {@link #getLocalPort()}. */
	public final int getPort() {
		return this.localPort;
	}

	public final String getPreferredServer() {
		return this.preferredServer;
	}

	/**
	 * @return Folder for temporary files, empty for the system's
	 */
	public final String getTempPath() {
		return this.tempPath;
	}

	public final void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	/** Same as {@link #getTempPath()}. */
	public final String getTempFilePath() {
		return this.tempPath;
	}

	/** Same as {@link #setTempPath(String)}. */
	public final void setTempFilePath(String tempPath) {
		this.tempPath = tempPath;
	}

	public final boolean isSummarizedReports() {
		return this.summarizedReports;
	}

	public final void setSummarizedReports(boolean summarizedReports) {
		this.summarizedReports = summarizedReports;
	}

	public final boolean isServerToClientDisabled() {
		return this.serverToClientDisabled;
	}

	public final void setServerToClientDisabled(boolean disabled) {
		this.serverToClientDisabled = disabled;
	}

	/** Same as {@link #isServerToClientDisabled()}. */
	public final boolean isDisableServerToClient() {
		return this.serverToClientDisabled;
	}

	/** Same as {@link #setServerToClientDisabled(boolean)}. */
	public final void setDisableServerToClient(boolean disabled) {
		this.serverToClientDisabled = disabled;
	}

	/**
	 * @return true when the report is e-mailed after a manual backup too
	 */
	public final boolean isManualEmail() {
		return this.manualEmail;
	}

	public final void setManualEmail(boolean manualEmail) {
		this.manualEmail = manualEmail;
	}

	/** Same as {@link #isManualEmail()}. */
	public final boolean isSendManualEmail() {
		return this.manualEmail;
	}

	/** Same as {@link #setManualEmail(boolean)}. */
	public final void setSendManualEmail(boolean manualEmail) {
		this.manualEmail = manualEmail;
	}

	public final boolean isMonitoringEnabled() {
		return this.monitoringEnabled;
	}

	public final void setMonitoringEnabled(boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}

	/**
	 * @return 0 when the server may control this client, else {@link #REMOTE_CONTROL_OFF}
	 */
	public final int getRemoteControlMode() {
		return this.remoteControlMode;
	}

	public final void setRemoteControlMode(int mode) {
		this.remoteControlMode = mode;
	}

	/**
	 * @return true when large files are sent by one thread at a time
	 */
	public final boolean isSingleThreadForLargeFiles() {
		return this.singleThreadForLargeFiles;
	}

	/**
	 * @return Minutes to wait for the server's folder listing
	 */
	public final int getDirListingWaitMinutes() {
		return this.dirListingWaitMinutes;
	}

	/**
	 * @return Hours after which a job's lock file is stale
	 */
	public final int getJobStaleTimeHours() {
		return this.jobStaleTimeHours;
	}

	/**
	 * @return true when a job's lock file is not checked
	 */
	public final boolean isLockDisabled() {
		return this.lockDisabled;
	}
	/**
	 * @return true if files are locked before they are backed up (lockFilesBeforeBackup)
	 */
	public final boolean isFileLockingEnabled() {
		return this.fileLockingEnabled;
	}
	public final String getFailureEmailSubject() {
		return this.failureEmailSubject;
	}
	public final String getSuccessEmailSubject() {
		return this.successEmailSubject;
	}
	public final String getSuccessWithErrorsEmailSubject() {
		return this.successWithErrorsEmailSubject;
	}
	public final boolean isServerPathVisible() {
		return this.serverPathVisible;
	}
	/**
	 * @return true when selecting a folder in the tree also loads its children (autoExpandEnabled)
	 */
	public final boolean isAutoExpandEnabled() {
		return this.autoExpandEnabled;
	}
	/**
	 * @return true when a profile kept on the server may be merged into the local one (serverProfileAllowed)
	 */
	public final boolean isServerProfileAllowed() {
		return this.serverProfileAllowed;
	}
	/**
	 * @return the host name reported to the server in place of the machine's own (macHN)
	 */
	public final String getHostName() {
		return this.hostName;
	}
	/**
	 * @return the network card address reported to the server (macNIC)
	 */
	public final String getNicSetting() {
		return this.nicSetting;
	}
	/**
	 * @return the command that starts the client's Java runtime (commandLineForClient), or null
	 */
	public final String getCustomJvmPath() {
		return this.commandLine;
	}

	/**
	 * @return Seconds between two status reports to the server
	 */
	public final int getRefreshInterval() {
		return this.refreshInterval;
	}
	/**
	 * @return milliseconds to wait before a failed request is tried again; 0 or less: no wait
	 */
	public final int getSleepTimeBeforeRetrying() {
		return this.sleepTimeBeforeRetrying;
	}
	/**
	 * @return the chunk size of uploads; 0 or less sends each file in one fixed-length request
	 */
	public final int getChunkSize() {
		return this.chunkSize;
	}

	/**
	 * @return Detail of the backup log
	 */
	public final int getLogSetting() {
		return this.logSetting;
	}

	public final boolean isBackupSymLinks() {
		return this.backupSymLinks;
	}

	/**
	 * @return true when the status server listens on all addresses
	 */
	public final boolean useDefaultBinding() {
		return this.defaultBinding;
	}

	/**
	 * Writes the settings to ClientConfig.xml, keeping a backup of the file it replaces.
	 * @return true when the file was written
	 */
	public final boolean save() {
		document = createNewDocument();
		Element root = document.createElement("ClientConfig");
		document.appendChild(root);
		addElementWithValue(root, "proxyHost", this.proxyHost, 1);
		addElementWithValue(root, "proxyPort", this.proxyPort, 1);
		addElementWithValue(root, "proxyUser", this.proxyUser, 1);
		addElementWithValue(root, "proxyPassword", this.proxyPassword == null || this.proxyPassword.length() == 0 ? "" : GenericUtils.encrypt(this.proxyPassword, 8), 1);
		addElementWithValue(root, "clientId", this.clientId, 1);
		addElementWithValue(root, "maxClientThreads", String.valueOf(this.maxThreads), 1);
		addElementWithValue(root, "useFolderCacheInParentFolder", String.valueOf(this.useFolderCache), 1);
		addElementWithValue(root, "cacheStaleDays", String.valueOf(this.cacheExpiryDays), 1);
		addElementWithValue(root, "serviceMonitoringPort", String.valueOf(this.localPort), 1);
		addElementWithValue(root, "preferredServerUrl", this.preferredServer, 1);
		addElementWithValue(root, "tempFolderPath", this.tempPath, 1);
		addElementWithValue(root, "sendSummaryReport", String.valueOf(this.summarizedReports), 1);
		addElementWithValue(root, "serverToClientDisabled", String.valueOf(this.serverToClientDisabled), 1);
		addElementWithValue(root, "sendEmailAlways", String.valueOf(this.manualEmail), 1);
		addElementWithValue(root, "commandLineForClient", this.commandLine == null ? "" : this.commandLine, 1);
		addElementWithValue(root, "enableMonitoring", String.valueOf(this.monitoringEnabled), 1);
		addElementWithValue(root, "remoteControlEnabled", String.valueOf(this.remoteControlMode), 1);
		addElementWithValue(root, "smartThreadingAllowed", String.valueOf(this.singleThreadForLargeFiles), 1);
		addElementWithValue(root, "cacheDirectory", this.cacheDirectory, 1);
		addElementWithValue(root, "dirListingWaitMinutes", String.valueOf(this.dirListingWaitMinutes), 1);
		addElementWithValue(root, "jobStaleTimeHours", String.valueOf(this.jobStaleTimeHours), 1);
		addElementWithValue(root, "lockCheckDisabled", String.valueOf(this.lockDisabled), 1);
		addElementWithValue(root, "statusRefreshSeconds", String.valueOf(this.refreshInterval), 1);
		addElementWithValue(root, "logSetting", String.valueOf(this.logSetting), 1);
		addElementWithValue(root, "backupSymLinks", String.valueOf(this.backupSymLinks), 1);
		addElementWithValue(root, "useDefaultBinding", String.valueOf(this.defaultBinding), 1);
		addElementWithValue(root, "lockFilesBeforeBackup", String.valueOf(this.fileLockingEnabled), 1);
		addElementWithValue(root, "emailSubject4Failure", this.failureEmailSubject, 1);
		addElementWithValue(root, "emailSubject4Success", this.successEmailSubject, 1);
		addElementWithValue(root, "emailSubject4SuccessWithAtLeastOneError", this.successWithErrorsEmailSubject, 1);
		addElementWithValue(root, "macHN", this.hostName, 1);
		addElementWithValue(root, "macNIC", this.nicSetting, 1);
		addElementWithValue(root, "chunkSize", String.valueOf(this.chunkSize), 1);
		addElementWithValue(root, "sleepTimeBeforeRetrying", String.valueOf(this.sleepTimeBeforeRetrying), 1);
		root.appendChild(extraPadding(0));
		return saveDocumentWithBackup(this.configFile.getAbsolutePath(), true);
	}
}
