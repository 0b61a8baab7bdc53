/*
 * Passes the profile, both files, the restore options and the plugin captured at construction to
 * the static SyncrifyClient.displayResults, then clears the wait cursor.
 */
package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.archive.CommonUtils;

final class ResultDisplayTask implements Runnable {

    private final File localFile;

    private final File remoteFile;

    private final RestoreOptions reportFile;

    private final com.velronia.syncrify.client.plugin.SyncPlugin plugin;

    private final ClientProfile profile;

    private SyncrifyClient client;

    ResultDisplayTask(final SyncrifyClient param, final ClientProfile profile, final File localFile, final File remoteFile,
                      final RestoreOptions reportFile, final com.velronia.syncrify.client.plugin.SyncPlugin plugin) {
        this.client = param;
        this.profile = profile;
        this.localFile = localFile;
        this.remoteFile = remoteFile;
        this.reportFile = reportFile;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        SyncrifyClient.displayResults(this.client, this.profile, this.localFile, this.remoteFile, this.reportFile, this.plugin);
        // The cursor is reset on the singleton client window, not through the stored client
        // reference. An exception thrown by displayResults skips this step and leaves the wait
        // cursor showing.
        CommonUtils.setWaitCursor(SyncrifyClient.getInstance(), false);
    }
}
