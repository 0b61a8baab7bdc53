package com.velronia.syncrify.usermanager;

/**
 * This allows creation of custom UserMappers
 * 
 */
public interface UserManager {

	/**
	 * This method fetches the details for the account. If the password is
	 * not null, it must match the password of the account.
	 * 
	 * @param userID
	 * @param password
	 * @return the matching holder or null
	 */
	public UserHolder fetchUserHolder(String userID, String password);

	/**
	 * Reloads the users held in memory.
	 */
	public void reload();
}
