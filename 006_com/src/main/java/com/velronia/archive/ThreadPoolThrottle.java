package com.velronia.archive;

import com.velronia.logging.Logger2;
import com.velronia.a.error.ConfigException;
import com.velronia.a.listener.ResultListener;

/**
 * Class used to throttle number of threads running at any give time.
 */
public class ThreadPoolThrottle {

    private int maxThreads;

    volatile int activeCount;

    private int progressCount;

    ResultListener handler;

    String lockName, mode;

    public ThreadPoolThrottle() {
    }

    /**
     * Throttles data transfer. If the transfer rate so far exceeds the
     * required rate, compels the current thread to sleep.
     * 
     * @param kbps
     *            Required rate in KB per second
     * @param bytesSoFar
     *            Count of bytes transferred so far
     * @param start
     *            Start time (from System.currentTimeMillis())
     */
    public static void throttle(int kbps, long bytesSoFar, long start) {
        // bytes / 1024 / ms is KB per ms, and times 1000 it is KB/s. The sleep is the excess in
        // KB/s used as milliseconds, e.g. 2048 KB in 1000 ms against 1024 gives 1024 ms.
        long duration = System.currentTimeMillis() - start;
        // Zero elapsed time would give an infinite rate.
        if (duration == 0) {
            return;
        }

        double actualKbps = (((bytesSoFar / 1024.0) / duration));

        if ((actualKbps * 1000) > kbps) {
            long sleepMs = (long) (actualKbps * 1000 - kbps);
            Logger2.log(Logger2.DEBUG, "BandwidthThrottler", "Will sleep for: " + sleepMs + ", actualKBPS = " + (actualKbps * 1000) + ", required: " + kbps);
            try {
                if (sleepMs <= 0) {
                    return;
                }
                Thread.sleep(sleepMs);
            } catch (InterruptedException ignored) {
            }
        }

    }

    public ThreadPoolThrottle(ResultListener target, int maxThreads) throws ConfigException {
        lockName = "Mutex";
        mode = "T";
        if (maxThreads < 0) {
            throw new ConfigException("Max threads cannot be a negative value.");
        }
        handler = target;
        this.maxThreads = maxThreads;
        activeCount = 0;
        progressCount = 0;
    }

    // ------------------------------------------------------------------
    public void submit(ProgressTask obj) {        
        // With zero threads the task runs on the caller and gets no progress number.
        if (maxThreads == 0) { // We can pass this directly to the service method instead of multi-threading
            handler.onResult(obj); 
            return;
        }
        // Polls every 500 ms until a slot is free; interrupts are ignored.
        while (true) {
            // Locks on the interned literal "Mutex", shared with any other code locking the same
            // literal.
            synchronized (lockName) {
                if (activeCount < maxThreads) {
                    activeCount++;
                    progressCount++;
                    obj.setProgress(progressCount);
                    break;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // no op
            }
        }
        // activeCount is not decremented here; waitForAll returns only once something else brings
        // it back to zero.
        Runnable r = new PoolWorker(this, obj);
        new Thread(r).start();
    }

    // ------------------------------------------------------------------
    public void waitForAll() {
        // activeCount is volatile, so this loop sees updates from other threads without locking.
        while (activeCount > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // no op
            }
        }
    }
}
