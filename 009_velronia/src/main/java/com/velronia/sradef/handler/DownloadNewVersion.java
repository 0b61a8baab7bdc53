/*
 * Downloads a newer version through VersionManager and, only when that succeeds, fetches the
 * step-two XML and shows DownloadUpdates.jsp; a false result forwards nowhere, and a thrown error
 * shows its message on an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.VersionManager;

public class DownloadNewVersion extends AbstractPageHandler {

	public DownloadNewVersion() {
		super();
	}

	public boolean handle() {
		try {
			if (VersionManager.getInstance().downloadNewVersion()) {
				VersionManager.getInstance().downloadStep2Xml();
				dispatchToJsp("DownloadUpdates.jsp");
			}

		} catch (VelroniaException se) {
			LoggingFW.log(LoggingFW.ERROR, this, se.getMessage(), se);
			displayError("Error", "Internal server error occurred. " + se.getMessage());
		}
		return true;
	}
}
