/*
 * Keeps every user record in one in-memory list, filled from UserMappings.xml in the config folder
 * when the shared instance is first built and again on reload, and written back in full on save.
 * Lookups, login checks, repository listing and the console summaries all walk that list in file
 * order. Changes made through addUser or removeUser touch only the list, so they reach the file
 * only when save runs afterwards. On load, the password padding added by save is stripped,
 * duplicate logins are dropped and the licensed user limit is applied.
 */
package com.velronia.syncrify.users;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.dr.DrBackupManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads user information from the configuration file UserMappings.xml and updates it when a change from the
 * management console is requested. 
 */

public class DefaultUserManager extends XmlConfig implements UserManager {
	
	
	/**
	 * Holds DefaultUserHolder objects in the order they were loaded or added; reload swaps in a
	 * fresh list rather than clearing this one.
	 */
	private List userHolders = new ArrayList();
	private static DefaultUserManager instance = null;
	
	/**
	 * The first call builds the instance, and its constructor reads the user file, so every caller
	 * receives an already loaded list; later calls return the same object.
	 */
	public static DefaultUserManager getInstance() {
		if ( instance == null) {
			instance = new DefaultUserManager();
		}
		return instance;
	}
	
	private DefaultUserManager() {
		loadUsersFromConfig();
	}
	
	@Override
	public void addUser(DefaultUserHolder user) {
		// Appends without checking for an existing login, unlike loading, which keeps only the
		// first entry per login.
		userHolders.add(user);
		
	}
	
	/**
	 * Associates the login with a new profile 
	 */
	@Override
	public void addUserProfile(String login, String folderName) {
		
	}
	
	@Override
	public DefaultUserHolder fetchUserHolder(String login, String password) {

		// Logins match case-insensitively and the first match in list order decides the result: a
		// null password returns it with no check, a matching password returns it, and any other
		// password ends the search with null.
		for (int i=0; i<userHolders.size(); i++) {
			if (((DefaultUserHolder)userHolders.get(i)).getLogin().equalsIgnoreCase(login)) {
				
				if ( password == null) {
					return (DefaultUserHolder) userHolders.get(i);
				} else if (((DefaultUserHolder)userHolders.get(i)).getPassword().equals(password)) {
					return (DefaultUserHolder) userHolders.get(i);
				} else {
					break;		/* Failed to authenticate */
				}
			}
		}

		return null;		
	}
	
	@Override
	public Set getAllRepositories() {
		
		// The set collapses repeated paths, so two users whose repositoryPath is the same yield
		// one entry.
		Set repos = new HashSet();

		for (int i=0; i<userHolders.size(); i++) {
			repos.add(((DefaultUserHolder)userHolders.get(i)).getRepositoryPath());
		}

		return repos;
	}

	@Override
	public List getAllUsers() {		
		List list = new ArrayList();
		
		for (int i=0; i<userHolders.size(); i++) {
			// Each bean costs a profile listing (a directory scan plus repository exceptions) and
			// a disk usage calculation, so this method grows with both user count and repository
			// size.
			UserBean bean = new UserBean();
			bean.setFullName(((DefaultUserHolder)userHolders.get(i)).getFullName());
			bean.setLogin(((DefaultUserHolder)userHolders.get(i)).getLogin());
			bean.setRepositoryPath(((DefaultUserHolder)userHolders.get(i)).getRepositoryPath());
			bean.setProfileCount(((DefaultUserHolder)userHolders.get(i)).getProfiles(true).size());
			bean.setNumVersionsToKeep(((DefaultUserHolder)userHolders.get(i)).getNumVersionsToKeep());
			bean.setDiskQuotaString(((DefaultUserHolder)userHolders.get(i)).getDiskQuota());
			bean.setPassword(((DefaultUserHolder)userHolders.get(i)).getPassword());
			
			DiskUsageCalculator duc = new DiskUsageCalculator();
			long diskUsage = duc.calculateDiskUsage(((DefaultUserHolder)userHolders.get(i)));
			bean.setDiskUsed(diskUsage);
		
			bean.setDaysForDeleteRetention(((DefaultUserHolder)userHolders.get(i)).getDaysForDeleteRetention());
			bean.setActive(((DefaultUserHolder)userHolders.get(i)).isActive());
			bean.setSelFilter(((DefaultUserHolder)userHolders.get(i)).getSelFilter());
			bean.setBandwidth(((DefaultUserHolder)userHolders.get(i)).getRequiredBandwidthInKBPS());
			
			list.add(bean);
		}
		
		return list;		

	}
	
	@Override
	public int getTotalUserCount() {
		return this.userHolders.size();
	}
	
	public String getUserConfigFileName() {
		// The folder value is joined directly to the file name, so it must already end with a
		// separator.
		return StaticConfig.getInstance().getConfigFolder() + "UserMappings.xml";
	}


	@Override
	public boolean isUserValid(String u, String p, String ipAddress) {
		
		// Needed because fetchUserHolder treats a null password as a lookup with no password
		// check, which would otherwise accept any login.
		if ( p == null ) return false;		/* A password is required to validate a user */
		
		DefaultUserHolder uh = fetchUserHolder(u, p);
		if ( uh == null) return false;		/* Failed to retrieve this user */
		
		// A null or empty address skips the allowed-IP test, so login and password alone decide
		// the result.
		if ( ipAddress != null && ipAddress.length() > 0 ) {
			/* IP address is supplied, check if this IP address permitted for this user */
			return com.velronia.sradef.config.SecurityManager.searchForAllowedIP(uh.getAllowedIPAddresses(),ipAddress);	
			
		} else {
			return true;
		}
	}

	@Override
	public void modifyUser(DefaultUserHolder user) {
		
	}

	/**
	 * This method opens up the user configuration file and creates a DefaultUserHolder for each user.
	 * It will then fill the list userHolders.
	 * @return false if the configuration file is missing or cannot be read
	 */
	private boolean loadUsersFromConfig() {
		
		
		restoreLastBackup(getUserConfigFileName());
		// Returning false here leaves userHolders empty.
		if ( new File(getUserConfigFileName()).exists() == false) return false;	
		
		if ( readConfigFile(getUserConfigFileName()) == false ) return false;
		
		/* Search for element users */
		Node userNode = this.goDeepAndGetElementNode("users", 2);

		/* Check the maximum number of clients. */
		new LicenseChecker();
		int maxNumberOfClients = LicenseChecker.getMaxClients();         // Retrieves the number of licensed clients
		// A zero or negative license count still lets one user load; a full license then lifts the
		// limit to 2147483646.
		if ( maxNumberOfClients <= 0 ) {
			maxNumberOfClients = 1;
		}
		
		/* If this is a full version then we have no limitation */
		if ( new LicenseChecker().isFullLicense() == true ) {
			maxNumberOfClients = 2147483646;
		}
		
		/* If there is no users node then we won't load any users */
		if ( userNode == null ) {
			// A file without a users element counts as a successful load with no users.
			return true;
		}
		
		/* Keeps track of users that have been loaded into the system. No two users may have the same login */
		Set loadedUsers = new HashSet();
		
		
		NodeList nl = userNode.getChildNodes();
		for (int i=0; i < nl.getLength(); i++) {
			
			/* Loop through each child node */
			Node user  = nl.item(i);
			// Skips whitespace text and other non-element children that sit between user elements.
			if ( user.getNodeType() == Node.ELEMENT_NODE ) {
			
				DefaultUserHolder uh = new DefaultUserHolder();
				uh.setAllowedIPAddresses(getEmbeddedNodeValue(user, "allowedIPAddress"));
				// The login is trimmed here and lowercased by setLogin, so " Bob " is stored as
				// "bob".
				uh.setLogin(getEmbeddedNodeValue(user, "login").trim());
				uh.setPassword(getEmbeddedNodeValue(user, "password"));
				uh.setFullName(getEmbeddedNodeValue(user, "fullName"));
				uh.setRepositoryPath(getEmbeddedNodeValue(user, "repositoryPath").trim());
				// Missing numeric fields default to 0 and a missing quota to "-1".
				uh.setNumVersionsToKeep(getEmbeddedNodeValueInt(user, "numVersionsToKeep", 0));
				uh.setDiskQuota(getEmbeddedNodeValue(user, "diskQuota", "-1"));
				uh.setDaysForDeleteRetention(getEmbeddedNodeValueInt(user, "daysForDeleteRetention",0));
				uh.setRequiredBandwidthInKBPS(getEmbeddedNodeValueInt(user, "requiredBandwidthInKBPS",0));
				// Only the exact text "true" makes a user active; "TRUE" or "yes" loads as
				// inactive, while a missing element defaults to active.
				uh.setActive(getEmbeddedNodeValue(user, "active", "true").equals("true"));
				uh.setSelFilter(getEmbeddedNodeValue(user, "selFilter"));
				uh.setReportRecipient(getEmbeddedNodeValue(user, "reportRecipient"));
				try {
					// A missing cd element takes the current time; a value that does not parse as
					// a long is logged and also replaced by the current time.
					uh.setCreationDate(Long.parseLong(getEmbeddedNodeValue(user, "cd", "" + System.currentTimeMillis() )));
				} catch (Exception e) {
					
					/* Due to some reason we were unable to convert <cd> to a long */
					LoggingFW.log(40000, this, "Unable to read value for 'cd'. XML file seems to be corrupted");
					uh.setCreationDate(System.currentTimeMillis());
				}
				
				/* The encrypted attribute of the password node tells whether the password must be decrypted */
				Node passwordNode = goDeepAndGetElementNode(user, "password", 2);
				// The password was first stored as raw text; when the attribute reads "true" the
				// 16-character padding written by save is stripped, while files without the
				// attribute keep the text as is.
				if ( passwordNode != null && ((Element)passwordNode).getAttribute("encrypted").equals("true")) {
					uh.setPassword(GenericUtils.stripPadding(uh.getPassword(), 16));
				}

                // The first entry wins for a repeated login; since logins are already lowercased,
                // "Bob" and "bob" count as the same user.
                if ( !loadedUsers.contains(uh.getLogin()) ) {
                	loadedUsers.add(uh.getLogin());
                	userHolders.add(uh);
                }
                
				// Checked after each element, against the list size, so skipped duplicates do not
				// use up the limit; with a limit of 1 the loop ends after the first unique user.
				if ( userHolders.size() >= maxNumberOfClients ) {
					break;
				}
			}
		}
		
		return true;
	}
	

	@Override
	public void reload() {
		// A new list is needed because loadUsersFromConfig only appends; if the file is then
		// missing or unreadable, the manager is left with no users.
		userHolders = new ArrayList();
		loadUsersFromConfig();
		
	}
	
	@Override
	public void removeUser(String login) {

		/* Iterate from the bottom because we may be removing the element as well */
		for (int i= (userHolders.size()-1); i>=0; i--) {
			// Walking from the end keeps the indexes of unvisited entries valid after remove(i);
			// every matching entry has its repository folder (repositoryPath plus separator plus
			// login) deleted before leaving the list, and the file changes only on a later save.
			if (((DefaultUserHolder)userHolders.get(i)).getLogin().equalsIgnoreCase(login)) {

				File file =  ((DefaultUserHolder)userHolders.get(i)).getFullRepositoryPath();
				GenericUtils.deleteRecursively(file);
				userHolders.remove(i);
			}
		}
	}
	
	
	@Override
	public boolean save() {
		
		LoggingFW.log(10000, "DefaultUserManager", "About to a save user config file. File name is " + getUserConfigFileName());
		// The document is rebuilt from scratch, so the saved file holds exactly the current list
		// and any XML content not produced here is dropped.
		document = createNewDocument();
		Node baseDoc = document.createElement("Configuration");
		document.appendChild(baseDoc);

		Node rootNode = this.document.createElement("users");
		// Entries with a null or blank login are skipped, so they are absent after the next load.
		for (int i=0; i<userHolders.size(); i++) {

			/* Don't allow any users with blank login name into the config file. */
			if ( ((DefaultUserHolder)userHolders.get(i)).getLogin() == null || ((DefaultUserHolder)userHolders.get(i)).getLogin().trim().length() == 0 ) continue;
				
			Node userNode = this.document.createElement("user");
			Node parentNode = userNode;

			DefaultUserHolder user = (DefaultUserHolder) userHolders.get(i);
			Element elementToCreate = null;
			
			elementToCreate = document.createElement("login");
			elementToCreate.appendChild(this.document.createTextNode(user.getLogin()));
			parentNode.appendChild(this.extraPadding(3));
			parentNode.appendChild(elementToCreate);
			
			elementToCreate = this.document.createElement("fullName");
			elementToCreate.appendChild(this.document.createTextNode(user.getFullName()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));
			
			elementToCreate = document.createElement("password");
			// The attribute is what tells loadUsersFromConfig to strip the padding again, keeping
			// the password stored here and the one read back the same.
			elementToCreate.setAttribute("encrypted", "true");
			elementToCreate.appendChild(this.document.createTextNode(GenericUtils.padWithRandomChars(user.getPassword(),16)));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("allowedIPAddress");
			elementToCreate.appendChild(this.document.createTextNode(user.getAllowedIPAddresses()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("repositoryPath");
			elementToCreate.appendChild(this.document.createTextNode(user.getRepositoryPath()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("numVersionsToKeep");
			elementToCreate.appendChild(this.document.createTextNode("" + user.getNumVersionsToKeep()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("cd");
			elementToCreate.appendChild(this.document.createTextNode("" + user.getCreationDate()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("diskQuota");
			elementToCreate.appendChild(this.document.createTextNode(user.getDiskQuota()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("daysForDeleteRetention");
			elementToCreate.appendChild(this.document.createTextNode("" + user.getDaysForDeleteRetention()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("requiredBandwidthInKBPS");
			elementToCreate.appendChild(this.document.createTextNode("" + user.getRequiredBandwidthInKBPS()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("active");
			elementToCreate.appendChild(this.document.createTextNode("" + (user.isActive() ? "true" : "false") ));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			elementToCreate = this.document.createElement("selFilter");
			elementToCreate.appendChild(this.document.createTextNode(user.getSelFilter()));
			parentNode.appendChild(elementToCreate);
			parentNode.appendChild(this.extraPadding(3));

			// The reportRecipient element is written only when there is a non-empty value.
			if ( user.getReportRecipient() != null && user.getReportRecipient().length() > 0 ) {
				elementToCreate = this.document.createElement("reportRecipient");
				elementToCreate.appendChild(this.document.createTextNode(user.getReportRecipient()));
				parentNode.appendChild(elementToCreate);
				parentNode.appendChild(this.extraPadding(3));
			}
			
			rootNode.appendChild(extraPadding(2));
			rootNode.appendChild(userNode);
			rootNode.appendChild(extraPadding( (i == userHolders.size()-1) ? 1 : 2 ));
		}

		baseDoc.appendChild(rootNode);
		baseDoc.appendChild(this.extraPadding(0));

		// The file is written with a backup before the DR copy is requested, and the method
		// returns true either way.
		saveDocumentWithBackup(getUserConfigFileName());
		DrBackupManager.getInstance().backupUserConfig();
		
		return true;
	}

	@Override
	public void setDiskUsage(String login, long size) {
		
	}
}
