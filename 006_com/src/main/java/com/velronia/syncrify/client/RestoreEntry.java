package com.velronia.syncrify.client;

/**
 * One item offered for restore, identified by path, name and type.
 */
public final class RestoreEntry implements Comparable {
    private String path;            // E:\apps\rotate.pl
    private String name;            // rotate.pl
    private String type;            // File type.
    private boolean selected;       // Whether the entry was selected for restore

    public RestoreEntry() {

    }

    public RestoreEntry(String dir, String name, String type) {
        this.path = dir;
        this.name = name;
        this.type = type;
    }

    /** 
     * Two entries are equal when their paths, names and types are equal.
     */
    public final boolean equals(Object obj) {
        // Throws NullPointerException if this entry's path, name or type is null.
        if (obj instanceof RestoreEntry) {
            RestoreEntry e = (RestoreEntry) obj;
            return e.path.equals(path) 
                    && e.name.equals(name) 
                    && e.type.equals(type)
                    ? true 
                    : false;
        }
        return false;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getType() {
        return this.type;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Sets selected to true whatever the argument is.
     */
    public final void markSelected(boolean b) {
        this.selected = true;
    }

    public final void setPath(String s) {
        this.path = s;
    }

    public final void setType(String s) {
        this.type = s;
    }

    public final void setName(String s) {
        this.name = s;
    }

    /**
     * 
     * compareTo
     * 
     * Sorts folders before the files. If they're both of the same type, then it sorts by path
     * 
     * @see java.lang.Comparable#compareTo(Object)
     **/
    public final int compareTo(Object arg) {
        RestoreEntry other = (RestoreEntry) arg;
        RestoreEntry curr = this;

        // An empty or null name gets a "ZZZZZZ" prefix so those entries sort after named ones;
        // otherwise entries order by path.
        String theirString = curr.name != null && curr.name.length() != 0 ? curr.path : "ZZZZZZ" + curr.path;
        String mineString = other.name != null && other.name.length() != 0 ? other.path : "ZZZZZZ" + other.path;

        return theirString.compareTo(mineString);
    }
}
