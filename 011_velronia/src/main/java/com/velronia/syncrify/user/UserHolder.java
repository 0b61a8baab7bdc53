/*
 * Holds a user's email, lowercased when set, and a backup root. The user's directory is the root
 * joined to the email by FileUtils.SEPARATOR. setEmail throws on null.
 */
package com.velronia.syncrify.user;

import com.velronia.crypto.FileUtils;

import java.io.File;

public final class UserHolder {
	private String email;
	private String backupPath;
	
	public final File getUserDirectory() {
		return new File(backupPath + FileUtils.SEPARATOR + email);
	}

	public final void setEmail(String pEmail) {
		this.email = pEmail.toLowerCase();
	}
	
	public final void setBackupPath(String pPath) {
		backupPath = pPath; 
	}
}
