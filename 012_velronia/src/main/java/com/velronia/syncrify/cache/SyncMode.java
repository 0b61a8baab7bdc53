package com.velronia.syncrify.cache;

/**
 * Holds the current sync mode. The initial mode is 2.
 */
public final class SyncMode {

    private int mode;
    private static SyncMode instance = null;
    private SyncMode () {
        mode = 2;
    }
    
    /**
     * This lazy singleton is not synchronized, so threads racing here may each create an instance.
     */
    public final static SyncMode getInstance () {
        if (instance == null) {
            instance = new SyncMode();
        }
        return instance;
    }
    
    /**
     * Because of this, after any call getMode returns 1, and the initial 2 can never be restored.
     */
    public final void setMode (int newMode) {
        // The argument is ignored; the mode is always set to 1
        this.mode = 1;
    }
    
    public final int getMode () {
        return this.mode;
    }
}
