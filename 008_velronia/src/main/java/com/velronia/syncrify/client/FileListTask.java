/*
 * Holds a preference root, a file, a list and a progress monitor, and passes them to the static
 * SyncrifyClient.loadFileList when run. The list is shared by reference with the caller, so the
 * caller can read what the load puts into it.
 */
package com.velronia.syncrify.client;

import java.io.File;
import java.util.List;

final class FileListTask implements Runnable {

    private final File file;

    private final PreferenceNode preferenceRoot;

    private final com.velronia.common.util.ProgressMonitor callback;

    private final List list;

    private SyncrifyClient client;

    FileListTask(final SyncrifyClient param, final PreferenceNode preferenceRoot, final File file, final List list, final com.velronia.common.util.ProgressMonitor callback) {

        this.client = param;
        this.preferenceRoot = preferenceRoot;
        this.file = file;
        this.list = list;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SyncrifyClient.loadFileList(this.client, this.preferenceRoot, this.file, this.list, this.callback);
    }
}
