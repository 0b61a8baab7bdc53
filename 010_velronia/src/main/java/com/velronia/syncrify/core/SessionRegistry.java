package com.velronia.syncrify.core;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Ends the backup sessions of a user, or the transfer of one file, among the jobs that
 * ActiveFileHolders keeps.
 */
public final class SessionRegistry {

	private static final SessionRegistry instance = new SessionRegistry();

	private SessionRegistry() {
	}

	public static SessionRegistry getInstance() {
		return instance;
	}

	/** Removes every running job of the user. */
	public void removeSession(String userId) {
		Map holders = ActiveFileHolders.getInstance().getHolders();
		synchronized (holders) {
			for (Iterator it = holders.values().iterator(); it.hasNext();) {
				Job job = (Job) it.next();
				if (job.getUser() != null && job.getUser().equalsIgnoreCase(userId)) {
					LoggingFW.log(LoggingFW.INFO, this, "Ending session of " + userId + ": " + job);
					it.remove();
				}
			}
		}
	}

	public void removeUser(String userId) {
		removeSession(userId);
	}

	/** Stops the transfer of the file in whichever job is writing it. */
	public void abortFile(File file) {
		Map holders = ActiveFileHolders.getInstance().getHolders();
		synchronized (holders) {
			for (Iterator it = holders.values().iterator(); it.hasNext();) {
				((Job) it.next()).removeActiveFile(file);
			}
		}
	}
}
