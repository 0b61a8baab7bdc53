/*
 * Represents one backup or sync profile that is read from and written to an XML file in the client
 * config folder, along with static helpers that list, find and delete profile files and map local
 * paths to server paths. The constructors parse the file through loadProfileFile and
 * loadProfileStream. Parsing fills the settings fields, the included jobs (each a local path
 * paired with a server path), the excluded paths and the plugins; saveToFile later rebuilds the
 * DOM from those fields and writes it back. The included list is shared state that the
 * path-mapping, filtering, status-report and exclusion methods all search. Scheduling methods turn
 * schedulingType, schedulerDays and schedulerMinutes into a delay in milliseconds, and the
 * lock-file methods refuse a new lock while a recent one exists.
 */
package com.velronia.syncrify.client;
import app.build.ServerConfig;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.api.SyncriBoxCredentials;
import com.velronia.syncrify.support2.Branding;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.PluginRegistry;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.a.error.ConfigException;
import errors.ServerOnlyException;
import errors.SyncException;
import logging.Logger;
import fileops.SpecialFolders;
import util.Platform2;
import app.crypt.ClientUtils;
import com.velronia.commons.util.FileNameFilter;
import app.crypt.FilterParser;
import app.crypt.OsDetector;
import app.crypt.TokenList;
import app.xml.XmlDocument;
import app.xml.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds on XmlDocument, whose document field and helpers (findElement, getElementText,
 * getElementInt, appendAttribute, createIndent, saveFileKeepOwner) carry all reading and writing
 * of the profile XML.
 */
public final class ClientProfile extends XmlDocument
{

	/**
	 * Values held in the status field. checkProfileOnServer returns FOUND and NOT_FOUND from its
	 * cache, but it asks the server again while the value is UNCHECKED or ERROR.
	 */
	public static final class ProfileStatus
	{ 
		public static final int 	UNCHECKED 	= 1;
		public static final int 	FOUND 		= 2;
		public static final int 	NOT_FOUND 	= 3;
		public static final int 	ERROR 		= 4;
	}
	
	/**
	 * Both extensions are read from system properties once, when the class loads, so changing the
	 * properties later has no effect on file names.
	 */
	public static final String profileNameExt	= System.getProperty("profile.name.ext", ".syncrify");
	public static final String syncriboxNameExt	= System.getProperty("syncribox.name.ext", ".syncrbox");
	/**
	 * Suffix of the marker file that hasSyncriBoxLockFile looks for next to the profile, named
	 * profile name plus this suffix.
	 */
	private static String 	dryRunExt			= System.getProperty("dry.run.ext"		, ".dryrun");


	
	/**
	 * Derives a server path for a new top-level folder. For a drive root the first character plus
	 * "_drive" is used ("C:\" gives "C_drive"), and a root whose absolute path is one character
	 * long gives "root". For any other directory its plain name is used. A non-directory returns
	 * "" and skips the uniqueness check entirely.
	 */
	public static String uniqueServerPath(File baseFile, List<BackupJob> aListOfIncluded) 
	{
		String basePath;

		if (ClientUtils.isDriveRoot(baseFile)) {
			if (baseFile.getAbsolutePath().length() > 1)
				basePath = baseFile.getAbsolutePath().charAt(0) + "_drive";
			else
				basePath = "root";
		} else if (baseFile.isDirectory()) {
			basePath = baseFile.getName();
		} else {
			return "";
		}

		// See if the name is already taken, if yes then add "1" and try again
		while (!isServerPathFree(basePath, aListOfIncluded)) {
			basePath = basePath + "1";
		}

		return basePath;
	}

	/**
	 * Returns the SyncriBox profile for the given user and creates one if it
	 * is not found and createIfMissing is set.
	 */
	public static ClientProfile forUser(String aUserId, boolean createIfMissing) 
	{
		int pos;
		// Drops everything from the first '@' when it is not the first character, so "ann@host"
		// becomes "ann", while "@ann" is kept whole.
		if ((pos = aUserId.indexOf('@')) > 0) {
			aUserId = aUserId.substring(0, pos);
		}
		String profileName = "sboxp_" + aUserId;
		File profileFile = new File(ClientEnvironment.getInstance().getConfigFolder(), profileName + syncriboxNameExt);

		// The private constructor marks the profile as a SyncriBox one whatever its name, and
		// loads the file directly.
		ClientProfile profile = new ClientProfile(profileFile, true);
		// When the file is missing or cannot be parsed, loaded stays false and save(false) writes
		// the current, mostly default, fields so that later calls find a file. No server cache
		// removal is started.
		if (!profile.loaded && createIfMissing) {
			profile.save(false);
		}
		return profile;
	}

	/**
	 * Deletes a profile with the given profile name
	 */
	public static void deleteProfile(String profileName) 
	{
		File configFolder = new File(ClientEnvironment.getInstance().getConfigFolder());

		// Only the regular profile extension is tried here. A failed delete or a missing file is
		// logged as a warning and never thrown.
		File profileFile = new File(configFolder, profileName + profileNameExt);
		if (profileFile.exists()) {
			if (!profileFile.delete()) {
				Logger.log(Logger.WARN, CNAME, "Unable to delete profile: " + profileName);
			}
		} else {
			Logger.log(Logger.WARN, CNAME, "Wanted to delete profile: " + profileName + ", but file was not found");
		}
	}

	/**
	 * Checks if the given profile name exists
	 */
	public static boolean profileExists(String aProfileName) 
	{
		// Null or blank names return false without touching the disk.
		if (aProfileName == null || aProfileName.trim().length() == 0) {
			return false;
		}

		File profileFile = new File(ClientEnvironment.getInstance().getConfigFolder(), aProfileName + profileNameExt);
		return profileFile.exists();
	}

	/**
	 * Simply returns a list of existing profiles
	 * 
	 * @param matchOwner  if true, only profiles whose creator is the current user are returned
	 * @return The profile names without the file extension
	 */
	public static List<String> listProfiles(boolean matchOwner) 
	{
		List<String> list = new ArrayList<String>();

		String profilesDir = ClientEnvironment.getInstance().getConfigFolder();
		// listFiles returns null when the config folder is missing or unreadable, which leaves the
		// list empty.
		File[] files = new File(profilesDir).listFiles();

		int extLen = profileNameExt.length();

		if (files != null) {

            for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (fileName.endsWith(profileNameExt)) {
					// Cuts the extension off the name, so "work.syncrify" becomes "work".
					String profileName = fileName.substring(0, fileName.length() - extLen);
					if (matchOwner) {
						// With matchOwner, each candidate is fully parsed just to read its
						// creator. A profile without a creator never matches, because
						// equalsIgnoreCase(null) is false.
						ClientProfile profile = new ClientProfile(profileName);
						if (System.getProperty("user.name").equalsIgnoreCase(profile.creator)) {
							list.add(profileName);
						}
					} else {
						list.add(profileName);
					}
                }
            }
        }

		return list;
	}

	// The server URL may hold several comma delimited hosts
	public static String selectServerHost(String serverUrl, int $preferredHost) 
	{
		// With a single token the whole URL is returned trimmed and the index is ignored.
		// Otherwise the token at the given index is returned.
		TokenList tokens = new TokenList(serverUrl, ",");
		if (tokens.count() == 1) {
			return serverUrl.trim();
		}

		return tokens.getToken($preferredHost).trim();
	}
		
	/**
	 * Returns the server host name or IP that is used for pings. Do not confuse it
	 * with the application server host name which might be different
	 */
	public static String getPingServerHostname() 
	{
		String hostname = System.getProperty("ping.server.hostname", "");
		
		// Step-1: Check if ping server host name is overriden using System property
		//         If present, this value will override everything
		if (hostname.trim().length() > 0) {
			Logger.log(Logger.INFO, CNAME, "Returning ping server host name from System properties: " + hostname);
			return hostname;
		}
		
		// Step-2: Check if the "preferredServer" is set in ClientConfig.xml
		//         If present, this value will override one from step-3
		hostname = ClientConfig.getInstance().getPreferredServer();
		if (hostname != null && hostname.trim().length() > 0)
		{
			Logger.log(Logger.INFO, CNAME, "Returning ping server host name from ClientConfig.xml: " + hostname);
			return hostname;
		}
		
		// Step-3: Pick the most frequently occurring server name from all available profiles
		Hashtable<String, Integer> hosts = new Hashtable<String, Integer>();
		
		List<String> profiles = ClientProfile.listProfiles(false);
		if (profiles.size() == 0) {
			Logger.log(Logger.WARN, CNAME, "No clients profiles found. Cannot determine the default server.");
			return "";
		}
		
		// Profiles that failed to load or report no server URL are skipped and do not count.
		for (int p = 0; p < profiles.size(); p++)
		{
			ClientProfile aCurrProfile = new ClientProfile(profiles.get(p));
			if (!aCurrProfile.loaded) 
				continue;
			if (aCurrProfile.getServerUrlForHost(-1) == null)
				continue;
			Integer recCount = hosts.get(aCurrProfile.getServerUrlForHost(-1));
			if (recCount == null)
				hosts.put(aCurrProfile.getServerUrlForHost(-1).toLowerCase(), new Integer(1));
			else
				hosts.put(aCurrProfile.getServerUrlForHost(-1).toLowerCase(), new Integer(recCount.intValue() + 1));
		}
		
		String mostCommonHost = "";
		int highestCount = 0;
		
		// Only a count strictly greater than the best so far replaces it, so among tied hosts the
		// one that Hashtable enumeration yields first wins. If no profile counted, the result
		// stays "".
		Enumeration<String> keys = hosts.keys();
		while (keys.hasMoreElements()) {
			String currKey = keys.nextElement();
			int itsCount = hosts.get(currKey).intValue(); 
			if (itsCount > highestCount) {
				highestCount = itsCount;
				mostCommonHost = currKey;
			}
		}
		
		// The winning value may itself be a comma-separated host list, so a single host is picked
		// from it.
		return ClientProfile.selectServerHost(mostCommonHost, 1);
	}

	/**
	 * Returns the local path of a file whose path on the server is given,
	 * resolved against the selected top-level folder. The file may not exist
	 */
	public static String serverFilePath(List<BackupJob> includedObjects, String selectedTopLevelPath, String remoteFileName)
	{
		// Maps a server-side name back to a local path. With top "C:\Work" on server path "docs"
		// and remote "docs/a/b.txt", the prefix "docs/" is cut, giving "C:\Work" + SEPARATOR +
		// "a/b.txt".
		String serverPathOfSelTop =  serverPathOfFolder(includedObjects, selectedTopLevelPath);
		// When the remote name is as long as the top folder's server path, the name is appended
		// whole instead of cut. So remote "docs" gives "C:\Work" + SEPARATOR + "docs".
		if (serverPathOfSelTop.length() == remoteFileName.length())
		{
			return selectedTopLevelPath + ClientUtils.SEPARATOR + remoteFileName;
		} 
		else
		{
			return selectedTopLevelPath + ClientUtils.SEPARATOR + remoteFileName.substring(serverPathOfSelTop.length() + 1);
		}
	}

	// Given the file, returns the path used for it on the server
	public static String serverPathFor(List<BackupJob> includedObjects, String selectedTopLevelPath, File selectedFileOrDir) 
	{
		// Looks up the top folder's server path and prefixes it to the file's path relative to
		// that folder. For top "/home/u/Work" on "docs", the file "/home/u/Work/x/y.txt" gives
		// "docs/x/y.txt". Local separators inside the relative part are left unchanged.
		String serverPathOfSelTop =  serverPathOfFolder(includedObjects, selectedTopLevelPath); 
		return computeRelativePath(selectedTopLevelPath, serverPathOfSelTop, selectedFileOrDir, true);
	}
	
	// Returns local path of file relative to file representing selected folder
	public static String relativePathFor(String selectedTopLevelPath, String serverPathOfSelTop, File selectedFileOrDir) 
	{
		// Same computation as serverPathFor, but the caller supplies the server path of the top
		// folder, and the result still starts with that server path.
		return computeRelativePath(selectedTopLevelPath, serverPathOfSelTop, selectedFileOrDir, true);
	}

	/**
	 * Has three outcomes: a path relative to the top folder (optionally prefixed with the server
	 * path and "/"), the bare file name, or the server path alone (or "") when the selection is
	 * the top folder itself. The substring steps assume the selected item's absolute path begins
	 * with the top path.
	 */
	public static String computeRelativePath(String selectedTopLevelPath, String serverPathOfSelTop, File selectedFileOrDir, boolean includeServerPath) 
	{
		String answer;
		
		File selTopFile = new File(selectedTopLevelPath);
		
		// The top entry is a single file with no server path, and the selection sits in the same
		// parent folder. In that case the selection's plain name is returned, not a path relative
		// to the file.
		boolean 			ignoreTop = selTopFile.isFile() && serverPathOfSelTop.trim().length() == 0 && selTopFile.getParentFile().equals(selectedFileOrDir.getParentFile());

		if (!ignoreTop && !selTopFile.equals(selectedFileOrDir) )
		{
			// A root such as "C:\" already ends in a separator, so no extra character is skipped.
			// With "C:\" and "C:\a\b.txt" this gives "a\b.txt", not "\b.txt".
			if (selTopFile.getAbsolutePath().endsWith("/") || selTopFile.getAbsolutePath().endsWith("\\")) {
				if (includeServerPath)
					answer =  serverPathOfSelTop + "/" + selectedFileOrDir.getAbsolutePath().substring(selTopFile.getAbsolutePath().length());
				else
					answer = selectedFileOrDir.getAbsolutePath().substring(selTopFile.getAbsolutePath().length());
			} else {
				if (includeServerPath) 
					answer = serverPathOfSelTop + "/" +  selectedFileOrDir.getAbsolutePath().substring(selTopFile.getAbsolutePath().length() + 1);
				else
					answer = selectedFileOrDir.getAbsolutePath().substring(selTopFile.getAbsolutePath().length() + 1);
			}
		} 
		else if (selTopFile.isFile())
		{
			// The selection is the top file itself, so only its name is used.
			answer = selectedFileOrDir.getName();	
		}
		else
		{
			if (includeServerPath) {
				answer = serverPathOfSelTop;
			}
			else {
				answer = "";
			}
		}
		
		return answer;
	}

	// Get the path of the folder on the server
	private static String serverPathOfFolder(List<BackupJob> includedObjects, String selectedTopLevelPath) 
	{
		
		// Exact, case-sensitive match on the local path. A folder that is not included yields "".
		for (int p = 0; p < includedObjects.size(); p++)
		{
			if (includedObjects.get(p).getPath().equals(selectedTopLevelPath)) 
			{
				return  includedObjects.get(p).getServerPath();
			}
		}
		
		return "";
	}

	/**
	 * Checks whether the delete after backup functionality is enabled for the
	 * installation. If it is not enabled, the operation won't be allowed even if
	 * it is enabled for individual profiles.
	 */
	public static boolean isDeleteAfterBackupEnabled() 
	{
		// Only the presence of this marker file in the config folder matters. Its contents are
		// never read.
		File dabFile = new File(ClientEnvironment.getInstance().getConfigFolder(), "EnableDeleteAfterBackup.txt");
		return dabFile.exists();
	}

	private static boolean isServerPathFree(String fileName, List<BackupJob> aListOfIncluded) 
	{
		for (int i = 0; i < aListOfIncluded.size(); i++) {
			// Case-insensitive comparison, so "Docs" counts as taken when "docs" exists.
			if (aListOfIncluded.get(i).getServerPath().equalsIgnoreCase(fileName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the last modification date on the profile.
	 * 
	 * @param aTimeInMillis The time that is used as a comparison
	 * @param aProfileName  Name of the profile to be checked
	 * @return true, only if the profile file exists and was modified after the value provided
	 */
	public static boolean isProfileModifiedAfter(long aTimeInMillis, String aProfileName) 
	{
		File confFile = new File(ClientEnvironment.getInstance().getConfigFolder());

		File profileFile = new File(confFile, aProfileName + profileNameExt);
		if (profileFile.exists()) 
		{
			// Strictly later. A file modified exactly at the given time reports false.
			return profileFile.lastModified() > aTimeInMillis;
		}

		return false;

	}

	/**
	 * Log source tag, used mainly from the static methods where no instance is available.
	 */
	private static final String CNAME = "ClientProfile";

	/**
	 * Set to 1 by prepareForSync, otherwise read from and saved to the profile.
	 */
	private int 			backupType;     	
	private boolean 		compressFiles; 

	/**
	 * Name of the user who created the profile. On save it is filled from user.name when blank,
	 * and listProfiles(true) compares against it.
	 */
	private String 			creator;
	
	private boolean 		deleteFilesAfterBackup;
	private boolean 		deleteFromServer;
	/**
	 * getDirectionLabel maps 0 and 1 to their own labels and any other value to the
	 * server-to-client label, while isBidirectional treats both 1 and 2 as two-way.
	 */
	private int 			direction;
	/**
	 * Cleared by save; only setDirty sets it.
	 */
	private boolean 		dirty;
	private boolean 		detectFileRename;
	private int 			emailFlag;
	private String 			emailRecipients;

	/**
	 * Kept in plain form in memory. It is written encrypted unless it starts with "Hidden ", in
	 * which case it is written verbatim.
	 */
	private String 			encryptionKey;
	/**
	 * Each entry pairs a local excluded path (getExcludedFileName) with the server path of the job
	 * it belongs to. The server path may be empty.
	 */
	private List<ServerFileKey> 	excludedObjects = new ArrayList<ServerFileKey>();
	private boolean 		syncriBoxProfile; // true, if it is a Syncribox profile, false if it is a client-backup profile

	/**
	 * Sorted after loading. Entries flagged dynamic come from shared projects and are skipped by
	 * saveToFile.
	 */
	private List<BackupJob> includedObjects = new ArrayList<BackupJob>();
	/**
	 * Milliseconds of the last run; 0 means never. nextRunDelay then falls back to the process
	 * start time.
	 */
	private long 			lastRanAt;
	
	private String 			localPath;
	
	private String 			ransomwareFileMeta;
	private int 			ransomwareState;
	/**
	 * Plain in memory, encrypted on save and decrypted on load.
	 */
	private String 			password;

	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	/**
	 * Starts empty. Nothing in this class reads or writes it to the XML.
	 */
	private List<String> 	pluginIds = new ArrayList<String>();
	private boolean 		includeVersions;
	private int 			transferMode;
	private boolean 		runScripts = true;
	private String 			preScript;
	private String 			postScript;
	private int 			scriptTimeout;
	private boolean 		runScriptOnError;
	private int 			threadCount;
	private int 			bandwidthLimit;
	private int 			retryCount;
	private int 			retryDelay;
	private int 			blockSize;
	private String 			profileName;
	/**
	 * Cache behind checkProfileOnServer, kept only for the lifetime of this object.
	 */
	private int 			status = ProfileStatus.UNCHECKED;
	
	/**
	 * Bit mask of scheduled weekdays as built by setSchedulerDays: Sunday 1, Monday 2, Tuesday 4,
	 * and so on up to Saturday 64.
	 */
	private int 			schedulerDays;
	/**
	 * For daily scheduling (type 1) this is minutes past midnight, so 2:30 is 150. For type 2 it
	 * is the interval after the last run.
	 */
	private int 			schedulerMinutes;			// Meaning depends on the schedulingType
	/**
	 * In nextRunDelay, 0 and 3 mean unscheduled, 1 is daily by weekday and 2 is a fixed interval.
	 * prepareForSync forces 3.
	 */
	private int 			schedulingType;
	private boolean 		windowsSchedulerEnabled;	// scheduled through the OS task scheduler (before the service took over)

	private boolean 		sendEmail;
	private int 			sendEmailMode;
	private String 			serverUrl;
	private boolean 		serverProfileEnabled;
	private boolean 		saveCredentials = true;
	private boolean 		newProfile;
	private String 			defaultFoldersSource;
	
	private boolean 		sharedProjectsEnabled;
	private String 			sharedProjectPath;
	private boolean 		synchronizeFiles;
	/**
	 * Milliseconds added to server modification times in status reports. The file value overrides
	 * the default from initTimeZoneOffset.
	 */
	private int 			timeZoneOffset;
	/**
	 * -1 means not yet recorded. The first save stores the local offset of that moment and later
	 * saves keep it.
	 */
	private int 			timeZoneOffsetAtCreateTime = -1;
	private boolean 		useClientCache;
	private String 			userEmail; 
	private boolean 		useVss;
	
	
	
	/**
	 * True only after a successful parse or after markValid. isValid returns this.
	 */
	private boolean 		loaded = false;
	/**
	 * loadSettingsFromGlobal sets it to 10000000 when versioning is enabled and to 0 otherwise.
	 */
	private int 			versionsToKeep;

	
	/**
	 * This constructor expects a "clean" profile name. For example, "abc" is
	 * acceptable where as "abc.syncrify" is not.
	 * 
	 * @param aProfileName Profile name
	 */
	public ClientProfile(String aProfileName)
	{	
		// Platform2 is initialised before anything else. The constructor expects the bare name, so
		// passing "abc.syncrify" would look for "abc.syncrify.syncrify".
		Platform2.init();
		profileName = aProfileName;
		initTimeZoneOffset();
		if (aProfileName != null) {
			// The "sboxp_" prefix matches the names that forUser builds. It makes getProfileFile
			// use the SyncriBox extension, so the right file is loaded.
			syncriBoxProfile = aProfileName.startsWith("sboxp_");
			// Load properties from the local profile file
			loadProfileFile(getProfileFile());
		}
	}

	/**
	 * This version is focused upon Syncribox and expects the file name to have
	 * an extension
	 * 
	 * @param aProfileFile Profile file
	 */
	private ClientProfile(File aProfileFile, boolean forSyncribox) 
	{
		Platform2.init();
		aProfileFile.getName();
		// The name is the file name minus its extension. The given file is loaded directly, not
		// through getProfileFile.
		profileName = ClientUtils.stripExtension(aProfileFile.getName());
		
		initTimeZoneOffset();
		
		syncriBoxProfile = true;
		if (profileName != null) {
			loadProfileFile(aProfileFile);
		}
	}
	
	
/**
 * Adds the given folder as a top-level included folder unless a folder with
 * the same local path is already included
 */
public final boolean addIncludedFolder(File aDir) 
    {
	     final File   $aDir;
	     final ClientProfile $this;
        $aDir   =  aDir;
        $this   =  this;
    
	for ( final Iterator iterator  = $this.includedObjects.iterator();iterator.hasNext();) {
	           final BackupJob  $currElement ;
	            $currElement  =  (BackupJob)iterator.next() ;
	if (  $currElement .getPath().equalsIgnoreCase( $aDir.getAbsolutePath())) {
				return false;
			}
	}

	BackupJob incFolderHolder = new BackupJob();
	
	incFolderHolder.setPath(aDir.getAbsolutePath());
	incFolderHolder.setServerPath(uniqueServerPath(aDir, includedObjects));
	
	includedObjects.add(incFolderHolder);
	return true;
}

	 /**
	  * Adds the included objects of the given profile whose server path is not
	  * present in this profile yet
	  */
	public final boolean mergeProfile(ClientProfile fromProfile, boolean createFoldersLocally, boolean fillExcludedList)
	 {
	      // Merges jobs from another profile by server path. A job is skipped when this profile
	      // already has an equal (case-sensitive) server path. The same BackupJob instance is
	      // added, so both profiles share it afterwards. Returns true if anything was added.
	      boolean answer = false;
	      for (int i = 0; i < fromProfile.includedObjects.size(); i++) 
	      {
			boolean addTheIncludedObj = true;
			BackupJob incHolderScanned = fromProfile.includedObjects.get(i);
			
			// First check to see if the server path is already there
			for (int k = 0; k < includedObjects.size(); k++) {
				if (includedObjects.get(k).getServerPath().equals(fromProfile.includedObjects.get(i).getServerPath())) {
					addTheIncludedObj = false;
					break;
				}
			}

			if (addTheIncludedObj)
			{
				File localFolder = new File(incHolderScanned.getPath());

				// A missing local folder is created; if that fails, it is not added to the list
				if (!localFolder.exists() && incHolderScanned.getServerPath().trim().length() > 0) {
					if (!localFolder.mkdirs()) {
						addTheIncludedObj = false;
						Logger.log(Logger.ERROR, this, "Unable to create " +  localFolder.getAbsolutePath());
					}
				}
			}
			if (addTheIncludedObj) 
			{
				includedObjects.add(incHolderScanned);
				answer = true;
			}
	    }

		return answer;
	}

	// Adds a plug-in to this profile
	public final void addPlugin(RestorePlugin aPlugin) 
	{
		// The plugin is kept only in memory until save writes it through appendPluginsXml.
		plugins.add(aPlugin);
	}

	/*
	 * Sets the settings used for synchronization and loads the global settings.
	 * These changes are not saved by this method
	 */
	public final void prepareForSync(boolean ignoreServerDirection) 
	{
		// Fixes the transfer settings, then loadSettingsFromGlobal overwrites serverUrl,
		// sendEmail, compressFiles, deleteFromServer, versionsToKeep, emailRecipients, useVss and
		// direction from the branding properties, so those values win over the ones set just
		// above.
		backupType = 1;

		// Setting to a constant value simply means whatever user cares to set
		// from the profile settings is ignored
		compressFiles 		= true;
		deleteFromServer 	= true;

		// The profile's own direction is kept here because loadSettingsFromGlobal replaces it.
		// With ignoreServerDirection false it is restored afterwards. With true the branding value
		// stays, or 0 stays if there are no branding properties.
		int localDir = direction;
		if (ignoreServerDirection) {
			direction = 0;
		}

		encryptionKey 		= "";
		useClientCache 		= true;
		schedulingType 		= 3;

		loadSettingsFromGlobal();
		
		if (!ignoreServerDirection) {
			direction = localDir;
		}
	}

	/**
	 * Checks whether this profile is available on the server. The result is
	 * cached once the profile was found or not found
	 */
	public final int checkProfileOnServer(boolean forceRecheck) 
	{
		if (status == ProfileStatus.FOUND || status == ProfileStatus.NOT_FOUND) {
			return status;
		}

		// Always asks host index 0 of the server URL list.
		String serverURL = getServerUrlForHost(0);

		try {
			
			FileListFetcher cUtils = new FileListFetcher();
			String answer = cUtils.fetchProfileNames(
														serverURL, userEmail, password, false);
			LineNumberReader reader = new LineNumberReader(new StringReader(answer));
			
			String line;
			while ((line = reader.readLine()) != null) {
				// The reply is one profile name per line. Lines are trimmed and matched
				// case-insensitively, so " Work " matches "work".
				if (line.trim().equalsIgnoreCase(profileName)) {
					status = ProfileStatus.FOUND;
					return status;
				}
			}
		} catch (IOException anExc) {
			// ERROR is returned but not treated as final, so the next call contacts the server
			// again.
			Logger.log(Logger.ERROR, this,
					"Unable to fetch available profiles. " + anExc.getMessage());
			status = ProfileStatus.ERROR;
			return status;
		}

		status = ProfileStatus.NOT_FOUND;
		return status;
	}

	private List<FileStatusHolder> fetchFileStatus(String topFolder, File aSelFile, boolean reportSubfolders, int preferredHost) throws SyncException, IOException 
	{	
		boolean matched = false;
		
		// The top folder must be an exact local path of one of the jobs; otherwise SyncException
		// code 3 is thrown.
		for (int p = 0; p < includedObjects.size(); p++)
		{
			BackupJob currIncluded = includedObjects.get(p);
			if (currIncluded.getPath().equals(topFolder)) {
				matched = true;
				break;
			}
		}

		if (!matched) {
			throw new SyncException(topFolder + " is not among a valid top-level folders for this profile.", 3);
		}

		String remoteDir = serverPathFor(includedObjects, topFolder, aSelFile);
		// The server expects "/" separators, so Windows-style relative paths are converted before
		// the request.
		remoteDir = ClientUtils.replaceChars(remoteDir, "\\", "/", true);
		String answer   = null;
		
			try {
				FileListFetcher  cutils = new FileListFetcher(); 
				answer = cutils.fetchFileList(
						  getServerUrlForHost(preferredHost),
						  profileName,
						  userEmail, password, encryptionKey, remoteDir,
						  reportSubfolders, // recursive
						  false,
						  false,
						  false,
						  0);

				// A reply that starts with "ERROR: " becomes a SyncException (code 2) carrying the
				// text after that seven-character prefix.
				if (answer != null && answer.startsWith("ERROR: ")) {
					throw new SyncException(answer.substring(7), 2);
				}

			} catch (UnsupportedEncodingException anExc1) {
				Logger.log(Logger.ERROR, this, "UTF-8 not found as a valid charset " + anExc1.getMessage());
				// Returning null makes fetchStatusReport throw its "Unable to connect"
				// SyncException.
				return null;
			}

		LineNumberReader reader = new LineNumberReader(new StringReader(answer));
		List<FileStatusHolder> fileStatusHolderList = new ArrayList<FileStatusHolder>();

		String line;
		FileStatus aScannedFd;

		// A line that cannot be read is logged and reading goes on with the next one
		while (true) {
			try {
				// Reading stops at the first empty line as well as at the end of the reply.
				while ((line = reader.readLine()) != null && line.length() != 0) 
				{
					aScannedFd = new FileStatus(line);

					// The entry of the requested folder itself
					if (aScannedFd.getSize() == 0 && aScannedFd.getLastModified() == 0 && aScannedFd.getPath().equals(remoteDir)) {
						continue;
					}
					
					
					// When the top entry is a single file, every server entry maps to that file.
					// For a folder, the server path is mapped back to a local path.
					File aRemoteFile = new File(topFolder);
					if (aRemoteFile.isDirectory()) {
						aRemoteFile = new File(serverFilePath(includedObjects, topFolder, aScannedFd.getPath()));
					}

					FileStatusHolder aStatusHolder = new FileStatusHolder();

					aStatusHolder.setSizeOnServer(aScannedFd.getSize());
					// Server times are shifted by the profile offset. That offset is 0 unless the
					// profile or the timezone property sets one.
					aStatusHolder.setLastModifiedOnServer(aScannedFd.getLastModified() + timeZoneOffset);
					aStatusHolder.setLocalFile(aRemoteFile);

					// The selected folder itself is left out, but an entry that maps to an
					// existing file is always kept.
					if (!aRemoteFile.equals(aSelFile) || aRemoteFile.isFile()) {
						fileStatusHolderList.add(aStatusHolder);
					}
				}

				return fileStatusHolderList;

			} catch (IOException anExc3) {
				Logger.log(Logger.ERROR, this, anExc3.getMessage());
			} catch (SyncException anExc) {
				Logger.log(Logger.ERROR, this, anExc.getMessage());
			}
		}
	}

	// Finds the included object containing the given file; version files named "ver..._name" are resolved to "name"
	public final BackupJob findIncludedHolder(File aFileOrDir) 
	{
		String cFilePath;
		File currFile = aFileOrDir;
		while (true) {
			cFilePath = currFile.getAbsolutePath();

			for (int i = 0; i < includedObjects.size(); i++) {
				if (cFilePath.startsWith(includedObjects.get(i).getPath())) {
					return includedObjects.get(i);
				}
			}
			String currFileName = currFile.getName();
			// A name such as "ver3_report.txt" is retried as "report.txt" in the same folder.
			// Stripping repeats for names like "ver1_ver2_a", and the search ends when no prefix
			// can be stripped.
			if (currFileName.startsWith("ver") && currFileName.indexOf('_') > 0) {
				int underScorePos = currFileName.indexOf('_');
				currFile = new File(currFile.getParent(), currFileName.substring(underScorePos + 1));
				continue;
			} 
				break;
		}
		return null;	
	}

	/**
	 * Retrieves the status file from the selected path. The list is sorted when 
	 * returned
	 * 
	 * @param theLocalPath Local path, files and folders from which were reported
	 * @param aFileOrDir The file or dir, for which the status is needed
	 * @return Status of all files as a List<FileStatusHolder>
	 */
	public final List<FileStatusHolder> fetchStatusReport(String theLocalPath, File aFileOrDir, boolean recursive, int preferredServer) throws SyncException, IOException 
	{
		List<FileStatusHolder> answer = null;
		// A null result from fetchFileStatus (an encoding failure) is turned into a SyncException
		// with code 1.
		if ((answer = fetchFileStatus(theLocalPath, aFileOrDir, recursive, preferredServer)) == null) {
			throw new SyncException("Unable to connect to the server. Cannot run report.", 1);
		}

		// Sorting is required before the binary search in addNewlyFoundFiles, which looks local
		// files up in this list.
		Collections.sort(answer);

		// Flag new files
		List<FileStatusHolder> newFiles = new ArrayList<FileStatusHolder>();
		// Only a directory selection is scanned for local files the server did not report. Those
		// entries carry only the local file, with no server size or time.
		if (aFileOrDir.isDirectory()) {
			addNewlyFoundFiles(aFileOrDir, answer, newFiles, recursive);
		}

		if (newFiles.size() > 0) {
			answer.addAll(newFiles);
			// Sorted again so that the newly found files sit in order among the server entries.
			Collections.sort(answer);
		}

		return answer;
	}

	/**
	 * Retrieves the status file from the selected path. The list is sorted when
	 * returned
	 * 
	 * @param theLocalPath Local path, files and folders from which were reported
	 * @param aFileOrDir The file or dir, for which the status is needed
	 * @return Status of all files as a List<FileStatusHolder>
	 */
	public final List<FileStatusHolder> fetchStatus(String theLocalPath, File aFileOrDir, int preferredServer) throws SyncException, IOException 
	{
		// Non-recursive report: only the direct contents of the folder are listed and scanned.
		return fetchStatusReport(theLocalPath, aFileOrDir, false, preferredServer);
	}

	// Finds the included object with the given server path
	public final BackupJob findIncludedByServerPath(String aRemotePath) 
	{
		for (int i = 0; i < includedObjects.size(); i++) {
			// Exact, case-sensitive server path match; null when there is none.
			if (includedObjects.get(i).getServerPath().equals(aRemotePath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	public final BackupJob findIncludedByLocalPath(String aLocalPath) 
	{
		for (int i = 0; i < includedObjects.size(); i++) {
			// Exact, case-sensitive local path match; null when there is none.
			if (includedObjects.get(i).getPath().equals(aLocalPath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	/**
	 * Replaces the in-memory shared-project jobs with the list the server currently reports and
	 * returns how many were added. The jobs are flagged dynamic, so saveToFile never writes them.
	 * If the server config is needed but cannot be fetched, -2 is returned after the old dynamic
	 * jobs have already been removed.
	 */
	public final int syncRemoteProjects() 
	{
		// Remove existing shared project
		int removeCount = 0;
		// Iterates backwards so that removing an element does not shift entries that have not been
		// visited yet.
		for (int i = includedObjects.size() - 1; i >= 0; i--) {
			if (includedObjects.get(i).isDynamic()) {
				includedObjects.remove(i);
				removeCount++;
			}
		}

		int count = 0;

		FileListFetcher cutils = new FileListFetcher();
		List<SharedProject> listOfProjects = cutils.fetchSharedFolders(getServerUrlForHost(-1), userEmail, password);

		if (listOfProjects.size() > 0) {

				// Fetch the preferences
			if (sharedProjectPath == null || sharedProjectPath.isEmpty() ) {
				SyncriBoxCredentials credentials = new SyncriBoxCredentials(getServerUrlForHost(-1), userEmail, password);
				ServerConfig config = cutils.fetchConfig(credentials);

				if (config == null) {
					return -2;
				}

				resetSharedProjectPath(config);
			}
		}

		for (SharedProject proj : listOfProjects) 
		{
			BackupJob temp = new BackupJob(proj.getLocalPath(sharedProjectPath),
					proj.getServerPath(), "");
			temp.setReadonly(proj.isReadonly()); 
			temp.setDynamic(true);
			temp.setSharedProject(proj.isActive());
			// Only active projects carry their selection filter; inactive ones get an empty
			// filter.
			temp.setSelectionFilter(proj.isActive() ? proj.getSelectionFilter(): "");
			
			File localPath = new File(temp.getPath());
			if (!localPath.exists())
				localPath.mkdirs();

			Logger.log(Logger.DEBUG, CNAME, "Adding dynamic folder: " + temp.getPath());

			includedObjects.add(temp);
			count++;
		}

		return count;
	}

	public final int getBackupType() 
	{
		return backupType;
	}
	
	public final int getDirection() 
	{
		return direction;
	}

	/**
	 * Label text comes from Messages. Values other than 0 and 1 all show the server-to-client
	 * label.
	 */
	public final String getDirectionLabel()
	{
		if (direction == 0) {
			return Messages.getInstance().getString("LBL_DIRECTION_C2S");
		} else if (direction == 1) {
			return Messages.getInstance().getString("CHK_TWO_WAY_SYNC");
		} else {
			return Messages.getInstance().getString("LBL_DIRECTION_S2C"); 
		}
	}

	public final int getEmailFlag() 
	{
		return emailFlag;
	}

	public final String getEmailRecipients() 
	{
		return emailRecipients;
	}

	public final String getEncryptionKey() 
	{
		return encryptionKey;
	}

	public final List<ServerFileKey> getExcludedObjects() 
	{
		return excludedObjects;
	}

	public final void setExcludedObjects(List<ServerFileKey> excludedObjects)
	{
		this.excludedObjects = excludedObjects;
	}
	
	public final List<String> excludedPathsFor(BackupJob anIncludedHolder)
	{
		List<String> answer	 = new ArrayList<String>();
	
		for (ServerFileKey currExcludedHolder : excludedObjects)
		{
			// An exclusion with no server path, or a job with no server path, applies to every
			// job. Otherwise the server paths must be equal.
			if (currExcludedHolder.getServerPath() == null || currExcludedHolder.getServerPath().isEmpty() || 
				anIncludedHolder.getServerPath() == null || anIncludedHolder.getServerPath().isEmpty())
			{
				answer.add(currExcludedHolder.getExcludedFileName());
			}
			else if (currExcludedHolder.getServerPath().equals(anIncludedHolder.getServerPath()))
			{
				answer.add(currExcludedHolder.getExcludedFileName());
			}
		}
		
		return answer;
	}

	// Returns the exact match of the server path
	public final BackupJob findIncludedExact(String serverPath) 
	{
		for (BackupJob candidate : includedObjects) 
		{
			if (candidate.getServerPath().equals(serverPath))
			{
				return candidate;
			}
		}
		return null;
	}

	public final List<BackupJob> getIncludedObjects() 
	{
		return includedObjects;
	}

	/**
	 * Returns, in list order, the jobs whose local path is not exactly (case-sensitive) one of the
	 * excluded paths. Exclusions below a job do not remove the job.
	 */
	public final List<BackupJob> getNonExcludedIncluded() 
	{
		List<BackupJob> listOfNotExcluded = new ArrayList<BackupJob>();

		for (BackupJob candidate : includedObjects) {

		     final String 				currIncDir;
		     final List<ServerFileKey>  exObjectList;
		     final int 					exObjectListSize;
		     
		     // Make sure that this included object is not part of the excluded objects
		     currIncDir 		= candidate.getPath();
		     exObjectList		= excludedObjects;
		     exObjectListSize	= exObjectList.size();
		     
		     boolean excluded = false;
		     
			for (int k = 0; k < exObjectListSize; k++) 
			{
				if (currIncDir.equals(exObjectList.get(k).getExcludedFileName()))
				{
					excluded = true;
					break;
				}
			}
					
			if (!excluded) 
			{
				listOfNotExcluded.add(candidate);
			}
			
		}

		return listOfNotExcluded;
	}

	public final BackupJob findIncludedForPath(String aPath) 
	{
		// Any excluded path that is a case-sensitive prefix of the given path makes the result
		// null before the jobs are searched.
		for (ServerFileKey candidate  : excludedObjects) {
		       
			if (aPath.startsWith(candidate.getExcludedFileName())) {
				return null;
			}
		}

		return findMostSpecificIncluded(aPath);
	}

	public final long getLastRanAt() 
	{
		return lastRanAt;
	}

	public final File getLockFile()
	{
		// The lock sits next to the profile file, for example "work.syncrify.lock".
		return new File(getProfileFile().getAbsolutePath() + ".lock");
	}
		
	/**
	 * Returns the included object with the longest local path that contains the
	 * given path.
	 * 
	 * @param aLocalPath The absolute path of a local path
	 * @return The included object whose path is being considered
	 * 
	 */
	private BackupJob findMostSpecificIncluded(String aLocalPath) 
	{
		// Longest prefix wins. With jobs "/d" and "/d/p", the path "/d/p/x" returns "/d/p". On
		// equal lengths the earlier job is kept.
		BackupJob theOnlyIncluded = null;
		for (BackupJob currIncHolder : includedObjects) {
			if (aLocalPath.startsWith(currIncHolder.getPath())) {
				if (theOnlyIncluded == null) { // This is the first instance we have found
					theOnlyIncluded = currIncHolder;
				} else { // Pick the most specific one
					if (theOnlyIncluded.getPath().length() < currIncHolder.getPath().length())
						theOnlyIncluded = currIncHolder;
				}
			}
	  	}
		return theOnlyIncluded;		
	}

	
	public final File getReportCacheFolder(String tlf) 
	{
		String confFolder = ClientEnvironment.getInstance().getConfigFolder();
		// Cache layout is config folder/RenSigCache/profile name, with an optional sub-folder for
		// the given top-level name.
		File aFolder = new File(confFolder, "RenSigCache" + ClientUtils.SEPARATOR + profileName);
		
		if (tlf != null && !tlf.isEmpty()) {
			return new File(aFolder, tlf);
		} else {
			return aFolder;
		}
	}

	// Counts the days from today until the first scheduled day, starting the search at the given day
	private int countDaysToNextRun(int currDayOfWeek) throws ConfigException
	{
		int daysToAdd = 1;
		int rollover = 0;
		
		for (int l = 0; l < 6; l++)
		{
			// The day wraps past the end of the week and continues with the next week
			if (currDayOfWeek + l > Calendar.SATURDAY) 
			{
				rollover++;
				// rollover counts 1, 2, ... past Saturday, which are Calendar's Sunday, Monday,
				// ... of the next week.
				if (isWeekdayScheduled(rollover)) 	break;
			}							
			else if (isWeekdayScheduled(currDayOfWeek + l)) break;
			
			// Need to go to the next day
			daysToAdd++;
		}
		
		if (daysToAdd > 7)
		{
			Logger.log(Logger.WARN, this, "Possible bug in calculating daysToAdd. It is " + daysToAdd);
		}
		
		return daysToAdd;
	}
	
	public final String getWorkingPassword() 
	{
		return password;
	}

	public final List<RestorePlugin> getPlugins() 
	{
		return plugins;
	}

	/** Identifiers of the plugins a run is limited to; empty means all of the profile's. */
	public final List<String> getPluginIds() 
	{
		return pluginIds;
	}

	// Just a friendlier name
	public final String getServerHost() 
	{
		return getServerUrlForHost(-1);
	}

	public final String getServerUrlForHost(int anIndex) 
	{
		if (anIndex == -1) {
			// -1 asks ServerSelector for the preferred host index of this profile.
			anIndex = ServerSelector.getInstance().getPreferredHostIndex(this);
		}

		// Now check if we are expecting to get multiple comma delimited urls
		// or a single server host
		TokenList tokens = new TokenList(serverUrl, ",");
		// A single host ignores the index. With several hosts the token at that index is used,
		// trimmed.
		if (tokens.count() == 1) {
			return serverUrl.trim();
		}

		return tokens.getToken(anIndex).trim();
	}

	/**
	 * Returns the file name of the profile, for example "profile1.syncrify"
	 */
	public final String getServerFileName()
	{
		// The extension depends on the profile kind, so the same name maps to different files for
		// SyncriBox and regular profiles.
		if (syncriBoxProfile) {
			return profileName + syncriboxNameExt;
		}
		return profileName + profileNameExt;			
	}
	
	public final String getProfileName() 
	{
		return profileName;
	}

	public final File getProfileFile() 
	{
		return new File(ClientEnvironment.getInstance().getConfigFolder(), getServerFileName());		
	}

	public final String getFilePath() 
	{
		return getProfileFile().getPath();
	}

	public final String getProfileFileExt() 
	{
		if (syncriBoxProfile)
		{
			return syncriboxNameExt;
		}
		return profileNameExt;
	}

	/*
	 * This function returns the entire profile contents as a XML file in raw
	 * string form.
	 */
	public final String readProfileXml() 
	{
		// Throws ServerOnlyException when ServerMode is enabled.
		if (ServerMode.enabled) {
			throw new ServerOnlyException("You cannot call this method from Syncrify Server. Use createProfileXml() method instead.");
		}

		String answer;
		try {
			answer = ClientUtils.readText(getProfileFile(), "UTF-8");
		} catch (IOException anExc) {
			Logger.log(Logger.ERROR, this, "Unable to read profile data for profile: " + profileName);
			// A read failure is logged and yields "", the same result as an empty file.
			answer = "";
		}

		return answer;
	}

	// A short cut for fetching only the state
	public final int getRansomwareState() 
	{
		return ransomwareState;	
	}

	public final RwpHolder getRansomwareHolder() 
	{
		// Builds a new holder on every call. Changing it does not change this profile unless the
		// setters are used.
		RwpHolder holder = new RwpHolder(ransomwareFileMeta);
		holder.setState(ransomwareState);
		return holder;
	}

	public final int getSchedulerDays()
	{
		return schedulerDays;
	}
	
	public final int getSchedulerMinutes()
	{
		return schedulerMinutes;
	}

	public final int getSchedulingType()
	{
		return schedulingType;
	}

	/**
	 * True while the profile is run by the operating system's task scheduler rather than by the
	 * client's own scheduler (schedulingType).
	 */
	public final boolean isScheduled()
	{
		return windowsSchedulerEnabled;
	}

	public final void setWindowsSchedulerEnabled(boolean enabled)
	{
		this.windowsSchedulerEnabled = enabled;
	}

	public final String getServerUrl() 
	{
		return serverUrl;
	}

	public final String getSharedProjectPath() 
	{
		return sharedProjectPath;
	}

	public final int getTimeZoneOffset() 
	{
		return timeZoneOffset;
	}

	public final int getTimeZoneOffsetAtCreate() 
	{
		return timeZoneOffsetAtCreateTime;
	}

	public final String getUserEmail() 
	{
		return userEmail;
	}

	public final int getVersionsToKeep() 
	{
		return versionsToKeep;
	}
	
	/**
	 * Calculates the time in milliseconds until the next backup will run
	 * 
	 * @param lastRanAt The time when last backup ran, or 0 to use the stored value
	 * @return The delay time in milliseconds from now. You will
	 *         get a negative value if the current profile is not scheduled or if
	 *         the schedule time has already passed. The negative
	 *         value would vary depending on the reason.
	 */		
	public final long nextRunDelay(long lastRanAt) 
	{
		// Unscheduled and unusable cases each return a distinct large negative value, so callers
		// can treat any result at or below zero as "nothing to announce". Types 0 and 3 return
		// before any time is computed.
		if (schedulingType == 0) {
			return -9223372036854775708L;
		} else if (schedulingType == 3) {
			return -9223372036854775707L;
		} else if (lastRanAt == 0 && this.lastRanAt == 0) {

			// If it has never ran, we simply start with the start time
			// for the calculation
			Platform2.init();
			// When neither the argument nor the stored value has a last run, the process start
			// time is used instead.
			lastRanAt = Platform2.getStartTime();
		} else if (lastRanAt == 0) {
			lastRanAt = this.lastRanAt;
		}
		
		if (schedulingType == 2) {
			if (lastRanAt == 0) {
				Platform2.init();
				// Interval scheduling is the last run plus schedulerMinutes, minus now. With 60
				// minutes, a last run at 10:00 and now 10:20, the result is 2,400,000 ms. The
				// value turns negative once the interval has passed.
				long diff = (Platform2.getStartTime() + schedulerMinutes * 60l * 1000l) - System.currentTimeMillis();
				return diff;
			} else {
				// Otherwise simply add schedulerMinutes to lastRanAt
				long diff = (lastRanAt + schedulerMinutes * 60l * 1000l) - System.currentTimeMillis();
				return diff;
			}
		} else if (schedulingType == 1) {
			return nextDailyRunDelay(lastRanAt);
		}

		// Reached for any schedulingType other than 0, 1, 2 and 3.
		return -9223372036854775705L;
	}

	/**
	 * Computes the next daily slot as timeWithinDay after the value from
	 * ClientUtils.getMidnightMillis(), plus whole days. A ConfigException from the weekday checks
	 * is logged and mapped to its own negative value.
	 */
	private long nextDailyRunDelay(long actuallyRanAt) 
	{
		if (schedulerDays == 0) { // No scheduling required at all
			return -9223372036854775707L;
		}

		if (actuallyRanAt == 0) {
			actuallyRanAt = lastRanAt;
		}

		// The schedulerMinutes stores number of minute past the midnight
		long timeWithinDay = 1000l * 60l * schedulerMinutes;
		long midnight;

		midnight = ClientUtils.getMidnightMillis();
		
		GregorianCalendar calendar = new GregorianCalendar();
		int currDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		
		try 
		{
			// Has it already run after today's scheduled time? Then the next run is on a later day
			if (actuallyRanAt > midnight + timeWithinDay) 
			{
				int daysToAdd = countDaysToNextRun(currDayOfWeek + 1);
				
				return (midnight + timeWithinDay + ((long)daysToAdd * 1000l * 60l * 60l * 24l)) - System.currentTimeMillis();
			} 
			
			// Is today a day when the backup is scheduled
			int daysToAdd = 0;
			// When today is scheduled, today's slot is used even if it has passed, which gives a
			// negative delay until the next run is recorded.
			if (!isWeekdayScheduled(currDayOfWeek))
			{
			 daysToAdd = countDaysToNextRun(currDayOfWeek + 1);
			}
			
			return (midnight + timeWithinDay + ((long)daysToAdd * 1000l * 60l * 60l * 24l)) - System.currentTimeMillis();
			
		} catch (ConfigException anExc) {
			Logger.log(Logger.ERROR, this, anExc.getMessage());
			return -9223372036854775706L;
		}
	}
	
	public final boolean isCompressFilesValue() 	 {	return compressFiles;      }
	
	// Maps the Calendar day of week to the scheduler day bits
	private boolean isWeekdayScheduled(int dayOfWeek) throws ConfigException
	{
		// Maps Calendar days 1 to 7 onto the bits 1, 2, 4, ... 64 used by setSchedulerDays. Any
		// other value is not scheduled.
		if (dayOfWeek == 1)
		{
			return isDaySetForDaily(1);
		}
		else if (dayOfWeek == 2)
		{
			return isDaySetForDaily(2);
		}
		else if (dayOfWeek == 3)
		{
			return isDaySetForDaily(4);
		}
		else if (dayOfWeek == 4)
		{
			return isDaySetForDaily(8);
		}
		else if (dayOfWeek == 5)
		{
			return isDaySetForDaily(16);
		}
		else if (dayOfWeek == 6)
		{
			return isDaySetForDaily(32);
		}
		else if (dayOfWeek == 7)
		{
			return isDaySetForDaily(64);
		}
		else
		{
			return false;
		}
	}

	public final boolean isDaySetForDaily(int aDay) throws ConfigException
	{
		// Only daily profiles have meaningful day bits; any other type throws ConfigException.
		if (schedulingType != 1)
		{
			throw new ConfigException("Scheduling type is not set to DAILY.");
		}
		
		// Every bit of aDay must be set, so passing 2|4 asks whether both Monday and Tuesday are
		// scheduled.
		if ((schedulerDays & aDay) == aDay)
		{	
			return true;
		}
		else
		{
			return false;
		}
	} 
	
	public final boolean isDetectFileRename() 
	{
		return detectFileRename;
	}

	public final boolean isDeleteFilesAfterBackup() 
	{
		return deleteFilesAfterBackup;
	}

	/*
	 * Checks whether the delete after backup functionality is enabled for
	 * the installation. If it is not enabled, the operation won't be allowed
	 * even if it is enabled for individual profiles. 
	 */
	public final boolean isDeleteAfterBackupActive() 
	{
		// Both the per-profile flag and the installation-wide marker file are required.
		return deleteFilesAfterBackup && isDeleteAfterBackupEnabled();
	}

	public final boolean isDeleteFromServer()
	{
		return deleteFromServer;
	}

	public final boolean isUseClientCache() 
	{
		return useClientCache;
	}

	public final boolean hasSyncriBoxLockFile()
	{
		// Looks for the marker file named by profile name plus the dry-run suffix in the config
		// folder.
		File lockFileForSyncribox = new File(ClientEnvironment.getInstance().getConfigFolder(), profileName + ClientProfile.dryRunExt);
		return lockFileForSyncribox.exists();
	}

	public final boolean hasEncryptionKey() 
	{
		if (this.encryptionKey != null && this.encryptionKey.length() > 0)
		{
			return true;
		} 
		
		return false;
	}
	
	/*
	 * Returns true if the file is skipped by the selection filter of its included folder
	 * or lies under one of the excluded paths
	 */
	public final boolean isFileSelectedByFilter(File $actualFile, String aSelectionFilterFromServer)
	{
		final ClientProfile 			$this;
		BackupJob 		$includedHolder;
		
		
		$this	  				= this;
		$includedHolder         = null;
		
		// Selection filters apply only to existing files. For directories only the exclusion
		// checks below run.
		if ($actualFile.isFile())
		{
			$includedHolder = $this.findIncludedHolder($actualFile);
			if ($includedHolder != null)
			{		
				boolean skipFile      = false;
				
				String 	selectionFilter = $includedHolder.getSelectionFilterValue();
				if (selectionFilter == null || selectionFilter.trim().length() == 0) {
					selectionFilter = aSelectionFilterFromServer;
				} else {
					// Filters are joined with "|": a job filter "*.tmp" and a server filter
					// "*.bak" become "*.tmp|*.bak". A blank job filter leaves the server filter
					// alone.
					selectionFilter += "|" + aSelectionFilterFromServer;
				}
				
				if (selectionFilter.length() > 0)
				{
					FilterParser parser = new FilterParser();
					FileNameFilter filter = parser.parse(selectionFilter, 3);
					// The file is skipped when the parsed filter does not accept its parent and
					// name.
					skipFile	= !filter.accept($actualFile.getParentFile(), $actualFile.getName());
					
					if (skipFile) {
						return true;
					}
				}
			}
		} 
		
		if ( $this.excludedObjects == null || $this.excludedObjects.size() == 0)
		{
			return false;
		}
		
		// An exclusion that matches both the job's local path and its server path skips everything
		// under that job.
		if ($includedHolder != null && $this.isIncludedFileExcluded($includedHolder)) {
			return true;
		}

		boolean $isExcluded = false;
		String  $absPath    =  $actualFile.getAbsolutePath().toLowerCase();
		
		
		for (int k = 0; k < $this.excludedObjects.size(); k++) 
		{
			// Case-insensitive prefix test. Exclusions equal to a job's local path are ignored
			// here, so they only apply through the matching check just above.
			if ($absPath.startsWith($this.excludedObjects.get(k).getExcludedFileName().toLowerCase()) && !$this.isRootPath($this.excludedObjects.get(k).getExcludedFileName()))
			{
				$isExcluded = true;
				break;
			}
		}
	    return $isExcluded;

	}
	
	/**
	 * Returns true if the given file lies under an excluded path that belongs to
	 * the given server path.
	 * 
	 * @param $aRemoteFileDir The server path (relative one such as "files/abc") of the path being tested
	 * @param $actualFile The path (local on client) being tested
	 */
	public final boolean isPathExcluded(String $aRemoteFileDir, File $actualFile)
	{		
		final ClientProfile 		$this;
		boolean			$isExcluded;
		String			$absPath;
		
		$this			=	this;
		$isExcluded 	= 	false;
		$absPath    	= 	$actualFile.getAbsolutePath().toLowerCase();
		
		if ( $this.excludedObjects == null || $this.excludedObjects.size() == 0) {
			return $isExcluded;
		}
		
		for (Iterator<ServerFileKey> iterator  = $this.excludedObjects.iterator(); iterator.hasNext();) 
		{
			ServerFileKey  e ;
			e  = iterator.next();
		
			// Both conditions are needed: the local path must start with the excluded path
			// (case-insensitively) and the server path must be equal. A null server path never
			// matches.
			boolean correctRemotePath = $aRemoteFileDir != null && $aRemoteFileDir.equals(e.getServerPath());
			
			if ($absPath.startsWith(e.getExcludedFileName().toLowerCase()) && correctRemotePath)
			{
				$isExcluded = true;
				break;
			}
		}

		return $isExcluded;	
	}
	

	public final boolean isSyncriBoxProfile() 
	{
		return syncriBoxProfile;
	}

	/**
	 * Returns true if the given path matches the path included by the user
	 */
	public final boolean isRootPath(String aPath) 
	{
		boolean topPathMatch = false;
		for (Iterator<BackupJob> iterator  = includedObjects.iterator(); iterator.hasNext();) 
		{
			BackupJob h = iterator.next();
			// Exact, case-sensitive equality with a job's local path; a sub-folder of a job is not
			// a root.
			if (h.getPath().equals(aPath))
			{
				topPathMatch = true;
				break;
			}
		}
		
		return topPathMatch;
	}

	public final boolean isBidirectional() 
	{
		// Both 1 and 2 count as two-way here.
		return direction == 2 || direction == 1;
	}

	public final boolean isSendEmail() 
	{
		return sendEmail;
	}

	public final void setSendEmailMode(int mode) 
	{
		this.sendEmailMode = mode;
	}

	public final boolean isServerProfileEnabled() 
	{
		return serverProfileEnabled;
	}

	public final void setServerProfileEnabled(boolean enabled) 
	{
		this.serverProfileEnabled = enabled;
	}

	public final void setSaveCredentials(boolean save) 
	{
		this.saveCredentials = save;
	}

	public final void setNewProfile(boolean newProfile) 
	{
		this.newProfile = newProfile;
	}

	/** Where the server's default folders for a new profile come from; null when none. */
	public final String getDefaultFoldersSource() 
	{
		return defaultFoldersSource;
	}

	public final boolean isIncludeVersions() 
	{
		return includeVersions;
	}

	public final void setIncludeVersions(boolean includeVersions) 
	{
		this.includeVersions = includeVersions;
	}

	public final void setTransferMode(int mode) 
	{
		this.transferMode = mode;
	}

	public final void setRunScripts(boolean runScripts) 
	{
		this.runScripts = runScripts;
	}

	public final String getPreScript() 
	{
		return preScript;
	}

	public final String getPostScript() 
	{
		return postScript;
	}

	public final int getScriptTimeout() 
	{
		return scriptTimeout;
	}

	public final boolean isRunScriptOnError() 
	{
		return runScriptOnError;
	}

	public final int getThreadCount() 
	{
		return threadCount;
	}

	public final int getBandwidthLimit() 
	{
		return bandwidthLimit;
	}

	public final void setThreadCount(int threadCount) 
	{
		this.threadCount = threadCount;
	}

	public final void setBandwidthLimit(int bandwidthLimit) 
	{
		this.bandwidthLimit = bandwidthLimit;
	}

	public final void setRetryCount(int retryCount) 
	{
		this.retryCount = retryCount;
	}

	public final void setRetryDelay(int retryDelay) 
	{
		this.retryDelay = retryDelay;
	}

	public final void setBlockSize(int blockSize) 
	{
		this.blockSize = blockSize;
	}

	public final boolean isSharedProjectsEnabled() 
	{
		return sharedProjectsEnabled;
	}
	public final boolean isIncludedFileExcluded(BackupJob includedHolder) 
	{
		
		// The exclusion must equal the job on both the local path and the server path.
		if (excludedObjects == null || excludedObjects.size() == 0)
		{
			return false;
		}
		
		for (Iterator<ServerFileKey> iterator  = excludedObjects.iterator(); iterator.hasNext();) 
		{
			ServerFileKey  oneExcludedObject ;
			oneExcludedObject  = iterator.next();
		
			if (oneExcludedObject.getExcludedFileName().equals(includedHolder.getPath()) &&
				oneExcludedObject.getServerPath().equals(includedHolder.getServerPath()))
			{
				return true;
			}
		}

		return false;
	}

	/*
	 * Returns whether the profile has changes that have not been saved yet
	 */
	public final boolean isDirtyCheckPending() 
	{
		return dirty;
	}

	public final boolean isUseVss() 
	{
		return useVss;
	}
	
	public final boolean isValid() 
	{
		return loaded;
	}
	
	public final boolean loadSettingsFromGlobal() 
	{
		// Without branding properties nothing is changed and false is returned.
		if (Branding.getInstance().getProperties() == null)
		{
			return false;
		}
		
		serverUrl 			= Branding.getInstance().getProperties().getProperty("server.url", "");
		sendEmail 			= Branding.getInstance().getProperties().getProperty("send.email.report", 				"true").equalsIgnoreCase("true");
		compressFiles 		= Branding.getInstance().getProperties().getProperty("compress.data", 					"true").equalsIgnoreCase("true");
		deleteFromServer 	= Branding.getInstance().getProperties().getProperty("delete.files.from.server", 		"true").equalsIgnoreCase("true");
		// Any value other than "true" turns versioning off (0). "true" keeps 10000000 versions.
		versionsToKeep		= Branding.getInstance().getProperties().getProperty("enable.versioning"		 , 		"false").equalsIgnoreCase("true") ? 10000000 : 0;
		emailRecipients		= Branding.getInstance().getProperties().getProperty("send.email.report.recipient", 	"");
		useVss				= Branding.getInstance().getProperties().getProperty("enable.vss"				 , 		"false").equalsIgnoreCase("true");
		// A non-numeric backup.direction property throws NumberFormatException out of this method.
		direction			= Integer.parseInt(Branding.getInstance().getProperties().getProperty("backup.direction"				, "0"));

	    return true;
	}
	
	public final boolean loadFromXml(String anXmlStr) 
	{
		
		// Clearing first keeps a reload from appending to the old entries. Resetting loaded makes
		// a failed parse report false.
		excludedObjects.clear();
		includedObjects.clear();
		plugins.clear();
		loaded = false;
		
		InputStream input = ClientUtils.toInputStream(anXmlStr, "UTF-8");
		loadProfileStream(input);
		return loaded;
	}

	// Locks are released by releaseLock()
	public final boolean acquireLock(boolean backupIsBeingRunOnSelectedFolder) 
	{
		// Lock checks may be disabled in the client configuration
		if (ClientConfig.getInstance().isLockDisabled()) {
			return true;
		}
		
		File lockFile = getLockFile();
		if (lockFile.exists()) 
		{
			// A lock older than the stale job time is removed
			int lockObsoleteTimeInHrs = ClientConfig.getInstance().getJobStaleTimeHours();
			// A lock older than the configured stale hours is removed and replaced. With 24 hours,
			// a lock last modified 30 hours ago is deleted. A younger lock makes the call fail.
			// touchLockFile keeps a live lock younger than this limit.
			if (lockFile.lastModified() < System.currentTimeMillis() - (1000L * 60L * 60L * lockObsoleteTimeInHrs)) 
			{
				if (!lockFile.delete()) 
				{
					Logger.log(Logger.ERROR, this, "Unable to delete an older lock file: " + lockFile.getAbsolutePath());
					// When an old lock cannot be deleted, success is still reported without
					// writing a new lock.
					return true;
				}
			} 
			else 
			{
				return false;
			}
		}

		// In this case success is reported without writing a lock file, so releaseLock later finds
		// nothing to remove.
		if (backupIsBeingRunOnSelectedFolder) {
			return true;
		}

		String lockContents = ClientUtils.currentTimestamp();
		boolean isLocked = ClientUtils.writeLockFile(lockFile, lockContents);
		
		// deleteOnExit removes the lock when the JVM exits normally, even if releaseLock is never
		// called.
		lockFile.deleteOnExit();

		
		if (!isLocked)
		{
			Logger.log(Logger.ERROR, this, "Unable to save lock file to " + lockFile.getAbsolutePath());
		}

		// A failed write is only logged, and the lock is still reported as acquired.
		return true;
	}

	/**
	 * Compares both lists position by position with equals. This relies on both profiles holding
	 * them in the same order; included jobs are sorted when loaded.
	 */
	public final boolean matchesProfile(ClientProfile otherProfile) 
	{
		Logger.log(Logger.DEBUG, CNAME, "Matching profiles: " + otherProfile.includedObjects.size() + " - " + 
				this.includedObjects.size());
		if (otherProfile.includedObjects.size() != this.includedObjects.size()) {
			return false;
		}
		if (otherProfile.excludedObjects.size() != this.excludedObjects.size()) {
			return false;
		}

		// Sort order should be same
		for (int i = 0; i < this.includedObjects.size(); i++) {
			if (!otherProfile.includedObjects.get(i).equals(this.includedObjects.get(i))) {
				return false;
			}
		}

		// Sort order should be same
		for (int i = 0; i < this.excludedObjects.size(); i++) {
			if (!otherProfile.excludedObjects.get(i).equals(this.excludedObjects.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Must run after the included jobs are loaded, because entries without a serverPath attribute
	 * borrow the server path of the most specific job containing them.
	 */
	private void loadExcludedObjects() 
	{
		Node excludedElement = findElement("excludedObjects", 2);
		if (excludedElement == null) {
			return;
		}
	
		NodeList nodeList = excludedElement.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String localPath = node.getTextContent();
				if (localPath == null) {
					localPath = "";
				}
				
				StringBuffer sbuffer = new StringBuffer();
				ServerFileKey excludedFileHolder = new ServerFileKey();
	
				if (appendAttribute(node, "serverPath", sbuffer)) {
					excludedFileHolder.setServerPath(sbuffer.toString());
				} else {
							
					// Check if the local path is a file or not
					File excludedFile = new File(localPath);
					// An excluded path that is an existing file gets no server path, so
					// excludedPathsFor applies it to every job.
					if (!excludedFile.isFile()) {
						
						BackupJob localIncludedFile =  findMostSpecificIncluded(localPath);
						if (localIncludedFile != null) {
							excludedFileHolder.setServerPath(localIncludedFile.getServerPath());
						}
					}
				}
	
				excludedFileHolder.setExcludedFileName(localPath.trim());
				
				// Blank entries are dropped, but only after a holder has been built for them.
				if (localPath != null && localPath.trim().length() > 0) {
					this.excludedObjects.add(excludedFileHolder);
				}
			}
		}
	}

	/**
	 * Recreates each plugin from its "pid" attribute, which appendPluginsXml writes from
	 * getSortOrder. Unknown ids are logged and skipped. A non-numeric pid throws
	 * NumberFormatException.
	 */
	private void loadPlugins() {
		Node excludedElement = findElement("plugins", 2);
		if (excludedElement == null) {
			return;
		}
	
		NodeList nodeList = excludedElement.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
	
				StringBuffer sbuffer = new StringBuffer();
	
				if (appendAttribute(node, "pid", sbuffer)) {
					int pid = Integer.parseInt(sbuffer.toString());
	
					PluginRegistry.initialize();
	
					RestorePlugin plugin = PluginRegistry.find(pid);
					if (plugin != null) {
						// The plugin reads its own settings from the plugin node, which holds the
						// element written by writeConfig.
						plugin.readConfig(document, node);
						Logger.log(Logger.DEBUG, CNAME, "Plugin found: " + plugin.getSubPath());
						this.plugins.add(plugin);
					} else {
						Logger.log(Logger.ERROR, this, "Invalid plugin found with plugin ID: " + pid);
					}
				}
			}
		}
	}

	private void loadProfileFile(File $aProfileFile) 
	{
		// A missing file leaves loaded false without logging. Read errors are also swallowed.
		if (!$aProfileFile.exists()) {
			return;
		}
	
		try {
			FileInputStream input = new FileInputStream($aProfileFile);
			if (!loadProfileStream(input)) {
				Logger.log(Logger.ERROR, this, "Unable to read " + $aProfileFile.getName() + ". This profile will be skipped.");
			}
			
			input.close();
			
		} catch (IOException anExc1) {
			return;
		}
	}

	private boolean loadProfileStream(InputStream inputProfile) 
	{
		if (!parseStream(inputProfile)) {
			Logger.log(Logger.ERROR, this, "Unable to read profile. Cannot continue.");
			return false;
		}
	
		// The stored profileName replaces the name passed to the constructor.
		profileName 		= getElementText("profileName");
		localPath 			= getElementText("localPath");
		serverUrl 			= getElementText("serverUrl");
		userEmail 			= getElementText("userEmail");
		password 			= getElementText("password");
		encryptionKey		= getElementText("encryptionKey");
		emailRecipients		= getElementText("emailRecipients");
		versionsToKeep		= getElementInt("versionsToKeep", 0);
		sendEmail 			= getElementTextOrDefault("sendEmail", "true").equals("true");
		compressFiles 		= getElementTextOrDefault("compressFiles", "true").equals("true");
		deleteFromServer	= getElementTextOrDefault("deleteFromServer", "true").equals("true");
		deleteFilesAfterBackup = getElementTextOrDefault("deleteFilesAfterBackup", "false").equals("true");				
		synchronizeFiles	= getElementTextOrDefault("synchronizeFiles", "false").equals("true");
		// When the file has no offset, the local zone offset is used. This replaces the default
		// set by initTimeZoneOffset.
		timeZoneOffset		= getElementInt("timeZoneOffset", 					TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		timeZoneOffsetAtCreateTime		= getElementInt("timeZoneOffsetAtCreateTime",     timeZoneOffset);
		useVss				= getElementTextOrDefault("useVss", "false").equals("true");
		backupType			= getElementInt("backupType", 				0);
		// -1 marks files without a direction element. These derive the direction from
		// synchronizeFiles: true gives 1 (two-way), false gives 0.
		direction			= getElementInt("direction", 		-1);
		emailFlag			= getElementInt("emailFlag", 				0);
		useClientCache		= getElementTextOrDefault("useClientCache", "false").equals("true");
		ransomwareState		= getElementInt("ransomwareState", 			0);		
		ransomwareFileMeta	= getElementText("ransomwareFileMeta");
		detectFileRename	= getElementTextOrDefault("detectFileRename", "false").equals("true");
	    schedulingType		= getElementInt("schedulingType",			0);
	    windowsSchedulerEnabled = getElementTextOrDefault("windowsSchedulerEnabled", "false").equals("true");
	    schedulerDays		= getElementInt("schedulerDays",			0);
		schedulerMinutes	= getElementInt("schedulerMinutes",			0);
	    sharedProjectsEnabled = getElementTextOrDefault("sharedProjectsEnabled", "false").equals("true");
	    sharedProjectPath	= getElementText("sharedProjectPath");
		creator				= getElementText("creator");
	
		if (direction == -1) {
			direction = synchronizeFiles ? 1 : 0;
		}
		
		// A password longer than 16 characters is treated as stored encrypted and decrypted.
		// Shorter values are kept as they are.
		if (password != null && password.length() > 16) {
			password = ClientUtils.decrypt(password, 8);
		}
		
		// Keys longer than 32 characters are decrypted unless they start with "Hidden ". Such keys
		// are kept verbatim here and on save.
		if (encryptionKey != null && encryptionKey.length() > 32 && !encryptionKey.startsWith("Hidden ")) {
			encryptionKey = ClientUtils.decrypt(encryptionKey, 16);
		}
		
		// A non-numeric lastRanAt throws NumberFormatException out of the load.
		this.lastRanAt	= Long.parseLong(getElementTextOrDefault("lastRanAt", "0"));
	
	    Node includedElement;
		if ((includedElement = findElement("includedObjects", 2)) != null) 
		{
	    	NodeList nodeList = includedElement.getChildNodes();
	        for (int i = 0; i < nodeList.getLength(); i++) 
	        { 
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					
					String server 	= ((Element)node).getAttribute("serverPath");
					String selFilter = ((Element)node).getAttribute("selectionFilter");
					String readonly = ((Element)node).getAttribute("readonly");
					String localDir = node.getTextContent();
	
					// Entries with a blank local path are skipped. readonly is true only for the
					// exact text "true".
					if (localDir != null && localDir.trim().length() > 0) {
						BackupJob x = new BackupJob(localDir, server, selFilter);
						x.setReadonly(readonly != null && readonly.equals("true"));
						includedObjects.add(x);
						Logger.log(Logger.DEBUG, CNAME, "Adding: " + x.getPath());
					}
				}
	        }
	    }
	    
		loadExcludedObjects();
		loadPlugins();
		// Sorted once every list is filled, so matchesProfile and later lookups see a stable
		// order.
		Collections.sort(includedObjects);
		
		loaded = true;
		
		return true;
	}

	/**
	 * Returns true when there is no lock. When the delete fails, the lock is scheduled for removal
	 * at JVM exit and false is returned.
	 */
	public final boolean releaseLock() 
	{
		File file = getLockFile();
		if (!file.exists()) // No need to release the lock
		{
			return true;
		}

		boolean released = file.delete();
		if (!released)
		{
			Logger.log(Logger.ERROR, this, "Unable to release lock " + file.getAbsolutePath());
			file.deleteOnExit();
		}
		
		return released;
	}

	// Removes the excluded paths that are not located under any included folder
	private void removeRedundantExcludes() 
	{
		// Iterates backwards so removals do not skip entries. The prefix test is case-sensitive,
		// and dynamic shared-project jobs count as well. Because saveToFile calls this, saving
		// also changes the in-memory exclusion list.
		for (int e = excludedObjects.size() - 1; e >= 0; e--) {

			ServerFileKey excluded = excludedObjects.get(e);
			String localDir = excluded.getExcludedFileName();
			boolean found = false;

	            for (int a = 0; a < includedObjects.size(); a++) {

				BackupJob included = includedObjects.get(a);
				if (localDir.startsWith(included.getPath())) {
					found = true;
					break;
				}
				
			}

			if (!found) {
				excludedObjects.remove(e);
			}
		}
	}

	private void appendPluginsXml(Node aTopElement) 
	{
		Node pluginsNode = document.createElement("plugins");
		pluginsNode.appendChild(createIndent(4));
		
		for (int p = 0; p < plugins.size(); p++) {
			
			Node plugNode = document.createElement("plugin");
			// The pid written here is the plugin's sort order, which loadPlugins passes to
			// PluginRegistry.find.
			setAttributeValue(plugNode, "pid", "" + plugins.get(p).getSortOrder());
			
			// Each plugin's settings go inside an element named after its display name.
			Node pluginDomData = document.createElement(plugins.get(p).getDisplayName());
			plugins.get(p).writeConfig(document, pluginDomData);
			
			plugNode.appendChild(createIndent(5));
			plugNode.appendChild(pluginDomData);
			plugNode.appendChild(createIndent(4));
			
			pluginsNode.appendChild(plugNode);
			pluginsNode.appendChild(createIndent(3));
		}

		aTopElement.appendChild(createIndent(3));	
		aTopElement.appendChild(pluginsNode);
	}
	
	public final void save(boolean deleteServerCache) {
		
		// The file path is built from the current name, so calling setProfileName before save
		// writes to a different file.
		String filename = getProfileFile().getAbsolutePath();
		saveToFile(filename);
		// dirty is cleared even when the write fell back to the ".saved_attempt" copy.
		dirty = false;

		if (deleteServerCache) {
			FolderCache status = new FolderCache(profileName, null, null, null, null);
			CacheRemovalTask task = new CacheRemovalTask(status, profileName);
			// Server cache removal runs on its own thread, and save returns without waiting for
			// it.
			new Thread(task).start();
		}
	}

	/**
	 * Replaces the in-memory DOM with one built from the current fields and writes it to the given
	 * path. Several elements are written only in some cases, so on reload the missing ones fall
	 * back to their defaults.
	 */
	public final void saveToFile(String targetFileName) 
	{
		Logger.log(Logger.DEBUG, CNAME, "About to a save user config file. File name is " + targetFileName);
		document = createDocument();
		
		Node top = document.createElement("BackupProfile");
		document.appendChild(top);
	
		Node node;
	
		node = document.createElement("profileName");
		node.appendChild(document.createTextNode(profileName));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		node = document.createElement("localPath");
		node.appendChild(document.createTextNode(localPath));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		node = document.createElement("serverUrl");
		node.appendChild(document.createTextNode(serverUrl));
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("userEmail");
		node.appendChild(document.createTextNode(userEmail));
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("password");
		// An empty or null password is written as empty text. Otherwise it is encrypted, which
		// makes it longer than the 16-character threshold the loader uses to decide on decryption.
		if (password == null || password.length() == 0) {
			node.appendChild(document.createTextNode(""));
		} else {
			node.appendChild(document.createTextNode(ClientUtils.encrypt(password, 8)));
		}
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("encryptionKey");
		if (encryptionKey == null || encryptionKey.trim().length() == 0) {
			node.appendChild(document.createTextNode(""));
		} else {
			if (encryptionKey.startsWith("Hidden ")) {
				node.appendChild(document.createTextNode(encryptionKey));
			} else {
				node.appendChild(document.createTextNode(ClientUtils.encrypt(encryptionKey, 16)));
			}
		}
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("sendEmail");
		node.appendChild(document.createTextNode("" + sendEmail));
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("compressFiles");
		node.appendChild(document.createTextNode("" + compressFiles));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		node = document.createElement("deleteFromServer");
		node.appendChild(document.createTextNode("" + deleteFromServer));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		node = document.createElement("versionsToKeep");
		node.appendChild(document.createTextNode("" + versionsToKeep));
		top.appendChild(createIndent(3));
		top.appendChild(node);		
		
		node = document.createElement("deleteFilesAfterBackup");
		node.appendChild(document.createTextNode("" + deleteFilesAfterBackup));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		
	    node = document.createElement("direction");
	    node.appendChild(document.createTextNode("" + direction));
	    top.appendChild(createIndent(3));
	    top.appendChild(node);		

		node = document.createElement("emailRecipients");
		node.appendChild(document.createTextNode(emailRecipients));
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("timeZoneOffset");
		node.appendChild(document
				.createTextNode("" + timeZoneOffset));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		// We only need to set this the first time
		if (timeZoneOffsetAtCreateTime == -1) {
			timeZoneOffsetAtCreateTime =TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
			
		node = document.createElement("timeZoneOffsetAtCreateTime");
		node.appendChild(document.createTextNode("" + timeZoneOffsetAtCreateTime));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		// backupType
		node = document.createElement("backupType");
		node.appendChild(document
				.createTextNode(String.valueOf(backupType)));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		// emailFlag
		node = document.createElement("emailFlag");
		node.appendChild(document
				.createTextNode(String.valueOf(emailFlag)));
		top.appendChild(createIndent(3));
		top.appendChild(node);

		// Ransomware Protection state and file meta
		node 		= document.createElement("ransomwareState");
		node.appendChild(document.createTextNode(String.valueOf(ransomwareState)));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		node 		= document.createElement("ransomwareFileMeta");
		node.appendChild(document.createTextNode(String.valueOf(ransomwareFileMeta)));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		// Client cache flag
		node 		= document.createElement("useClientCache");
		node.appendChild(document.createTextNode(String.valueOf(useClientCache)));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		node = document.createElement("creator");
		node.appendChild(document.createTextNode(
				creator == null || creator.trim().length() == 0 ? getCreatorFromSystem() : creator));
		top.appendChild(createIndent(3));
		top.appendChild(node);
					
		node = document.createElement("detectFileRename");
		node.appendChild(document.createTextNode(String.valueOf(detectFileRename)));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		node = document.createElement("schedulingType");
		node.appendChild(document.createTextNode("" + schedulingType));
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		// Written only when true; a missing element loads as false.
		if (windowsSchedulerEnabled) {
			node = document.createElement("windowsSchedulerEnabled");
			node.appendChild(document.createTextNode("true"));
			top.appendChild(createIndent(3));
			top.appendChild(node);
		}
		
		// schedulerDays is written only for daily scheduling, and schedulerMinutes only for daily
		// and interval types. For other types both reload as 0.
		if (schedulingType == 1) {
			node = document.createElement("schedulerDays");
			node.appendChild(document.createTextNode("" + schedulerDays));
			top.appendChild(createIndent(3));
			top.appendChild(node);

		}
		
		if (schedulingType == 1 || schedulingType == 2) {
			node = document.createElement("schedulerMinutes");
			node.appendChild(document.createTextNode("" + schedulerMinutes));
			top.appendChild(createIndent(3));
			top.appendChild(node);
		}
		
		// useVss is written only on Windows, so a profile saved elsewhere reloads it as false.
		if (OsDetector.isWindows()) {
			node = document.createElement("useVss");
			node.appendChild(document.createTextNode("" + useVss));
			top.appendChild(createIndent(3));
			top.appendChild(node);
		}
		
		// The shared-project settings are written only while the feature is enabled, so disabling
		// it drops sharedProjectPath from the file.
		if (sharedProjectsEnabled) {
			node = document.createElement("sharedProjectsEnabled");
			node.appendChild(document.createTextNode("" + sharedProjectsEnabled));
			top.appendChild(createIndent(3));
			top.appendChild(node);

			node = document.createElement("sharedProjectPath");
			node.appendChild(document.createTextNode(sharedProjectPath == null ? "" : sharedProjectPath));
			top.appendChild(createIndent(3));
			top.appendChild(node);
		}
		
		node = document.createElement("lastRanAt");
		node.appendChild(document.createTextNode("" + lastRanAt));
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		node = document.createElement("includedObjects");
		node.appendChild(createIndent(4));
		for (int i = 0; i < includedObjects.size(); i++) 
		{
			// Dynamic folders are not saved
			if (!includedObjects.get(i).isDynamic())
			{
				String aLocalDir = includedObjects.get(i).getPath();
				Logger.log(Logger.DEBUG, this,  "Adding included file: " + aLocalDir);
	
				Element includedTag = document.createElement("includedObject");
				includedTag.appendChild(document.createTextNode(includedObjects.get(i).getPath()));
				includedTag.setAttribute("serverPath", includedObjects.get(i).getServerPath());
				includedTag.setAttribute("selectionFilter", includedObjects.get(i).getSelectionFilter());
				includedTag.setAttribute("readonly", includedObjects.get(i).isReadonly() + "");
				node.appendChild(includedTag);
				// The last element is followed by a shallower indent so the closing tag lines up
				// with its parent.
				node.appendChild(createIndent(i == includedObjects.size() - 1 ? 3 : 4)); 
			}
		}	
		
		top.appendChild(createIndent(3));
		top.appendChild(node);
		
		// Exclusions outside every job are pruned before they are written.
		this.removeRedundantExcludes(); 
	
		node = document.createElement("excludedObjects");
		node.appendChild(createIndent(4));
		for (int i = 0; i < excludedObjects.size(); i++) {
			Element excludedTag = document.createElement("excludedObject");
			Logger.log(Logger.DEBUG, this,  "Adding excluded file: " + excludedObjects.get(i));
			excludedTag.appendChild(document.createTextNode(excludedObjects.get(i).getExcludedFileName()));
			excludedTag.setAttribute("serverPath", excludedObjects.get(i).getServerPath());
			node.appendChild(excludedTag);
			node.appendChild(createIndent(i == excludedObjects.size() - 1 ? 3 : 4)); 
		}
		
		top.appendChild(createIndent(3));
		top.appendChild(node);
	
		appendPluginsXml(top);
		
		top.appendChild(createIndent(0));

		String originalDataType = XmlWriter.getEncoding();
		
		XmlWriter.setEncoding(System.getProperty("profile.encoding", "UTF-8")); 
		// If writing the target fails, a copy is written to "<target>.saved_attempt" and the
		// original file is left as it was.
		if (!saveFileKeepOwner(targetFileName)) {
			String clonedFileName = targetFileName + ".saved_attempt";
			saveFileKeepOwner(clonedFileName);
		}
		
		ClientEnvironment.getInstance();
		ClientEnvironment.makeAccessible(new File(targetFileName));
		
		// After the write, the writer's encoding is set to "DEFAULT" when it held a non-empty
		// value before the save.
		if (originalDataType != null && originalDataType.length() > 0)
		{
			XmlWriter.setEncoding("DEFAULT");
		}	
		
	}

	// Uses the current user as the creator; the Windows "system" account is not stored
	private String getCreatorFromSystem()
	{
		// On Windows the "system" account yields "" and is not stored, so a later save tries
		// again.
		String userName = System.getProperty("user.name");
		if (OsDetector.isWindows() && userName.equalsIgnoreCase("system")) {
			return "";
		}
		creator = userName;
		return creator;
	}

	/**
	 * Walks the local folder, recursing only when asked, and collects files that the binary search
	 * cannot find in known. known must be sorted by FileStatusHolder's ordering. A folder that
	 * cannot be listed adds nothing.
	 */
	private void addNewlyFoundFiles(File aLocalDir, List<com.velronia.syncrify.api.FileStatusHolder> known,
			List<com.velronia.syncrify.api.FileStatusHolder> newlyFound, boolean recursive) {
		File[] arr = aLocalDir.listFiles();
		if (arr == null) {
			return;
		}
	
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].isFile()) {
				FileStatusHolder currLocal = new FileStatusHolder();
				currLocal.setLocalFile(arr[i]);
	
				int sameFile = Collections.binarySearch(known, currLocal);
				if (sameFile < 0) {
					newlyFound.add(currLocal);
				}
			} else if (arr[i].isDirectory() && recursive) {
				addNewlyFoundFiles(arr[i], known, newlyFound, recursive);
			}
		}
	}

	/**
	 * Sends the NextRun information the server. Returns true if the server responded back with OK or if
	 * the profile is not scheduled. If anything went wrong then returns false
	 * 
	 * @param preferredHost The server you want to connect with for running the task 
	 * @param manualRunTime 0 to use the stored last run time
	 */
	public final boolean sendNextRunInfo(int preferredHost, long manualRunTime) 
	{	
		// 0 falls back to the stored last run time before the delay is computed.
		if (manualRunTime == 0) {
			manualRunTime = lastRanAt;
		}

		long nextRun = nextRunDelay(manualRunTime);
		// Any delay at or below zero, including the negative values for unscheduled profiles,
		// counts as success without contacting the server.
		if (nextRun <= 0) { 
			return true;
		}

		try {
			FileListFetcher cutils = new FileListFetcher();
			String    response  = cutils.sendNextRunInfo(getServerUrlForHost(preferredHost), userEmail, profileName, manualRunTime, nextRun);
			Logger.log(Logger.DEBUG, "ClientUtilities", "Result for NRI: " + response);
		
			// Only a trimmed, case-insensitive "ok" reply counts as success.
			if (response.trim().equalsIgnoreCase("ok")) {
				return true;
			} else {
				Logger.log(Logger.DEBUG, "ClientUtilities", "Unable to send NextRunInfo request to server. " + response.trim());
				return false;
			}
		
		} catch (IOException anExc) {
			Logger.log(Logger.ERROR, this, "Unable to send last run time to server. " + anExc.getMessage());
			return false;
		}	
	}

	public final void setBackupType(int newBackupType) 
	{
		this.backupType = newBackupType;
	}

	public final void setCompressFiles(boolean aCompressFiles) 
	{
		compressFiles = aCompressFiles;
	}

	public final void setCreator(String creator) 
	{
		this.creator = creator;
	}

	private void initTimeZoneOffset() 
	{
		// The property defaults to "true", which gives an offset of 0. Any other value uses the
		// local zone offset at this moment.
		if (System.getProperty("timezoneOffset.default.sync", "true").equals("true")) {
			timeZoneOffset = 0;
		} else {
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
	
		}
	}

	public final void setDetectFileRename(boolean detectFileRename) 
	{
		this.detectFileRename = detectFileRename;
	}

	public final void setDeleteFilesAfterBackup(boolean deleteFilesAfterBackup) 
	{
		this.deleteFilesAfterBackup = deleteFilesAfterBackup;
	}

	public final void setDeleteFromServer(boolean aDeleteFromServer) 
	{
		deleteFromServer = aDeleteFromServer;
	}

	public final void setDirection(int newDirection) 
	{
		this.direction = newDirection;
	}

	public final void setDirty(boolean dirty) 
	{
		this.dirty = dirty;
	}

	public final void setEmailFlag(int emailFlag) 
	{
		this.emailFlag = emailFlag;
	}

	public final void setEmailRecipients(String emailRecipients) 
	{
		this.emailRecipients = emailRecipients;
	}

	public final void setEncryptionKey(String key) 
	{
		encryptionKey = key;
	}

	
	public final void setIncludedObjects(List<BackupJob> includedObjects) 
	{
		this.includedObjects = includedObjects;
	}

	public final void setLastRanAt(long lastRanAt) 
	{
		this.lastRanAt = lastRanAt;
	}

	public final void setPassword(String password) 
	{
		this.password = password;
	}

	public final void setProfileName(String profileName) 
	{
		this.profileName = profileName;
	}

	public final void setRansomwareFileMeta(String ransomwareFileMeta) 
	{
		this.ransomwareFileMeta = ransomwareFileMeta;
	}

	public final void setRansomwareState(int ransomwareState) 
	{
		this.ransomwareState = ransomwareState;
	}
		
	/**
	 * Rebuilds the mask from scratch. Monday, Wednesday and Friday give 2 | 8 | 32 = 42.
	 */
	public final void setSchedulerDays(boolean sun, boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat)
	{
		schedulerDays = 0;
		
		if (sun) {
			schedulerDays |= 1;
		}
		
		if (mon) {
			schedulerDays |= 2;
		}
		
		if (tue) {
			schedulerDays |= 4;
		}
		
		if (wed) {
			schedulerDays |= 8;
		}
		
		if (thu) {
			schedulerDays |= 0x10;
		}
		
		if (fri) {
			schedulerDays |= 0x20;
		}
		
		if (sat) {
			schedulerDays |= 0x40;
		}
		
	}
	
	public final void setSchedulerTime(int hour, int minute)
	{
		// Stores minutes past midnight: 14:45 gives 885. No range check is made.
		schedulerMinutes  	= hour * 60 + minute;
	}
	
	public final void setSchedulerMinutes(int aSchedulerMinutes)
	{	
		schedulerMinutes	= aSchedulerMinutes;
	}
	
	public final void setSchedulingType(int type)
	{
		this.schedulingType = type;
	}

	public final void setSendEmail(boolean sendEmail) 
	{
		this.sendEmail = sendEmail;
	}

	public final void setServerUrl(String newURL) 
	{
		serverUrl = newURL;
	}

	/**
	 * Points the shared-project root at a folder in the user's Documents, named after the server's
	 * folder name or "SharedProjects" when none is given. A warning is logged when an existing
	 * value is replaced.
	 */
	public final void resetSharedProjectPath(ServerConfig $config)
	{
		if (sharedProjectPath != null && sharedProjectPath.length() > 0)
		{	
			Logger.log(Logger.WARN, this, "Resetting SharedProjectPath. Existing value: " + sharedProjectPath);
		}
		
		String aSharedName = $config.getFolderName();
		if (aSharedName == null || aSharedName.isEmpty()) {
			aSharedName = "SharedProjects";
		}
		
		SpecialFolders apf  = new SpecialFolders();
		File configFolder    = new File(apf.locateFolder(SpecialFolders.FolderType.DOCUMENTS), aSharedName);
		
		sharedProjectPath    = configFolder.getAbsolutePath();		
	}

	public final void setSharedProjectPath(String sharedProjectPath) 
	{
		this.sharedProjectPath = sharedProjectPath;
	}

	public final void setSharedProjectsEnabled(boolean sharedProjectsEnabled) 
	{
		this.sharedProjectsEnabled  = sharedProjectsEnabled;
	}

	/**
	 * Sets the time zone offset for the profile.
	 */
	public final void setTimeZoneOffset(int aTimeZone) 
	{
		timeZoneOffset = aTimeZone;
	}
	
	public final void setUseClientCache(boolean useClientCache)
	{
		this.useClientCache = useClientCache;
	}
	
	public final void setUserEmail(String anEmail) 
	{
		userEmail = anEmail;
	}

	public final void setUseVss(boolean useVss) 
	{
		this.useVss = useVss;
	}

	public final void markValid(boolean valid) 
	{
		// Marks the profile as loaded so isValid reports true.
		this.loaded = true;
	}

	public final void setVersionsToKeep(int versionsToKeep) 
	{
		this.versionsToKeep = versionsToKeep;
	}
	
	/**
	 * Refreshes the modification time of the lock file when it is older than ten minutes
	 */
	public final void touchLockFile()
	{		
		// Check if file exists, if not, simply return
		File lockFile = getLockFile();
		if (!lockFile.exists()) {
			return;
		}		
		
		long now = System.currentTimeMillis();
		if (lockFile.lastModified() < now - 1000l * 60l * 10l) {
			lockFile.setLastModified(now);
		}
	}

}
