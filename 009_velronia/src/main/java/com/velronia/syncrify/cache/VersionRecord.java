package com.velronia.syncrify.cache;

import com.velronia.commons.util.TokenList;

/**
 * This class is essentially a structure that represents a version of a file.
 * The version is represented by its last modified time, its size, its path,
 * its label and a note. Versions are ordered by path.
 */
public final class VersionRecord implements Comparable {
    long size;
    long lastModified;
    String label;
    String note;
    String path;

    private boolean valid;

    /**
     * The registry argument is not stored.
     */
    public VersionRecord(ClientRegistry reg, long lmd, long size, String path, String label, String note) {
        this.lastModified = lmd;
        this.size = size;
        this.label = label;
        this.path = path;
        this.note = note;
        valid = true;
    }

    /**
     * Parses "lmd|size|path[|label[|note]]". Missing label and note default to "OLD" and "-".
     */
    public VersionRecord(ClientRegistry reg, String args) {
        TokenList tl = new TokenList(args, "|");
        try {
            lastModified = Long.parseLong(tl.getToken(0));
            size = Long.parseLong(tl.getToken(1));
            path = tl.getToken(2);

            // Label
            if (tl.size() >= 4) {
                label = tl.getToken(3);
            } else {
                label = "OLD";
            }

            // Note
            if (tl.size() >= 5) {
                note = tl.getToken(4);
            } else {
                note = "-";
            }

            valid = true;
        } catch (Exception e) {
            valid = false;
        }
    }

    public final String getPath() {
        return path;
    }

    public final boolean isValid() {
        return valid;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // A null label or note is written as "null". Reading that back gives the literal string
        // "null".
        sb.append(lastModified).append("|").append(size).append("|").append(path).append("|").append(label).append("|").append(note);
        return sb.toString();
    }

    public int compareTo(Object o) {
        VersionRecord v = (VersionRecord) o;
        // Orders by path only. Records with equal paths compare as 0 even if their times differ.
        return this.path.compareTo(v.path);
    }

}
