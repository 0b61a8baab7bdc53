/*
 * Filters a Swing file chooser's listing to directories and to files whose names end with a given
 * suffix, and supplies the text shown for the filter.
 */
package com.velronia.archive;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// File Filter for files based on their suffix
final class SuffixFileFilter extends FileFilter {
    private String suffix, description;

    // -------------------------------------------------------------
    SuffixFileFilter(String suffix, String description) {
        this.suffix = suffix;
        this.description = description;
    }

    // -------------------------------------------------------------
    @Override
    public final boolean accept(File f) {
        // Directories are always accepted so the user can still browse into them.
        if (f.isDirectory()) {
            return true;
        }
        // endsWith is case-sensitive, so a suffix ".enc" rejects "DATA.ENC".
        return f.getName().endsWith(suffix);
    }

    // -------------------------------------------------------------
    @Override
    public final String getDescription() {
        return description;
    }
}
