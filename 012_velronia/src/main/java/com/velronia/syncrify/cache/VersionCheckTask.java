/*
 * Runs one check for a newer application build for a LicenseStatus, between its beginCheck and
 * endCheck calls, and shows an update notice only when the configured threshold allows it.
 */
package com.velronia.syncrify.cache;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;

final class VersionCheckTask implements Runnable {
    
    private LicenseStatus owner;
    
    VersionCheckTask(LicenseStatus licstat) {
        this.owner = licstat;
    }
    
    /**
     * Check for new version of application. Dispatch only if available
     * 
     */
    @Override
	public final void run() {
        owner.beginCheck();
        try {
            boolean isNewVerAvail = VersionManager.getInstance().checkForNewVersion();
            
            // e.g. with notifyAdminForNewVer at 120 and new build 121 the notice shows; a value of
            // 121 or more, or a negative one, blocks it.
            if (isNewVerAvail && 
                AppConfig.getInstance().getIntValue("notifyAdminForNewVer", 0) >= 0 &&
                AppConfig.getInstance().getIntValue("notifyAdminForNewVer", 0) < VersionManager.getInstance().getNewBuildNumber()) {
                
                owner.showUpdateNotice();
            }
            LicenseStatus.endCheck(this.owner);
        } catch (Throwable e) {
            // Failures of the version check are ignored
        }
    }
    
}
