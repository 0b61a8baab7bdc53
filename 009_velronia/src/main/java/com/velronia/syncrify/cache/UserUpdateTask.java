package com.velronia.syncrify.cache;

import com.velronia.syncrify.users.DefaultUserHolder;

/**
 * Worker thread that calculates disk usage for a given user.
 */
final class UserUpdateTask implements Runnable {
    /**
     * force is passed through as skipIfCached, so true here means cached sizes are kept.
     */
    private final DefaultUserHolder holder;
    private DiskUsageCalculator calculator;
    private final boolean force;

    /**
     * Constructor for the worker thread
     * 
     * @param holder
     *            The user definition for which the worker will create the meta
     *            file
     */
    UserUpdateTask(DiskUsageCalculator c, DefaultUserHolder holder, boolean force) {
        this.calculator = c;
        this.holder = holder;
        this.force = force;
    }

    public final void run() {
        // Errors thrown here end only this worker thread.
        calculator.updateDiskUsage(holder, force);
    }
}
