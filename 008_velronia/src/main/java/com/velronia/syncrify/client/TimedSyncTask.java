/*
 * Runs a timed sync between two files and then reloads the selected profile if the sync changed
 * it.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.logging.ActivityLog;

final class TimedSyncTask implements Runnable {

    private final File localFile;

    private final File remoteFile;

    private final boolean flag;

    private SyncrifyClient client;

    TimedSyncTask(final SyncrifyClient param, final File localFile, final File remoteFile, final boolean flag) {
        this.client = param;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // The start time is taken before the sync, so any profile change made during the run is
        // later than it.
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            SyncrifyClient.runTimedSync(this.client, this.localFile, this.remoteFile, this.flag);
        } catch (Throwable t) {
            ActivityLog.log(40000, this, t.getMessage(), t);
        }
        // Any Throwable from the sync has already been logged, so this check still runs. A
        // selected index of 0 never triggers a refresh.
        if (this.client.profileComboBox.getSelectedIndex() > 0 && ClientProfile.isProfileModifiedAfter(currentTimeMillis, this.client.getSelectedProfile())) {
            SyncrifyClient.refreshProfile(this.client, false);
        }
    }
}
