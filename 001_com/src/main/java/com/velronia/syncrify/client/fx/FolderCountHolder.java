package com.velronia.syncrify.client.fx;

/**
 * Counts of a folder's files as compared with the server, shown in the details view when the
 * folder is selected; a tree node keeps its holder so the server is asked once per folder.
 */
public class FolderCountHolder {
	/** files listed for the folder */
	int fileCount;
	/** on the server, not on this machine */
	int missingOnClientCount;
	/** on both, but changed on this machine */
	int modifiedCount;
	/** on this machine, not on the server */
	int notOnServerCount;
	/** no server counts: the profile is not on the server, or no server is set */
	boolean skipped;
}
