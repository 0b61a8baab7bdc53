package com.velronia.syncrify.usermanager;

import com.velronia.config.ConfigManager;
import com.velronia.logging.ActivityLog;

/**
 * This factory loads either the default UserManager or a custom UserManager
 * 
 */
public final class UserManagerFactory {

	private static UserManagerFactory instance = null;
	
	
	/**
	 * Returns the custom UserManager if one is configured, otherwise the default one.
	 * Returns null if the custom UserManager cannot be created.
	 */
	public final UserManager getUserManager() {
		String customUMClass = ConfigManager.getInstance().getString("CustomUserManagerClass");
		// A missing or blank CustomUserManagerClass setting selects the XML-backed manager.
		if (customUMClass == null || customUMClass.trim().length() == 0) {
			return UserConfigManager.getInstance();
		}
		else {
			UserManager um = null;
			try{
				// The class needs a public no-argument constructor; a class that is not a
				// UserManager throws ClassCastException, which these catches do not handle.
				um = (UserManager)Class.forName(customUMClass).newInstance();
			}
			catch(InstantiationException e){
				ActivityLog.logException(ActivityLog.ERROR, this, e.getMessage(), e);
			}
			catch(IllegalAccessException e){
				ActivityLog.logException(ActivityLog.ERROR, this, e.getMessage(), e);
			}
			catch(ClassNotFoundException e){
				ActivityLog.logException(ActivityLog.ERROR, this, e.getMessage(), e);
			}
			// On a handled failure the result is null and callers must check for it.
			return um;
		}
	}

	public static UserManagerFactory getInstance() {
		if (instance == null) {
			instance = new UserManagerFactory();
		}
		return instance;
	}

	private UserManagerFactory(){
	}

}
