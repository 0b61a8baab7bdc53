package com.velronia.syncrify.profile;

/**
 * Provides a holder for the given user id and password.
 */
public interface ProfileProvider {
	/**
	 * Returns the holder for the given user id and password.
	 */
	public ProfileHolder fetchUserHolder(String uid,String pwd);
}
