/*
 * Answers an update check from the admin page. checkVersion asks VersionManager whether a newer
 * version exists and dispatches to a result page. dealWithIt calls it at most twice: first
 * quietly, then after a 500 ms pause a second time that shows an error page if the check fails
 * again.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.LicenseChecker;
import com.velronia.syncrify.cache.UpdateChecker;
import com.velronia.syncrify.dr.DrBackupManager;

public class CheckForNewVersion extends SyncrifyHandler {

    @Override
    public void dealWithIt() {
        if ( !checkVersion(false)){
            // The first check failed; wait briefly and retry, this time showing the error.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {                
            }
            
            checkVersion(true);
        }
    }

    private boolean checkVersion(boolean displayError) {
        try {
            // 1 = DR slave
            if ( DrBackupManager.getInstance().getDrType() == 1 || VersionManager.getInstance().checkForNewVersion() == false) {            
                request.setAttribute("isAvailable", "no");
                dispatchToJsp("CheckVersionResults.jsp");
            } else {
                // A new version is available
                request.setAttribute("isAvailable", "yes");
                
                LicenseChecker lc = new LicenseChecker(  );
                // Update details are added to the request only when the license status is above 1.
                if ( lc.getStatus() > 1){                
                    UpdateChecker.getInstance().populateRequest(request, 0);
                }

                // The view is chosen by the request attribute cd, not a parameter. A missing value
                // or o shows the results, p shows the renewal page with its form target, and
                // anything else shows an error.
                Object action = request.getAttribute("cd");
                if ( action == null || action.equals("o")){
                    dispatchToJsp("CheckVersionResults.jsp");
                }else if ( action.equals("p") ) {
                    request.setAttribute("faction", "https://www.vendor.example/WebApp/CaptureQuantity.do");
                    dispatchToJsp("RenewSupport.jsp");
                }else{
                    displayError("Error", "An error occurred while checking for new version. Please contact <a href='mailto:support@vendor.example'>Vendor Support</a> with your serial number to get more details about this error");
                }
            }
            return true;
        } catch (VelroniaException e) {
            if ( displayError){
                displayError("Error", "Unable to check if a new version is available. Ensure your server is able to go out on the Internet using the HTTP port.");
            }
            // Returning false triggers the retry in dealWithIt; once a result page has been
            // dispatched the method returns true instead.
            return false;
        }
    }

}
