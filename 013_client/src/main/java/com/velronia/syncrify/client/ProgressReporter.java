/*
 * Turns progress callbacks into percentage messages on the owning engine's log at level 1. A
 * message is written only when the engine is verbose and both counts are positive.
 */
package com.velronia.syncrify.client;

import com.velronia.circular.ProgressListener;

final class ProgressReporter implements ProgressListener {
    private BackupEngine owner;
    private final String prefix;

    ProgressReporter(BackupEngine owner, String prefix) {
        this.owner = owner;
        this.prefix = prefix;
    }

    public final void onProgress(int total, int completed) {
        if (total > 0 && completed > 0 && this.owner.verbose) {
            // Uses integer division: total 8 and completed 3 give 300/8 = 37, logged as the prefix
            // plus "37% complete".
            this.owner.log(1, this.prefix + (completed * 100 / total) + "% complete");
        }

    }
}
