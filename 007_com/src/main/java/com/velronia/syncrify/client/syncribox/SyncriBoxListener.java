package com.velronia.syncrify.client.syncribox;

import java.util.List;

/**
 * Events of the settings view, raised by SyncriBoxController and handled by SyncriBoxMain.
 */
public interface SyncriBoxListener {

	/** Hides the window, or ends the application when exit is true. */
	void exitOrHide(boolean exit);

	/** Verifies the credentials, then stores them with the folders and starts a backup when hasChanges. */
	void saveCredentialsAndSync(String serverUrl, String uid, String pwd, List<FolderEntry> folders, boolean hasChanges);

	/** Verifies the credentials against the server and tells the user the result. */
	void testAndSaveCredentials(String serverUrl, String uid, String pwd);

	void showError(String title, String msg);
}
