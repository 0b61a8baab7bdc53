/*
 * Carries two files, a flag and compare options, all fixed at construction, and hands them
 * unchanged to the static SyncrifyClient.compareFiles when run, so a comparison can be passed to a
 * thread or queue as one task.
 */
package com.velronia.syncrify.client;

import java.io.File;

final class FileCompareTask implements Runnable {

    private final CompareOptions options;

    private final File file;

    private final File file2;

    private final boolean flag;

    private SyncrifyClient syncrifyClient;

    FileCompareTask(final SyncrifyClient param, final File file, final File file2, final boolean flag,
                    final CompareOptions options) {
        this.syncrifyClient = param;
        this.file = file;
        this.file2 = file2;
        this.flag = flag;
        this.options = options;
    }

    @Override
    public final void run() {
        SyncrifyClient.compareFiles(this.syncrifyClient, this.file, this.file2, this.flag, this.options);
    }
}
