package com.velronia.syncrify.users;

import java.util.List;
import java.util.Set;

public interface UserManager {
	
	public void addUser(DefaultUserHolder user);
	public void addUserProfile(String login, String folderName);
	public DefaultUserHolder fetchUserHolder(String login, String password);
	
	/**
	 * Return the repository paths used by all users
	 * @return Set of repository paths
	 */
	public Set getAllRepositories();
	
	/**
	 * This method will return all users and the repository path
	 * @return List of UserBean objects
	 */
	public List getAllUsers();
	
	/**
	 * Return the total number of users in the config file
	 * @return Total number of users
	 */
	public int getTotalUserCount();
	
	/**
	 * Checks the login and password. In DefaultUserManager a null password fails, and a null or
	 * empty ipAddress skips the address check.
	 */
	public boolean isUserValid(String login, String password, String ipAddress);
	public void modifyUser(DefaultUserHolder uh);
	public void reload();
	public void removeUser(String login);
	public boolean save();
	public void setDiskUsage(String login, long sizeToAddOrReduce);
}
