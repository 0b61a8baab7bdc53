package com.velronia.syncrify.user;

/**
 * Resolves a user name and root directory into a UserHolder.
 */
public interface UserFetcher {
	
	/**
	 * @param userName - the user name
	 * @return the holder for the given user
	 */
	public UserHolder fetchUserHolder( String userName, String userRootDir  );
}
