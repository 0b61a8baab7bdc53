/*
 * Fixed in-memory UserManager that knows one hard-coded email address, matched case-insensitively,
 * whose holder uses a fixed backup path. Every other lookup returns null. The bulk queries mirror
 * that single user: one repository path, one empty UserRecord and a count of 1. The add, remove
 * and profile methods do nothing, and save reports success.
 */
package com.velronia.syncrify.api;

import com.velronia.syncrify.model.UserRecord;
import com.velronia.syncrify.user.UserHolder;
import com.velronia.syncrify.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SampleUserManager implements UserManager {

	public void addUser(UserHolder pHolder) {
	}

	public void addUserProfile(String pKey, String pDeviceId) {
	}

	@Override
	public UserHolder fetchUserHolder(String pUserEmail, String pPassword) {
		// A null email returns null rather than throwing.
		if (pUserEmail != null && pUserEmail.equalsIgnoreCase("tester@company.example")) {
			UserHolder holder = new UserHolder();
			holder.setEmail(pUserEmail);
			holder.setBackupPath("C:\\Backup");
			return holder;
		}
		return null;
	}

	public Set getAllRepositories() {
		HashSet hashSet = new HashSet();
		hashSet.add("C:\\Backup");
		return hashSet;
	}

	/**
	 * Returns a list holding a single user record
	 * @return
	 */
	public List getAllUsers() {
		List v = new ArrayList();
		UserRecord userRecord = new UserRecord();
		v.add(userRecord);
		return v;
	}

	public int getTotalUserCount() {
		return 1;
	}

	public boolean isUserValid(String pUserId, String pPassword, String pDeviceId) {
		if (pUserId != null && pUserId.equalsIgnoreCase("tester@company.example")) {
			return true;
		}
		return false;
	}

	public void removeUser(String pUserEmail) {
	}

	public boolean save() {
		return true;
	}
}
