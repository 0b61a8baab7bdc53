/*
 * Holds one sync profile: server URL, user email, password, option flags, included folders as
 * local-to-server path pairs, and excluded paths. It reads and writes that profile as an XML file
 * named after the profile, with a .syncrify extension, in the application config directory.
 * Passing a name to the constructor loads that file at once. Passing null leaves every field for
 * the caller to fill through setters, as SyncrifyAPI does. loadProfile and saveProfile work
 * through the document and helpers inherited from ProfileBase, while static helpers list and
 * delete profile files by name without building an instance.
 */
package com.velronia.syncrify.client;

import com.velronia.crypto.FileUtils;
import com.velronia.common.util.log.ErrorLogger;
import com.velronia.core.util.xml.ConfigFile;
import com.velronia.core.util.xml.ProfileBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SyncProfile extends ProfileBase {
	/**
	 * Used as the logging source in static code, where no instance exists to pass.
	 */
	private static final Object profileClassName = "com.velronia.syncrify.client.ClientProfile";
	
	private String profileName;			// a descriptive name for the profile
	private String localPath;			// path where actual files exist
	private String serverUrl;
	private String userEmail;
	private String password;
	private boolean sendEmail;
	private boolean compressFiles;
	private boolean deleteFromServer;
	private boolean synchronizing;
	/**
	 * Becomes true only after loadProfile reads a file all the way through. It stays false for a
	 * null name, a missing file, a failed parse or a failed number conversion.
	 */
	private boolean loaded = false;
	
	/**
	 * Read from the file with a default of 0 and written back unchanged; nothing here updates it.
	 */
	private long lastRanAt;

	//Profile included objects
	private List includedObjects;		// LIST [SyncPath]
	/**
	 * Both lists are created empty by the constructor and returned live by their getters, so
	 * callers that edit them edit the profile itself.
	 */
	private List excludedObjects;		// LIST [String]
	
	/**
	 * Removes the underlying profile file
	 * @param pProfileName
	 */
	public static void deleteProfile(String pProfileName) {
		// The file is the config directory as parent plus name plus .syncrify. A missing file is
		// logged at level 30000 rather than thrown.
		AppDirectory.init();
		File file = new File(AppDirectory.getConfigDirectory());
		File profileFile = new File(file, pProfileName + ".syncrify");
		if (profileFile.exists()) {
			profileFile.delete();
			return;
		}
		ErrorLogger.log(30000, profileClassName, "Wanted to delete profile: " + pProfileName + ", but file was not found");
	}

	/**
	 * Returns name of all the available profiles
	 * @return
	 */
	public static List listProfiles() {
		List l = new ArrayList();
		AppDirectory.init();
		File file = new File(AppDirectory.getConfigDirectory());
		// listFiles returns null when the directory is missing or cannot be read, which yields an
		// empty list.
		File[] list = file.listFiles();

		int extensionLength = ".syncrify".length();
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				String fileName = list[i].getName();
				if (fileName.endsWith(".syncrify")) {
					// Example: work.syncrify becomes work; files with other extensions are
					// skipped.
					l.add(fileName.substring(0, fileName.length() - extensionLength));
				}
			}
		}
		return l;
	}

	public SyncProfile(String pProfileName) {
		profileName = pProfileName;
		// The lists are created before loadProfile, because it appends to them.
		excludedObjects = new ArrayList();
		includedObjects = new ArrayList();
		if (pProfileName != null) {
			loadProfile();
		}
	}

	/**
	 * Returns the sync path that matches with the supplied file
	 * @param pFile Against which the sync patch need to be searched
	 * @return SyncPath or null
	 */
	public final SyncPath findEntry(File pFile) {
		// Matches by plain string prefix against each included local path in list order and
		// returns the first hit. With overlapping entries, the one listed earlier wins; with no
		// match the result is null. Every element must be a SyncPath, or the cast throws.
		String absolutePath = pFile.getAbsolutePath();
		for (int i = 0; i < includedObjects.size(); i++) {
			if (absolutePath.startsWith(((SyncPath) includedObjects.get(i)).getLocalPath())) {
				return (SyncPath) includedObjects.get(i);
			}
		}
		return null;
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

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return password;
	}
	
	/**
	 * @return the profileName
	 */
	public final String getProfileName() {
		return profileName;
	}

	/**
	 * Returns the File that represents the local profile.
	 * @return
	 */
	private File getProfileFile() {
		AppDirectory.init();
		// The name is appended straight onto the directory string, with no separator inserted.
		return new File(AppDirectory.getConfigDirectory() + profileName + ".syncrify");
	}

	/**
	 * @return the serverUrl
	 */
	public final String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the userEmail
	 */
	public final String getUserEmail() {
		return userEmail;
	}

	/**
	 * @return the compressFiles
	 */
	public final boolean isCompressionEnabled() {
		return compressFiles;
	}

	/**
	 * @return the deleteFromServer
	 */
	public final boolean isDeleteFromServer() {
		return deleteFromServer;
	}
	
	/**
	 * @return YES if option to send email is set
	 */
	public final boolean isSendEmail() {
		return sendEmail;
	}

	public final boolean isSynchronizing() {
		return this.synchronizing;
	}

	/**
	 * Returns YES if profile is successfully loaded, returns NO otherwise
	 * @return
	 */
	public final boolean isLoaded() {
		return this.loaded;
	}
	
	/**
	 * Load profile with matching name
	 */
	private void loadProfile() {
		File f = getProfileFile();
		// A missing file returns quietly, leaving loaded false and every field at its default.
		if (!f.exists()) {
			return;
		}

		// load parses the file into the inherited document that getValue and findNode read below.
		if (!load(f)) {
			ErrorLogger.log(40000, this, "Unable to read profile. Cannot continue.");
			return;
		}
		
		// profileName is overwritten with the value stored in the file.
		profileName = getValue("profileName");
		localPath = getValue("localPath");
		serverUrl = getValue("serverUrl");
		userEmail = getValue("userEmail");
		password = getValue("password");
		// Missing flags default to true, and any stored text other than exactly true reads as
		// false.
		sendEmail = getValue("sendEmail", "true").equals("true");
		compressFiles = getValue("compressFiles", "true").equals("true");
		deleteFromServer = getValue("deleteFromServer", "true").equals("true");
		// Only values longer than 16 characters go through FileUtils.decode; shorter ones are kept
		// as stored. saveProfile always writes FileUtils.encode output with the same 8.
		if (password != null && password.length() > 16) {
			password = FileUtils.decode(password, 8);
		}
		
		// parseLong throws NumberFormatException on a non-numeric stored value, ending the load
		// before loaded is set.
		lastRanAt = Long.parseLong(getValue("lastRanAt", "0"));

		Node nodeIncluded = findNode("includedObjects", 2);
		if (nodeIncluded != null) {
			// Fill in included objects
			NodeList nodeList = nodeIncluded.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node attributes = nodeList.item(i);
				// The element check skips the whitespace text nodes between items. Each item's
				// text is the local path and its serverPath attribute is the server path, which
				// DOM returns as an empty string when absent. Blank local paths are dropped.
				if (attributes.getNodeType() == Node.ELEMENT_NODE) {
					String serverPath = ((Element) attributes).getAttribute("serverPath");
					String localPthValue = attributes.getTextContent();
					if (localPthValue != null && localPthValue.trim().length() > 0) {
						SyncPath sp = new SyncPath(localPthValue, serverPath);
						includedObjects.add(sp);
					}
				}
			}
		}
		
		Node nodeExcluded = findNode("excludedObjects", 2);
		if (nodeExcluded != null) {
			// Load excluded objects
			NodeList nodeList = nodeExcluded.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node attributes = nodeList.item(i);
				// Same element filter as above; each non-blank text becomes one excluded path
				// string.
				if (attributes.getNodeType() == Node.ELEMENT_NODE) {
					String filePath = attributes.getTextContent();
					if (filePath != null && filePath.trim().length() > 0) {
						excludedObjects.add(filePath);								
					}
				}
			}
		}
		
		loaded = true;
	}
	
	/**
	 * Serializes the profile into a file
	 */
	public final void saveProfile() {
		// Save backup profile into the file
		ErrorLogger.log(10000, this, "About to a save user config file. File name is " + getProfileFile().getAbsolutePath());
		// A fresh document per call keeps repeated saves from stacking elements onto the previous
		// tree.
		document = createDocument();	// Start from a fresh document
		Element ele = document.createElement("BackupProfile");
		document.appendChild(ele);
		
		Node node;
		Element nameElement = document.createElement("profileName");
		nameElement.appendChild(document.createTextNode(profileName));
		ele.appendChild(createIndent(3));
		ele.appendChild(nameElement);

		Element localPathElement = document.createElement("localPath");
		localPathElement.appendChild(document.createTextNode(localPath));
		ele.appendChild(createIndent(3));
		ele.appendChild(localPathElement);
		
		Element serverUrlElement = document.createElement("serverUrl");
		serverUrlElement.appendChild(document.createTextNode(serverUrl));
		ele.appendChild(createIndent(3));
		ele.appendChild(serverUrlElement);
		
		Element userEmailElement = document.createElement("userEmail");
		userEmailElement.appendChild(document.createTextNode(userEmail));
		ele.appendChild(createIndent(3));
		ele.appendChild(userEmailElement);
		
		Element passwordElement = document.createElement("password");
		// The password is written through FileUtils.encode, which is why loadProfile decodes long
		// stored values.
		passwordElement.appendChild(document.createTextNode(FileUtils.encode(password, 8)));
		ele.appendChild(createIndent(3));
		ele.appendChild(passwordElement);
		
		Element sendEmailElement = document.createElement("sendEmail");
		sendEmailElement.appendChild(document.createTextNode("" + sendEmail));
		ele.appendChild(createIndent(3));
		ele.appendChild(sendEmailElement);
		
		Element compressFilesElement = document.createElement("compressFiles");
		compressFilesElement.appendChild(document.createTextNode("" + compressFiles));
		ele.appendChild(createIndent(3));
		ele.appendChild(compressFilesElement);
		
		Element elementDeleteFromServer = document.createElement("deleteFromServer");
		elementDeleteFromServer.appendChild(document.createTextNode("" + deleteFromServer));
		ele.appendChild(createIndent(3));
		ele.appendChild(elementDeleteFromServer);
		
		Element elementLastRanAt = document.createElement("lastRanAt");
		elementLastRanAt.appendChild(document.createTextNode("" + lastRanAt));
		ele.appendChild(createIndent(3));
		ele.appendChild(elementLastRanAt);
		
		node = document.createElement("includedObjects");
		node.appendChild(createIndent(4));
		SyncPath sp;
		for (int i = 0; i < includedObjects.size(); i++) {
			Element item = document.createElement("includedObject");
			// Every included entry must be a SyncPath, or this cast throws.
			sp = (SyncPath) includedObjects.get(i);
			item.appendChild(document.createTextNode(sp.getLocalPath()));
			item.setAttribute("serverPath", sp.getServerPath());
			node.appendChild(item);
			node.appendChild(createIndent(i == includedObjects.size() - 1? 3 : 4));
		}
		ele.appendChild(createIndent(3));
		ele.appendChild(node);

		node = document.createElement("excludedObjects");
		node.appendChild(createIndent(4));
		for (int i = 0; i < excludedObjects.size(); i++) {
			Element item = document.createElement("excludedObject");
			item.appendChild(document.createTextNode((String) excludedObjects.get(i)));
			node.appendChild(item);
			node.appendChild(createIndent(i == excludedObjects.size() - 1? 3 : 4));
		}
		ele.appendChild(createIndent(3));
		ele.appendChild(node);
		ele.appendChild(createIndent(0));

		// The encoding is forced to ISO-8859-1 for this save. Afterwards it is set to DEFAULT only
		// when the earlier value was non-empty. The earlier value itself is never put back, and a
		// null or empty earlier value leaves ISO-8859-1 in place.
		String encoding = ConfigFile.getEncoding();
		ConfigFile.setEncoding("ISO-8859-1");
		save(getProfileFile().getAbsolutePath());
		
		if (encoding != null && encoding.length() > 0) {
			ConfigFile.setEncoding("DEFAULT");	// Reset back to default
		}
	}
	
	/**
	 * @param pCompressFiles the compressFiles to set
	 */
	public final void setCompressionEnabled(boolean pCompressFiles) {
		compressFiles = pCompressFiles;
	}
	
	/**
	 * @param pDeleteFromServer the deleteFromServer to set
	 */
	public final void setDeleteFromServer(boolean pDeleteFromServer) {
		deleteFromServer = pDeleteFromServer;
	}
	
	/**
	 * @param pIncludedObjects the includedObjects to set
	 */
	public final void setIncludedObjects(List pIncludedObjects) {
		// Stores the caller's list itself, so later changes by the caller show up in findEntry and
		// saveProfile. Its elements must be SyncPath objects.
		includedObjects = pIncludedObjects;
	}
	
	/**
	 * @param pPassword the password to set
	 */
	public final void setPassword(String pPassword) {
		password = pPassword;
	}

	/**
	 * @param pProfileName the profileName to set
	 */
	public final void setProfileName(String pProfileName) {
		profileName = pProfileName;
	}

	/**
	 * @param pSendEmail the sendEmail to set
	 */
	public final void setSendEmail(boolean pSendEmail) {
		sendEmail = pSendEmail;
	}
	
	/**
	 * @param pServerUrl the serverUrl to set
	 */
	public final void setServerUrl(String pServerUrl) {
		serverUrl = pServerUrl;
	}
	
	public final void setSynchronizing(boolean pSynchronizing) {
		synchronizing = pSynchronizing;
	}

	/**
	 * @param pUserEmail the userEmail to set
	 */
	public final void setUserEmail(String pUserEmail) {
		userEmail = pUserEmail;
	}
}
