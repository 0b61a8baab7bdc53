/*
 * Asks VersionManager whether a newer version exists and passes yes or no in newVersionAvailable
 * to NewVersionMessage.jsp; if the check throws, an error page is shown and the JSP is not
 * reached.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.VersionManager;

public class CheckForNewUpdates extends AbstractPageHandler {
	public CheckForNewUpdates() {
		super();
	}

	public boolean handle() {
		try {

			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute("newVersionAvailable", "yes");
			} else {
				request.setAttribute("newVersionAvailable", "no");
			}

		} catch (VelroniaException se) {
			LoggingFW.log(LoggingFW.ERROR, this, "Unable to check for new version. " + se.getMessage(), se);
			displayError("Error", "Internal server error occurred");
			return true;
		}

		dispatchToJsp("NewVersionMessage.jsp");
		return true;

	}

}
