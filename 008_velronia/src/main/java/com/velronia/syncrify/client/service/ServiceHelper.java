package com.velronia.syncrify.client.service;

import com.velronia.a.error.ConfigException;
import com.velronia.http.BaseHttpClient;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.archive.ProcessRunner;
import com.velronia.archive.TokenList;
import com.velronia.logging.ActivityLog;
import com.velronia.cache.BuildInfo;
import com.velronia.syncrify.client.ClientHome;
import com.velronia.syncrify.client.ClientProfile;
import com.velronia.syncrify.client.MacServiceInstaller;
import com.velronia.syncrify.client.ServerRequestClient;
import com.velronia.syncrify.client.SyncrifyHttpClient;
import com.velronia.syncrify.ping.FileRecord;
import com.velronia.syncrify.ping.PingData;
import com.velronia.syncrify.bean.PingDataForProfile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class works with the service threads in order to perform the following tasks
 * (a) It pings the server for remote commands, such as running a profile, submitting log
 *     files or sending a file listing, and pings again right away while the server has more to do.
 * (b) It checks for scheduled or pending profiles and sends them for execution. 
 * (c) It checks to see if an updated client jar has been dropped on the patches folder. If so, then
 * 			it restarts this service.
 *
 */
public final class ServiceHelper {
	
	/**
	 * ClassTag used in logging
	 */
	final static Object			logTag			= ServiceHelper.class.getSimpleName();
		
	/**
	 * Singleton instance of this class
	 */
	private static ServiceHelper	instance		= null;
	
	/** Last time when the client checks for an update was made */
	long lastUpdateCheck = 0;
	
	/**
	 * Start time for this service
	 */
	private long				startTime		= System.currentTimeMillis();
	
	/**
	 * Set to true when a stop is requested
	 */
	boolean							stopRequested	= false;
	
	/**
	 * Saves the total number of cycle iterations made by this service
	 */
	long							updateCount		= 0;
	
	/**
	 * URL of the Syncrify server
	 */
	private String serverUrl	= null; 
	
	/**
	 * Sequence number of the ping requests sent to the server
	 */
	private long					pingSequence	= 0;
	
	/**
	 * A flag that indicates whether a ping is progress
	 */
	boolean					pinging	= false;
	
	/**
	 * @return Singleton instance of this class
	 */
	public static ServiceHelper getInstance() {
		// The instance is created on first use without locking.
		if (instance == null) {
			instance = new ServiceHelper();
		}
		return instance;
	}
	
	/**
	 * Constructor is private because this class is a singleton
	 */
	private ServiceHelper() {
	}
	
	/**
	 * Deletes any BMService.YYYY-MM-DD.log files in the logs folder.
	 * 
	 */
	public static void deleteOldLogs() {
		
		FileNameFilter filter = new FileNameFilter(true);
		filter.addInclude ("BMService\\.[0-9]{4}-[0-9]{2}-[0-9]{2}\\.log");
		// The home dir is joined as a string, so it is expected to end with a path separator.
		File logsDir = new File (ClientHome.getInstance().getHomeDir() + "logs");
		File files[] = logsDir.listFiles (filter);
		if (files == null) return;
		for (int i = 0 ; i < files.length ; i ++) {
			ActivityLog.log(ActivityLog.DEBUG, logTag, "Deleting: " + files[i]);
			files[i].delete();
		}
	}
	
	
	/**
	 * Builds the command for launching the client program based on the OS or
	 * a command line specified by the user. Later, the command will be expanded
	 * with additional params to pass to the exe or jar file.
	 * 
	 * @return The command array to pass ProcessRunner to launch an external
	 *         program.
	 */
	private String[] buildCommand() {		
		
		// Was a command line specified by the user? If so, use it
		if (com.velronia.syncrify.common.ClientProfile.getInstance().getCommandLineForClient() != null) {
			TokenList tl = new TokenList (com.velronia.syncrify.common.ClientProfile.getInstance().getCommandLineForClient(), " ", '"', false);
			return tl.getValues();
		}

		// We are on Linux or Mac
		if (OsDetector.isLinux() || OsDetector.isMacOs()) {
			
			// These relative names resolve against the working directory of the service.
			boolean newSxJarExists = new File ("SyncrifyClient.jar").exists();
			boolean newBkJarExists = new File ("BackupClient.jar").exists();
			
			File f = ClientHome.getInstance().getClientJarFile();
			String jarFileName = "SyncrifyClient.jar";			
			if (newBkJarExists) jarFileName = "BackupClient.jar";
			if (newSxJarExists) jarFileName = "SyncrifyClient.jar";
			// Each later check overrides the earlier one: SyncrifyClient.jar wins over
			// BackupClient.jar, and an existing client jar from ClientHome wins over both.
			if (f.exists()) jarFileName =  f.getAbsolutePath();
			
			return new String[] { ClientHome.getInstance().getJvmPath(), "-Dapple.awt.UIElement=true", "-jar", jarFileName };
		} else { 
			// We are on Windows
			boolean newSxJarExists = new File ("SyncrifyClient.jar").exists();
			boolean newBkJarExists = new File ("BackupClient.jar").exists();
			// Executables are preferred over jars. If nothing is found, BackupClient.exe is
			// returned whether or not it exists.
			if (new File ("SyncrifyClient.exe").exists()) return new String[] { "SyncrifyClient.exe" };
			if (new File ("BackupClient.exe").exists())   return new String[] { "BackupClient.exe" };
			if (newSxJarExists) return new String[] { "jre/bin/java.exe", "-jar", "SyncrifyClient.jar" };
			if (newBkJarExists) return new String[] { "jre/bin/java.exe", "-jar", "BackupClient.jar" };
			return new String[] { "BackupClient.exe" };
		}
	}
	
	/**
	 * @return the startTime when the service was started
	 */
	public final long getStartTime() {
		return startTime;
	}	

	/**
	 * @return the updateCount
	 */
	public final long getUpdateCount() {
		return updateCount;
	}

	/**
	 * 
	 * @return the server url
	 */
	public final String getServerUrl () {
		return serverUrl;
	}
	
	/**
	 * Pings the server for any commands and executes the commands received.
	 * Pings again right away as long as the server sends commands that ask for it.
	 */
	@SuppressWarnings("unchecked")
	protected final void pingServer() {
		// The first non-blank host is cached in serverUrl. Later changes to the profile host are
		// not read again unless setServerUrl is called.
		if (serverUrl == null) {
			String s = ClientProfile.getPingServerHostname();
			if (s != null && s.trim().length() > 0) {
				serverUrl = s;
			} else {
				ActivityLog.log(ActivityLog.INFO, this, "Don't know the URL for Syncrify server. Cannot inititiate remote control.");
				return;
			}
		}
		
		List profileNames = ClientProfile.listProfiles(false);
		// With no profiles, nothing is sent to the server at all.
		if (profileNames.size() == 0) {
			ActivityLog.log(ActivityLog.INFO, this, "No profiles exist. Skipping remote control.");
			return;
		}		
		
		// Create an object to send 
		PingData pd = new PingData();
		pd.setEnabled(com.velronia.syncrify.common.ClientProfile.getInstance().getRemoteControlEnabled() == 0);
		pd.setHostName(com.velronia.syncrify.common.ClientProfile.getInstance().getHostName());
		pd.setClientBuildNumber(BuildInfo.getInstance().getBuildNumber());
		pd.setRemoteAdminAllowed(com.velronia.syncrify.common.ClientProfile.getInstance().isRemoteAdministration());
		// Every request, including each immediate retry, gets the next sequence number.
		pd.setPingId(++pingSequence);
		
		// Profile and runtime details are only included when remote control is enabled.
		if (pd.isEnabled()) {
			pd.setRunningSince(startTime);
			pd.setMaxClientThread (com.velronia.syncrify.common.ClientProfile.getInstance().getMaxClientThreads());
			// A null or blank temp folder is reported as "System default".
			pd.setTempPathOnClient ((com.velronia.syncrify.common.ClientProfile.getInstance().getTempFolderPath() == null || com.velronia.syncrify.common.ClientProfile.getInstance().getTempFolderPath().trim().length() == 0) ? "System default" : com.velronia.syncrify.common.ClientProfile.getInstance().getTempFolderPath());
			
			//...copy over the profile information so they can be sent to the server
			for (int i = 0 ; i < profileNames.size() ; i ++) {
				ClientProfile profile = new ClientProfile ((String)profileNames.get(i));
				PingDataForProfile scheduledProfile = new PingDataForProfile();
				scheduledProfile.setProfileName(profile.getProfileName());
				scheduledProfile.setServerHost(profile.getServerHost());
				scheduledProfile.setUid(profile.getUserEmail());
				scheduledProfile.setLastRun(profile.getLastRanAt());
				// This is the same nextRunDelay(0) value that runScheduledProfiles tests; negative
				// means behind schedule.
				scheduledProfile.setNextRun(profile.nextRunDelay(0));
				pd.addProfile (scheduledProfile);
			}
		}		
		
		boolean tryAgain;
		do {
			tryAgain = false;
			
			ServerRequestClient src = new ServerRequestClient();
			String to = src.buildOperationUrl(serverUrl, "cp");			
			
			SyncrifyHttpClient client = new SyncrifyHttpClient();
			Map postArgs = new HashMap (3);
			postArgs.put("st", "sp");
			// The XML is rebuilt on each pass, so the result stored by the last command goes out
			// with the next request.
			postArgs.put("pd", pd.toXml());
	
			try {
				String response = client.postFormWithCharsetAndTimeout(to, postArgs, "UTF-8", 720000);
				
				// Make sure we are still enabled before checking response. We could have been disabled
				// while waiting for data from remote server
				if (pd.isEnabled()) {
					// Parse the response
					if (pd.parseResponse(response)) {
						ActivityLog.log(ActivityLog.DEBUG, logTag, "One Server response: " + pd.getReturnCode() + ", payload: " + pd.getPayload());
						
						// Determine if we should try again after we execute the command we received 
						tryAgain = false;  
						// Codes 1 to 4 never set tryAgain, so after running the command the loop
						// ends.
						if (pd.getReturnCode() == 1) {
							// Nothing to execute
						} else if (pd.getReturnCode() == 2) {
							// Run a profile
							if (pd.getPayload() != null) {
								ActivityLog.log(ActivityLog.INFO, this, "Received a request to run backup from remote server. Profile name: " + pd.getPayload());
								runProfile (pd.getPayload().trim());
							} else {
								ActivityLog.log(ActivityLog.ERROR, this, "Profile name not found in the payload.");
							}							
						} else if (pd.getReturnCode() == 3) {
							// Send log files
							if (pd.getPayload() != null) {
								ActivityLog.log(ActivityLog.INFO, this, "Received a request to send log files to: " + pd.getPayload());
								submitLogs (pd.getPayload().trim());
							} else {
								ActivityLog.log(ActivityLog.ERROR, this, "Profile name not found in the payload.");
							}
						} else if (pd.getReturnCode() == 4) {
							// Send next run information
							if (pd.getPayload() != null) {
								ActivityLog.log(ActivityLog.INFO, this, "Received a request to next run information to the server");
								pd.getPayload().trim();
								submitNextRunInfo();
							} else {
								ActivityLog.log(ActivityLog.ERROR, this, "Profile name not found in the payload.");
							}
						} else if (pd.getReturnCode() == 100000) {
							// Empty ping
							pd.setManagedDataResult("");
							ActivityLog.log(ActivityLog.DEBUG, logTag, "Received an empty ping from server");							
							tryAgain = true;							
						} else if (pd.getReturnCode() == 100002) {
							// Hello request
							pd.setManagedDataResult ("Hello from " + BaseHttpClient.getHostName2(false));
							ActivityLog.log(ActivityLog.DEBUG, logTag, "Received a request for Hello");
							tryAgain = true;							
						} 
						
						// Server has asked for a file list (folders, files or both)
						else if (pd.getReturnCode() == 100003 ||
								   	 pd.getReturnCode() == 100005 ||
								   	 pd.getReturnCode() == 100004) {
							replyWithFileList (pd);
							tryAgain = true;							
						}
						
						
						// Now, try again if we should
						if (pd.isRemoteAdminAllowed() && tryAgain) {
							pd.setPingId(++pingSequence);
							ActivityLog.log(ActivityLog.DEBUG, logTag, "Sending another ping right away. ManagedDataResult: " + pd.getManagedDataResult());
						} else {
							tryAgain = false;							
						}
					} 
					
					// Invalid response received
					else {
						ActivityLog.log(ActivityLog.INFO, this, "Unexpected server response received while pinging. " + response);
					}
				}
				
			} catch (IOException e) {
				ActivityLog.log(ActivityLog.INFO, this, "Unable to ping server. " + e.getMessage());				
			}
		} while (tryAgain);
	}
	
	/**
	 * Restarts the service on Windows or Mac.
	 */
	public final void restartService() {
		if (OsDetector.isWindows()) {
			ServiceManager cb = new ServiceManager();
			// Called with false and then true so the Windows service is brought down and up again.
			cb.controlService(false);
			cb.controlService(true);
		}

		if (OsDetector.isMacOs()) {
			MacServiceInstaller msc = new MacServiceInstaller();
			int status = msc.queryStatus();
			// Status 0 means not registered, -1 means start it, and a positive value means stop it
			// first.
			if (status == 0) {
				ActivityLog.log (ActivityLog.ERROR, this, "Unable to restart service on Mac. Service is not registered");
				return;
			}
			if (status == -1) {
				if (!msc.load()) {
					ActivityLog.log (ActivityLog.ERROR, this, "Unable to run launchctl load for service.");
					return;
				}
				ActivityLog.log (ActivityLog.INFO, this, "Successfully started service.");				
			} else if (status > 0) {
				ActivityLog.log (ActivityLog.INFO, this, "Service is already running. Will stop and restart.");
				if (msc.unload()) {
					ActivityLog.log (ActivityLog.INFO, this, "Successfully ran launchctl to unload service");
				}		
				// One second between unload and load. A failed unload is only skipped in the log,
				// and load is still attempted.
				CommonUtils.sleepQuietly(1000);
				if (msc.load()) {
					ActivityLog.log (ActivityLog.INFO, this, "Successfully started service.");
				} else {
					ActivityLog.log (ActivityLog.ERROR, this, "Unable to run launchctl load for service.");					
				}
			}
		}
	}

	/**
	 * Launches the client with the option that restarts the service
	 */
	public final void restartBackupService() {
		String command[] = this.buildCommand();
		String newCommand[] = new String[command.length + 1];
		for (int i = 0 ; i < command.length ; i ++) newCommand[i] = command[i];
		// The client gets the service restart option as its last argument, after the launch
		// command.
		newCommand[command.length] = "-restartBMService";
		ActivityLog.log(ActivityLog.DEBUG, logTag, "Executing: " + CommonUtils.join(newCommand, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startProcess(newCommand, null);		
	}

	/**
	 * Executes all pending profiles and then the scheduled ones. Pending profiles
	 * are indicated by the existence of a '.now' file in the home dir.
	 */
	final void runPendingProfiles() {
		try {			
			// Run all pending profiles
			FileNameFilter filter = new FileNameFilter();
			filter.addInclude(".now");
			File files[] = new File (ClientHome.getInstance().getHomeDir()).listFiles(filter);
			if (files != null) {
				for (int i = 0 ; i < files.length ; i ++) {
					// Drops the 4 characters of ".now", e.g. "Daily.now" becomes "Daily".
					String profileName = files[i].getName().substring(0, files[i].getName().length() - 4);
					ActivityLog.log(ActivityLog.INFO, this, "Running profile: " + profileName);
					runProfile(profileName);
					// The marker is deleted after the launch is requested, so each marker starts
					// one run.
					files[i].delete();
				}
			}
			// Scheduled profiles are checked after the pending ones in the same cycle.
			runScheduledProfiles();
			
		} catch (Throwable t) {
			ActivityLog.log(ActivityLog.ERROR, logTag, "Unable to run backup. " + t.getMessage());			
		}
	}
	
	/**
	 * Starts an existing backupSet specified in fName
	 * 
	 * @param fName name of profile
	 */
	private void runProfile (String fName) {
		String command[] = this.buildCommand();
		String newCommand[] = new String[command.length + 2];
		for (int i = 0 ; i < command.length ; i ++) newCommand[i] = command[i];
		newCommand[command.length]     = "-console";
		// The profile file name, not the bare profile name, is passed after -console.
		newCommand[command.length + 1] = fName + ClientProfile.profileNameExt;
		
		ActivityLog.log(ActivityLog.INFO, logTag, "Executing: " + CommonUtils.join(newCommand, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startProcess(newCommand, null);
	}
	
	/**
	 * Executes all sceduled profiles that are behind schedule and not locked
	 */
	private void runScheduledProfiles() {
		List profileNames = ClientProfile.listProfiles(false);
		for (int i = 0 ; i < profileNames.size() ; i ++) {
			ClientProfile cp = new ClientProfile ((String)profileNames.get(i));
			long nextTime = cp.nextRunDelay(0);
			
			// Skip the error values returned for the delay
			if (nextTime == -9223372036854775707L) continue;
			if (nextTime == -9223372036854775706L) continue;
			if (nextTime == -9223372036854775705L) continue;
			if (nextTime == -9223372036854775708L) continue;
			
			// If negative, it means we are behind schedule. 
			if (nextTime < 0) {
				// The lock is only a probe: if it can be taken now, no run holds it. It is
				// released at once, before the client is launched.
				if (cp.acquireLock(false)) {
					cp.releaseLock();  // Release the lock as soon as acquired
					ActivityLog.log(ActivityLog.INFO, this, "Running profile: " + cp.getProfileName());
					runProfile(cp.getProfileName());
				}
			}
		}
	}
	
	
	/**
	 * Handles a file listing request from the server. Lists the folders, the
	 * files or both found in the path given in the payload and stores the
	 * result in the ping data.
	 * 
	 * @param pd Ping data object holding the request
	 */
	private void replyWithFileList (PingData pd) {
		
		// The payload holds the requested path
		FileRecord 			fr	= null;
		try {
			fr	= new FileRecord (pd.getPayload());
		} catch (ConfigException e1) {
			ActivityLog.log(ActivityLog.ERROR, 
						  this, 
					      "Invalid path requested from the server. " + e1.getMessage() + " - " + pd.getPayload());
			// The reply is "-2" for a path FileRecord rejects and "-1" for a path that does not
			// exist.
			pd.setManagedDataResult("-2");  // -2 is invalid path specified
			return;
		}
		
		File f = new File (fr.getPath());
		StringBuffer sb = new StringBuffer(32000);
		if (!f.exists()) {
			pd.setManagedDataResult("-1");
			return;
		}
		
		File files[] = f.listFiles();
		// When the path cannot be listed, for example a plain file, the reply is an empty string
		// rather than an error code.
		if (files == null) files = new File[0];
		
		// Send folders first
		if (pd.getReturnCode() == 100003 || pd.getReturnCode() == 100005) {
			for (int i = 0 ; i < files.length ; i ++) {
				if (!files[i].isDirectory()) continue;
				sb.append(new FileRecord (files[i]).serialize()).append("\r\n");
			}	
		}
		if (pd.getReturnCode() == 100003 || pd.getReturnCode() == 100004) {
			for (int i = 0 ; i < files.length ; i ++) {
				if (files[i].isDirectory()) continue;
				sb.append(new FileRecord (files[i]).serialize()).append("\r\n");
			}
		}
		pd.setManagedDataResult(sb.toString());
	}
		
	/**
	 * Request this class to stop.
	 * @param now not used
	 */
	public final void stop (boolean now) {									
		// The loops only see this after their current sleep: up to 60 s for patches and 5 s for
		// saved attempts.
		stopRequested = true;  // Stops the loop from becoming active
	}
	
	/**
	 * Sets the URL of the ping server.
	 * 
	 * @param url
	 */
	public final void setServerUrl (String url) {
		serverUrl = url;
	}
	
	/**
	 * Upon receiving a log file request from server, launches the client
	 * with the option that submits the log files.
	 * 
	 * @param logEmailAddress
	 */
	private void submitLogs (String logEmailAddress) {
		String command[] = this.buildCommand();
		String newCommand[] = new String[command.length + 3];
		for (int i = 0 ; i < command.length ; i ++) newCommand[i] = command[i];
		newCommand[command.length]   	 = "-submitLogs";
		newCommand[command.length + 1] = logEmailAddress;
		// The log address and the cached server URL follow the option in that order. The URL is
		// null if no ping has resolved it yet.
		newCommand[command.length + 2] = this.serverUrl;
		
		ActivityLog.log(ActivityLog.INFO, logTag, "Executing: " + CommonUtils.join(newCommand, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startProcess(newCommand, null);
	}
	
	/**
	 * Reads all the profiles and sends their next run info to the server
	 */
	private void submitNextRunInfo() {
		
		try {
			List profileNames = ClientProfile.listProfiles(false);
			Iterator iter     = profileNames.iterator();
			while (iter.hasNext()) {
				String profileName = (String)iter.next();
				ClientProfile cp = new ClientProfile (profileName);
				// A failure for any profile ends the loop, so later profiles are not sent in that
				// pass.
				cp.sendNextRunInfo(0, 0L);
			}
			
		} catch (Throwable t) {
			ActivityLog.log(ActivityLog.ERROR, this, "Unable to submit NRI from ServerHelper. " + t.getMessage());			
		}
	}
}
