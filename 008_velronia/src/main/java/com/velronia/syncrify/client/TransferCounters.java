/*
 * Mutable holder for the counts of one transfer (total, completed, errors, skipped) and its
 * running and done flags. It has only plain getters and setters, with no checks on values and no
 * synchronization, so any thread sharing an instance needs its own locking.
 */
package com.velronia.syncrify.client;

public final class TransferCounters {

    private int totalFiles;

    private int completedFiles;

    private int errorCount;

    private int skippedCount;

    private boolean running;

    private boolean done;

    public TransferCounters() {
        // totalFiles starts at 1 rather than 0, so a new instance reports one file in total and
        // none completed; the error and skipped counts start at 0, and both flags start false.
        this.totalFiles = 1;
        this.completedFiles = 0;
    }

    public final int getTotalFiles() {
        return this.totalFiles;
    }

    public final int getCompletedFiles() {
        return this.completedFiles;
    }

    public final int getErrorCount() {
        return this.errorCount;
    }

    public final int getSkippedCount() {
        return this.skippedCount;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void setTotalFiles(final int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public final void setDone(final boolean done) {
        this.done = done;
    }

    public final void setCompletedFiles(final int completedFiles) {
        this.completedFiles = completedFiles;
    }

    public final void setErrorCount(final int errorCount) {
        this.errorCount = errorCount;
    }

    public final void setSkippedCount(final int skippedCount) {
        this.skippedCount = skippedCount;
    }

    public final void setRunning(final boolean running) {
        this.running = running;
    }
}
