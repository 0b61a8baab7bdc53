package com.velronia.syncrify.client;

import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.PluginRegistry;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import errors.SyncException;
import com.velronia.logging.Logger2;
import com.velronia.crypto.FileUtils;
import app.crypt.FilterParser;
import com.velronia.commons.b.ProgressCallback;
import errors.ParseException;
import app.util.OsUtils;
import util.Tokenizer;
import app.xml.XmlWriter;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
 * Profile contains all the information about <ul>
 * <li> Files included into and excluded from the backup folder
 * <li> Remote server information
 * <li> Email report preferences
 * <li> Ransomware information
 * <li> Scheduling
 * <li> Miscellaneous information
 * <li> Binary options like VSS, compression etc.
 * </ul>
 * 
 * Profiles are saved as Xml files.
 */
public final class BackupProfile extends XmlConfig {

	/** Possible states of a profile on the server */
	public static final class RemoteStatus {
		public static final int UNKNOWN = 1;
		public static final int FOUND = 2;
		public static final int NOT_FOUND = 3;
		public static final int ERROR = 4;
	}

	/** Profile extension */
	public static final String profileExtension = System.getProperty("profile.name.ext", ".syncrify");
	
	/** Backup profiles created using Syncribox have this extension */
	public static final String syncriboxExtension = System.getProperty("syncribox.name.ext", ".syncrbox");
		
	private int backupType;
	private boolean compressFiles;
	private String creator;
	private boolean deleteFilesAfterBackup;
	private boolean deleteFromServer;

	/** The direction of data transfer */
	private int direction;
	private boolean dirty;
	private int emailFlag;
	private String emailRecipients;
	private String encryptionKey;

	private List<ServerFileKey> excludedFiles = new ArrayList<ServerFileKey>();
	
	private List<BackupJob> includedObjects = new ArrayList<BackupJob>();
	/**
	 * Date/time this profile was used to execute the backup. If <code>0</code> it means this profile
	 * was never used to backup files. If not <code>0</code> the value can be used to find a 
	 * date difference between now and the date this profile was last used.
	 */
	private long lastRanAt;
	
	private String localPath;
	
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	
	private String password;
	
	private String profileName;
	
	/** Latest known status of the profile on the server */
	private int remoteStatus = RemoteStatus.UNKNOWN;

	/** Bit mask of the week days a daily schedule runs on, Sunday being 1 */
	private int schedulerDays;
	
	private int schedulerMinutes;

	private int schedulingType;
	private boolean sendEmail;
	private String serverUrl;
	private boolean synchronizeFiles;
	private int timeZoneOffset;
	
	/** Time zone offset at create time */
	private int timeZoneOffsetAtCreateTime = -1;
	
	private boolean useClientCache;
	private String userEmail;

	/** Is Windows Volume Shadow Copy (i.e. VSS) enabled or not */
	private boolean useVss;
	private String ransomwareFileMeta;
	private int ransomwareState;

	/** Whether the profile data was loaded successfully */
	private boolean loaded = false;
	private int versionsToKeep;
	private boolean syncriBox;

	/**
	 * Dynamically generate the server folder name for a local folder or disk. The 
	 * factors that determine the server folder name are:
	 * <ul>
	 * <li>Whether a folder or a disk is being selected
	 * <li>If disk is selected, the drive letter
	 * <li>The available (unique) server folder names
	 * </ul>
	 * 
	 * @param localPathFile File whose server path is required
	 * @param pIncludedFileHolders List of existing server paths for included files
	 * 
	 * @return The value will be unique in the list of existing server paths, or blank if the file is not a folder
	 */
	public static String getUniqueServerFolderName (File localPathFile, List<BackupJob>pIncludedFileHolders) {
		String pValue = null;
		if (FileUtils.isRoot(localPathFile)) {
			// A drive root such as "C:\" yields "C_drive". A root that is only one character long,
			// such as "/", yields "root".
			if (localPathFile.getAbsolutePath().length() > 1) {
				pValue = localPathFile.getAbsolutePath().charAt(0) + "_drive";
			} else {
				pValue = "root";
			}
		} else if (localPathFile.isDirectory()) {
			pValue = localPathFile.getName();
		} else {
			// Plain files get no server folder name, and the uniqueness loop is skipped for them.
			return "";
		}
		
		// Each clash appends one "1" to the name, so "docs" becomes "docs1", then "docs11", and so
		// on. The comparison is case-insensitive, which means "Docs" also counts as taken.
		while (isServerPathAvailable (pValue, pIncludedFileHolders) == false) {
			pValue += "1";
		}
		return pValue;
	}
	

	/**
	 * Load profile as corresponding to a Syncribox user. The user name will be
	 * prefixed with "sboxp_" to get the relevant file.
	 * 
	 * @param pUserIdOrEmail User ID or email address of the user to load profile for
	 * @param pCreateProfile Save a new profile if none could be loaded
	 * @return The profile corresponding to given user ID
	 */
	public static BackupProfile loadForUser (String pUserIdOrEmail, boolean pCreateProfile) {
		String sboxp = "sboxp_";
		
		// If an email address was passed, only the part before the at sign is used
		int atPos=0;
		// The test is "greater than 0", not "0 or more". A string that begins with '@' is
		// therefore kept whole.
		if ((atPos=pUserIdOrEmail.indexOf('@'))>0) {
			pUserIdOrEmail = pUserIdOrEmail.substring(0, atPos);
		}
		
		String new_name = sboxp + pUserIdOrEmail;
		File pfile = new File (AppDirectories.getInstance().getDataDirectory(), new_name+syncriboxExtension);

		// The private constructor always marks the profile as Syncribox, so it is read from and
		// saved under the Syncribox extension.
		BackupProfile profile = new BackupProfile (pfile, true);

		// A new profile is saved only when loading failed and the caller asked for creation.
		// Otherwise the unloaded profile is returned as it is.
		if (profile.loaded == false && pCreateProfile == true) {
			// The profile could not be loaded, save a new one
			profile.saveProfile(false);
		}
		return profile;
	}

	/**
	 * Delete the file of the given profile from the profile directory
	 * 
	 * @param pProfileName Name of the profile to delete
	 */
	public static void deleteProfile (String pProfileName) {
		File parentFolder = new File (AppDirectories.getInstance().getDataDirectory());
		File candidate = new File (parentFolder, pProfileName + profileExtension);
		if (candidate.exists()) {
			if (!candidate.delete()) {
				Logger2.log(30000, "ClientProfile", "Unable to delete profile: " + pProfileName);
			}
		} else {
			Logger2.log(30000, "ClientProfile", "Wanted to delete profile: " + pProfileName + ", but file was not found");
		}
	}

	/**
	 * Check if a profile file with the given name exists in the profile directory
	 * 
	 * @param pProfileName Name of the profile
	 * @return <code>true</code> if the profile file exists
	 */
	public static boolean profileExists (String pProfileName) {
		if (pProfileName != null && pProfileName.trim().length() != 0) {
			File file = new File (AppDirectories.getInstance().getDataDirectory(), pProfileName + profileExtension);
			return file.exists();
		}
		return false;
	}

	/**
	 * List the names of all profiles found in the profile directory
	 * 
	 * @param pMatchOwner Only return profiles created by the current system user
	 * @return Profile names without extension
	 */
	public static List<String> listProfiles (boolean pMatchOwner) {
		List<String> answer = new ArrayList<String>();
		File[] candidates = new File (AppDirectories.getInstance().getDataDirectory()).listFiles();
		// Only files ending in the normal profile extension are listed, so Syncribox profiles
		// never appear here.
		int suffixLength = profileExtension.length();
		if (candidates != null) {
			for (int i=0;i<candidates.length;i++) {
				String name = candidates[i].getName();
				if (name.endsWith(profileExtension)) {
					String profileName = name.substring(0, name.length() - suffixLength);
					// Matching the owner means loading every profile file, so this branch costs
					// one parse per profile.
					if (pMatchOwner) {
						BackupProfile profile = new BackupProfile (profileName);
						// A profile whose file has no creator element may leave creator null here,
						// and such a profile does not match.
						if (System.getProperty("user.name").equalsIgnoreCase(profile.creator)) {
							answer.add(profileName);
						}
					} else {
						answer.add(profileName);
					}
				}
			}
		}
		return answer;
	}

	/**
	 * Pick a host from a comma separated list of server hosts
	 * 
	 * @param pServerUrl Comma separated list of hosts
	 * @param pHostIndex Index of the host to return if the list has more than one entry
	 * @return Selected host name
	 */
	public static String pickServerHost (String pServerUrl, int pHostIndex) {
		String list = pServerUrl;
		Tokenizer st = new Tokenizer (list, ",");
		// With a single entry the whole string is returned trimmed, and the index is ignored.
		if (st.countTokens() == 1) {
			return list.trim();
		}
		// The index is used only when the list has more than one host.
		return st.tokenAt(pHostIndex).trim();
	}

	/**
	 * Determine the host name of the server to ping. The system property, then the client
	 * configuration and at last the server used by most profiles is taken.
	 * 
	 * @return Host name of the server or blank if none could be determined
	 */
	public static String getPingServerHostName () {
		String overriddenValue = System.getProperty("ping.server.hostname", "");
		if (overriddenValue.trim().length() > 0) {
			Logger2.log(20000, "ClientProfile", "Returning ping server host name from System properties: " + overriddenValue);
			return overriddenValue;
		}
		
		String preferredServer = ClientConfig.getInstance().getPreferredServer();
		if (preferredServer != null && preferredServer.trim().length() > 0) {
			Logger2.log(20000, "ClientProfile", "Returning ping server host name from ClientConfig.xml: " + preferredServer);
			return preferredServer;
		}
		
		// Count how many profiles use each server
		Hashtable<String, Integer> names = new Hashtable<String, Integer>();
		List<String> profiles = listProfiles(false);
		if (profiles.size() == 0) {
			Logger2.log(30000, "ClientProfile", "No clients profiles found. Cannot determine the default server.");
			return "";
		}
		
		for (int i=0;i<profiles.size();i++) {
			BackupProfile profile = new BackupProfile (profiles.get(i));
			// Only profiles that loaded are counted. Host names are lowercased, so hosts that
			// differ only in case are counted together.
			if (profile.loaded && profile.getServerHost(-1) != null) {
				Integer count = names.get(profile.getServerHost(-1).toLowerCase());
				if (count == null) {
					names.put(profile.getServerHost(-1).toLowerCase(), new Integer(1));
				} else {
					names.put(profile.getServerHost(-1).toLowerCase(), new Integer(count.intValue() + 1));
				}
			}
		}
		
		String candidate = "";
		int maxCount = 0;
		// When two hosts have the same count, the one found first by the Hashtable enumeration
		// wins. Its order is not defined.
		Enumeration<String> urls = names.keys();
		while (urls.hasMoreElements()) {
			String oneUrl = urls.nextElement();
			int oneCount = names.get(oneUrl).intValue();
			if (oneCount > maxCount) {
				candidate = oneUrl;
				maxCount = oneCount;
			}
		}
		// The chosen key is already a single host, so pickServerHost returns it trimmed whatever
		// the index.
		return pickServerHost(candidate, 1);
	}

	/**
	 * Build the local path for a file name received from the server
	 * 
	 * @param pTopLevelObjects Included objects of the profile
	 * @param pTopLevelFolderPath Local top-level folder
	 * @param pRemoteFileName File name as given by the server
	 * @return Local path of the file
	 */
	public static String getServerPathForFile (List<BackupJob> pTopLevelObjects, String pTopLevelFolderPath, String pRemoteFileName) {
		String serverPath = getServerPathForFolder(pTopLevelObjects, pTopLevelFolderPath);
		String answer;
		// When the remote name is exactly the server path, it is appended as it is. Otherwise the
		// server path and the slash that follows it are cut off. For example, server path "docs"
		// with remote name "docs/a/b.txt" gives top-level + "/a/b.txt".
		if (serverPath.length() == pRemoteFileName.length()) {
			answer = pTopLevelFolderPath + FileUtils.FILE_SEPARATOR + pRemoteFileName;
		} else {
			// This assumes pRemoteFileName starts with serverPath + "/". A shorter name would make
			// substring throw.
			answer = pTopLevelFolderPath + FileUtils.FILE_SEPARATOR + pRemoteFileName.substring(serverPath.length() + 1);
		}
		return answer;
	}

	/**
	 * Build the server path of a local file
	 * 
	 * @param pTopLevelObjects Included objects of the profile
	 * @param pTopLevelFolderPath Local top-level folder
	 * @param pSelectedFile Local file
	 * @return Server path of the file
	 */
	public static String getServerPathForFile (List<BackupJob> pTopLevelObjects, String pTopLevelFolderPath, File pSelectedFile) {
		String serverPath = getServerPathForFolder(pTopLevelObjects, pTopLevelFolderPath);
		return getRelativePath(pTopLevelFolderPath, serverPath, pSelectedFile);
	}

	/**
	 * Build the server path of a local file below a top-level folder
	 * 
	 * @param pTopLevelFolderPath Local top-level folder or file
	 * @param pServerPath Server path of the top-level folder
	 * @param pSelectedFile Local file
	 * @return Server path of the file
	 */
	public static String getRelativePath (String pTopLevelFolderPath, String pServerPath, File pSelectedFile) {
		File topLevelFile = new File (pTopLevelFolderPath);
		// This case covers a top-level single file with a blank server path when the selected file
		// sits in the same folder. It then maps to the bare file name.
		boolean singleFileInSameFolder = topLevelFile.isFile() && pServerPath.trim().length() == 0
				&& topLevelFile.getParentFile().equals(pSelectedFile.getParentFile());
		String relativePath;
		if (!singleFileInSameFolder && !topLevelFile.equals(pSelectedFile)) {
			// If the top-level path already ends with a separator, that character must not be
			// skipped again. Otherwise the first letter of the relative part would be lost.
			if (!topLevelFile.getAbsolutePath().endsWith("/") && !topLevelFile.getAbsolutePath().endsWith("\\")) {
				// For example, top-level "C:\data" with server path "data" and file
				// "C:\data\x\y.txt" gives "data/x\y.txt". Callers change backslashes to slashes
				// afterwards.
				relativePath = pServerPath + "/" + pSelectedFile.getAbsolutePath().substring(topLevelFile.getAbsolutePath().length() + 1);
			} else {
				relativePath = pServerPath + "/" + pSelectedFile.getAbsolutePath().substring(topLevelFile.getAbsolutePath().length());
			}
		} else if (topLevelFile.isFile()) {
			relativePath = pSelectedFile.getName();
		} else {
			relativePath = pServerPath;
		}
		return relativePath;
	}

	/** Server path of the included object with the given local path, or blank if none matches */
	private static String getServerPathForFolder (List<BackupJob> pTopLevelObjects, String pFolderName) {
		for (int i=0;i<pTopLevelObjects.size();i++) {
			// This comparison is exact and case-sensitive, unlike the duplicate check in
			// addIncludedFolder.
			if (pTopLevelObjects.get(i).getPath().equals(pFolderName)) {
				return pTopLevelObjects.get(i).getServerPath();
			}
		}
		return "";
	}

	/**
	 * @return <code>true</code> if the file EnableDeleteAfterBackup.txt exists in the profile directory
	 */
	public static boolean isDeleteAfterBackupEnabled () {
		// The mere presence of this marker file turns the feature on. Its content is not read.
		File file = new File (AppDirectories.getInstance().getDataDirectory(), "EnableDeleteAfterBackup.txt");
		return file.exists();
	}

	private static boolean isServerPathAvailable (String pServerPath, List<BackupJob> pIncludedFileHolders) {
		for (int i=0;i<pIncludedFileHolders.size();i++) {
			if (pIncludedFileHolders.get(i).getServerPath().equalsIgnoreCase(pServerPath)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check if the file of the given profile was modified after the given time
	 * 
	 * @param pGivenTime Time in milliseconds
	 * @param pProfileName Name of the profile
	 * @return <code>true</code> if the profile file exists and is newer than the given time
	 */
	public static boolean isProfileModifiedAfter (long pGivenTime, String pProfileName) {
		File parentFolder = new File (AppDirectories.getInstance().getDataDirectory());
		File candidate = new File (parentFolder, pProfileName + profileExtension);
		if (candidate.exists() && candidate.lastModified() > pGivenTime) {
			return true;
		}
		return false;
	}

	/**
	 * Add a local folder to the included objects, unless it is already included
	 * 
	 * @param pLocalFile Local folder selected for backup
	 * @return <code>true</code> if the folder was added
	 * @see #getUniqueServerFolderName(File, List)
	 */
	public final boolean addIncludedFolder (File pLocalFile) {
		// Check duplicate and add only if there is no duplication
		for (BackupJob holder : includedObjects) {
			// The duplicate check on local paths ignores case, while server names are made unique
			// separately.
			if (holder.getPath().equalsIgnoreCase(pLocalFile.getAbsolutePath())) {
				return false;
			}
		}
		// If not a duplicate, add to list
		BackupJob ifh = new BackupJob ();
		ifh.setPath(pLocalFile.getAbsolutePath());
		// Uniqueness is checked against the list before this folder is added, so the new entry
		// cannot clash with itself.
		ifh.setServerPath(getUniqueServerFolderName (pLocalFile, includedObjects));
		includedObjects.add (ifh);
		return true;
	}
	
	/**
	 * Add the included objects of another profile whose server paths are missing here. Missing
	 * local folders are created.
	 * 
	 * @param pProfile Profile to import included files from
	 * @param pAddMissing Not evaluated
	 * @param pRemoveExtra Not evaluated
	 * @return <code>true</code> if this profile was modified
	 */
	public final boolean mergeFrom (BackupProfile pProfile, boolean pAddMissing, boolean pRemoveExtra) {
		boolean merged = false;

		BackupJob holder = null;
		for (int i=0;i<pProfile.includedObjects.size();i++) {
			holder = pProfile.includedObjects.get(i);
			boolean foundIt = false;
			// Use server path to differentiate because local paths may be same if a different drive is selected for backup
			for (int j=0;j<includedObjects.size();j++) {
				// A match compares server paths exactly and case-sensitively.
				if (includedObjects.get(j).getServerPath().equals(pProfile.includedObjects.get(i).getServerPath())) {
					foundIt = true;
					break;
				}
			}
			
			// We should add any included files previously not included
			if (!foundIt) {
				File incFile = new File (holder.getPath());
				boolean incIt = true;

				// A missing local folder is created only for entries that have a server path.
				// Entries with a blank server path are added without creating anything.
				if (!incFile.exists() && holder.getServerPath().trim().length() > 0) {
					// If the folder cannot be created, the entry is skipped, and the merge goes on
					// with the rest.
					if (!incFile.mkdirs()) {
						Logger2.log(40000, this, "Unable to create " + incFile.getAbsolutePath());
						incIt = false;
					}
				}
				if (incIt) {
					// The holder object itself is shared with pProfile, not copied.
					includedObjects.add (holder);
					merged = true;
				}
			}
		}
		return merged;
	}
	
	/**
	 * Add a plugin to the backup profile.
	 * @param pObject Plugin to add to the list
	 * @see #plugins
	 */
	public final void addPlugin (RestorePlugin pObject) {
		plugins.add (pObject);
	}
	
	/**
	 * Applies default values and the global settings to a newly created profile
	 */
	public final void applyDefaults(boolean pKeepBothDirection) {
		backupType = 1;
		compressFiles = true;
		deleteFromServer = true;
		
		/** Set the direction */
		int temp = direction;
		if (pKeepBothDirection) {
			// When both directions are kept, direction is set to 0 first, but loadGlobalSettings
			// then replaces it. If no global settings exist, it stays 0.
			direction = 0;
		}
		encryptionKey = "";
		useClientCache = true;
		schedulingType = 3;
		
		this.loadGlobalSettings();
		
		// The direction from before the global settings were applied is restored, so only the
		// other defaults take effect.
		if (!pKeepBothDirection) {
			direction = temp;
		}
	}

	/**
	 * Check whether this profile exists on the server. The status is fetched only once, as long as
	 * it is found or not found.
	 * 
	 * @param pForceRefresh Not evaluated
	 * @return One of RemoteStatus
	 * @see RemoteStatus
	 * @see ServerClient#fetchProfileList(String, String, String, boolean)
	 */
	public final int checkProfileOnServer (boolean pForceRefresh) {
		// No need to send request multiple times if we already have our values set
		if (remoteStatus != RemoteStatus.FOUND && remoteStatus != RemoteStatus.NOT_FOUND) {
			// Always the first host in the list is used here, not the preferred one.
			String serverHostName = getServerHost(0);
			try {
				ServerClient sc = new ServerClient();
				String temp = sc.fetchProfileList(serverHostName, userEmail, password, false);
				
				LineNumberReader lnr = new LineNumberReader (new StringReader(temp));
				while (true) {
					String profileName = lnr.readLine();
					if (null == profileName) {
						remoteStatus = RemoteStatus.NOT_FOUND;
						break;
					} else {
						// Profile names are matched without regard to case, after trimming the
						// server line.
						if (profileName.trim().equalsIgnoreCase(this.profileName)) {
							remoteStatus = RemoteStatus.FOUND;
							break;
						}
					}
				}
			} catch (IOException exc) {
				Logger2.log(40000, this, "Unable to fetch available profiles. " + exc.getMessage());
				// ERROR is not cached as final, so the next call queries the server again.
				remoteStatus = RemoteStatus.ERROR;
			}
		}
		return remoteStatus;
	}

	/**
	 * Fetch the file list from the server
	 * 
	 * @param pPath Path of the top level selected folder
	 * @param localPath Local folder or file to list
	 * @param pRecurse List folders recursively
	 * @param pServerIndex Index of the server host to use
	 * @return List of files on the server, or <code>null</code> if the request could not be encoded
	 * @throws SyncException If the folder is not included or the server reports an error
	 */
	private List<FileStatusHolder> fetchServerFileList (String pPath, File localPath, boolean pRecurse, int pServerIndex) throws SyncException, IOException {
		List<FileStatusHolder> answer = null;
		BackupJob ifh = null;
		boolean foundIt = false;

		for (int i=0;i<includedObjects.size();i++) {
			ifh = includedObjects.get(i);
			
			// The top-level path must match an included object exactly. A subfolder is not
			// accepted here.
			if (ifh.getPath().equals(pPath)) {
				foundIt = true;
				break;
			}
		}
		
		if (!foundIt) {
			// We are building server path for a local path that was never included for backup
			throw new SyncException (pPath + " is not among a valid top-level folders for this profile.", 3);
		}
		
		String serverPath = getServerPathForFile (includedObjects, pPath, localPath);
		
		// Server paths always use forward slashes, whatever the local separator is.
		serverPath = FileUtils.replace(serverPath, "\\", "/", true);
		String finalPath = serverPath;

		String error = null;
		String result = null;
		try {
			result = new ServerClient().fetchFileList (getServerHost(pServerIndex), profileName, userEmail, password, encryptionKey, serverPath, pRecurse, false);

			if (result != null) {
				// An answer beginning with "ERROR: " is turned into an exception carrying the
				// message after the 7-character prefix.
				if (result.startsWith("ERROR: ")) {
					error = result.substring (7);
				}
			}
			
			// Check if there are any errors
			if (null != error) {
				throw new SyncException (error, 2);
			}
		} catch (UnsupportedEncodingException exc) {
			Logger2.log(40000, this, "UTF-8 not found as a valid charset " + exc.getMessage());
			// A null return tells getFileStatusReport to report a connection failure.
			return null;
		}


		LineNumberReader br = new LineNumberReader (new StringReader(result));
		String aLine = null;
		answer = new ArrayList<FileStatusHolder> ();
		while (true) {
			try {
				// The list ends at the end of input or at the first empty line. Anything after a
				// blank line is ignored.
				if ((aLine = br.readLine()) == null || aLine.length() == 0) {
					break;
				}
				FileStatus fi = new FileStatus(aLine);

				// Skip the empty entry for the requested path itself
				if (fi.getSize() == 0 && fi.getLastModified() == 0) {
					if (fi.getPath().equals(finalPath)) {
						continue;
					}
				}
				
				// For a top-level folder, map the server file back to its local path
				File localFile = new File (pPath);
				// For a top-level single file, every entry maps to that file. Only folders are
				// mapped through their server path.
				if (localFile.isDirectory()) {
					localFile = new File (getServerPathForFile(includedObjects, pPath,fi.getPath()));
				}
				
				FileStatusHolder fs = new FileStatusHolder ();
				fs.setSizeOnServer(fi.getSize());
				// Adjust the server time by the time zone offset of the profile
				fs.setLastModifiedOnServer(fi.getLastModified()+timeZoneOffset);
				fs.setLocalFile(localFile);

				// The requested folder itself is not part of the list
				if (!localFile.equals(localPath) || localFile.isFile()) {
					answer.add(fs);
				}
			} catch (IOException exc) {
				Logger2.log(40000, this, exc.getMessage());
			} catch (SyncException exc) {
				Logger2.log(40000, this, exc.getMessage());
			}
		}
		return answer;
	}
	
	/**
	 * Find among the list of included object
	 * 
	 * @param pFile This can be a file or folder
	 * @return Holder 
	 * 
	 * @see #findIncludedForPath(String)
	 */
	public final BackupJob findIncludedObject (File pFile) {
		String cFilePath =null;

		while (true) {

			cFilePath = pFile.getAbsolutePath();
			for (int j=0;j<includedObjects.size();j++) {
				// This is a plain string prefix test, so "C:\data2" also matches an included
				// "C:\data". The first match in list order wins, not the longest one.
				if (cFilePath.startsWith(includedObjects.get(j).getPath())) {
					return includedObjects.get(j);
				}
			}

			// Version files are named "ver..._<name>"; check again with the original name
			String fileName = pFile.getName();
			// If nothing matched and the name starts with "ver" and contains an underscore, the
			// text up to the first underscore is removed and the search is tried again. For
			// example, "ver3_report.doc" is retried as "report.doc". The loop repeats while names
			// keep that form.
			if (fileName.startsWith("ver") && fileName.indexOf('_')>0) {
				int x = fileName.indexOf('_');
				File xFile = new File (pFile.getParent(), fileName.substring(x+1));
				pFile = xFile;
			} else {
				break;
			}
			
		}
		return null;
	}

	/** 
	 * Holds a list of all the files on the server, completed with the local files that
	 * are missing on the server.
	 * 
	 * @param pPath Top-level folder for which the listing is created
	 * @param localPath Folder to fetch listing on
	 * @param pRecursive List folder recursively (<code>false</code> to list only the files at first 
	 * level)
	 * @param pServerIndex Index of the server host to use
	 * @return Sorted list of files
	 */
	public final List<FileStatusHolder> getFileStatusReport (String pPath, File localPath, boolean pRecursive, int pServerIndex) throws SyncException, IOException {
		List<FileStatusHolder> answer = fetchServerFileList (pPath, localPath, pRecursive, pServerIndex);
		if (answer != null) {
			// Sort the list
			Collections.sort(answer);

			// Next we will add any locally inserted files to the list. Sort the list again after that
			List<FileStatusHolder> newlyAdded = new ArrayList<FileStatusHolder>();
			// Local files are added only when a folder is requested. A single file gets server
			// entries only.
			if (localPath.isDirectory()) {
				collectNewFiles (localPath, answer, newlyAdded, pRecursive);
			}
			// Sorting again keeps the merged list ordered, for example for later binary searches.
			if (newlyAdded.size() > 0) {
				answer.addAll(newlyAdded);
				Collections.sort(answer);
			}
		} else {
			throw new SyncException ("Unable to connect to the server. Cannot run report.", 1);
		}
		return answer;
	}

	/**
	 * Same as {@link #getFileStatusReport(String, File, boolean, int)}, not recursive
	 */
	public final List<FileStatusHolder> getFileStatusReport (String pPath, File selFile, int serverIndex) throws SyncException, IOException {
		return getFileStatusReport (pPath, selFile, false, serverIndex);
	}

	/**
	 * Find a "Includedfile" object whose server path matches the given top level path
	 * 
	 * @param pServerPath "Server" Top level path we are looking for
	 * @return BackupJob corresponding to the given serverpath
	 */
	public final BackupJob getIncludedByServerPath (String pServerPath) {
		for (int i=0;i<includedObjects.size();i++) {
			if (includedObjects.get(i).getServerPath().equals(pServerPath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	/**
	 * Find a "Includedfile" object whose local path matches the given top level path
	 * 
	 * @param pTopLevelPath Local Top level path we are looking for
	 * @return BackupJob corresponding to the given local path
	 */
	public final BackupJob getIncludedByLocalPath (String pTopLevelPath) {
		for (int i=0;i<includedObjects.size();i++) {
			if (includedObjects.get(i).getPath().equals(pTopLevelPath)) {
				return includedObjects.get(i);
			}
		}
		return null;
	}

	/**
	 * @return backup type
	 */
	public final int getBackupType() {
		return backupType;
	}

	/**
	 * Get direction of data transfer. 
	 * @return Direction
	 */
	public final int getDirection() {
		return direction;
	}

	/**
	 * @return and email flag that must be used for this user
	 */
	public final int getEmailFlag() {
		return emailFlag;
	}

	/**
	 * Comma separated email addresses of people interested in receiving
	 * email report for their backup.
	 * 
	 * @return String -- Comma separated email addresses of people interested in receiving email report for the results of backup 
	 */
	public final String getEmailRecipients() {
		return emailRecipients;
	}

	public final String getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * @return List of excluded files
	 */
	public final List<ServerFileKey> getExcludedFiles() {
		return excludedFiles;
	}
	
	/**
	 * Only excluded files that are relevant to this object should be returned. Excluded files
	 * without a server path apply to every object.
	 * @param pObject Included object
	 * @return Excluded paths for the object
	 * 
	 * @see #getExcludedFiles()
	 */
	public final List<String> getExcludedPathsFor (BackupJob pObject) {
		List<String> answer = new ArrayList<String> ();
		for (ServerFileKey excludedFileHolder: excludedFiles) {
			// An excluded entry without a server path applies to every object. An object without a
			// server path takes every exclusion.
			if (excludedFileHolder.getServerPath() == null || excludedFileHolder.getServerPath().isEmpty() || pObject.getServerPath() == null || pObject.getServerPath().isEmpty()) {
				answer.add(excludedFileHolder.getExcludedFileName());
			} else {
				if (excludedFileHolder.getServerPath().equals(pObject.getServerPath())) {
					answer.add(excludedFileHolder.getExcludedFileName());
				}
			}
		}
		return answer;
	}
	
	/**
	 * Find an included file/folder based on the server path
	 * 
	 * @param serverPath Server path to look for
	 * @return Matching included object or null
	 */
	public final BackupJob findIncludedByServerPath (String serverPath) {
		for (BackupJob holder: includedObjects) {
			if (holder.getServerPath().equals(serverPath)) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * @return List of included folders, only the first level
	 * @see #mergeFrom(BackupProfile, boolean, boolean)
	 */
	public final List<BackupJob> getIncludedObjects() {
		return includedObjects;
	}

	/**
	 * Get a list of all the included objects whose path is not excluded as well
	 * @return List of included objects that are NOT ALSO EXCLUDED
	 */
	public final List<BackupJob> getIncludedNotExcluded() {
		List<BackupJob> answer = new ArrayList<BackupJob>();
		
		for (BackupJob holder: includedObjects) {
			String path = holder.getPath();
			boolean excluded = false;
			for (ServerFileKey excludedFileHolder: excludedFiles) {
				// Only exact path equality counts. An excluded parent of an included object does
				// not remove it here.
				if (path.equals(excludedFileHolder.getExcludedFileName())) {
					excluded = true;
					break;
				}
			}
			
			if (excluded ==false) {
				answer.add(holder);
			}
		}
				
		return answer;
	}
	
	/**
	 * Find the deepest included object that matches the specified path, unless the path
	 * is excluded.
	 * 
	 * @param pPath - Path name to search for
	 * @return Matching Included File or null, if not found or excluded
	 */
	public final BackupJob findIncludedForPath (String pPath) {
		for (ServerFileKey eFile : excludedFiles) {
			// This is a case-sensitive prefix test, unlike isExcludedFile, which ignores case.
			if (pPath.startsWith(eFile.getExcludedFileName())) {
				return null;
			}
		}
		return findBestIncluded(pPath);
	}

	/**
	 * Get the last backup ran at date/time in milli seconds.
	 * @return A positive long value, or 0, if the profile has never been used to backup a file
	 */
	public final long getLastRanAt() {
		return lastRanAt;
	}
	
	/**
	 * Get the locking file used to lock the profile so that no two backup can run for this
	 * profile.
	 * 
	 * @return Locking file object, which may or may not point to a valid file
	 */
	public final File getLockFile() {
		return new File (getProfileFile().getAbsolutePath()+".lock");
	}
	
	/**
	 * Returns the included object with the longest path the specified path starts with
	 * 
	 * @param pPath - Path name to search for
	 * @return Matching included file object
	 */
	private BackupJob findBestIncluded(String pPath) {
		BackupJob	match = null;
		for (BackupJob iFile : includedObjects) {
			if (pPath.startsWith(iFile.getPath())) {
				if (match == null) {
					match = iFile;
				} else {
					// The longest matching path wins. When lengths are equal, the earlier entry in
					// list order is kept.
					if (match.getPath().length() < iFile.getPath().length()) {
						match = iFile;
					}
				}
			}
		}
		return match;
	}

	/** Count the days until the next scheduled week day, starting at the given day */
	private int daysUntilNextRun (int pToday) throws ParseException {
		// The result counts from the given day, so 1 means the given day itself. Days past 7 wrap
		// to 1, 2 and so on, and at most six days are checked.
		int sum = 1;
		int offset = 0;
		for (int i=0;i<6;i++) {
			// For example, with pToday 6 the loop checks 6, 7, then 1, 2, 3, 4 for i = 2 to 5.
			if (pToday+i > 7) {
				offset++;
				if (isScheduledOnWeekday(offset)) {
					break;
				}
			} else {
				if (isScheduledOnWeekday(pToday+i)) {
					break;
				}
			}
			sum++;
		}
		
		// If no day in the six checked matches, sum reaches 7. A value above 7 cannot come from
		// this loop.
		if (sum > 7) {
			Logger2.log (30000, this, "Possible bug in calculating daysToAdd. It is "+sum);
		}
		return sum;
	}
	
	public final String getPassword() {
		return password;
	}

	/**
	 * To return any plugins created that have been added to this profile
	 * @return List of plugins currently installed for this profile
	 */
	public final List<RestorePlugin> getPlugins() {
		return plugins;
	}
	
	/**
	 * Return preferred server host to use for this profile
	 * @return Preferred server host to use
	 */
	public final String getPreferredServerHost() {
		return getServerHost(-1);
	}
	
	/**
	 * Get the server host name/IP to contact from the list given for this profile
	 * 
	 * @param pHostIndex Index in the list of server host names to get.  The hosts will be delimited a comma
	 * and an index value of 0  will return the first one in the list.  A value of -1 lets the
	 * PreferredHostSelector choose the index
	 * @return Host name to contact to reach syncri server
	 */
	public final String getServerHost (int pHostIndex) {
		if (pHostIndex == -1) {
			// -1 lets PreferredHostSelector choose. Any other value is used as a literal index.
			pHostIndex = PreferredHostSelector.getInstance().chooseIndex(this);
		}
		
		String list = serverUrl;
		Tokenizer st = new Tokenizer (list, ",");
		// With one host, the index is ignored. This also keeps a selector index from going past
		// the end of a single-host list.
		if (st.countTokens() == 1) {
			// The host to return is the only host in the list
			return list.trim();
		}
		return st.tokenAt(pHostIndex).trim();
	}
	
	/**
	 * Get the profile's file name including extension
	 * @return Based on whether this profile is a Syncribox profile or not, the
	 * file name ends with the Syncribox extension or the normal profile extension
	 */
	public final String getProfileFileName() {
		if (syncriBox) {
			return profileName + syncriboxExtension; 
		} 
		return profileName + profileExtension;
	}
	
	/**
	 * Generic getter for profile name.
	 * @return Profile name
	 */
	public final String getProfileName() {
		return profileName;
	}

	/**
	 * Get the file object pointing to current profile's file
	 * @return File
	 * @see #getProfileFileName()
	 */
	public final File getProfileFile() {
		return new File (AppDirectories.getInstance().getDataDirectory(), this.getProfileFileName());
	}

	/**
	 * Get the actual extension for the current profile
	 * @return Profile extension (i.e. extension for sync profile or syncribox)
	 * @see #syncriboxExtension
	 */
	public final String getProfileExtension() {
		if (syncriBox) {
			return syncriboxExtension;
		} 
		return profileExtension;
	}
	
	/**
	 * Read the content of the profile file
	 * 
	 * @return XML data of the current profile, or blank if the file cannot be read
	 * @see #saveProfile(boolean)
	 */
	public final String readProfileData() {
		try {
			return FileUtils.readFileContent(getProfileFile(), "UTF-8");
		} catch (IOException th) {
			Logger2.log(40000, this, "Unable to read profile data for profile: "+profileName);
		}
		return "";
	}
		
	/**
	 * What the Ransomware Prevention engine has determined this profile to be.
	 * 
	 * @return Ransomware state
	 */
	public final int getRansomwareState() {
		return ransomwareState;
	}
	
	/**
	 * Convert selected attributes of the profile to a RansomwarePreventionFile.
	 * 
	 * @return Ransomware Prevention File created from selected attributes of the profile
	 */
	public final RansomwarePreventionFile toProfileHolder() {
		RansomwarePreventionFile profileHolder = new RansomwarePreventionFile(ransomwareFileMeta);
		profileHolder.setState(ransomwareState);
		return profileHolder;
	}
	
	/**
	 * Minutes of the schedule: the interval for frequent backups, or the minutes since midnight for daily backups
	 * @return Value set for the client scheduler
	 */
	public final int getSchedulerMinutes() {
		return schedulerMinutes;
	}

	/**
	 * Get the scheduling type for this profile
	 * @return Scheduling type
	 */
	public final int getSchedulingType() {
		return schedulingType;
	}

	/**
	 * The main server URL. A comma separated list may be provided to define all the host names
	 * (or IP addresses) that are acceptable to connect to syncri server.
	 * 
	 * @return Server's URL as string
	 */
	public final String getServerUrl() {
		return serverUrl;
	}

	/**
	 * To get the time in milliseconds that must elapse before the next backup should be run
	 * @param pLastRanAtGAT -- Time in milliseconds from when the backup was run last
	 * @return Negative long if next backup has already passed, a positive long value indicating
	 * the number of milliseconds remaining before next backup is due, or one of these markers<ul>
	 *  <li> Long.MIN_VALUE + 100 = manual scheduling
	 *  <li> Long.MIN_VALUE + 101 = scheduling type 3, or a daily schedule without any day
	 *  <li> Long.MIN_VALUE + 102 = the daily schedule could not be evaluated
	 *  <li> Long.MIN_VALUE + 103 = unknown scheduling type
	 *  </ul>
	 */
	public final long getTimeUntilNextBackup (long pLastRanAtGAT) {
		if (schedulingType == 0) {
			// Long.MIN_VALUE is offset by small amounts to give markers far below any real
			// remaining time, so callers can tell them apart. Scheduling type 0 is manual.
			return Long.MIN_VALUE+100;
		} else if (schedulingType == 3) {
			return Long.MIN_VALUE+101;
		}

		// Try to see which one has the latest value
		if (pLastRanAtGAT == 0) {
			// A caller value of 0 falls back to the stored last run. If that is 0 as well, the
			// current synced time is used, as if the profile had just run.
			pLastRanAtGAT = lastRanAt;
		}
		
		if (pLastRanAtGAT == 0) {
			SyncTime.sync();
			pLastRanAtGAT = SyncTime.getCurrentTime();
		}
		
		if (schedulingType == 2) {
			// pLastRanAtGAT was replaced with the current time above, so it is never 0 here unless
			// SyncTime returned 0.
			if (pLastRanAtGAT == 0) {
				SyncTime.sync();
				// This is the interval in minutes converted to milliseconds. For example, 30
				// minutes gives 1,800,000 ms after the last run, minus the current time.
				return SyncTime.getCurrentTime()+(schedulerMinutes*60000L) - System.currentTimeMillis();
			}
			return pLastRanAtGAT+(schedulerMinutes*60000L) - System.currentTimeMillis();
		} 
		
		if (schedulingType == 1) {
			return this.getTimeUntilNextDailyBackup(pLastRanAtGAT);
		} 
		
		return Long.MIN_VALUE+103;
	}
	

	/**
	 * Tells how many milli seconds must pass before the next daily backup is executed.
	 * 
	 * @param pLastRanAtGAT Date/Time in GAT when backup was last ran
	 * @return Milli seconds remaining before next backup is due. This could be negative also
	 */
	private long getTimeUntilNextDailyBackup(long pLastRanAtGAT) {
		if (schedulerDays == 0) {
			// No day is checked here
			return Long.MIN_VALUE+101;
		}

		if (pLastRanAtGAT == 0)	// This controls cases when a new profile is loaded and for the first time backup is run
		{
			pLastRanAtGAT = lastRanAt;
		}

		BackupProfile profile = this;
		// This is the start time in minutes since midnight, in milliseconds. For example, 2:30
		// gives 150 * 60000 = 9,000,000 ms.
		long scheduled = profile.schedulerMinutes*60000L;
		long midnight = FileUtils.getMidnightMillis();
		
		GregorianCalendar greg = new GregorianCalendar ();
		int today = greg.get(GregorianCalendar.DAY_OF_WEEK);
		try {
			// A run after today's scheduled time means today's slot is used up, so the search
			// starts at tomorrow.
			if (pLastRanAtGAT > midnight+scheduled) {
				// This means we have already run this program for this day. The new
				// run time can be no sooner than 24 hours from this time
				int daysToAdd = daysUntilNextRun (today+1);
				// daysToAdd is at least 1 here, because the search starts at tomorrow. For
				// example, a Monday 9:00 schedule after a Monday run, with Monday only checked,
				// gives 7 days.
				return midnight+scheduled+(daysToAdd*86400000L) - System.currentTimeMillis();
			} 
			
			// This means we have not run this program today when the last
			// check was done
			int daysToAdd = 0;
			// If today is scheduled, the target is today's slot. It may already be past, which
			// gives a negative result meaning the backup is due.
			if (!isScheduledOnWeekday (today)) {
				// Today is not scheduled, so the search starts at tomorrow, which counts as 1.
				daysToAdd = daysUntilNextRun (today+1);
			}
			return midnight+scheduled+(daysToAdd*86400000L) - System.currentTimeMillis();
		} catch (ParseException exc) {
			Logger2.log(40000, this, exc.getMessage());
			// isDailyOn throws when the type is not daily. This is only reachable if the type
			// changes while the method runs.
			return Long.MIN_VALUE+102;
		}
	}

	/**
	 * @return Timezone offset in milliseconds set for this profile
	 */
	public final int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	/**
	 * @return An integer value indicating the timezone offset set for this profile at the time it was created.
	 */
	public final int getTimeZoneOffsetAtCreateTime() {
		return this.timeZoneOffsetAtCreateTime;
	}
	
	/**
	 * Email address of the user, which is also used for login
	 * 
	 * @return Email address of the primary user
	 */
	public final String getUserEmail() {
		return userEmail;
	}

	public final int getVersionsToKeep() {
		return versionsToKeep;
	}

	public final boolean isCompressFiles() {
		return compressFiles;
	}

	/**
	 * Check to see if the scheduler is set to run on a week day
	 * 
	 * @param pDay - Day of the week, starting with Sunday as 1
	 * @return true if the schedule is set to run on pDayOfWeek, false otherwise
	 * @throws ParseException if the scheduling type is not daily
	 * @see #isDailyOn(int)
	 */
	private boolean isScheduledOnWeekday (int pDay) throws ParseException {
		// This maps the week day (Sunday=1 … Saturday=7) to its bit: 1, 2, 4, …, 64. It matches
		// setSchedulerDays and GregorianCalendar.DAY_OF_WEEK.
		if (pDay == 1) {
			return isDailyOn (1);
		} else if (pDay == 2) {
			return isDailyOn (2);
		} else if (pDay == 3) {
			return isDailyOn (4);
		} else if (pDay == 4) {
			return isDailyOn (8);
		} else if (pDay == 5) {
			return isDailyOn (16);
		} else if (pDay == 6) {
			return isDailyOn (32);
		} else if (pDay == 7) {
			return isDailyOn (64);
		}
		return false;
	}
	
	/**
	 * Check if the scheduler model is daily and if the profile is set to run on a particular week day
	 * 
	 * @param pSchedulerDays - Bit of the week day
	 * @return true if the schedule is set to run on the given day
	 * @throws ParseException if the scheduling type is not set to daily
	 */
	public final boolean isDailyOn(int pSchedulerDays) throws ParseException {
		if (schedulingType != 1) {
			throw new ParseException ("Scheduling type is not set to DAILY.");
		}
		// Every bit in the argument must be set, so passing several bits asks whether all of those
		// days are scheduled.
		return ((schedulerDays & pSchedulerDays) == pSchedulerDays);
	}


	public final boolean isDeleteFilesAfterBackup() {
		return deleteFilesAfterBackup;
	}

    public final boolean isDeleteFilesAfterBackupActive() {
    	// The profile flag takes effect only while the marker file exists in the profile
    	// directory.
    	if (deleteFilesAfterBackup && isDeleteAfterBackupEnabled()) {
    		return true;
    	} 
    	return false;
    }
    
	/** 
	 * Whether files that do not exist on the client after last backup should be deleted from 
	 * the server or not as well
	 * 
	 * @return the deleteFromServer value in this profile
	 */
	public final boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	/**
	 * This flag states if the profile has changed and has not yet been saved.
	 * 
	 * @return Profile dirty flag to check if the profile has been modified or not
	 */
	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Check if the current profile has an encryption key or not
	 * 
	 * @return If a non-blank encryption key was provided for this profile
	 */
	public final boolean hasEncryptionKey() {
		if (encryptionKey != null && encryptionKey.length() > 0) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Check if the local file is excluded from a backup.
	 * 
	 * @param localFile Local file to check against exclusion list in profile configuration
	 * @param pSelectionFilter A valid string that Syncrify filters accept
	 * @return if the local file must be excluded or not
	 * @see #isExcludedObject(BackupJob)
	 * @see #isExcludedPath(String, File)
	 */
	public final boolean isExcludedFile (File localFile, String pSelectionFilter) {
		BackupJob includedFile = null;
		boolean flag = false;

		String transientSelectionFilter = pSelectionFilter;
		
		if (localFile.isFile()) {
			includedFile = findIncludedObject (localFile);
			if (includedFile != null) {
				String selFilter = includedFile.getSelectionFilter();
				if (selFilter != null && selFilter.trim().length() != 0) {
					// The included object's own filter comes first and is joined to the caller's
					// filter with "|".
					transientSelectionFilter = selFilter + "|"+transientSelectionFilter;
				}
				
				// Files not accepted by the selection filter are excluded
				if (transientSelectionFilter.length() >0) {
					FilterParser ff = new FilterParser ();
					// Pass three as merge mode
					ProgressCallback nff = ff.createFilter(transientSelectionFilter, 3);
					if (nff.accept(localFile.getParentFile(), localFile.getName()) == false) {
						return true;
					}
				}
			}
		}

		// The selection filter above is applied even when there are no exclusions, so that check
		// must stay before this early return.
		if (this.excludedFiles == null || this.excludedFiles.size() == 0) {
			return false;
		}
		
		// Check if the included file itself has been excluded
		if (includedFile != null) {
			// An included object that is itself excluded with a matching server path excludes all
			// its files.
			if (this.isExcludedObject(includedFile)) {
				return true;
			}
		}

		String name = localFile.getAbsolutePath().toLowerCase();
		for (int i=0; i<excludedFiles.size();i++) {
			// The prefix match ignores case. Like other prefix checks here, "C:\temp" also matches
			// "C:\temporary".
			if (name.startsWith(excludedFiles.get(i).getExcludedFileName().toLowerCase())) {
				// This is an excluded object. However, it will be included if the same path
				// is an included object
				if (hasIncludedPath (excludedFiles.get(i).getExcludedFileName()) == false) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Determine if a file is in the excluded list for the given server path
	 * 
	 * @param pServerPath - Server path
	 * @param localFile - File to check if it must be excluded or not
	 * @return true if the file must be excluded, false otherwise
	 */
	public final boolean isExcludedPath (String pServerPath, File localFile) {
		if ((excludedFiles == null) || excludedFiles.size() == 0) {
			return false;
		}

		boolean flag = false;
		String name = localFile.getAbsolutePath().toLowerCase();
		Iterator<ServerFileKey> it = excludedFiles.iterator();
		while (it.hasNext()) {
			ServerFileKey sfh = it.next();
			// Only exclusions recorded for the same server path count. A null server path never
			// matches.
			boolean serverPathFound = (pServerPath != null && pServerPath.equals(sfh.getServerPath())) ? true : false;
			if (name.startsWith(sfh.getExcludedFileName().toLowerCase()) && serverPathFound) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/** Check if the given path is the path of an included object */
	private boolean hasIncludedPath (String pPath) {
		for (BackupJob holder : includedObjects) {
			if (holder.getPath().equals(pPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return <code>true</code> if the direction is 1 or 2
	 */
	public final boolean isSynchronizing() {
		// Directions 1 and 2 count as synchronizing. Any other value, including 0 and -1, does
		// not.
		if (direction != 2 && direction != 1) {
			return false;
		}
		return true;
	}

	public final boolean isSendEmail() {
		return sendEmail;
	}
	
	/**
	 * Refer to {@link #isExcludedFile(File, String)}. An object is excluded if an excluded entry has the same path and server path.
	 * 
	 * @param pHolder Included object under check
	 * @return <code>true</code> if this object is excluded in the profile, and <code>false</code> otherwise
	 */
	public final boolean isExcludedObject(BackupJob pHolder) {
		if (excludedFiles == null || excludedFiles.size() == 0)
			return false;
		
		Iterator<ServerFileKey> it = excludedFiles.iterator();
		while (it.hasNext()) {
			ServerFileKey eObject = it.next();
			if (eObject.getExcludedFileName().equals(pHolder.getPath())) {
				// This comparison assumes the excluded entry has a non-null server path.
				if (eObject.getServerPath().equals(pHolder.getServerPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return True if client side is being used to track files and determine delta
	 */
	public final boolean isUseClientCache() {
		return useClientCache;
	}

	/**
	 * Check to see if VSS is enabled or not
	 * @return <code>true</code> if Microsoft's Volume Shadow Copy is used and <code>false</code> otherwise
	 */
	public final boolean isUseVss() {
		return useVss;
	}

	/**
	 * @return Whether the profile data was loaded successfully
	 */
	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Copy the global settings into this profile
	 * @return <code>false</code> if no global settings are available
	 */
	public final boolean loadGlobalSettings() {
		// Without global properties nothing is changed, so callers keep whatever values were set
		// earlier.
		if (AppContext.appConfig.getInstance().getProperties() == null) {
			return false;
		}
		serverUrl = AppContext.appConfig.getInstance().getServerUrl("");
		sendEmail = AppContext.appConfig.getInstance().getProperties().getProperty("send.email.report", "true").equalsIgnoreCase("true");
		compressFiles = AppContext.appConfig.getInstance().getProperties().getProperty("compress.data", "true").equalsIgnoreCase("true");
		deleteFromServer = AppContext.appConfig.getInstance().getProperties().getProperty("delete.files.from.server", "true").equalsIgnoreCase("true");
		
		// Versioning on keeps 10,000,000 versions. Off keeps none.
		versionsToKeep = AppContext.appConfig.getInstance().getProperties().getProperty("enable.versioning", "false").equalsIgnoreCase("true") ? 10000000 : 0;
		emailRecipients = AppContext.appConfig.getInstance().getProperties().getProperty("send.email.report.recipient", "");
       	useVss = AppContext.appConfig.getInstance().getProperties().getProperty("enable.vss", "false").equalsIgnoreCase("true");
       	// A backup.direction value that is not a number throws NumberFormatException here.
       	direction = Integer.parseInt(AppContext.appConfig.getInstance().getProperties().getProperty("backup.direction", "0"));
       	return true;
	}
	
	/**
	 * Load the profile in-memory based on the Xml data passed
	 * @param pXmlData Profile XML
	 * @return Whether the profile is loaded
	 */
	public final boolean loadFromXml (String pXmlData) {
		// The lists are cleared before parsing, so a reload replaces the previous entries instead
		// of adding to them.
		excludedFiles.clear();
		includedObjects.clear();
		plugins.clear();
		InputStream xmlProfile = FileUtils.toInputStream(pXmlData, "UTF-8");
		
		loadFromStream(xmlProfile);
		// If parsing fails, loaded keeps its previous value. A profile loaded before still reports
		// true.
		return loaded;
	}
	
	/**
	 * Lock the profile so that no two backups run on it at the same time. A lock file older
	 * than the configured stale time is replaced.
	 * 
	 * @param pDoNotLock Only check the lock, do not create a lock file
	 * @return <code>false</code> if the profile is already locked
	 * @see #refreshLock()
	 * @see #releaseLock()
	 */
	public final boolean acquireLock (boolean pDoNotLock) {
		// With locking disabled, every caller is told the lock was obtained.
		if (ClientConfig.getInstance().isLockDisabled()) {
			return true;
		}
		
		File lockFile = this.getLockFile();
		if (lockFile.exists()) {	// Is the lock file stale?
			int maxStaleTime = ClientConfig.getInstance().getJobStaleTimeHours(); //	in hours
			// A lock touched within the stale time counts as held. For example, with 24 hours, a
			// lock file modified 23 hours ago blocks the run.
			if (lockFile.lastModified() >= System.currentTimeMillis() - 3600000L*maxStaleTime) {
				// The file is already locked and no one can access this file
				return false;
			} 
			
			// The lock file is old lock file, release it
			if (!lockFile.delete()) {
				Logger2.log(40000, this, "Unable to delete an older lock file: " + lockFile.getAbsolutePath());
				// If the stale lock cannot be deleted, the caller still gets true and runs without
				// a lock file of its own.
				return true;
			}
		}
		
		if (pDoNotLock) {
			return true;
		}
		
		// The content is a timestamp. Only the file's existence and modification time are checked
		// by the lock logic.
		String str = FileUtils.getTimestamp();
		boolean answer = FileUtils.writeLockFile(lockFile, str);
		
		// Force mark it for deletion
		lockFile.deleteOnExit();
		if (answer == false) {
			Logger2.log(40000, this, "Unable to save lock file to " + lockFile.getAbsolutePath());
		}

		// A failed write is only logged. The caller is still told the lock was obtained.
		return true;
	}
	
	/**
	 * Compare this profile with the passed incoming profile. The comparison takes place on included and excluded files
	 * values. If there is a difference between the incoming and the current profile, this method will return false.
	 * 
	 * @param pProfile Profile to compare with
	 * @return True if both profiles have the same included and excluded files
	 */
	public final boolean isSameAs (BackupProfile pProfile) {
		Logger2.log(10000, "ClientProfile", 
				"Matching profiles: "  + pProfile.includedObjects.size() + " - " + includedObjects.size());
		
		if (pProfile.includedObjects.size() != includedObjects.size()) {
			return false;
		}
		
		if (pProfile.excludedFiles.size() != excludedFiles.size()) {
			return false;
		}
		
		for (int i=0;i<includedObjects.size();i++) {
			// Order matters: the same entries in a different order count as different.
			if (pProfile.includedObjects.get(i).equals(includedObjects.get(i)) == false ) {
				return false;
			}
		}

		for (int i=0;i<excludedFiles.size();i++) {
			if (pProfile.excludedFiles.get(i).equals(excludedFiles.get(i)) == false ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Read all the excluded objects and append to the list
	 */
	private void loadExcludedObjects() {
		Node excludedFilesNode = goDeepAndGetElementNode("excludedObjects", 2);
		if (excludedFilesNode != null) {
			NodeList excludedLinks = excludedFilesNode.getChildNodes();
			for (int i=0;i<excludedLinks.getLength();i++) {
				Node node = excludedLinks.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String path = node.getTextContent();
					if (path == null) {
						path = "";
					}
					
					StringBuffer physicalPath = new StringBuffer();
					
					ServerFileKey efh = new ServerFileKey(); 
					if (getAttributeValue(node, "serverPath", physicalPath)) {
						efh.setServerPath(physicalPath.toString());
					} else {
						// Without a server path attribute, take the server path of the best matching included folder
						if (new File(path).isFile() == false) {
							BackupJob aMatchHolder = findBestIncluded(path);
							if (aMatchHolder != null) {
								efh.setServerPath(aMatchHolder.getServerPath());
							}
						}
					}

					efh.setExcludedFileName(path.trim());
					// path is never null at this point. Blank entries are dropped after the server
					// path is worked out.
					if (path != null && path.trim().length() > 0) {
						excludedFiles.add (efh);
					}
				}
			}
		}
	}

	private void loadPlugins() {
		Node pluginsFilesNode = goDeepAndGetElementNode("plugins", 2);
		
		if (pluginsFilesNode != null) {
			NodeList pluginList = pluginsFilesNode.getChildNodes();
			for (int i=0;i<pluginList.getLength();i++) {
				Node node = pluginList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					StringBuffer pid = new StringBuffer();
					if (getAttributeValue(node, "pid", pid) == true) {
						// A pid that is not a number throws NumberFormatException and stops
						// loading the rest of the profile.
						int id = Integer.parseInt(pid.toString());
						
						// Find the plugin and add it to this profile
						RestorePlugin plugin = null;
						PluginRegistry.getInstance();
						plugin = PluginRegistry.getPlugin(id);
						if (plugin != null) {
							// The plugin reads its settings from its own node in this document.
							plugin.readConfig(document, node);
							Logger2.log(10000, "ClientProfile", "Plugin found: " + plugin.getSubPath());
							plugins.add (plugin);
						} else {
							Logger2.log(40000, this, "Invalid plugin found with plugin ID: " + id );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Load the profile from the given file, if it exists. See {@link #isLoaded()} for the outcome.
	 * 
	 * @param profileFile Profile file
	 */ 
	private void loadFile(File profileFile) {
		if (profileFile.exists() == false) {
			return;
		}

		try {
			FileInputStream fip = new FileInputStream (profileFile);
			// A failed parse is logged. The profile stays unloaded, with loaded still false.
			if (loadFromStream(fip) == false) {
				Logger2.log(40000, this, "Unable to read " + profileFile.getName() + ". This profile will be skipped.");
			}
			fip.close ();
		} catch (IOException e) {
			// The profile stays unloaded
		}
	}

	private boolean loadFromStream (InputStream profileReader) {
		
		if (this.readConfig (profileReader) == false) {
			Logger2.log(40000, this, "Unable to read profile. Cannot continue.");
			return false;
		}
		
		profileName = getEmbeddedNodeValue("profileName");
		localPath  = getEmbeddedNodeValue("localPath");
	    serverUrl = getEmbeddedNodeValue("serverUrl");
	    userEmail = getEmbeddedNodeValue ("userEmail");

	    password = getEmbeddedNodeValue ("password");
	    encryptionKey = getEmbeddedNodeValue ("encryptionKey");
	    emailRecipients = getEmbeddedNodeValue ("emailRecipients");
	    versionsToKeep = getEmbeddedNodeValueInt ("versionsToKeep", 0);
	    sendEmail = getEmbeddedNodeValue ("sendEmail", "true").equals("true");
	    compressFiles = getEmbeddedNodeValue ("compressFiles", "true").equals("true");
	    deleteFromServer = getEmbeddedNodeValue ("deleteFromServer", "true").equals("true");
	    deleteFilesAfterBackup = getEmbeddedNodeValue ("deleteFilesAfterBackup", "false").equals("true");
	    synchronizeFiles = getEmbeddedNodeValue ("synchronizeFiles", "false").equals("true");
	    // A missing offset falls back to the local zone's current offset, which replaces the
	    // default set in the constructor.
	    timeZoneOffset = getEmbeddedNodeValueInt ("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		// A missing create-time offset defaults to the offset just read.
		timeZoneOffsetAtCreateTime = getEmbeddedNodeValueInt ("timeZoneOffsetAtCreateTime", timeZoneOffset);
        useVss = getEmbeddedNodeValue ("useVss", "false").equals("true");
        backupType = getEmbeddedNodeValueInt ("backupType", 0);
        // -1 marks a missing direction element, so older files can be handled below.
        direction = getEmbeddedNodeValueInt ("direction", -1);

        emailFlag = getEmbeddedNodeValueInt ("emailFlag", 0);
        useClientCache = getEmbeddedNodeValue("useClientCache", "false").equals("true");

        ransomwareState = getEmbeddedNodeValueInt ("ransomwareState", 0);
        ransomwareFileMeta = getEmbeddedNodeValue ("ransomwareFileMeta");
        
        schedulingType = getEmbeddedNodeValueInt ("schedulingType", 0);
        schedulerDays = getEmbeddedNodeValueInt ("schedulerDays", 0);
        schedulerMinutes = getEmbeddedNodeValueInt ("schedulerMinutes", 0);
        creator = getEmbeddedNodeValue ("creator");

        // Without a stored direction, derive it from the synchronize flag
        if (direction == -1) {
        	direction = synchronizeFiles ? 1 : 0;
        }
    
        // Stored passwords longer than 16 characters are taken as encoded and decoded. Shorter
        // values are kept as plain text.
        if (password != null && password.length() > 16) {
            password = FileUtils.decode(password, 8);
        }
    
        // Keys longer than 32 characters are decoded unless they start with "Hidden ", which is
        // kept as it is. This matches saveToFile, which writes such keys unencoded.
        if (encryptionKey != null && encryptionKey.length() > 32 && encryptionKey.startsWith("Hidden ") == false) {
            encryptionKey = FileUtils.decode (encryptionKey, 16);
        }
	    
	    // A lastRanAt value that is not a number throws NumberFormatException here.
	    lastRanAt = Long.parseLong(getEmbeddedNodeValue ("lastRanAt", "0"));

		// Add the included objects to the list
	    Node includedFilesNode = goDeepAndGetElementNode("includedObjects", 2);

		if (includedFilesNode != null) {
			NodeList physicalPathsNode = includedFilesNode.getChildNodes();
			for (int i=0;i<physicalPathsNode.getLength();i++) {
				Node node = physicalPathsNode.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String serverPath = ((org.w3c.dom.Element)node).getAttribute("serverPath");
					String selectionFilter = ((Element)node).getAttribute("selectionFilter");
					String path = node.getTextContent();

					// Blank included entries are skipped.
					if (path != null && path.trim().length() > 0)  {
						BackupJob includedObject = new BackupJob (path, serverPath, selectionFilter);
						includedObjects.add (includedObject);
						Logger2.log(10000, "ClientProfile", "Adding: " + includedObject.getPath());
					}
				}
			}
		}
		
		// Load excluded objects from the XML document
		loadExcludedObjects ();
		loadPlugins();

		// Sorting relies on BackupJob's natural order. isSameAs compares by position, so it
		// depends on this order.
		Collections.sort(includedObjects);
		loaded = true;
		return true;
	}
	
	/** 
	 * Release the lock acquired on this profile. See {@link #acquireLock(boolean)} 
	 * for details on lock acquisition.
	 * 
	 * @return True if file was deleted successfully, false otherwise
	 */
	public final boolean releaseLock() {
		File lockFile = getLockFile();
		// A missing lock file counts as released.
		if (!lockFile.exists())
			return true;
		
		boolean answer = lockFile.delete();
		if (answer == false) {
			Logger2.log(40000, this, "Unable to release lock " + lockFile.getAbsolutePath());
			// Try again when the application exits
			lockFile.deleteOnExit();
		}
		return answer;
	}

	private void removeRedundantExcluded() {
		// Do we have any excluded objects that do not have a parent included?
		int aSize = excludedFiles.size();
		// The loop runs backwards so that removing an entry does not shift the ones still to be
		// checked.
		for (int i=aSize-1;i>=0;i--) {
			String path = excludedFiles.get(i).getExcludedFileName();
			boolean includeFlag = false;
			for (int j=0; j<includedObjects.size();j++) {
				String topPath = (includedObjects.get(j)).getPath();
				
				// Exclusions that do not lie under any included path are dropped, and saveToFile
				// calls this before writing them out.
				if (path.startsWith(topPath)) {
					includeFlag = true;
					break;
				}
			}
			
			if (includeFlag == false) {
				excludedFiles.remove(i);
			}
		}
	}

	private void saveXmlPlugins(Node root) {
		Node plugins = document.createElement("plugins");
		plugins.appendChild(this.extraPadding(4));
		for (int i=0;i<this.plugins.size();i++) {
			Node pluginNode = document.createElement("plugin");
			// The plugin's sort order is written as pid, and loadPlugins looks plugins up by that
			// value.
			this.setAttributeValue(pluginNode, "pid", this.plugins.get(i).getSortOrder()+"");
			// The child element is named after the plugin's display name, so that name must be a
			// valid XML element name.
			Node aNode = document.createElement(this.plugins.get(i).getDisplayName());
			this.plugins.get(i).writeConfig(document, aNode);

			pluginNode.appendChild(this.extraPadding(5));
			pluginNode.appendChild(aNode);
			pluginNode.appendChild(this.extraPadding(4));

			plugins.appendChild(pluginNode);
			plugins.appendChild(this.extraPadding(3));
		}
		root.appendChild(this.extraPadding(3));
		root.appendChild(plugins);
		
	}

	public final void saveProfile(boolean pDeleteCache) {
		String path = getProfileFile().getAbsolutePath();
		// The dirty flag is cleared even if both save attempts failed, because saveToFile reports
		// no result.
		saveToFile(path);
		dirty = false;
		
		// Clear the folder cache in the background
		if (pDeleteCache) {
			FolderCache fc = new FolderCache (profileName, null, null, null, null);
			String name = profileName;
			// Clearing the cache runs on a new thread, so saveProfile returns before the cache is
			// gone.
			DeleteServerPathCacheTask fcd = new DeleteServerPathCacheTask (fc, name);
			new Thread(fcd).start();
		}
	}
	
	/**
	 * Save this profile to the given file. See {@link #saveProfile(boolean)} if you need
	 * to save the file to user's profile location
	 * 
	 * @param target Path of the target file
	 */
	public final void saveToFile(String target) {
		Logger2.log(10000, "ClientProfile", "About to a save user config file. File name is " + target);
		// The document is rebuilt from the fields each time. Anything read from the old file that
		// has no field is not written back.
		document = createNewDocument();
		Node root = document.createElement("BackupProfile");
		document.appendChild(root);
		
		Node aNode = document.createElement("profileName");
		aNode.appendChild(document.createTextNode(profileName));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);
		
		aNode = document.createElement("localPath");
		aNode.appendChild(document.createTextNode(localPath));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);
		
		aNode = document.createElement("serverUrl");
		aNode.appendChild(document.createTextNode(serverUrl));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("userEmail");
		aNode.appendChild(document.createTextNode(userEmail));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		// Store the password encoded
		aNode = document.createElement("password");
		// Only non-empty passwords are encoded. loadFromStream decodes values longer than 16
		// characters.
		if (password == null || password.length() == 0) {
			aNode.appendChild(document.createTextNode(""));
		} else {
			String text = FileUtils.encode (password, 8);
			aNode.appendChild(document.createTextNode(text));
		}
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("encryptionKey");
		if (encryptionKey == null || encryptionKey.trim().length() == 0) {
			aNode.appendChild(document.createTextNode(""));
		} else {
			// Keys marked "Hidden " are written unchanged. Any other non-blank key is encoded.
			if (encryptionKey.startsWith("Hidden ")) {
				aNode.appendChild(document.createTextNode(encryptionKey));
			} else {
				String text = FileUtils.encode (encryptionKey, 16);
				aNode.appendChild(document.createTextNode(text));
			}
		}
		root.appendChild (this.extraPadding(3));
		root.appendChild (aNode);

		aNode = document.createElement("sendEmail");
		aNode.appendChild(document.createTextNode(sendEmail+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("compressFiles");
		aNode.appendChild(document.createTextNode(compressFiles+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("deleteFromServer");
		aNode.appendChild(document.createTextNode(deleteFromServer+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("versionsToKeep");
		aNode.appendChild(document.createTextNode(versionsToKeep+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("deleteFilesAfterBackup");
		aNode.appendChild(document.createTextNode(deleteFilesAfterBackup+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("direction");
		aNode.appendChild(document.createTextNode(direction+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("emailRecipients");
		aNode.appendChild(document.createTextNode(emailRecipients));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("timeZoneOffset");
	    aNode.appendChild(document.createTextNode(timeZoneOffset+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		// Record the current offset if none was set yet
		if (this.timeZoneOffsetAtCreateTime == -1) {
			this.timeZoneOffsetAtCreateTime = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	    aNode = document.createElement("timeZoneOffsetAtCreateTime");
	    aNode.appendChild(document.createTextNode(this.timeZoneOffsetAtCreateTime+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

	    aNode = document.createElement("backupType");
	    aNode.appendChild(document.createTextNode(backupType+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("emailFlag");
	    aNode.appendChild(document.createTextNode(emailFlag+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

	    /** State of the profile as detected by the Ransomware Prevention Engine */
	    aNode = document.createElement("ransomwareState");
	    aNode.appendChild(document.createTextNode(ransomwareState+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);
	    
	    aNode = document.createElement("ransomwareFileMeta");
	    aNode.appendChild(document.createTextNode(ransomwareFileMeta+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("useClientCache");
	    aNode.appendChild(document.createTextNode(useClientCache+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		aNode = document.createElement("creator");
	    aNode.appendChild(document.createTextNode(
	    		(creator==null || this.creator.trim().length() == 0) ?
	    		(OsUtils.isWindows() && System.getProperty("user.name").equalsIgnoreCase("system") ? "" : (this.creator = System.getProperty("user.name"))) : 
	    		this.creator));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);
		
		aNode = document.createElement("schedulingType");
	    aNode.appendChild(document.createTextNode(schedulingType+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		// Days are written only for daily schedules, and minutes only for daily or interval
		// schedules. Other types reload them as 0.
		if (this.schedulingType == 1) {
			aNode = document.createElement("schedulerDays");
		    aNode.appendChild(document.createTextNode(schedulerDays+""));
			root.appendChild (this.extraPadding(3));
			root.appendChild(aNode);
		}

		if (this.schedulingType == 1 || this.schedulingType == 2) {
			aNode = document.createElement("schedulerMinutes");
		    aNode.appendChild(document.createTextNode(schedulerMinutes+""));
			root.appendChild (this.extraPadding(3));
			root.appendChild(aNode);
		}

		// useVss is saved only on Windows. On other systems it reloads as false.
		if (OsUtils.isWindows()) {
		    aNode = document.createElement("useVss");
		    aNode.appendChild(document.createTextNode(useVss+""));
			root.appendChild (this.extraPadding(3));
			root.appendChild(aNode);
		}

	    aNode = document.createElement("lastRanAt");
	    aNode.appendChild(document.createTextNode(lastRanAt+""));
		root.appendChild (this.extraPadding(3));
		root.appendChild(aNode);

		Node physicalPaths = document.createElement("includedObjects");
		physicalPaths.appendChild (this.extraPadding(4));
		for (int i=0;i<includedObjects.size();i++) {
			String fileName = includedObjects.get(i).getPath();
			Logger2.log(10000, this, "Adding included file: " + fileName);
			Element anElement = document.createElement("includedObject");
			anElement.appendChild(document.createTextNode(includedObjects.get(i).getPath()));
			anElement.setAttribute("serverPath", includedObjects.get(i).getServerPath());
			anElement.setAttribute("selectionFilter", includedObjects.get(i).getSelectionFilterValue());
			physicalPaths.appendChild(anElement);
			physicalPaths.appendChild (this.extraPadding(i == includedObjects.size()-1 ? 3 : 4));
		}

		root.appendChild (this.extraPadding(3));
		root.appendChild(physicalPaths);

		// This must run before the exclusions are written, so that orphaned exclusions are not
		// saved. It also removes them from memory.
		removeRedundantExcluded();
		
		physicalPaths = document.createElement("excludedObjects");
		physicalPaths.appendChild (this.extraPadding(4));
		for (int i=0;i<excludedFiles.size();i++) {
			Element anElement = document.createElement("excludedObject");
			Logger2.log(10000, this, "Adding excluded file: " + excludedFiles.get(i));

			anElement.appendChild(document.createTextNode(excludedFiles.get(i).getExcludedFileName()));
			// An exclusion with a null server path is written with no value.
			anElement.setAttribute("serverPath", excludedFiles.get(i).getServerPath());
			physicalPaths.appendChild(anElement);
			physicalPaths.appendChild (this.extraPadding(i == excludedFiles.size()-1 ? 3 : 4));
		}

		root.appendChild (this.extraPadding(3));
		root.appendChild(physicalPaths);

		this.saveXmlPlugins(root);
		root.appendChild (this.extraPadding(0));
		
		// Save to file
		String current = XmlWriter.getEncoding();
		String charset = System.getProperty("profile.encoding", "UTF-8");
		// The charset is switched only for this save and reset afterwards.
		XmlWriter.setEncoding(charset);
		boolean answer = saveDocument(target);
		
		if (!answer) {
			// If the target cannot be written, the XML is saved beside it with a ".saved_attempt"
			// suffix.
			String tFile = target + ".saved_attempt";
			answer = saveDocument(tFile);
		}
	
		AppDirectories.getInstance().register (new File (target));
		// If a charset was set before, switch back to the default charset
		if (current != null && current.length() > 0) {
			XmlWriter.setEncoding("DEFAULT");
		}
	}

	private void collectNewFiles(File selFile, List<FileStatusHolder> answer, List<FileStatusHolder> newlyAdded, boolean pRecur) {
		File[] files = selFile.listFiles();
		if (files == null)
			return;
		
		for (int i=0;i<files.length;i++) {
			if (files[i].isFile()) {
				FileStatusHolder fsh = new FileStatusHolder ();
				fsh.setLocalFile(files[i]);
				// binarySearch needs answer sorted in FileStatusHolder's natural order.
				// getFileStatusReport sorts it first.
				int index = Collections.binarySearch(answer, fsh);
				if (index < 0) {
					newlyAdded.add(fsh);
				}
			} else if (files[i].isDirectory() && pRecur) {
				collectNewFiles(files[i], answer, newlyAdded, pRecur);
			}
		}
	}
	
	/**
	 * Send last run time (in GAT) and the time until the next backup to the server.
	 * Nothing is sent if the next backup is already due.
	 * 
	 * @param pServerIndex Index of the server host to use. -1 lets the preferred host be chosen
	 * @param pGivenFixedTime If <code>0</code> then the last run time of the profile is used
	 * @return true if the data was sent successfully, false otherwise
	 */
	public final boolean sendLastRunTime (int pServerIndex, long pGivenFixedTime) {
		if (pGivenFixedTime == 0) {
			pGivenFixedTime = lastRanAt;
		}

		long nxtTime = this.getTimeUntilNextBackup(pGivenFixedTime);
		// A due or overdue backup, or any Long.MIN_VALUE marker, is treated as success without
		// contacting the server.
		if (nxtTime <= 0) {
			return true;
		}
		
		try {
			ServerClient sc = new ServerClient ();
			return sc.sendLastRun (getServerHost(pServerIndex), 
					userEmail, profileName, pGivenFixedTime, nxtTime);
		} catch (IOException th) {
			Logger2.log(40000, this, "Unable to send last run time to server. " + th.getMessage());
			return false;
		}
	}

	public final void setBackupType(int pBackupType) {
		backupType = pBackupType;
	}

	public final void setCompressFiles(boolean pCompressFiles) {
		compressFiles = pCompressFiles;
	}

	public final void setCreator(String pCreator) {
		this.creator = pCreator;
	}
	
	
	private void setDefaultTimeZoneOffset() {
		boolean sync = (System.getProperty("timezoneOffset.default.sync", "true").equals("true")) ? true : false;
		if (sync) {
			// With the default, the offset is 0, so server times are used without shifting.
			timeZoneOffset = 0;
		} else {
			timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	}
	
	public final void setDeleteFilesAfterBackup(boolean pDeleteFilesAfterBackup) {
		deleteFilesAfterBackup = pDeleteFilesAfterBackup;
	}

	public final void setDeleteFromServer(boolean pDeleteFile) {
		deleteFromServer = pDeleteFile;
	}

	public final void setDirection(int pDirection) {
		this.direction = pDirection;
	}

	public final void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public final void setEmailFlag(int pInt) {
		emailFlag = pInt;
	}

	public final void setEmailRecipients(String pString) {
		emailRecipients = pString;
	}

	public final void setEncryptionKey(String pString) {
		encryptionKey = pString;
	}

	public final void setExcludedFiles(List<ServerFileKey> pExcludedFiles) {
		// The list is stored without copying, so later changes by the caller affect this profile.
		excludedFiles = pExcludedFiles;
	}

	public final void setIncludedObjects(List<BackupJob> pIncludedFiles) {
		// The list is stored as it is, so it is not sorted the way loadFromStream sorts it.
		includedObjects = pIncludedFiles;
	}
	
	public final void setLastRanAt(long lastRanAt) {
		this.lastRanAt = lastRanAt;
	}

	public final void setPassword(String pPassword) {
		this.password = pPassword;
	}

	public final void setProfileName(String pProfileName) {
		profileName = pProfileName;
	}
	
	public final void setRansomwareFileMeta(String pString) {
		ransomwareFileMeta = pString;
	}
	
	public final void setRansomwareState(int pState) {
		ransomwareState = pState;
	}
	
	public final void setSchedulerDays(boolean pSunday, boolean pMonday, boolean pTuesday, boolean pWednesday, boolean pThursday, boolean pFriday, boolean pSaturday) {
		schedulerDays = 0;

		if (pSunday)
			schedulerDays |= 1;
		
		if (pMonday)
			schedulerDays |= 2;
		
		if (pTuesday)
			schedulerDays |= 4;
		
		if (pWednesday)
			schedulerDays |= 8;
		
		if (pThursday)
			schedulerDays |= 16;
		
		if (pFriday)
			schedulerDays |= 32;
		
		if (pSaturday)
			schedulerDays |= 64;
	}

	public final void setSchedulerTime(int pStartHour, int pStartMinute) {
		// For example, 14:30 is stored as 870 minutes since midnight.
		schedulerMinutes = pStartHour*60+pStartMinute;
	}
	
	public final void setSchedulerMinutes (int totalMinutes) {
		schedulerMinutes = totalMinutes;
	}
	
	public final void setSchedulingType(int pSchedulingType) {
		schedulingType = pSchedulingType;
	}
	
	public final void setSendEmail(boolean pSendEmail) {
		sendEmail = pSendEmail;
	}

	public final void setServerUrl(String pServerUrl) {
		serverUrl = pServerUrl;
	}
	
	public final void setTimeZoneOffset(int pOffset) {
		timeZoneOffset = pOffset;
	}
	
	public final void setUseClientCache(boolean pUseClientCache) {
		useClientCache = pUseClientCache;
	}

	public final void setUserEmail(String pEmail) {
		userEmail = pEmail;
	}
	
	public final void setUseVss(boolean pUseVss) {
		useVss = pUseVss;
	}

	public final void setLoaded(boolean pValidFlag) {
		// The argument is ignored, and the profile is always marked as loaded.
		this.loaded = true;
	}

	public final void setVersionsToKeep(int pVersionsToKeep) {
		versionsToKeep = pVersionsToKeep;
	}

	/** Touch the lock file if it was not modified within the last ten minutes */
	public final void refreshLock() {
		File lockFile = getLockFile();
		if (!lockFile.exists()) {
			return;
		}
		
		long now = System.currentTimeMillis();
		// The lock is refreshed at most every ten minutes, which keeps it newer than the stale
		// limit in acquireLock.
		if (lockFile.lastModified() < now - 600000) {
			lockFile.setLastModified(now);
		}
	}
	
	/** 
	 * Load the profile with the given name from the profile directory. Names starting
	 * with "sboxp_" denote Syncribox profiles.
	 * 
	 * @param profileName Name of the profile
	 */
	public BackupProfile (String profileName) {
		// Time is synced before anything else, because scheduling later relies on SyncTime.
		SyncTime.sync();
		this.profileName = profileName;
		setDefaultTimeZoneOffset();
		if (profileName != null) {
			// The prefix must be set before getProfileFile, because it chooses the extension and
			// so the file to load.
			this.syncriBox = profileName.startsWith("sboxp_");
			loadFile (getProfileFile());
		}
	}

	/**
	 * Load a Syncribox profile from the given file
	 * 
	 * @param profileFile Profile file
	 * @param pForSyncribox Not evaluated
	 */
	private BackupProfile (File profileFile, boolean pForSyncribox) {
		SyncTime.sync ();
		
		String fn = profileFile.getName();
		
		// The name comes from the file without its extension. The file is read from the given
		// location, which may differ from where saveProfile writes.
		profileName = FileUtils.removeExtension(profileFile.getName());
		setDefaultTimeZoneOffset();
		this.syncriBox = true;
		
		if (profileName != null) {
			loadFile(profileFile);
		}
	}
}
