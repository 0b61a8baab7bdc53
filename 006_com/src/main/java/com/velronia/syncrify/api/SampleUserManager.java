/*
 * Fixed single-user UserFetcher: one user id, matched case-insensitively, is known, with a single
 * repository root. The add, modify, remove and profile methods do nothing, and save always reports
 * success.
 */
package com.velronia.syncrify.api;

import com.velronia.archive.CommonUtils;
import com.velronia.syncrify.marker.ModuleMarker;
import com.velronia.syncrify.user.UserFetcher;
import com.velronia.syncrify.user.UserHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleUserManager implements UserFetcher	{

	public void addUser(UserHolder userBean) {}

	public void addUserProfile(String userId, String profileName) {}

	/**
	 * A matching id returns a new holder rooted at the one repository; any other id, including
	 * null, returns null.
	 */
	public UserHolder fetchUserHolder(final String userId, final String userPassword) {
		if (userId != null && userId.equalsIgnoreCase("sample.user@example.com")) {
			UserHolder uh = new UserHolder();
			uh.setUserName(userId);
			uh.setRootDir("C:\\Backup");
			return uh;
		}else
			return null;
	}
	
	public Set getAllRepositories() {
		HashSet hs = new HashSet();
		hs.add("C:\\Backup");
		return hs;
	}

	public List getAllUsers() {
		List l = new ArrayList();
		ModuleMarker marker = new ModuleMarker();
		CommonUtils.stringToInt("-1");
		l.add(marker);
		return l;
	}

	public int getTotalUserCount() {
		// Matches the one user id that fetchUserHolder and isUserValid recognise.
		return 1;
	}

	public boolean isUserValid(final String userId, final String password, String admin) {
		if (userId != null && userId.equalsIgnoreCase("sample.user@example.com"))
			return true;
		else
			return false;
	}

	public void modifyUser(UserHolder userBean) {}

	public void removeUser(String userId) {}

	public boolean save() {
		return true;
	}
}
