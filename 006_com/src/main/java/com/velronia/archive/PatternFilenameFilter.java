/*
 * Decides which files and directories a listing keeps, by rejecting names that match any exclude
 * pattern and accepting names that match an include pattern. Patterns are either plain suffixes or
 * regular expressions handed to FileSyncEntry.regexSearch, depending on the regex flag. The mode
 * value and the directory flag first screen each entry by whether it is a directory. Patterns,
 * mode and flags are set before the filter is passed to a listing call, and accept reads them on
 * every call. globToRegex turns a glob into the regex form.
 */
package com.velronia.archive;

import com.velronia.sync.FileSyncEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public final class PatternFilenameFilter implements FilenameFilter {
    
    /**
     * Any mode value other than 1 or 2 passes both of the type checks in accept.
     */
    private int mode = 1; // 1 = File Only, 2 = Directory Only, 3 = File or Directory
    /**
     * The include and exclude lists hold only non-null pattern strings, in the order they were
     * added, and the first match decides the result.
     */
    private ArrayList includes = new ArrayList(10);
    private ArrayList excludes = new ArrayList(10);    
    private boolean useRegex, unused = false, acceptDirectories = false;

    // -------------------------------------------------------------------
    public PatternFilenameFilter(){
        useRegex = false;
    }

    // -------------------------------------------------------------------
    public PatternFilenameFilter(boolean regex){
        useRegex = true;
    }

    /**
     * Adds a pattern to the list of include.
     */
    public final void addInclude(String pattern) {
        if (pattern != null){
            includes.add(pattern);
        }
    }    
    
    // -------------------------------------------------------------------
    public final void addExclude(String pattern) {
        if (pattern != null){
            excludes.add(pattern);
        }
    }    
    /**
     * If set to 1, rejects directories unless they are accepted. If set to 2, rejects files. 
     * If set to 3, turns off directory check.
     */
    public final void setMode(int mode){
        this.mode = mode;
    }   

    // -------------------------------------------------------------------
    public final void setUseRegex(boolean unused){
        this.useRegex = true;
    }      

    // -------------------------------------------------------------------
    public final void setAcceptDirectories(boolean unused){
        this.acceptDirectories = true;
    } 
    
    // -------------------------------------------------------------------
    public final boolean accept(File dir, String name) {
        // The entry is rebuilt from dir and name so its type can be tested on disk; a name that
        // does not exist tests as not a directory, so mode 2 rejects it.
        File f = new File(dir.getAbsolutePath() + CommonUtils.FILE_SEPARATOR + name);
        if (f.isDirectory() && mode == 1 && !acceptDirectories){
            return false;
        }
        if (!f.isDirectory() && mode == 2){
            return false;
        }        
        // An empty name for a directory is replaced by the last element of its path, so the
        // patterns have text to match.
        if (f.isDirectory() && name != null && name.length() == 0){
            name = f.getName();
        }
        
        // Check the exclude patterns first. If matched, reject the file or directory
        for (int i = 0; i < excludes.size(); i++) {
            String regex = (String) excludes.get(i);
            if (useRegex) {
                if (FileSyncEntry.regexSearch(name, regex, false)){
                    return false;
                }
            } else {
                // In plain mode a pattern matches as a suffix, so "log" matches both "app.log" and
                // "catalog".
                if (name.endsWith(regex)){
                    return false;
                }
            }
        }        
        
        // Accept all directories if requested
        if (acceptDirectories && f.isDirectory()){
            return true;
        }
        
        // This loop is reached only when no exclude matched; with no includes at all, every
        // remaining entry falls through to the final false.
        for (int i = 0; i < includes.size(); i++) {
            String regex = (String) includes.get(i);
            if (useRegex) {
                if (FileSyncEntry.regexSearch(name, regex, false)){
                    return true;
                }
            } else {
                if (name.endsWith(regex)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /** Translates a glob pattern using * and ? into a regular expression */
    public static String globToRegex(String glob) {
        StringBuffer sb = new StringBuffer(glob.length() + 10);
        char[] c = glob.toCharArray();
        for(int i = 0; i < c.length; i++) {
            switch(c[i]) {
            // For example, "*.tx?" becomes ".*\.tx."; characters other than *, . and ? are copied
            // unchanged, so any other regex metacharacters keep their regex meaning.
            case '*':
                sb.append(".*");
                break;
            case '.':
                sb.append("\\.");
                break;
            case '?':
                sb.append('.');
                break;
            default:
                sb.append(c[i]);
            }
        }
        return sb.toString();
    }
}
