/*
 * Holds the MySQL plugin's stored settings as plain fields behind getters and setters. The host
 * and port getters replace a blank host with "localhost" and a non-positive port with 3306, and
 * store that value back in the field. Database names are kept as one comma-separated string, which
 * getDatabaseNameList splits and trims.
 */
package com.velronia.syncrify.client.plugin.mysql;

import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.plugin.ClientSettingsBase;

import util.Tokenizer;

public final class MySQLSettings extends ClientSettingsBase {
	private boolean autoRestore;
	/**
	 * Comma-separated names as written by the settings dialog.
	 */
	private String databaseName;

	private String fileLocation;

	private String hostName;
	private int port;

	private String password;

	/**
	 * Work files are kept unless a setter turns this off.
	 */
	private boolean retainWorkFiles = true;

	private String userId;


	public final String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Splits the comma separated database names and trims each of them.
	 */
	public final List<String> getDatabaseNameList() {
		// E.g. "a, b" yields ["a", "b"] once each token is trimmed.
		List<String> candidates = new Tokenizer(databaseName, ',', false).getTokens();
		List<String> answer = new ArrayList<>(candidates.size());
		for (String oneCandidate : candidates) {
			answer.add(oneCandidate.trim());
		}
		return answer;
	}

	public final String getFileLocation() {
		return fileLocation;
	}

	public final String getHostName() {
		// A whitespace-only host also counts as blank; the default is written into the field, so
		// later reads see "localhost".
		if (hostName == null || hostName.trim().length() == 0) {
			hostName = "localhost";
		}
		return hostName;
	}

	public final int getPort() {
		// E.g. 0 or -1 becomes 3306 and stays stored in the field.
		if (port <= 0) {
			port = 3306;
		}
		return port;
	}

	public final String getPassword() {
		return password;
	}

	public final String getUserId() {
		return userId;
	}

	public final boolean isAutoRestore() {
		return autoRestore;
	}

	public final boolean isRetainWorkFiles() {
		return retainWorkFiles;
	}

	public final void setAutoRestore(final boolean autoRestore) {
		this.autoRestore = autoRestore;
	}

	public final void setDatabaseName(final String databaseName) {
		this.databaseName = databaseName;
	}

	public final void setFileLocation(final String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public final void setHostName(final String hostName) {
		this.hostName = hostName;
	}

	public final void setPort(final int port) {
		this.port = port;
	}

	public final void setPassword(final String pwd) {
		password = pwd;
	}

	public final void setRetainWorkFiles(final boolean retainWorkFiles) {
		this.retainWorkFiles = retainWorkFiles;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}
}
