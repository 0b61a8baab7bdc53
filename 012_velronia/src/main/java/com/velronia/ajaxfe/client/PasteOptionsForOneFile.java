/*
 * Holds one file name and an integer action code taken from the constants below. It is
 * serializable and has a no-argument constructor, so an empty instance can be created and filled
 * in later.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptionsForOneFile implements Serializable {
    public static final int ACTION_INITIAL_STATE = 0;

    public static final int ACTION_IGNORE = 1;

    public static final int ACTION_REPLACE = 2;

    public static final int ACTION_MAKE_COPY = 3;

    public static final int ACTION_COPIED_FILE = 4;

    /**
     * Shares the value 4 with ACTION_COPIED_FILE, so a copied file and a copied folder cannot be
     * told apart by this code.
     */
    public static final int ACTION_COPIED_FOLDER = ACTION_COPIED_FILE;

    private String fileName;

    private int action;

    public PasteOptionsForOneFile() {
        // A new instance stays at ACTION_INITIAL_STATE (0) until setAction is called.
        action = ACTION_INITIAL_STATE;
    }

    public int getAction() {
        return action;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
