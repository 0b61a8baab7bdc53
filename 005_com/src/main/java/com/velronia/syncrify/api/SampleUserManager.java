/*
 * Answers profile queries for one fixed user id, matched ignoring case, whose base directory is a
 * fixed path; every other id is treated as unknown.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.profile.ProfileHolder;
import com.velronia.syncrify.profile.ProfileProvider;
import com.velronia.syncrify.user.UserEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleUserManager implements ProfileProvider{

	public void addUser(ProfileHolder userProfile) {
	}

	public void addUserProfile(String rootFolder, String userId) {
	}

	/**
	 * Returns null for a null or unmatched id; the password is not consulted.
	 */
	public ProfileHolder fetchUserHolder(String userid, String passwd) {
		if(userid != null && userid.equalsIgnoreCase("tester@xyzcorp.com")){
			ProfileHolder holder = new ProfileHolder();
			holder.setName(userid);
			holder.setBaseDir("C:\\Backup");
			return holder;
		}
		return null;
	}

	public Set getAllRepositories() {
		Set set = new HashSet();	
		set.add("C:\\Backup");
		return set;
	}

	public List getAllUsers() {
		List list = new ArrayList();
		list.add(new UserEntry());
		return list;
	}

	/**
	 * Matches the single entry returned by getAllUsers.
	 */
	public int getTotalUserCount() {
		return 1;
	}

	/**
	 * Same id check as fetchUserHolder; password and domain do not affect the result.
	 */
	public boolean isUserValid(String userid, String password, String domain) {
		if(userid != null && userid.equalsIgnoreCase("tester@xyzcorp.com")){
			return true;
		}
		return false;
	}

	public void removeUser(String rootFolder) {
		
	}

	public boolean save() {
		return true;
	}

}
