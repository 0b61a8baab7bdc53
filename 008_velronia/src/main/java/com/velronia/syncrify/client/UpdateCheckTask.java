/*
 * Finishes an update step for the current operating system and then clears the client's updating
 * state.
 */
package com.velronia.syncrify.client;

import java.awt.Component;

import com.velronia.archive.CommonUtils;
import com.velronia.commons.util.OsDetector;

final class UpdateCheckTask implements Runnable {

    private final Component component;

    private SyncrifyClient client;

    UpdateCheckTask(final SyncrifyClient param, final Component component) {
        this.client = param;
        this.component = component;
    }

    @Override
    public final void run() {
        // Windows only shares Windows data. macOS shares its data and then checks the service. On
        // any other system only the cleanup at the end runs.
        if (OsDetector.isWindows()) {
            ClientHome.getInstance().shareWindowsData();
        } else if (OsDetector.isMacOs()) {
            ClientHome.getInstance().shareMacData();
            final ServiceInstaller installer;
            // A ServiceInstaller status of 0 leads to updateServiceState(false); the service
            // status is refreshed in every macOS case.
            if ((installer = new ServiceInstaller()).getStatus() == 0) {
                this.client.updateServiceState(false);
            }
            this.client.refreshServiceStatus();
        }
        // The updating flag and the wait cursor are reset on every path here, but not after an
        // exception thrown by the steps above.
        SyncrifyClient.setUpdating(this.client, false);
        CommonUtils.setWaitCursor(this.component, false);
    }
}
