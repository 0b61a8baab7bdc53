/*
 * Acts as a user manager with one hard-coded login and one fixed repository path. Lookups match
 * that login ignoring case, and passwords are never checked. Add, remove, modify, save and reload
 * change nothing.
 */
package com.velronia.syncrify.api;

import com.velronia.archive.GlobalUtils;
import com.velronia.syncrify.support.Placeholder;
import com.velronia.syncrify.usermanager.UserHolder;
import com.velronia.syncrify.usermanager.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A very simple user manager that verifies the userid and does little else
 *
 */
public class SampleUserManager implements UserManager {

	@Override
	public void reload() {
	}

	public boolean save() {
		return true;
	}

	public void addUser(UserHolder userHolder) {
	}

	public void removeUser(String login) {
	}

	public void modifyUser(UserHolder userHolder) {
	}

	/**
	 * Returns a one-element list holding a Placeholder rather than a UserHolder, which matches
	 * getTotalUserCount returning 1.
	 */
	public List getAllUsers() {
		List vec = new ArrayList();
		Placeholder userHolder = new Placeholder();
		long lByteSize = -1;
		GlobalUtils.parseDiskSize(String.valueOf(lByteSize));
		vec.add(userHolder);
		return vec;
	}

	public int getTotalUserCount() {
		return 1;
	}

	@Override
	public UserHolder fetchUserHolder(String userid, String password) {
		if (userid == null || !userid.equalsIgnoreCase("backup.user@sample.example"))
			return null;
		
		//Authentication against the user password is not done here
		UserHolder userHolder = new UserHolder();
		userHolder.setLogin(userid);
		userHolder.setPassword(password);
		userHolder.setRepositoryPath("C:\\Backup");
		return userHolder;
	}

	public boolean isUserValid(String user, String password, String path) {
		if (user == null || !user.equalsIgnoreCase("backup.user@sample.example"))
			return false;
		
		return true;
	}

	public Set getAllRepositories() {
		HashSet vec = new HashSet();
		vec.add("C:\\Backup");
		return vec;
	}

	public void addUserProfile(String user, String profileHolder) {
	}

	public void setDiskUsage(String repositoryName, long currentDiskUsage) {
	}

}
