package com.velronia.syncrify.user;

/**
 * Basic utility methods available for manipulating user and their profiles.
 */
public interface UserManager {
	/**
	 * Callers treat a null result as no such user.
	 */
	UserHolder fetchUserHolder(String email, String password);
}
