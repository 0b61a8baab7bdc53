package com.velronia.commons.util;

import com.velronia.ajaxfe.netutil.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * A file filter which selects a file if it ends with one of the strings in the
 * list of accepted extensions (or matches one of them as a regex), and does not
 * match any of the rejected extensions.
 */

public final class ExtensionFilenameFilter implements FilenameFilter {
    /** True on platforms where accepted extensions are matched without case sensitivity. */
    private static boolean isWindows = OsDetector.isWindows() || OsDetector.isMacOs();

    /** Filter mode: 1 accepts files only, 2 accepts directories only, anything else accepts both. */
    private int filterMode = 1;
    /** Always accept directories that were not rejected */
    private boolean alwaysAcceptDirectories = false;

    /** List of accepted extensions */
    private ArrayList acceptedExtensions = new ArrayList(10);

    /** List of rejected extensions */
    private ArrayList rejectedExtensions = new ArrayList(10);

    /** Accept if the passed in string does not match any extension */
    private boolean acceptUnmatched = false;

    /** All its string to be used as regex */
    private boolean useRegex = false;

    /** If greater than 0, only files modified after this time are accepted */
    private long modifiedAfter = 0;

    /** Constructor */
    public ExtensionFilenameFilter() {
        this.useRegex = false;
    }

    /**
     * @param useRegex ignored; extensions are always treated as regular expressions
     */
    public ExtensionFilenameFilter(boolean useRegex){
        this.useRegex = true;
    }

    // ---------------------------------------------
    // ------- Implement FilenameFilter Methods ----
    // ---------------------------------------------

    /**
     * Returns <code>true</code> if the file description provided by
     * <code>name</code> matches either of the accepted extensions array.
     * Note that the components of a path are being passed in, not a whole path.
     * @param path2Dir the parent directory of the file
     * @param currFileName the file description within the
     * <code>path2Dir</code>
     */
    public final boolean accept(File path2Dir, String currFileName) {
        // Each check below hits the file system again, so a file changed between checks can give
        // mixed answers.
        File currFile = new File (path2Dir.getAbsolutePath(), currFileName);
        // Directory but only files allowed
        if (currFile.isDirectory() && (filterMode == 1)) {
            return false;
        }
        


        // File but only directories allowed
        else if (!currFile.isDirectory() && (filterMode == 2)) {
            return false;
        }

        // Directory with an empty name? Use its own name
        if (currFile.isDirectory() && currFileName != null && currFileName.length() == 0) {
        	// Only an empty directory name is replaced; a null name would fail on the endsWith
        	// check below.
        	currFileName = currFile.getName();
        }



        // Add / at the end if it is a directory
        if (currFile.isDirectory() && !currFileName.endsWith("/")) {
            // The trailing slash lets patterns tell directories from files, for example "build/".
            currFileName = currFileName + "/";
        }
        
        // ---- Rejected? ----
        String currRegex;
        // Rejection is checked first and overrides any accepted extension. Without regex it is
        // case sensitive on every platform.
        for (int i = 0; i < rejectedExtensions.size(); i++) {
            currRegex = (String) rejectedExtensions.get(i);
            if (useRegex) {
                if (RegexUtil.matches(currFileName, currRegex, false)) {
                    return false;
                }
            }
            else if (currFileName.endsWith(currRegex)) {	// Found exact match
                return false;
            }
        }


        // modifiedAfter - If modifiedAfter != 0, then accept only files that have been modified after it
        if ((modifiedAfter > 0) && currFile.isFile() && (currFile.lastModified() <= modifiedAfter)) {
            return false;
        }

        // If it is a directory, we are done.
        if (this.alwaysAcceptDirectories && currFile.isDirectory()) {
            return true;
        }


        // ---- Accepted? ----
        for (int i = 0; i < acceptedExtensions.size(); i++) {
            currRegex = (String) acceptedExtensions.get(i);
            if (useRegex) {
                // Regex matching passes false for its third argument here, whatever the platform.
                if (RegexUtil.matches(currFileName, currRegex, false)) {
                    return true;
                }
            }
            else if(isWindows && currFileName != null && currRegex != null) {
            	if (currFileName.toLowerCase().endsWith(currRegex.toLowerCase())) {
            		return true;
            	}
            }
            else if (currFileName.endsWith(currRegex)) {	// Found exact match
                return true;
            }
        }
        


        // Nothing matched
        return acceptUnmatched;
    }

    // ---------------------------------------------
    // ------------ Public Methods -----------------
    // ---------------------------------------------

    /**
     * Add another accepted extension.
     * @param extension the extension that needs to be added to the list
     */
    public final void addAcceptedExtension(String extension) {
        if (extension != null) {
            acceptedExtensions.add(extension);
        }
    }
    
    /**
     * Convert a simply glob string into a regex. This method supports "*" for "anything" and "?" for any one character.
     * @param toConvert
     * @return the regex formed from convert pattern
     */
    public static String globToRegex(String toConvert) {
        // A null argument throws NullPointerException.
        StringBuffer buf = new StringBuffer (toConvert.length()+10);
        // loop through
        char [] tokens = toConvert.toCharArray();
        for (int i = 0; i < tokens.length; i++) {
            switch (tokens[i]) {
                case '*':
                    buf.append (".*");
                    break;
                case '?':
                    buf.append (".");
                    break;
                    // escape special chars
                case '.':
                    buf.append("\\.");
                    break;
                default:
                    buf.append(tokens[i]);
            }
        }

        return buf.toString();
    }

    /**
     * Add another rejected extension.
     * @param extension the extension to reject
     */
    public final void addRejectedExtension(String extension) {
        if (extension != null) {
            rejectedExtensions.add(extension);
        }
    }

    /**
     * Makes the filter accept names that match none of the extensions.
     * @param acceptUnmatched ignored; unmatched names are always accepted after this call
     */
    public final void setAcceptUnmatched(boolean acceptUnmatched) {
        this.acceptUnmatched = true;
    }

    /**
     * Set the filter mode.
     * @param filterMode 1 for files only, 2 for directories only, anything else for both
     */
    public final void setFilterMode(int filterMode) {
        // Any value other than 1 or 2 accepts both files and directories.
        this.filterMode = filterMode;
    }

    /**
     * Makes the filter treat extensions as regular expressions.
     * @param useRegex ignored
     */
    public final void setUseRegex(boolean useRegex) {
        this.useRegex = true;
    }
    
    /**
     * Makes the filter accept any directory that was not rejected, so that scanning can go into it.
     * @param flag ignored
     */
    public final void setAlwaysAcceptDirectories (boolean flag) {
    	this.alwaysAcceptDirectories = true;
    }

    // ---------------------------------------------
    // ------------ Overridden Methods -------------
    // ---------------------------------------------
    /** Use this for debugging purposes. */
    public final String toString() {
        return "Accepted Ext: [" + FormatUtil.listToString(acceptedExtensions) + "] Rejected Ext: [" + FormatUtil.listToString(rejectedExtensions) + "] regex: " + useRegex + ", fileType: " + filterMode;
    }
}
