package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.EditionHelper;
import com.velronia.syncrify.cache.LicenseStatus;
import com.velronia.syncrify.dr.DisasterRecoveryManager;

public class CheckForNewVersion extends SyncrifyHandler {

    public void dealWithIt() {
    	boolean indicator;
    	// The first attempt stays silent; only the retry, after 500 ms, may show an error page, so
    	// one passing failure doesn't reach the user.
    	if ((indicator = this.handleVersionCheck(false)) == true) return;
    	// The first check failed; wait briefly and try once more, this time showing errors.
    	try { Thread.sleep(500); } catch (InterruptedException e) { }
    	// An interrupted sleep is ignored and the retry still runs.
    	this.handleVersionCheck(true);
    	return;
	}
    
    /**
     * 
     * @param mayDisplayErrors whether an error page is shown when the check fails
     * @return <code>true</code> if the version check succeeded once. This isn't the same as saying that a new version of software is available. 
     */
    private boolean handleVersionCheck(boolean mayDisplayErrors) {
    	try {
			// With server role 1 the remote check isn't called at all, and the page reports no new
			// version.
			if (DisasterRecoveryManager.getInstance().getServerRole() != 1 && VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute("isAvailable", "yes");
				EditionHelper editionHelper = new EditionHelper();
				if (editionHelper.getEditionNumber() > 1) { 
					LicenseStatus.getInstance().addStatus(request, 0);
				}
				// "cd" is read as a request attribute: absent or "o" shows results, "p" shows the
				// renewal page, any other value shows an error; all return true.
				if (request.getAttribute("cd") == null || request.getAttribute("cd").equals("o")) {
					dispatchToJsp("CheckVersionResults.jsp");
					return true;
				}
				if (request.getAttribute("cd").equals("p")) {
					request.setAttribute("faction", "https://www.vendor.example/WebApp/CaptureQuantity.do");
					dispatchToJsp("RenewSupport.jsp");
				} else {
					this.displayError("Error", "An error occurred while checking for new version. Please contact <a href='mailto:support@vendor.example'>Vendor Support</a> with your serial number to get more details about this error");
				}
			} else {
				request.setAttribute("isAvailable", "no");
				dispatchToJsp("CheckVersionResults.jsp");
			}
			return true;
		}
		catch (VelroniaException e) {
			// Only VelroniaException counts as a failed check, and returning false is what
			// triggers the retry.
			if (mayDisplayErrors) {
				this.displayError("Error", "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
			}
		}
    	return false;
	}


}
