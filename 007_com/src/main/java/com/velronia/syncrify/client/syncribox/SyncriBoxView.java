package com.velronia.syncrify.client.syncribox;
import app.build.ServerConfig;


/**
 * This interface is implemented by the main class SyncriBoxMain.
 */
public interface SyncriBoxView {
	
	void showProcessingStatus();
	void showIdleStatus();
	void setConfig(ServerConfig config);
	
	/* Encryption password of the SyncriBox configuration */
	boolean matchesEncryptionPassword(String password);
	String getEncryptionPassword();
	
}
