/*
 * Keeps one registered user's login, password and repository path, with the login stored
 * lower-cased and the user's directory derived from both.
 */
package com.velronia.syncrify.usermanager;

import com.velronia.archive.CommonUtils;

import java.io.File;

/**
 * Holds the login, password and repository path of a registered user.
 */
public final class UserHolder {

	private String login;
	private String password;
	private String repositoryPath;

	/**
	 * Joins the path and login with the file separator; for example, path /data and login bob give
	 * /data/bob on Unix.
	 */
	public final File getUserDirectory() {
		return new File( this.repositoryPath + CommonUtils.FILE_SEPARATOR + this.login);
	}

	public final String getLogin() {
        return this.login;
    }

    public final String getPassword() {
        return this.password;
    }

    /**
     * Lower-casing makes stored logins case-insensitive; a null argument throws
     * NullPointerException.
     */
    public final void setLogin(String s) {
        this.login = s.toLowerCase();
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }
}
