package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.core.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;

/**
 * Checks whether a new version is available and shows the result.
 */
public class CheckForNewVersion extends SyncrifyHandler {

	@Override
	public void dealWithIt() {

		// The first attempt stays silent, so a single transient network failure shows no error.
		boolean validResponse = checkVersion(false);

		if (!validResponse) {
			// Try again after a short pause
			try {
				// An interruption is ignored and the retry still runs.
				Thread.sleep(500);
			}
			catch (InterruptedException e1) {
			}
			// Let this attempt show the error, if any
			checkVersion(true);
		}
	}

	/**
	 * 
	 * @param showError
	 *            Whether or not to show the error to user
	 * @return Whether or not there was a valid response from the server
	 */
	private boolean checkVersion(boolean showError) {
		try {
			boolean bNewVersionAvailable = VersionManager.getInstance().checkForNewVersion();
			if (bNewVersionAvailable) {
				request.setAttribute("isAvailable", "yes");
				// Licence details are added to the request only for licence levels above 1.
				if (new LicenseChecker().getLicenseLevel() > 1)
					UpdateChecker.getInstance().populateRequest(request, 0);
				// The cd attribute selects the page: null or "o" shows the results, "p" shows the
				// support renewal form, and anything else shows an error.
				if (request.getAttribute("cd") == null || request.getAttribute("cd").equals("o")) {
					dispatchToJsp("CheckVersionResults.jsp");
				}
				else if (request.getAttribute("cd").equals("p")) {
					request.setAttribute("faction", "https://www.examplesoft.example/WebApp/CaptureQuantity.do");
					dispatchToJsp("RenewSupport.jsp");
				}
				else {
					displayError("Error", "An error occurred while checking for new version. Please contact <a href='mailto:support@examplesoft.example'>"
							+ "Examplesoft Support</a> with your serial number to get more details about this error");
				}
			}
			else {
				request.setAttribute("isAvailable", "no");
				dispatchToJsp("CheckVersionResults.jsp");
			}
		}
		catch (VelroniaException e) {
			if (showError) {
				displayError("Error", "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
			}
			// Only VelroniaException counts as "no valid response", and that triggers one retry
			// in dealWithIt.
			return false;
		}
		return true;
	}

}
