/*
 * Keeps one lazily created map from operating-system user names to logins, read at construction
 * from an XML properties file in the client config folder. saveLogin records the current user's
 * login and rewrites the whole file; getLogin looks up the current user.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.client.ClientEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import logging.Logger;

public final class OsUserMappings {

	private static OsUserMappings instance = null;  /* Singleton */
	
	public static OsUserMappings getInstance() {
		if(instance == null) {
			instance = new OsUserMappings();
		}
		
		return instance;
	}
	
	private Properties mappings;
	
	private OsUserMappings() {
		/* Load the mappings */
		mappings = new Properties();
		File mf = getMappingsFile();
		if(mf.exists()) {
			try {
				// A missing or unreadable file leaves the map empty, so getLogin returns null
				// until a login is saved.
				mappings.loadFromXML(new FileInputStream(mf));
			}catch(Exception e) {
				Logger.log(Logger.ERROR, this, "Unable to load properties from " + mf);
			}
		}
	}
	
	public void saveLogin(String login) {		
		String user = System.getProperty("user.name");
		
		if(user == null) {
			return; /* There is nothing we can do here */
		}
		
		// Replaces any login saved earlier for this user before the whole map is written back as
		// XML.
		mappings.put(user, login);
		
		File mf = getMappingsFile();
		try {
			mappings.storeToXML(new FileOutputStream(mf),
				"User mappings for SyncriBox. This file is used to map OS users names to logins for backup. For example, jsample could map to j.sample@mail.example",
				"UTF-8");
		}catch(Exception e) {
			Logger.log(Logger.ERROR, this, "Unable to save " + mf);
		}
	}
	
	public String getLogin() {
		String user = System.getProperty("user.name","OopsNotFound");
		
		return mappings.getProperty(user); /* Null would be returned if the there isn't an entry */
	}
	
	private static File getMappingsFile() {
		return new File(ClientEnvironment.getInstance().getConfigFolder(), "OSUserMappings.properties");
	}
}
