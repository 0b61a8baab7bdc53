/*
 * Holds a user name and root directory and joins them with the file separator into the user's
 * directory; names are stored lowercased.
 */
package com.velronia.syncrify.user;

import com.velronia.archive.CommonUtils;

import java.io.File;

public final class UserHolder {
	
	private String userName;
	private String rootDir;
	
	public final File getUserDir(){
		return new File( rootDir + CommonUtils.FILE_SEPARATOR + userName);
	}
	public final void setUserName( String _userName){
		userName = _userName.toLowerCase();
	}
	
	public final void setRootDir( String rootDir) {
		this.rootDir = rootDir;
	}
}
