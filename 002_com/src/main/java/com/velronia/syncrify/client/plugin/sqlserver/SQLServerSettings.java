/*
 * Holds the SQL Server connection and backup options for the plugin, extending ClientSettingsBase.
 * Database names are kept as one comma-separated string, which getDatabaseNames splits and trims.
 * getHost and getPort fill in defaults when read.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import java.util.ArrayList;
import java.util.List;

import com.velronia.syncrify.client.plugin.ClientSettingsBase;

import util.Tokenizer;

public final class SQLServerSettings extends ClientSettingsBase {

    private String      databaseName;
    private boolean autoRestore;
	private String  tempFilePath;
    private String  host;
    private String  instanceName;
    private int     port;
    private String  password;
    private boolean fullRecoveryMode;

	/**
	 * Defaults to true, so new settings keep their work files unless they are told otherwise.
	 */
	private boolean retainWorkFiles = true;
    private String userId;

    /**
     * Get the comma separated database names.
     */
    public String getDatabaseName(){
    	return databaseName;
	}

	/**
	 * Splits on commas with Tokenizer and trims each token, so "a, b" gives [a, b].
	 */
	public List<String> getDatabaseNames(){

		final Tokenizer t = new Tokenizer(databaseName, ',', false);
		final List<String> answer = t.getTokens();
		final List<String> toBeReturned = new ArrayList<String>(answer.size());
		for(String oneAnswer: answer) {
			toBeReturned.add(oneAnswer.trim());
		}
		return toBeReturned;
	}

    /**
     * Get the temp file path.
     */
    public String getTempFilePath(){
    	return tempFilePath;
	}

    /**
     * Get the host; defaults to localhost when empty.
     */
    public String getHost(){
    	// A null or blank host is replaced by localhost and stored, so later reads return the same
    	// value.
    	if(host == null || host.trim().length() == 0) {
    		host = "localhost";
    	}
    	return host;
	}

	public String getInstanceName(){
		return instanceName;
	}

	public int getPort(){
		// A zero or negative port is replaced by 1433 and stored; for example, setPort(0) followed
		// by getPort() returns 1433.
		if(port <= 0) {
			port = 1433;
		}
		return port;
	}

	public String getPassword(){
		return password;
	}

	public String getUserId(){
		return userId;
	}

	public boolean isAutoRestore(){
		return autoRestore;
	}

	public boolean isRetainWorkFiles(){
		return retainWorkFiles;
	}

    /**
     * Set auto restore.
     */
    public void setAutoRestore(final boolean a){
    	autoRestore = a;
	}

    /**
     * Set database names (comma separated).
     */
    public void setDatabaseName(final String db){
    	databaseName = db;
	}

    /**
     * Set the temp file path.
     */
    public void setTempFilePath(final String path){
    	tempFilePath = path;
	}

    /**
     * Set the host.
     */
    public void setHost(final String server){
    	host = server;
	}

    /**
     * Set the instance name.
     */
    public void setInstanceName(final String instance){
    	instanceName = instance;
	}

    /**
     * Set the port.
     */
    public void setPort(final int port){
    	this.port = port;
    }

    public void setPassword(final String password){
    	this.password = password;
	}

    public void setRetainWorkFiles(final boolean keepTempFileAfterRouting){
    	retainWorkFiles = keepTempFileAfterRouting;
	}

    public void setUserId(final String login){
    	userId = login;
	}

    public boolean isFullRecoveryMode(){
		return fullRecoveryMode;
	}

    public void setFullRecoveryMode(final boolean f){
    	fullRecoveryMode = f;
	}


}
