package com.velronia.archive;

public class ProgressTask {
    /**
     * This is set by ThreadPoolThrottle when the task is submitted. It
     * contains a sequential progress number, starting with 1
     */
    protected int progress;

    /** Name of the thread that created this object */
    private String threadName;

    {
        // The instance initializer runs for every constructor, so subclasses also record their
        // creating thread.
        threadName = Thread.currentThread().getName();
    }

    /**
     * Returns the name of the thread retrieved at the time this object was
     * instantiated
     */
    public final String getThreadName() {
        return threadName;
    }

    /** Sets the progress number */
    public final void setProgress(int progress) {
        this.progress = progress;
    }

}
