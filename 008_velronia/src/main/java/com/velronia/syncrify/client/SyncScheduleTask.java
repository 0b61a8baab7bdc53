/*
 * Holds a type, a count, a size and an archive file, and passes them to the static
 * SyncrifyClient.scheduleSync when run, so the scheduling call can run as a separate task.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class SyncScheduleTask implements Runnable {

    private final long size;

    private final File archiveFile;

    private final int type;

    private final int count;

    private SyncrifyClient client;

    SyncScheduleTask(final SyncrifyClient param, int type, int count, long size, File file) {
        this.client = param;
        this.type = type;
        this.count = count;
        this.size = size;
        this.archiveFile = file;
    }

    @Override
    public final void run() {
        SyncrifyClient.scheduleSync(this.client, this.type, this.count, this.size, this.archiveFile);
    }
}
