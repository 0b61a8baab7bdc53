/*
 * Holds the client's settings as one shared object that is read from ClientConfig.xml in the data
 * directory and written back to it. getInstance creates the object on first use: the constructor
 * assigns built-in defaults, then reads the file through the XmlConfig base and replaces each
 * field from its element, falling back to the same default. save rebuilds the whole XML document
 * from the fields, writes it, and then calls applyProxySettings to copy the proxy host and port
 * into JVM system properties. getHostName fills in and saves a missing host name on first request,
 * and reset drops the shared object so the file is read again.
 */
package com.velronia.syncrify.common;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import app.xml.XmlWriter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import org.w3c.dom.Element;

/**
 * Extends XmlConfig, which supplies the document field and the read, lookup and save helpers used
 * below; the class is final and its constructor private, so getInstance is the only way to obtain
 * one.
 */
public final class ClientProfile extends XmlConfig 
{	
	/** E-mail levels of a profile besides 0, which always sends. */
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;

	/**
	 * Matches the built-in default of remoteControlEnabled, which is 0 both in the constructor and
	 * when the file lacks the element.
	 */
	public static final int REMOTE_CONTROL_OFF = 0;

	/**
	 * Set by getInstance on its first call and set back to null by reset; every caller in between
	 * gets this same object.
	 */
	private static ClientProfile oInstance = null;
	
	private static int iCounter = 0;

	private String proxyHost;
	private String proxyPort;
	private String proxyUser;
	/**
	 * Kept here in plain form; the file stores it padded by GenericUtils.padWithRandomChars with
	 * 8, and the constructor strips that padding when loading.
	 */
	private String proxyPassword;
	/**
	 * Has no built-in default, so it stays null when the file is missing or cannot be read; save
	 * writes a null value as an empty element.
	 */
	private String clientId;
	private boolean lockFilesBeforeBackup;
	private String emailSubject4Failure;
	private String emailSubject4Success;
	private String emailSubject4SuccessWithAtLeastOneError;
	
	private int maxClientThreads;
	private boolean useFolderCacheInParentFolder;
	private boolean showServerPath;
	
	private String clientCacheFolder;
	
	private int cacheStaleDays;
	private int buildNumberInConfig;
	/**
	 * An empty string means not yet known; getHostName fills it in on demand and saves the file.
	 */
	private String macHN;
	private String macNIC;
	private boolean sendEmailAlways;
	private String tempFolderPath;

	private int serviceMonitoringPort;
	private int jobMonitoringPort;
	
	private int numMinutesToWaitForDirListing;
	/**
	 * Only written by save when greater than 0, so 0 or a negative value is read back as 0.
	 */
	private int sleepTimeBeforeRetrying;	// Time to sleep before retrying.
	
	/**
	 * Written by save only when it differs from 1500, the value the constructor uses when the
	 * element is absent.
	 */
	private int jobMonitoringUpdateFrequency;
	private int jobStaleTimeInHours;
	
	private boolean eventLoggingEnabledOnWindows;
	private boolean processSymbolicLinks;
	
	private String preferredServerUrl;
	
	private boolean enableMonitoring;
	
	/**
	 * Null stands for no command line; the constructor turns a blank value into null and save
	 * omits the element in that case.
	 */
	private String commandLineForClient;
	
	private boolean remoteAdministration;
	
	private int remoteControlEnabled;
	
	private boolean smartThreadingAllowed;
	
	private boolean serviceRegistered;
	
	/**
	 * Not assigned among the defaults in the constructor, so it starts at Java's false until the
	 * file sets it.
	 */
	private boolean allowMonitoringFromOtherHosts;
	
	private boolean skipProfileLocking;
	
	private boolean serverToClientDisabled;
	
	private boolean fetchMissingTLF;
	
	private boolean fileInfoEnabled;
	
	/**
	 * The default is two wildcard patterns joined by '|', used both here and as the read default
	 * in the constructor.
	 */
	private String appendExceptions;
	
	private boolean sendSummaryReport;
	
	/**
	 * Instantiates a client profile. 
	 * If a configuration file is available, profile parameters are populated from it. 
 	 * <p>
 	 * If a configuration file is not available, default values are used.
 	 */
	private ClientProfile() 
	{
		// Defaults are assigned before the file is checked, so a missing or unreadable file still
		// leaves every field except clientId with a usable value.
		this.appendExceptions = "*.vhd|*.vmdk";
		this.buildNumberInConfig = 0;
		this.cacheStaleDays = 30;
		this.clientCacheFolder = null;
		this.commandLineForClient = null;
		this.emailSubject4Failure = "";
		this.emailSubject4Success = "";
		this.emailSubject4SuccessWithAtLeastOneError = "";
		this.enableMonitoring = false;
		this.eventLoggingEnabledOnWindows = true;
		this.fetchMissingTLF = true;
		this.fileInfoEnabled = true;
		this.jobMonitoringPort = 43110;
		this.jobMonitoringUpdateFrequency = 1500;
		this.jobStaleTimeInHours = 23;
		this.lockFilesBeforeBackup = false;
		this.macHN = "";
		this.macNIC = "1234567890FF";
		this.maxClientThreads = 5;
		this.numMinutesToWaitForDirListing = 30;
		this.preferredServerUrl = "";

		this.processSymbolicLinks = false;
		this.proxyHost = "";
		this.proxyPassword = "";
		this.proxyPort = "";
		this.proxyUser = "";
		this.remoteAdministration = false;
		this.remoteControlEnabled = 0;
		this.sendEmailAlways = false;
		this.sendSummaryReport = false;		
		
		this.serviceMonitoringPort = 51110;
		this.serverToClientDisabled = false;
		this.skipProfileLocking = false;
		this.serviceRegistered = false;
		this.showServerPath = false;
		this.sleepTimeBeforeRetrying = 0;
		this.smartThreadingAllowed = true;
		this.tempFolderPath = "";
	
		this.useFolderCacheInParentFolder = false;
		
		// When the file does not exist the object keeps only the defaults and nothing is written
		// until save is called.
		File file = getConfigFile();
		if (file.exists() == true) {
			
			// Read the configuration file...
			if (readConfigFile(file) == false) {
				// If reading fails, the constructor returns with only the defaults above set.
				// clientId has no default here, so it stays null.
				LoggingFW.log(LoggingFW.ERROR, this, "Unable to read profile. Cannot continue.");
				return;
			}
			
			// ... to pull out profile values...
			this.appendExceptions = getEmbeddedNodeValue("appendExceptions", "*.vhd|*.vmdk");
			// The four proxy values and the three e-mail subjects are read with the one-argument
			// lookup, unlike most fields, which pass an explicit default.
			this.proxyHost = getEmbeddedNodeValue("proxyHost");
			this.proxyPort = getEmbeddedNodeValue("proxyPort");
			this.proxyUser = getEmbeddedNodeValue("proxyUser");
			this.proxyPassword = getEmbeddedNodeValue("proxyPassword");
			this.clientCacheFolder =  getEmbeddedNodeValue("clientCacheFolder", "");
			this.clientId = getEmbeddedNodeValue("clientId");
			// A boolean is true only when the text equals "true" exactly; "TRUE", "yes" or "1" all
			// give false, including for the fields whose default is true.
			this.lockFilesBeforeBackup = getEmbeddedNodeValue("lockFilesBeforeBackup", "false").equals("true");
			this.emailSubject4Failure = getEmbeddedNodeValue("emailSubject4Failure");
			this.emailSubject4Success = getEmbeddedNodeValue("emailSubject4Success");
			this.emailSubject4SuccessWithAtLeastOneError = getEmbeddedNodeValue("emailSubject4SuccessWithAtLeastOneError");
			// Numeric fields use the int lookup with the same default assigned above, so an absent
			// element leaves the built-in value in place.
			this.maxClientThreads = getEmbeddedNodeValueInt("maxClientThreads", 5);
			this.useFolderCacheInParentFolder = getEmbeddedNodeValue("useFolderCacheInParentFolder", "false").equals("true");
			
			this.showServerPath = getEmbeddedNodeValue("showServerPath", "false").equals("true");

			this.cacheStaleDays = getEmbeddedNodeValueInt("cacheStaleDays", 30);
			this.jobStaleTimeInHours = getEmbeddedNodeValueInt("jobStaleTimeInHours", 23);
			
			this.buildNumberInConfig = getEmbeddedNodeValueInt("buildNumberInConfig", 0);
			this.serviceMonitoringPort = getEmbeddedNodeValueInt("serviceMonitoringPort", 51110);
			this.jobMonitoringPort = getEmbeddedNodeValueInt("jobMonitoringPort", 43110);
			this.numMinutesToWaitForDirListing = getEmbeddedNodeValueInt("numMinutesToWaitForDirListing", 30);
			this.sleepTimeBeforeRetrying = getEmbeddedNodeValueInt("sleepTimeBeforeRetrying", 0);
			this.jobMonitoringUpdateFrequency = getEmbeddedNodeValueInt("jobMonitoringUpdateFrequency", 1500);
			// Because only "true" counts, any other text here turns event logging off even though
			// the default is on; the same holds for smartThreadingAllowed, fetchMissingTLF and
			// fileInfoEnabled below.
			this.eventLoggingEnabledOnWindows = getEmbeddedNodeValue("eventLoggingEnabledOnWindows", "true").equals("true");
			this.preferredServerUrl = getEmbeddedNodeValue("preferredServerUrl", "");

			this.macHN = getEmbeddedNodeValue("macHN", "");
			this.macNIC = getEmbeddedNodeValue("macNIC", "1234567890FF");
			this.tempFolderPath = getEmbeddedNodeValue("tempFolderPath", "");

			this.sendSummaryReport = getEmbeddedNodeValue("sendSummaryReport", "false").equals("true");
			this.serverToClientDisabled = getEmbeddedNodeValue("serverToClientDisabled", "false").equals("true");
						
			this.sendEmailAlways = getEmbeddedNodeValue("sendEmailAlways", "false").equals("true");
			this.commandLineForClient = getEmbeddedNodeValue("commandLineForClient", "");
			this.enableMonitoring = getEmbeddedNodeValue("enableMonitoring", "false").equals("true");
			this.remoteControlEnabled = getEmbeddedNodeValueInt("remoteControlEnabled", 0);			
			this.remoteAdministration = getEmbeddedNodeValue("remoteAdministration", "false").equals("true");
			
			this.smartThreadingAllowed = getEmbeddedNodeValue("smartThreadingAllowed", "true").equals("true");
			this.serviceRegistered = getEmbeddedNodeValue("serviceRegistered", "false").equals("true");
			this.processSymbolicLinks = getEmbeddedNodeValue("processSymbolicLinks", "false").equals("true");
			this.allowMonitoringFromOtherHosts = getEmbeddedNodeValue("allowMonitoringFromOtherHosts", "false").equals("true");
			this.skipProfileLocking = getEmbeddedNodeValue("skipProfileLocking", "false").equals("true");
			this.fetchMissingTLF = getEmbeddedNodeValue("fetchMissingTLF", "true").equals("true");
			this.fileInfoEnabled = getEmbeddedNodeValue("fileInfoEnabled", "true").equals("true");
			
			// Only values longer than 16 characters are stripped; a stored value of 16 characters
			// or fewer is kept exactly as read.
			if (this.proxyPassword != null && this.proxyPassword.length() > 16) {
				
				// Stored password is padded with random characters; strip them.
				this.proxyPassword = GenericUtils.stripPadding(this.proxyPassword, 8);
			}
			
			if (commandLineForClient.trim().length() == 0) {
				// An empty command line is treated as absent
				commandLineForClient = null;
			}
		}
	}
	
	/**
	 * Returns the profile instance to the caller. If there is no instance, this method creates an instance and ensures that only
	 * one instance exists across the application.
	 * 
	 * @return Profile object
	 */
	public static ClientProfile getInstance() 
	{
		// The file is read only once; later edits to it are not seen until reset clears this field
		// and the next call builds a new object.
		if(oInstance == null) { 
			oInstance = new ClientProfile(); 
		}
		
		return oInstance;
	}
	
	/**
	 * Returns the client configuration file
	 * 
	 * @return Client config file object
	 */
	private static File getConfigFile() {
		
		// The file name is appended directly to the directory string with no separator added, so
		// this relies on getDataDirectory returning a path that ends with one.
		return new File(DataDirectory.getInstance().getDataDirectory() + "ClientConfig.xml");
	}

	/**
	 * Returns the host name of the client computer. If none is stored yet, it is determined and saved.
	 * 
	 * @return host name
	 */
	public final String getHostName() {
		
		// Compares with equals on the field, so the check needs macHN to be non-null; the defaults
		// and read fallbacks both give "".
		if (this.macHN.equals("") == true) {
			
			// Host name does not exist. Obtain host name and update the configuration file.
			this.macHN = RegexUtil.getHostName2(true);
			
			// getHostName2(true) may give null or a blank string. In that case an 8-character
			// random name is used and saved, so it too stays stable after restart.
			if (this.macHN == null || this.macHN.trim().length() == 0) {
				
				// If host name is not valid, generate a random name
				String randomMachineName = GenericUtils.randomAlphanumeric(8);
				LoggingFW.log(LoggingFW.INFO, this, "Machine's host name could not be determined. Generating a dummy name. " + randomMachineName);
				this.macHN = randomMachineName;
			}
			
			// Writing the file here makes the name, real or random, the one used on every later
			// start, because the constructor reads macHN back.
			save();
		}
				
		return this.macHN;
	}	
	
	public final String getProxyHost() {
		
		return this.proxyHost;
	}

	public final String getProxyPassword() {
		
		return this.proxyPassword;
	}

	public final String getProxyUser() {
		
		return this.proxyUser;
	}

	/**
	 * Saves the preference blended with the current values of the local fields
	 * 
	 */
	public final void save() {
	    
		LoggingFW.log(LoggingFW.DEBUG, "ClientProfile", "About to a save user config file. File name is " + getConfigFile().getAbsolutePath());
		
	    // A fresh document replaces whatever was read or saved before, so any element not added
	    // below disappears from the file.
	    this.document = createNewDocument();
	    
	    // Create <BackupProfile ...>
	    Element nodeRoot = this.document.createElement("BackupProfile");
	    // Every element is added under this single root, in the order written here, each one
	    // preceded by a padding node from extraPadding(3).
	    this.document.appendChild(nodeRoot);
	    
		// Save elements.
		Element nodeToAdd;
		nodeToAdd = this.document.createElement("proxyHost");
		nodeToAdd.appendChild(this.document.createTextNode(this.proxyHost));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("proxyPort");
		nodeToAdd.appendChild(this.document.createTextNode(this.proxyPort));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("proxyUser");
		nodeToAdd.appendChild(this.document.createTextNode(this.proxyUser));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("clientId");
		// A null id is written as an empty element and any other id is trimmed first, so
		// surrounding spaces set through setClientId are not kept in the file.
		nodeToAdd.appendChild(this.document.createTextNode(this.clientId == null ? "" : this.clientId.trim()));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("lockFilesBeforeBackup");
		// Booleans are written as the text "true" or "false", which the constructor's
		// equals("true") test reads back to the same value.
		nodeToAdd.appendChild(this.document.createTextNode("" + this.lockFilesBeforeBackup));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("emailSubject4Failure");
		nodeToAdd.appendChild(this.document.createTextNode(this.emailSubject4Failure));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("emailSubject4Success");
		nodeToAdd.appendChild(this.document.createTextNode(this.emailSubject4Success));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("emailSubject4SuccessWithAtLeastOneError");
		nodeToAdd.appendChild(this.document.createTextNode(this.emailSubject4SuccessWithAtLeastOneError));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("maxClientThreads");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.maxClientThreads));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("useFolderCacheInParentFolder");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.useFolderCacheInParentFolder));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("showServerPath");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.showServerPath));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("cacheStaleDays");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.cacheStaleDays));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("buildNumberInConfig");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.buildNumberInConfig));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("macHN");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.macHN));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("macNIC");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.macNIC));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("sendSummaryReport");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.sendSummaryReport));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("serverToClientDisabled");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.serverToClientDisabled));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("sendEmailAlways");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.sendEmailAlways));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("tempFolderPath");
		nodeToAdd.appendChild(this.document.createTextNode(this.tempFolderPath));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("enableMonitoring");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.enableMonitoring));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("serviceMonitoringPort");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.serviceMonitoringPort));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("jobMonitoringPort");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.jobMonitoringPort));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("remoteControlEnabled");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.remoteControlEnabled));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("smartThreadingAllowed");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.smartThreadingAllowed));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("remoteAdministration");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.remoteAdministration));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("fetchMissingTLF");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.fetchMissingTLF));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("fileInfoEnabled");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.fileInfoEnabled));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		nodeToAdd = this.document.createElement("appendExceptions");
		nodeToAdd.appendChild(this.document.createTextNode(this.appendExceptions));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("serviceRegistered");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.serviceRegistered));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("allowMonitoringFromOtherHosts");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.allowMonitoringFromOtherHosts));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);
		
		nodeToAdd = this.document.createElement("jobStaleTimeInHours");
		nodeToAdd.appendChild(this.document.createTextNode("" + this.jobStaleTimeInHours));
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		// From here on, elements are written only when their value differs from the default, and
		// the constructor restores that default when the element is missing; for example, 1500 is
		// omitted and read back as 1500.
		if (this.jobMonitoringUpdateFrequency != 1500) {
		
			nodeToAdd = this.document.createElement("jobMonitoringUpdateFrequency");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.jobMonitoringUpdateFrequency));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}
		
		// If the command line for the client exists (meaning that it is not ''), allow the command line to be written to the file.
		if (commandLineForClient != null && commandLineForClient.trim().length() > 0) {
			
			nodeToAdd = this.document.createElement("commandLineForClient");
			nodeToAdd.appendChild(this.document.createTextNode(commandLineForClient));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// A null or blank preferred server URL is omitted, and the constructor then reads it back
		// as the empty-string default.
		if (this.preferredServerUrl != null && this.preferredServerUrl.trim().length() > 0) {
			
			nodeToAdd = this.document.createElement("preferredServerUrl");
			nodeToAdd.appendChild(this.document.createTextNode(this.preferredServerUrl));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}
		
		// A blank cache folder is omitted and read back as "", not as the null that the
		// constructor assigns before the file is read.
		if (this.clientCacheFolder != null && this.clientCacheFolder.trim().length() > 0) {
			
			nodeToAdd = this.document.createElement("clientCacheFolder");
			nodeToAdd.appendChild(this.document.createTextNode(this.clientCacheFolder));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// Written only when false, because a missing element is read back as true.
		if (this.eventLoggingEnabledOnWindows == false) {
			
			nodeToAdd = this.document.createElement("eventLoggingEnabledOnWindows");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.eventLoggingEnabledOnWindows));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// Written only when true, because the read default is false; skipProfileLocking below
		// follows the same rule.
		if (this.processSymbolicLinks == true) {
			
			nodeToAdd = this.document.createElement("processSymbolicLinks");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.processSymbolicLinks));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		if (this.skipProfileLocking == true) {
			
			nodeToAdd = this.document.createElement("skipProfileLocking");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.skipProfileLocking));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// Written only when different from 30, the read default; for example, 45 is stored and
		// read back as 45.
		if (this.numMinutesToWaitForDirListing != 30) {
			
			nodeToAdd = this.document.createElement("numMinutesToWaitForDirListing");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.numMinutesToWaitForDirListing));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// A negative value is dropped here and comes back as 0 after a reload, because the read
		// default is 0.
		if (this.sleepTimeBeforeRetrying  > 0) {
			
			nodeToAdd = this.document.createElement("sleepTimeBeforeRetrying");
			nodeToAdd.appendChild(this.document.createTextNode("" + this.sleepTimeBeforeRetrying));
			nodeRoot.appendChild(extraPadding(3));
			nodeRoot.appendChild(nodeToAdd);
		}

		// The password element is always the last one, written padded when set and empty
		// otherwise; an empty stored value skips the strip step on load because its length is not
		// above 16.
		nodeToAdd = this.document.createElement("proxyPassword");
		if (this.proxyPassword != null && this.proxyPassword.length() != 0) {
			
			// Pad password with some random characters.
			nodeToAdd.appendChild(this.document.createTextNode(GenericUtils.padWithRandomChars(this.proxyPassword, 8)));
		} else {
			nodeToAdd.appendChild(this.document.createTextNode(""));	// No password
		}
		
		nodeRoot.appendChild(extraPadding(3));
		nodeRoot.appendChild(nodeToAdd);

		// Padding before the closing tag
		nodeRoot.appendChild(extraPadding(0));

		// The writer's current encoding is kept so it can be changed back after the file is
		// written in ISO-8859-1.
		String encoding = XmlWriter.getEncoding();
		XmlWriter.setEncoding("ISO-8859-1");

		// When writing the real file fails, the same document is written to a sibling file with
		// ".saved_attempt" appended to its name; the result of that second attempt is not checked.
		if (false == saveDocumentWithBackup(getConfigFile().getAbsolutePath(), true)) {
		    saveDocumentWithBackup(getConfigFile().getAbsolutePath() + ".saved_attempt", true);
		}
		
		DataDirectory.getInstance();
		// Runs after both write attempts, on the main config file path only.
		DataDirectory.makeAccessible(getConfigFile());
		
		// The encoding is set to "DEFAULT" only when the earlier value was non-empty; if it was
		// null or empty, ISO-8859-1 stays set after save returns.
		if (encoding != null && encoding.length() > 0) {
			
			XmlWriter.setEncoding("DEFAULT");
		}

		// Passing false applies the proxy properties without saving again, so save ends with the
		// JVM proxy settings matching the fields just written.
		applyProxySettings(false);
	}

	public final int getSleepTimeBeforeRetrying() {
		
		return this.sleepTimeBeforeRetrying;
	}

	/**
	 * Makes the proxy settings effective for the process; with persist set, the settings are
	 * saved first.
	 */
	public final void applyProxySettings(boolean persist) {
		// With persist set this only calls save, which itself ends by calling this method with
		// false, so the properties are still applied once after the file is written.
		if (persist) {
			save();
			return;
		}
		// Make the proxy settings effective
        if (this.proxyHost != null && proxyHost.trim().length() > 0) {
        	
			// The port is copied as stored, so a host with an empty port sets an empty port
			// property for both HTTP and HTTPS.
			System.setProperty("http.proxyHost", this.proxyHost);
			System.setProperty("http.proxyPort", this.proxyPort);
			
			System.setProperty("https.proxyHost", this.proxyHost);
			System.setProperty("https.proxyPort", this.proxyPort);
        } else {
			// With no host, all four properties are set to empty strings rather than removed.
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
			
			System.setProperty("https.proxyHost", "");
			System.setProperty("https.proxyPort", "");
        }
	}

	/**
	 * Drops the shared instance, so that the next getInstance reads the file again.
	 */
	public final void reset() {
		// Only the static field is cleared; callers that still hold this object keep its current
		// values, and the next getInstance reads the file into a new object.
		oInstance = null;
	}

	public final String getAppendExceptions() {
		return this.appendExceptions;
	}

	public final String getClientCacheFolder() {
		return this.clientCacheFolder;
	}

	/**
	 * May be null when the file was missing or could not be read, since the constructor gives this
	 * field no default.
	 */
	public final String getClientId() {
		return this.clientId;
	}

	/**
	 * Changes only the value in memory; the file keeps the old id until save is called.
	 */
	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Returns null, not an empty string, when the file held no command line or only whitespace.
	 */
	public final String getCommandLineForClient() {
		return this.commandLineForClient;
	}

	public final String getEmailSubject4Failure() {
		return this.emailSubject4Failure;
	}

	public final String getEmailSubject4Success() {
		return this.emailSubject4Success;
	}

	public final String getEmailSubject4SuccessWithAtLeastOneError() {
		return this.emailSubject4SuccessWithAtLeastOneError;
	}

	public final int getJobMonitoringPort() {
		return this.jobMonitoringPort;
	}

	public final int getJobMonitoringUpdateFrequency() {
		return this.jobMonitoringUpdateFrequency;
	}

	/**
	 * Returns the stored value, or the fixed default from the constructor when the file has none.
	 */
	public final String getMacNIC() {
		return this.macNIC;
	}

	public final int getMaxClientThreads() {
		return this.maxClientThreads;
	}

	public final int getRemoteControlEnabled() {
		return this.remoteControlEnabled;
	}

	public final int getServiceMonitoringPort() {
		return this.serviceMonitoringPort;
	}

	public final String getTempFolderPath() {
		return this.tempFolderPath;
	}

	/**
	 * Returns the serverToClientDisabled setting, which is false unless the file holds exactly
	 * "true".
	 */
	public final boolean isClientToServerOnly() {
		return this.serverToClientDisabled;
	}

	public final boolean isEventLoggingEnabledOnWindows() {
		return this.eventLoggingEnabledOnWindows;
	}

	public final boolean isLockFilesBeforeBackup() {
		return this.lockFilesBeforeBackup;
	}

	public final boolean isRemoteAdministration() {
		return this.remoteAdministration;
	}

	public final boolean isSendSummaryReport() {
		return this.sendSummaryReport;
	}
}
