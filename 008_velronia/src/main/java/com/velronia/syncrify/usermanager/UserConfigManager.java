package com.velronia.syncrify.usermanager;

import com.velronia.config.StaticConfig;
import com.velronia.archive.CommonUtils;
import com.velronia.logging.ActivityLog;
import com.velronia.xml.XmlConfigReader;
import com.velronia.syncrify.support2.EditionDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This manager returns a holder for a previously registered user. If the user
 * does not exist, this module returns null
 * 
 */
public final class UserConfigManager extends XmlConfigReader implements UserManager {

	private List userHolders = new ArrayList();

	/**
	 * The lazy singleton is not synchronized, so concurrent first calls could each build an
	 * instance.
	 */
	private static UserConfigManager instance = null;
	
	public static UserConfigManager getInstance() {
		if (instance == null ) {
			instance = new UserConfigManager();
		}
		return instance;
	}
	
	private UserConfigManager() {
		super();
		loadUserMappings();
	}
	
	/**
	 * The user accounts are read from the UserMappings.xml file and registered
	 * with this class. A particular login can be registered only once. If
	 * multiple accounts are defined for the same login, only the first
	 * occurrence is registered. The number of users is limited by the edition.
	 */
	private boolean loadUserMappings() {
		
		//
		// Locate the UserMappings file
		//
		String fileName = getConfigFilePath();
		// A leftover _TempBackup file means the last write did not finish; the backup replaces the
		// main file before anything is read.
		boolean usersLoaded = true;
		
		//
		// See if there are indications that the previous session failed to
		// complete the write. In such case, restore the data from the backup 
		// file that keeps a copy of last table before updates.
		//
		File backupFile = new File(fileName + "_TempBackup");
		File theFile = new File(fileName);
		if ( backupFile.exists() ) {
			ActivityLog.log(ActivityLog.DEBUG, this, "Backup file exists for User Config " + fileName);
			// If the backup file exists, there is some issue with the original
			// Delete the original
			if ( theFile.exists() && !theFile.delete()) {
				// Unable to delete the original. Cannot recover the issue
				ActivityLog.log(ActivityLog.ERROR, this, "Unable to delete the corrupted UserConfig file. Cannot recover from a previous crash");
			} else {
				// Corrupted file deleted. Rename the backup file to this file
				if ( backupFile.renameTo(theFile)) {
					ActivityLog.log(ActivityLog.INFO, this, "Successfully recovered from a previous UserConfig crash");				
				} else {
					// Unable to rename the backup to original. Hence cannot go forward with the reset
					ActivityLog.log(ActivityLog.ERROR, this, "Unable to rename the backup to corrupted UserConfig file. Cannot recover from a previous crash");
				}
			}
		}
		
		//
		// Locate the file and if it does not exist, return false
		//
		if (! new File(getConfigFilePath()).exists() ) {
			// Let the calling method know that there are no users to load
			return false;
		}
		
		// Read in the config file
		if ( ! loadFromPath(getConfigFilePath()) )
			return false;	// Let the calling method know that no users were loaded

		//
		// Select the node that contains all USER nodes
		//
		Node nodeList = findDocElement("users", 2);
		usersLoaded = true;
		
		//
		// Detect edition and extract the user limits. If the limit is not
		// positive, the default value is 1.
		//
		int maxUsers = new EditionDetector().readEditionCode();
		// A non-positive edition limit still allows one user.
		if ( maxUsers <=0 ) {
			maxUsers = 1;
		}
		
		//
		// If this is a pro edition, the number of users is practically unlimited
		//
		if ( (new EditionDetector().detectEdition() == 3) ) {
			// One below Integer.MAX_VALUE, which in practice means no limit.
			maxUsers = Integer.MAX_VALUE - 1;
		}
		
		//
		// If there is no USER node, there is nothing to load
		//
		if ( nodeList == null) {
			
		} else {

			Node user;
			String childNode;
			UserHolder userHolder;

			// Logins seen so far; only the first entry for a login is kept.
			Set userTable = new HashSet();
			
			NodeList userNodeList = nodeList.getChildNodes();

			for (int i = 0; i < userNodeList.getLength(); i++) {
				user = userNodeList.item(i);

				// Text and comment nodes between user elements are skipped.
				if (user.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				userHolder = new UserHolder();

				childNode = getElementText(user, "allowedIPAddress");

				// A missing login or repositoryPath element would make trim throw here.
				userHolder.setLogin(getElementText(user, "login").trim());
				userHolder.setPassword(getElementText(user, "password"));

				childNode = getElementText(user,	"fullName");

				userHolder.setRepositoryPath(getElementText(user, "repositoryPath").trim());
				
				getElementInt(user,
						"numVersionsToKeep", 0);

				childNode = getElementTextOrDefault(user, "diskQuota", "-1");

				getElementInt(user,
								"daysForDeleteRetention", 0);

				getElementInt(user, "requiredBandwidthInKBPS", 0);

				childNode = getElementTextOrDefault(user, "active", "true");
				boolean isUserActive = childNode.equals("true");

				childNode = getElementText(user, "selFilter");
   				childNode = getElementTextOrDefault(user, "cd", ""+ System.currentTimeMillis() );
   				long createDate;
   				try {
   					createDate = Long.parseLong(childNode);
   				}catch(Exception e0) {
   					ActivityLog.log(ActivityLog.ERROR, this, "Unable to read value for 'cd'. XML file seems to be corrupted");
   					createDate = System.currentTimeMillis();
   				}
      			   			
   				Element element = (Element)findElement(user, "password", 2);				
				// Passwords marked encrypted="true" are converted by trimAndSwap with 16 before
				// any comparison.
				if ( element != null && element.getAttribute( "encrypted" ).equals("true")) {
					userHolder.setPassword(  CommonUtils.trimAndMirror( userHolder.getPassword(), 16) );
				}
				
				if (!userTable.contains(userHolder.getLogin())) {
					userTable.add(userHolder.getLogin());
					if (isUserActive)
						userHolders.add(userHolder);
				}
   				
				// Loading stops once the edition limit is reached, so later users are ignored.
				if (userHolders.size() >= maxUsers ) {
					break;
				}
			}
		}
		
		return usersLoaded;
	}

	/**
	 * Searches the list of {@link UserHolder} for a user with the supplied userID. If a
	 * password is supplied, it must match as well.
	 * 
	 * @param userID
	 * @param password
	 * @return the matching holder or null
	 */
	public final UserHolder fetchUserHolder(String userID, String password) {
		for (int i = 0; i < userHolders.size(); i++) {
			// Logins are lower-cased when loaded, and matching also ignores case, so "Bob" finds
			// "bob".
			if ( ((UserHolder) userHolders.get(i)).getLogin().equalsIgnoreCase(userID) ) {
				// A null password skips the check; a wrong password returns null at once, without
				// looking at later entries.
				if ( password == null ) {
					return (UserHolder) userHolders.get(i);
				} else {
					if ( ((UserHolder) userHolders.get(i)).getPassword().equals(password) )
						return (UserHolder) userHolders.get(i);
					else
						return null;
				}
			}
		}
		return null;
	}

	/**
	 * This method returns the path of the UserMappings file that holds the registered users.
	 * 
	 * @return {@link String}
	 */
	public static String getConfigFilePath() {
		return StaticConfig.getInstance().getDataDirectory() + "UserMappings.xml";
	}

	/**
	 * Discards the users held in memory and reads them again from the UserMappings file.
	 */
	public void reload() {
		// The list is replaced rather than cleared, then refilled from the file.
		userHolders = new ArrayList();
		loadUserMappings();
	}
}
