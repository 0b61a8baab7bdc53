package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.DigestUtils;
import com.velronia.archive.FilterParser;
import com.velronia.archive.PatternFilenameFilter;
import com.velronia.archive.ZipArchiver;
import com.velronia.logging.Logger2;
import com.velronia.sync.FileSyncEntry;
import com.velronia.common.archive.xml.XmlCharset;
import com.velronia.xml.XmlConfigReader;
import com.velronia.a.error.ErrorCodeException;
import com.velronia.syncrify.api.FileStatusHolder;
import com.velronia.syncrify.client.plugin.RestorePlugin;
import com.velronia.syncrify.client.plugin.PluginRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ClientProfile extends XmlConfigReader {

	private int backupType;
	private boolean compressFiles;
	private boolean deleteFromServer;
	private int direction;
	private int emailFlag;
	private String emailRecipients;
	private String encryptionKey;
	private List<String> excludedObjects;
	private List<RestoreEntry> includedObjects;
	private long lastRanAt;
	private String localPath;
	private boolean loaded = false;

	private String password;
	private List<RestorePlugin> plugins = new ArrayList<RestorePlugin>();
	private String profileName;
	private boolean sendEmail;

	private String serverUrl;
	private boolean synchronizeFiles;

	private int timeZoneOffset;

	private int timeZoneOffsetAtCreateTime = -1;
	private boolean useClientCache;
	private String userEmail;
	private boolean useVss;
	private int versionsToKeep;

	public static String uniqueFolderName( File file, List<RestoreEntry> otherFolders ) {

		String name;

		// A root gives its first character plus "_drive", e.g. "C:\" becomes "C_drive"; a
		// one-character root such as "/" becomes "root".
		if( CommonUtils.isRootFolder( file )) {
			if( file.getAbsolutePath().length() > 1) {
				name = file.getAbsolutePath().charAt( 0) + "_drive";
			} else {
				name = "root";
			}
		} else if( file.isDirectory() == true) {
			name = file.getName();
		} else {
			// Anything that is not a root or an existing directory yields an empty name and no
			// uniqueness check.
			return "";
		}

		// Names are compared ignoring case; "1" is appended until unique, e.g. "docs", "docs1",
		// "docs11".
		while( isNameUnused( name, otherFolders) == false) {
			name += "1";
		}

		return name;
	}

	public static void deleteProfile( String profileName ) {
		File dir = new File( HomeFolder.getInstance().getHomePath());

		String actualProfileName = profileName;
		File file = new File( dir, actualProfileName + ".syncrify"); // append default file extension
		if( file.exists() == true) {
			if( file.delete() == false) {
				Logger2.log( 30000, "ClientProfile", "Unable to delete profile: " + profileName);
			}
		} else {
			Logger2.log( 30000, "ClientProfile", "Wanted to delete profile: " + profileName + ", but file was not found");
		}
	}

	/**
	 * Get a list of all available profiles, without checking their validity.
	 */
	public static List listProfileNames() {
		List list = new ArrayList();
		File backupBaseFolder = new File( HomeFolder.getInstance().getHomePath());
		File[] files = backupBaseFolder.listFiles();
		int extLen = ".syncrify".length();
		String name;

		if( files != null) {
			for( int i=0; i < files.length; i++) {
				name = files[ i].getName();
				if( name.endsWith( ".syncrify") == true) {
					list.add( name.substring( 0, name.length() - extLen));
				}
			}
		}

		return list;
	}

	/**
	 * Returns the trimmed comma separated field at the given index, or the whole value if it has a single field.
	 */
	public static String getCsvField(String si, int id) {
		String s = si;
		DigestUtils csv = new DigestUtils( s, ",");
		// A single-field value is returned trimmed whatever the index; otherwise the index picks
		// the field.
		if( csv.size() == 1) {
			return s.trim();
		}

		return csv.getToken( id).trim();
	}

	/**
	 * Maps a path of the server onto the local folder that belongs to it.
	 *
	 * @param folders - list of RestoreEntry (top level folders)
	 * @param folderPath - absolute path on the client file system.
	 * @param childName - this is the name of a folder on the server
	 */
	public static String joinFolderPath(List<RestoreEntry> folders, String folderPath, String childName) {
		String base = findServerPath( folders, folderPath );
		// If the server name is the whole base, childName has no suffix to strip; otherwise base
		// plus one separator character is removed, e.g. base "first", child "first/sub" gives
		// "sub".
		if( base.length() == childName.length()) {
			return folderPath + CommonUtils.FILE_SEPARATOR + childName;
		}

		// childName must start with base followed by one separator; a shorter childName throws
		// StringIndexOutOfBoundsException.
		return folderPath + CommonUtils.FILE_SEPARATOR + childName.substring( base.length() + 1);
	}

	/**
	 * Convert File (on the client file system) to server folder path.
	 */
	public static String toServerPath(List<RestoreEntry> folders, String localFolderPath, File file) {
		String base = findServerPath( folders, localFolderPath);
		return mapToServerPath( localFolderPath, base, file);
	}

	/**
	 *
	 * @param localDir  -- usually the top level folder	e.g. C:\TEMP\a, or if one of the profile folders is a file, it is /usr/bin/bash
	 * @param serverDir -- e.g. 'first'
	 * @param file      -- localFile which may be /usr/bin/bash, or C:\TEMP\c.txt, that will be mapped to first
	 */
	public static String mapToServerPath(String localDir, String serverDir, File file) {

		String name;
		File folder = new File( localDir );

		if( folder.equals( file )) {
			if( folder.isFile() == true) {
				name = file.getName();
			} else {
				name = serverDir;
			}
		} else if( folder.getAbsolutePath().endsWith( "/") == true || folder.getAbsolutePath().endsWith( "\\") == true) {
			name = serverDir + "/" + file.getAbsolutePath().substring( folder.getAbsolutePath().length());
		} else {
			// For localDir "C:\TEMP\a", serverDir "first" and file "C:\TEMP\a\b\c.txt" this gives
			// "first/b\c.txt"; backslashes are turned into slashes by callers.
			name = serverDir + "/" + file.getAbsolutePath().substring( folder.getAbsolutePath().length() + 1);
		}

		return name;
	}

	/**
	 * Locate the remote folder associated with a local folderPath
	 * @param folders
	 * @param folderPath
	 * @return the server path, or an empty string if nothing matches
	 */
	private static String findServerPath(List<RestoreEntry> folders, String folderPath) {
		for( int i=0; i < folders.size(); i++) {
			RestoreEntry b = (RestoreEntry) folders.get( i);
			if( b.getPath().equals( folderPath ) == true) {
				return b.getName();
			}
		}

		return "";
	}

	private static boolean isNameUnused( String name, List<RestoreEntry> otherFolders ) {
		for( int i=0; i < otherFolders.size(); i++) {
			RestoreEntry b = otherFolders.get( i );
			if( b.getName().equalsIgnoreCase( name ) == true)
				return false;
		}

		return true;
	}

	public ClientProfile( String newProfileName ) {
		profileName = newProfileName;
		excludedObjects = new ArrayList<String>();
		includedObjects = new ArrayList<RestoreEntry>();

		if( System.getProperty( "timezoneOffset.default.sync", "true").equals( "true")) {
			timeZoneOffset = 0;
		} else {
			timeZoneOffset = TimeZone.getDefault().getOffset( System.currentTimeMillis());
		}

		if( newProfileName != null) {
			File file = getProfileFile();
			if ( file.exists() == true ) {
				try {
					FileInputStream stream = new FileInputStream( file );
					loadFromStream2( stream );
					stream.close();
				} catch( IOException e ) {
					// Ignore
					return;
				}
			}
		}
	}

	/**
	 * Copy folders from given profile into this one if they are not already here.
	 * Any items in the other profile that are not in this one are added. If there is a
	 * folder that is here but not in the other profile, it is left alone.
	 * @param fromProfile
	 * @return true if a folder was added
	 */
	public final boolean mergeFoldersFrom(ClientProfile fromProfile, boolean typo, boolean greedy) {
		boolean changed = false;
		for( int i=0; i < fromProfile.includedObjects.size(); i++) {
			RestoreEntry b = (RestoreEntry) fromProfile.includedObjects.get( i);

			boolean found = false;
			for( int j=0; j < includedObjects.size(); j++) {
				// Folders are matched by server name only; an entry with the same name but a
				// different local path is not added.
				if( ((RestoreEntry) includedObjects.get( j)).getName().equals( ((RestoreEntry) fromProfile.includedObjects.get( i)).getName())== true) {
					found = true;
					break;
				}
			}

			// Add this folder if it is not already included
			if( found == false) {
				boolean createFolder = true;
				File f = new File( b.getPath());
				// Missing local folders are created only when the entry has a non-blank server
				// name; if creation fails the folder is not added.
				if( f.exists() == false && b.getName().trim().length() > 0) {
					if( f.mkdirs() == false) {
						Logger2.log(40000, this, "Unable to create " + f.getAbsolutePath());
						createFolder = false;
					}
				}

				if( createFolder == true) {
					includedObjects.add( b);
					changed = true;
				}
			}
		}

		return changed;
	}

	private List fetchFileStatuses(String top, File f, boolean onlyOneMode, int serverId) throws ErrorCodeException, IOException {
		boolean found = false;
		int i;

		/*
		 *  Go through the list of user selected folders; and see if this request matches one of them.
		 *  e.g. we get top = c:\folder\subfoldera\
		 */
		for( i=0; i < includedObjects.size(); i++) {
			// The loop does not stop at the first match; found only needs to become true once.
			if( ((RestoreEntry) includedObjects.get( i)).getPath().equals( top ) == true) {
				found = true;
			}
		}

		// Reject requests for folders outside the selected list.
		if( found == false) {
			throw new ErrorCodeException( top + " is not among a valid top-level folders for this profile.", 3);
		}

		String p = toServerPath( includedObjects, top, f);
		String serverPath = CommonUtils.replaceAllRecursive( p, "\\", "/", true);

		String listAsString;
		try {
			listAsString = new ServerFetcher().requestFile(
					this.getServerUrlPart( serverId ),
					profileName,
					userEmail,
					password,
					this.encryptionKey,
					serverPath,
					onlyOneMode);
			// A reply starting with "ERROR: " throws with the text after that 7-character prefix,
			// e.g. "ERROR: denied" gives "denied".
			if( listAsString != null && listAsString.startsWith( "ERROR: " )) {
				throw new ErrorCodeException( listAsString.substring( 7 ), 2);
			}
		} catch( UnsupportedEncodingException e ) {
			Logger2.log(40000, this, "UTF-8 not found as a valid charset " + e.getMessage());
			// Returning null here makes getFileStatuses report a connection failure.
			return null;
		}

		LineNumberReader reader = new LineNumberReader( new StringReader( listAsString ));
		String line;
		FileSyncEntry serverEntry;
		FileStatusHolder fsh;
		File localFile;
		List list = new ArrayList();
		while(true) {
			try {
				line = reader.readLine();
				// An empty line ends the listing just as end of input does; entries after it are
				// ignored.
				if ( line == null || line.length() == 0 )
					break;
				serverEntry = new FileSyncEntry( line );

				/*
				 * Skip the entry if size is zero, lastMod time is zero and the file is the one requested
				 */
				if(	serverEntry.getSize() == 0 &&
					serverEntry.getModifiedTime() == 0 &&
					serverEntry.getPath().equals( serverPath ) == true) {
					continue;
				}

				localFile = new File( top );
				// When top is a single file, every server entry maps onto that same file rather
				// than a joined path.
				if( localFile.isDirectory() == true) {
					// Map the path that comes from the server to an actual file on the client
					localFile = new File( joinFolderPath( includedObjects, top, serverEntry.getPath() ));
				}

				fsh = new FileStatusHolder();
				fsh.setSizeOnServer( serverEntry.getSize());
				// The profile's offset shifts server times into local time; it is 0 when the
				// timezoneOffset.default.sync property left the default in place and no offset was
				// loaded.
				fsh.setLastModifiedOnServer( serverEntry.getModifiedTime() + timeZoneOffset);
				fsh.setLocalFile( localFile );

				// Skip the requested folder itself
				if( localFile.equals( f ) && localFile.isFile() == false)
					continue;

				list.add( fsh );
			} catch( IOException e ) {
				Logger2.log(40000, this, e.getMessage());
			} catch( ErrorCodeException e) {
				Logger2.log(40000, this, e.getMessage());
			}
		}

		return list;
	}

	/**
	 * Find the RestoreEntry (folder) to which this file belongs to. Version files ("ver..._name") are
	 * resolved to the actual file name first.
	 */
	public final RestoreEntry findFolderFor( File file ) {
		String parent = null;
		String f;
		while(true) {
			// Check against user selected objects to be backed up
			f = file.getAbsolutePath();
			// The first included path that is a plain string prefix matches, so "C:\data" also
			// claims "C:\data2\x"; order of includedObjects decides ties.
			for( int id=0; id < includedObjects.size(); id++) {
				if( f.startsWith( ((RestoreEntry) includedObjects.get( id)).getPath()) == true) {
					return (RestoreEntry) includedObjects.get( id);
				}
			}

			// Check if the file is a version file. If it is, generate 'f' as an actual file name
			f = file.getName();
			// A name like "ver3_report.txt" becomes "report.txt" in the same parent, and the loop
			// tries again; each pass strips one prefix, so nested "ver" names repeat.
			if( f.startsWith( "ver") && f.indexOf( '_') > 0) {
				f = f.substring( f.indexOf( '_') + 1);
				parent = file.getParent();
				file = new File( parent, f);
			} else {
				return null;
			}
		}
	}

	/**
	 * Get the file status report
	 *
	 * @param top is the top folder path e.g. like c:\folder\newfolder1\r2 etc or (local folder)
	 * @param f is either the top folder itself (c:\folder\newfolder1\r2 etc) or it is sub folder within top folder
	 */
	public final List getFileStatuses(String top, File f, boolean topLevelOnly, int serverId) throws ErrorCodeException, IOException {

		List fileList;

		// This will download the information about the folders from the server
		if((fileList = fetchFileStatuses( top, f, topLevelOnly, serverId )) == null) {
			throw new ErrorCodeException( "Unable to connect to the server. Cannot run report.", 1);
		}

		// The list must be sorted before collectUntrackedFiles, which finds matches with
		// Collections.binarySearch.
		Collections.sort( fileList );

		// Next we need to get a list of untracked files
		List untrackedFiles = new ArrayList();
		if( f.isDirectory() == true) {
			collectUntrackedFiles( f, fileList, untrackedFiles, topLevelOnly);
		}

		if( untrackedFiles.size() > 0) {
			fileList.addAll( untrackedFiles );
			// Sorted again because untracked entries were appended at the end.
			Collections.sort( fileList );
		}

		return fileList;
	}

	/*
	 * Given a server path, such as root1 or multimedia, find the folder associated with it.
	 * Return the folder entry or null if nothing is found.
	 */
	public final RestoreEntry findFolderByServerPath( String folderServerPath) {
		for( int i=0; i < includedObjects.size(); i++) {
			if( ((RestoreEntry) includedObjects.get( i)).getName().equals( folderServerPath) == true) {
				return ((RestoreEntry) includedObjects.get( i));
			}
		}

		return null;
	}

	public final int getBackupType() {
		return backupType;
	}

	public final int getDirection() {
		return direction;
	}

	public final int getEmailFlag() {
		return emailFlag;
	}

	public final String getEmailRecipients() {
		return emailRecipients;
	}

	public final String getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * @return the excludedObjects
	 */
	public final List getExcludedObjects() {
		return excludedObjects;
	}

	/**
	 * @return the includedObjects
	 */
	public final List getIncludedObjects() {
		return includedObjects;
	}

	public final File getLockFile(){
		return new File( getProfileFile().getAbsolutePath() + ".lock");
	}

	public final String getPassword() {
		return password;
	}

	/**
	 * @return the plugins
	 */
	public final List getPlugins() {
		return plugins;
	}

	public final String getServerUrlPart( int d ) {
		String s = this.serverUrl;
		DigestUtils csv = new DigestUtils( s, ",");
		// With one server URL every serverId maps to it; with several, d selects the
		// comma-separated entry.
		if( csv.size() == 1) {
			return s.trim();
		}

		return csv.getToken( d ).trim();
	}

	public final String getProfileFileName() {
		return profileName + ".syncrify"; // append default file extension
	}

	public final String getProfileName() {
		return profileName;
	}

	public final File getProfileFile() {
		// The home path is concatenated directly, so it must already end with a separator.
		return new File(HomeFolder.getInstance().getHomePath() + getProfileFileName());
	}

	public final String readProfileFile() {
		try {
			return CommonUtils.readFileWithCharset( getProfileFile(), "UTF-8");
		} catch( IOException e ) {
			Logger2.log(40000, this, "Unable to read profile data for profile: " + profileName);
			return "";
		}
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public final int getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public final int getTimeZoneOffsetAtCreateTime() {
		return timeZoneOffsetAtCreateTime;
	}

	/**
	 * @return the email ID used to login to the server.  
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

	public final boolean isDeleteFromServer() {
		return deleteFromServer;
	}

	public final boolean hasEncryptionKey() {
		if ( encryptionKey == null || encryptionKey.length() <= 0 )
			return false;
		else
			return true;
	}

	/**
	 * Checks whether the file is rejected by the selection filters of its folder or lies under an excluded object.
	 */
	public final boolean isExcluded( File file, String selectionFilter ) {
		String f;
		List list;
		boolean blocked;

		// Filters apply only to existing regular files; folders and missing paths are judged by
		// the excluded-object prefixes alone.
		if( file.isFile() == true) {
			RestoreEntry b = findFolderFor( file );
			if( b != null) {
				String temp;
				String selectionFilters;

				// The folder's own filter comes first, joined with the caller's filter by "|"; an
				// empty folder filter leaves only the caller's filter.
				if(( temp = b.getType()) == null || temp.trim().length() == 0) {
					selectionFilters = selectionFilter;
				} else {
					selectionFilters = temp + "|" + selectionFilter;
				}

				// An empty combined filter skips pattern matching, so only the excluded-object
				// prefixes below can exclude the file.
				if( selectionFilters.length() > 0) {
					FilterParser fp = new FilterParser();
					PatternFilenameFilter exclusionFilter = fp.buildFilter(selectionFilters, 3);

					if( exclusionFilter.accept( file.getParentFile(), file.getName()) == false) {
						return  true;
					}
				}
			}
		}

		if( excludedObjects == null || excludedObjects.size() == 0) {
			return false;
		}

		// Exclusion matching lower-cases both sides, so "C:\Temp" in the list also excludes
		// "c:\temp\x.txt".
		f = file.getAbsolutePath().toLowerCase();
		list = excludedObjects;

		blocked = false;
		for( int i=0; i < list.size(); i++) {
			if( f.startsWith( ((String) list.get( i)).toLowerCase()) == true) {
				blocked = true;
				break;
			}
		}

		return blocked;
	}

	public final boolean isSyncDirection() {
		if( direction == 2 || direction == 1) {
			return true;
		}

		return false;
	}

	public final boolean isSendEmail() {
		return sendEmail;
	}

	public final boolean isUseClientCache() {
		return useClientCache;
	}

	public final boolean isUseVss() {
		return useVss;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/**
	 * Load profile from the XML text contained in the string. This text is same as what would be found on disk in a profile
	 * X.syncrify.
	 *
	 * Instead of eliminating the existing data, reload the same object...
	 *
	 * @param profileText
	 *
	 * @return true if the profile was loaded
	 */
	public final boolean reloadFromText(String profileText) {
		InputStream is;

		// The lists are cleared before parsing because loadFromStream2 only appends to them;
		// without this, a reload would duplicate every entry.
		excludedObjects.clear();
		includedObjects.clear();
		plugins.clear();
		loaded = false;

		is = CommonUtils.toInputStream( profileText );
		loadFromStream2( is );

		return loaded;
	}

	public final boolean acquireLock() {
		File lockFile = getLockFile();
		if( lockFile.exists() == true) {
			// A lock younger than 82800000 ms (23 hours) is treated as held by another run, so
			// this returns false; older locks are taken as stale.
			if( lockFile.lastModified() >= System.currentTimeMillis() - 82800000L) {
				return false;
			}

			// Lock file exists but it was created 23 hours ago; it is stale; get rid of it
			if( lockFile.delete() == false) {
				Logger2.log(40000, this, "Unable to delete an older lock file: " + lockFile.getAbsolutePath());
				// Returning true here reports the lock as acquired even though the stale file
				// could not be removed and no new timestamp is written.
				return true;
			}
		}

		/*
			* Write the current timestamp in the lock file. The date stamp of the file is what matters.
		*/
		boolean wroteFile = CommonUtils.writeText( lockFile, CommonUtils.currentTimestamp());
		// Removal at JVM exit keeps a crashed or forgotten release from leaving a lock behind, as
		// long as the JVM exits normally.
		lockFile.deleteOnExit();

		if( wroteFile == false) {
			Logger2.log(40000, this, "Unable to save lock file to " + lockFile.getAbsolutePath());
		}

		// A failed write still returns true, so the caller proceeds without a lock file on disk.
		return true;
	}

	/**
	 * Check the given folders to see if they are exactly equal to the ones that make up this profile
	 * @param profile
	 * @return true if both profiles have the same folders
	 */
	public final boolean matchesProfile( ClientProfile profile ) {
		Logger2.log( 10000, "ClientProfile", "Matching profiles: " + profile.includedObjects.size() + " - " + this.includedObjects.size());
		if( profile.includedObjects.size() != this.includedObjects.size())
			return false;

		if( profile.excludedObjects.size() != this.excludedObjects.size())
			return false;

		// Comparison is by position, so the same folders in different order do not match; loaded
		// profiles are sorted, which keeps this stable.
		for( int i=0; i < this.includedObjects.size(); i++) {
			RestoreEntry b1 = (RestoreEntry) profile.includedObjects.get( i);
			RestoreEntry b2 = (RestoreEntry) this.includedObjects.get( i);

			if( b1.equals( b2 ) == false)
				return false;
		}

		for( int i=0; i < this.excludedObjects.size(); i++) {
			String b1 = (String) profile.excludedObjects.get( i);
			String b2 = (String) this.excludedObjects.get( i);

			if( b1.equals( b2 ) == false)
				return false;
		}

		return true;
	}

	private void loadExcludedObjects(){
		Node node = findDocElement("excludedObjects", 2); //$NON-NLS-1$
		if (null != node) {
			NodeList list = node.getChildNodes();

			Node subNode;
			String ex;
			for ( int i = 0; i < list.getLength(); i++ ) {
				subNode = list.item(i);
				if ( subNode.getNodeType() != Node.ELEMENT_NODE )
					continue;

				ex = subNode.getTextContent();
				if ( null != ex && ex.trim().length() > 0 ) {
					this.excludedObjects.add(ex);
				}
			}
		}
	}

	private void loadPlugins(){
		Node node = findDocElement("plugins", 2); //$NON-NLS-1$
		if ( null != node ) {
			NodeList list = node.getChildNodes();

			Node subNode;
			for ( int i = 0; i < list.getLength(); i++ ) {
				subNode = list.item(i);
				if ( subNode.getNodeType() != Node.ELEMENT_NODE )
					continue;

				final StringBuffer buf = new StringBuffer();
				// Plugin children without a pid attribute are skipped; a non-numeric pid throws
				// NumberFormatException out of loading.
				if ( this.appendAttribute(subNode, "pid", buf) ) { //$NON-NLS-1$
					int pid = Integer.parseInt(buf.toString());
					PluginRegistry.initialize();
					RestorePlugin plugin = PluginRegistry.createPlugin(pid);
					plugin.loadSettings(this.document, subNode);
					this.plugins.add(plugin);
				}
			}
		}
	}

	/**
	 * Loads the profile from this stream.
	 *
	 * @param is
	 */
	private void loadFromStream2(InputStream is) {

		// On a parse failure the fields keep their earlier values; reloadFromText has already
		// cleared the three lists, so they stay empty.
		if ( this.loadFromStream(is) == false ) {
			Logger2.log(40000, this, "Unable to read profile. Cannot continue.");
			return;
		}

		this.profileName = getDocElementText( "profileName" ); //$NON-NLS-1$
		this.localPath = getDocElementText( "localPath" ); //$NON-NLS-1$
		this.serverUrl = getDocElementText( "serverUrl" ); //$NON-NLS-1$
		this.userEmail = getDocElementText( "userEmail" ); //$NON-NLS-1$
		this.password = getDocElementText( "password" ); //$NON-NLS-1$
		this.encryptionKey = getDocElementText( "encryptionKey" ); //$NON-NLS-1$
		this.emailRecipients = getDocElementText( "emailRecipients" ); //$NON-NLS-1$

		this.versionsToKeep = getDocElementInt( "versionsToKeep", 0 ); //$NON-NLS-1$

		this.sendEmail = getDocElementTextOrDefault("sendEmail", "true").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		this.compressFiles = getDocElementTextOrDefault("compressFiles", "true").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		this.deleteFromServer = getDocElementTextOrDefault("deleteFromServer", "true").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		this.synchronizeFiles = getDocElementTextOrDefault("synchronizeFiles", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

		// When the element is absent the current JVM offset is used, overriding whatever the
		// constructor set from the timezoneOffset.default.sync property.
		this.timeZoneOffset = getDocElementInt("timeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis())); //$NON-NLS-1$

		// Absent from the file, the create-time offset defaults to the offset just loaded, so both
		// stay equal for profiles written without it.
		this.timeZoneOffsetAtCreateTime = getDocElementInt("timeZoneOffsetAtCreateTime", this.timeZoneOffset); //$NON-NLS-1$

		this.useVss = getDocElementTextOrDefault("useVss", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
		this.backupType = getDocElementInt("backupType", 0); //$NON-NLS-1$
		// -1 marks a missing direction; it is then derived below from synchronizeFiles, giving 1
		// when true and 0 when false.
		this.direction = getDocElementInt("direction", -1); //$NON-NLS-1$
		this.emailFlag = getDocElementInt("emailFlag", 0); //$NON-NLS-1$

		this.useClientCache = getDocElementTextOrDefault("useClientCache", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$

		if (this.direction == -1) {
			this.direction = this.synchronizeFiles ? 1 : 0;
		}

		// Unwrap values that were stored in wrapped form
		if (this.password != null && this.password.length() > 16) {
			this.password = CommonUtils.trimAndMirror(this.password, 8);
		}
		// Keys starting with "Hidden " are stored and read unchanged; other keys longer than 32
		// characters are unwrapped to match wrapWithNoise(key, 16) in saveToFile.
		if (this.encryptionKey != null && this.encryptionKey.length() > 32 && !this.encryptionKey.startsWith("Hidden ")) {
			this.encryptionKey = CommonUtils.trimAndMirror(this.encryptionKey, 16);
		}

		// A non-numeric lastRanAt makes Long.parseLong throw NumberFormatException, which escapes
		// this method and leaves loaded false.
		this.lastRanAt = Long.parseLong(getDocElementTextOrDefault("lastRanAt", "0")); //$NON-NLS-1$ //$NON-NLS-2$

		// Now load the included objects, the excluded objects & plugins
		Node node = findDocElement("includedObjects", 2); //$NON-NLS-1$
		if ( null != node ) {
			NodeList list = node.getChildNodes();

			Node subNode;
			String location;
			String name;
			String selection;
			RestoreEntry b;
			for (int i = 0; i < list.getLength(); i++) {
				subNode = list.item(i);
				if ( subNode.getNodeType() != Node.ELEMENT_NODE )
					continue;

				name = ((Element) subNode).getAttribute("serverPath"); //$NON-NLS-1$
				selection = ((Element) subNode).getAttribute("selectionFilter"); //$NON-NLS-1$
				location = subNode.getTextContent();
				if ( location != null && location.trim().length() > 0 ) {
					b = new RestoreEntry( location, name, selection );
					this.includedObjects.add( b );
					Logger2.log(10000, "ClientProfile", "Adding: " + b.getPath()); //$NON-NLS-1$
				}
			}
		}

		loadExcludedObjects();
		loadPlugins();

		// Sorting after loading keeps includedObjects in the order that matchesProfile compares
		// position by position and findFolderFor scans.
		Collections.sort(this.includedObjects);

		// loaded is set only after every section was read; any early return above leaves it false.
		this.loaded = true;
		return;
	}

	public final boolean releaseLock() {
		File lockFile = getLockFile();
		if( lockFile.exists() == false) {	// Lock file already removed
			return true;
		}

		boolean result = lockFile.delete();
		if( result == false) {
			Logger2.log(40000, this, "Unable to release lock " + lockFile.getAbsolutePath());
			// If deletion fails now, another attempt is scheduled for JVM exit, but the method
			// still reports false.
			lockFile.deleteOnExit();
		}

		return result;
	}

	/**
	 * Remove entries from the excludedObjects list that do not start with a folder in profile.
	 */
	private void pruneExcludedObjects() {
		int i;
		int j;
		int incSize;
		String excludedObject;
		String includedObject;

		boolean found;
		// Walking backwards lets remove(i) happen without shifting the entries still to be
		// checked.
		for( i = this.excludedObjects.size() - 1; i >= 0; i--) {
			incSize = this.includedObjects.size();

			excludedObject = (String) this.excludedObjects.get(i);
			found = false;

			for( j=0; j < incSize; j++) {

				includedObject = ((RestoreEntry) this.includedObjects.get( j)).getPath();
				// The match is a case-sensitive prefix test, unlike isExcluded, which compares
				// lower-cased paths.
				if( excludedObject.startsWith( includedObject) == true) {
					found = true;
				}
			}

			if( found == false) {
				this.excludedObjects.remove(i);
			}
		}
	}

	private void savePlugins(Node profileNode) {
		Node plugin;
		Node pluginList;

		pluginList = this.document.createElement("plugins"); //$NON-NLS-1$
		pluginList.appendChild(this.createIndent(4));
		for (int i = 0; i < this.plugins.size(); i++) {
			plugin = this.document.createElement("plugin"); //$NON-NLS-1$

			this.setAttribute2(plugin, "pid", ((RestorePlugin) this.plugins.get(i)).getPluginId() + ""); //$NON-NLS-1$ //$NON-NLS-2$

			Element sub = this.document.createElement(((RestorePlugin) this.plugins.get(i)).getElementName());
			((RestorePlugin) this.plugins.get(i)).saveSettings(this.document, sub);
			plugin.appendChild(this.createIndent(5));
			plugin.appendChild(sub);
			plugin.appendChild(this.createIndent(4));
			pluginList.appendChild(plugin);
			pluginList.appendChild(this.createIndent(3));
		}

		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(pluginList);
	}

	/**
	 * Save the profile to its file and start a FolderCacheDeleter for it in the background
	 */
	public final void saveInBackground() {
		// The file is written before the cache deleter thread starts; the deleter runs without
		// being awaited.
		saveToFile( getProfileFile().getAbsolutePath());
		FolderCacheDeleter deleter = new FolderCacheDeleter( this.profileName );
		new Thread( deleter ).start();
	}

	/**
	 * Write out the file
	 * @param fileName
	 */
	public final void saveToFile(String fileName) {
		Logger2.log( 10000, "ClientProfile", "About to a save user config file. File name is " + fileName);
		// @formatter:off

		// Create an empty XML class
		this.document = createEmptyDocument();
		Node profileNode = this.document.createElement("BackupProfile"); //$NON-NLS-1$
		this.document.appendChild(profileNode);

		// Add profile name
		Element profileNameNode = this.document.createElement("profileName"); //$NON-NLS-1$
		profileNameNode.appendChild(this.document.createTextNode(profileName));
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(profileNameNode);

		Element localPathNode = this.document.createElement("localPath"); //$NON-NLS-1$
		localPathNode.appendChild(this.document.createTextNode(this.localPath));
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(localPathNode);

		Element serverUrlNode = this.document.createElement("serverUrl"); //$NON-NLS-1$
		serverUrlNode.appendChild(this.document.createTextNode(this.serverUrl));
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(serverUrlNode);

		Element userEmailNode = this.document.createElement("userEmail"); //$NON-NLS-1$
		userEmailNode.appendChild(this.document.createTextNode(this.userEmail));
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(userEmailNode);

		Node passwordNode = this.document.createElement("password"); //$NON-NLS-1$
		if ( password != null && password.length() != 0 ){
			passwordNode.appendChild(this.document.createTextNode(CommonUtils.wrapWithNoise(password, 8)));
		} else {
			passwordNode.appendChild(this.document.createTextNode("")); //$NON-NLS-1$
		}
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(passwordNode);

		Node encryptionKeyNode = this.document.createElement("encryptionKey"); //$NON-NLS-1$
		if ( encryptionKey != null && encryptionKey.trim().length() != 0 ) {
			if ( encryptionKey.startsWith("Hidden ") ) //$NON-NLS-1$
				encryptionKeyNode.appendChild(this.document.createTextNode(encryptionKey));
			else
				encryptionKeyNode.appendChild(this.document.createTextNode(CommonUtils.wrapWithNoise(encryptionKey, 16)));
		}
		else {
			encryptionKeyNode.appendChild(this.document.createTextNode("")); //$NON-NLS-1$
		}
		profileNode.appendChild( this.createIndent(3));
		profileNode.appendChild(encryptionKeyNode);

		Element sendEmailNode = this.document.createElement("sendEmail"); //$NON-NLS-1$
		sendEmailNode.appendChild(this.document.createTextNode( sendEmail + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(sendEmailNode);

		Element compressFilesNode = this.document.createElement("compressFiles"); //$NON-NLS-1$
		compressFilesNode.appendChild(this.document.createTextNode( compressFiles + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(compressFilesNode);

		Element deleteFromServer = this.document.createElement("deleteFromServer"); //$NON-NLS-1$
		deleteFromServer.appendChild(this.document.createTextNode( this.deleteFromServer + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(deleteFromServer);

		Element versionsToKeep = this.document.createElement("versionsToKeep"); //$NON-NLS-1$
		versionsToKeep.appendChild(this.document.createTextNode( this.versionsToKeep + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent( 3 ));
		profileNode.appendChild(versionsToKeep);

		Element direction = this.document.createElement("direction"); //$NON-NLS-1$
		direction.appendChild(this.document.createTextNode( this.direction + "")); //$NON-NLS-1$
		profileNode.appendChild( this.createIndent(3));
		profileNode.appendChild(direction);

		Element emailRecipientsNode = this.document.createElement("emailRecipients"); //$NON-NLS-1$
		emailRecipientsNode.appendChild(this.document.createTextNode(emailRecipients));
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(emailRecipientsNode);

		Element timeZoneOffsetNode = this.document.createElement("timeZoneOffset"); //$NON-NLS-1$
		timeZoneOffsetNode.appendChild(this.document.createTextNode(this.timeZoneOffset + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(timeZoneOffsetNode);

		// Profiles without this value get the current offset
		if( this.timeZoneOffsetAtCreateTime == -1) {
			this.timeZoneOffsetAtCreateTime = TimeZone.getDefault().getOffset( System.currentTimeMillis());
		}
		timeZoneOffsetNode = this.document.createElement("timeZoneOffsetAtCreateTime"); //$NON-NLS-1$
		timeZoneOffsetNode.appendChild(this.document.createTextNode(this.timeZoneOffsetAtCreateTime + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(timeZoneOffsetNode);

		Element backupTypeNode = this.document.createElement("backupType"); //$NON-NLS-1$
		backupTypeNode.appendChild(this.document.createTextNode(this.backupType + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(backupTypeNode);

		Element emailFlag = this.document.createElement("emailFlag"); //$NON-NLS-1$
		emailFlag.appendChild(this.document.createTextNode(this.emailFlag + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(emailFlag);

		Element useClientCacheNode = this.document.createElement("useClientCache"); //$NON-NLS-1$
		useClientCacheNode.appendChild(this.document.createTextNode(this.useClientCache + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(useClientCacheNode);

		// useVss is written only on Windows; on other platforms the element is left out and
		// reading falls back to "false".
		if( ZipArchiver.isWindows()) { // Only on windows
			Element useVssNode = this.document.createElement("useVss"); //$NON-NLS-1$
			useVssNode.appendChild(this.document.createTextNode(this.useVss + "")); //$NON-NLS-1$
			profileNode.appendChild(this.createIndent(3));
			profileNode.appendChild(useVssNode);
		}

		Element lastRanAtNode = this.document.createElement("lastRanAt"); //$NON-NLS-1$
		lastRanAtNode.appendChild(this.document.createTextNode(this.lastRanAt + "")); //$NON-NLS-1$
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(lastRanAtNode);

		Node includedObject;

		Node includedObjectsList = this.document.createElement("includedObjects"); //$NON-NLS-1$
		includedObjectsList.appendChild(this.createIndent(4));
		String name;
		for (int i = 0; i < this.includedObjects.size(); i++) {
			name = ((RestoreEntry) this.includedObjects.get(i)).getPath();
			Logger2.log( 10000, this, "Adding included file: " + name);
			includedObject = this.document.createElement("includedObject"); //$NON-NLS-1$
			includedObject.appendChild(this.document.createTextNode(((RestoreEntry) this.includedObjects.get(i)).getPath()));
			((Element) includedObject).setAttribute("serverPath", ((RestoreEntry) this.includedObjects.get(i)).getName()); //$NON-NLS-1$
			((Element) includedObject).setAttribute("selectionFilter", ((RestoreEntry) this.includedObjects.get(i)).getType()); //$NON-NLS-1$

			// Use the outer indent after the final entry
			includedObjectsList.appendChild(includedObject);
			// Every entry is followed by an indent; the last one uses level 3 so the closing tag
			// lines up with its siblings.
			includedObjectsList.appendChild(this.createIndent(i == this.includedObjects.size() - 1 ? 3 : 4));
		}
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(includedObjectsList);

		// Deleting unwanted excluded folders which are not part of Included Objects
		pruneExcludedObjects();

		Node excludedObject;
		Node excludedObjectsList = this.document.createElement("excludedObjects"); //$NON-NLS-1$
		excludedObjectsList.appendChild(this.createIndent(4));
		for (int i = 0; i < this.excludedObjects.size(); i++) {
			excludedObject = this.document.createElement("excludedObject"); //$NON-NLS-1$
		Logger2.log( 10000, this, "Adding excluded file: " + (String) this.excludedObjects.get(i));
			excludedObject.appendChild(this.document.createTextNode((String) this.excludedObjects.get(i)));
			excludedObjectsList.appendChild(excludedObject);

			excludedObjectsList.appendChild(this.createIndent(i == this.excludedObjects.size() - 1 ? 3 : 4));
		}
		profileNode.appendChild(this.createIndent(3));
		profileNode.appendChild(excludedObjectsList);

		savePlugins(profileNode);

		//Add indent for profile node children
		profileNode.appendChild(this.createIndent(0));

		// Remember the current charset
		String defaultCharset = XmlCharset.getDefaultCharset();

		// Use the profile encoding while saving
		XmlCharset.setDefaultCharset(System.getProperty("profile.encoding", "ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$

		// Save document to a file
		this.saveSafely(fileName);

		// Restore the default charset
		if (defaultCharset != null && defaultCharset.length() > 0) {
			XmlCharset.setDefaultCharset("DEFAULT"); //$NON-NLS-1$
		}

		// @formatter:on
	}

	private void collectUntrackedFiles(File topFolder, List list, List untrackedFiles, boolean topLevelOnly) {

		File[] folderList;
		FileStatusHolder holderToMatch;
		int index;

		// create file status holder to match
		if ((folderList = topFolder.listFiles()) != null) {
			for (int i = 0; i < folderList.length; i++) {
				if (folderList[i].isFile() == true) {
					holderToMatch = new FileStatusHolder();
					holderToMatch.setLocalFile( folderList[i]);
					index = Collections.binarySearch(list, holderToMatch);
					if (index < 0) {
						untrackedFiles.add(holderToMatch);
					}
				} else if (folderList[i].isDirectory() == true && topLevelOnly == true ) {
					collectUntrackedFiles(folderList[i], list, untrackedFiles, topLevelOnly);
				}
			}
		}
	}

	/**
	 * @param backupType
	 *            the backupType to set
	 */
	public final void setBackupType( int backupType ) {
		this.backupType = backupType;
	}

	/**
	 * @param compressFiles
	 *            the compressFiles to set
	 */
	public final void setCompressFiles( boolean compressFiles ) {
		this.compressFiles = compressFiles;
	}

	/**
	 * @param deleteFromServer
	 *            the deleteFromServer to set
	 */
	public final void setDeleteFromServer( boolean deleteFromServer ) {
		this.deleteFromServer = deleteFromServer;
	}

	/**
	 * @param direction
	 *            the direction to set
	 */
	public final void setDirection( int direction ) {
		this.direction = direction;
	}

	/**
	 * @param emailFlag
	 *            the emailFlag to set
	 */
	public final void setEmailFlag( int emailFlag ) {
		this.emailFlag = emailFlag;
	}

	/**
	 * @param emailRecipients
	 *            the emailRecipients to set
	 */
	public final void setEmailRecipients( String emailRecipients ) {
		this.emailRecipients = emailRecipients;
	}

	/**
	 * @param encryptionKey
	 *            the encryptionKey to set
	 */
	public final void setEncryptionKey( String encryptionKey ) {
		this.encryptionKey = encryptionKey;
	}

	/**
	 * @param excludedObjects
	 *            the excludedObjects to set
	 */
	public final void setExcludedObjects( List excludedObjects ) {
		this.excludedObjects = excludedObjects;
	}

	/**
	 * @param includedObjects
	 *            the includedObjects to set
	 */
	public final void setIncludedObjects( List includedObjects ) {
		this.includedObjects = includedObjects;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public final void setPassword( String password ) {
		this.password = password;
	}

	/**
	 * @param profilename
	 *            the profilename to set
	 */
	public final void setProfileName( String profilename ) {
		this.profileName = profilename;
	}

	/**
	 * @param sendEmail
	 *            the sendEmail to set
	 */
	public final void setSendEmail( boolean sendEmail ) {
		this.sendEmail = sendEmail;
	}

	/**
	 * @param serverUrl
	 *            the serverUrl to set
	 */
	public final void setServerUrl( String serverUrl ) {
		this.serverUrl = serverUrl;
	}

	/**
	 * @param timeZoneOffset
	 *            the timeZoneOffset to set
	 */
	public final void setTimeZoneOffset( int timeZoneOffset ) {
		this.timeZoneOffset = timeZoneOffset;
	}

	public final void setUseClientCache( boolean useClientCache ) {
		this.useClientCache = useClientCache;
	}

	/**
	 * @param userEmail
	 *            the email ID of the user
	 */
	public final void setUserEmail( String userEmail ) {
		this.userEmail = userEmail;
	}

	/**
	 * @param useVss
	 *            the useVss to set
	 */
	public final void setUseVss( boolean useVss ) {
		this.useVss = useVss;
	}

	/**
	 * @param versionsToKeep
	 *            the versionsToKeep to set
	 */
	public final void setVersionsToKeep( int versionsToKeep ) {
		this.versionsToKeep = versionsToKeep;
	}

	/**
	 * Update the date on the lock file so that it claims to have been accessed right now
	 */
	public final void touchLock() {
		File lockFile = getLockFile();
		if( lockFile.exists() == false) {	// Lock file already removed
			return;
		}

		long now = System.currentTimeMillis();
		// 600000 ms is ten minutes; the timestamp is refreshed at most once per ten minutes, which
		// keeps it far inside the 23-hour staleness window of acquireLock.
		long earlier = now - 600000L;

		if( lockFile.lastModified() < earlier) {
			lockFile.setLastModified( now );
		}
	}
}
