/*
 * Sorts file names for FolderManager without regard to case, casting both arguments to String and
 * comparing them with compareToIgnoreCase.
 */
package com.velronia.ajaxofd.server;

import java.util.Comparator;

/**
 * Compares file names alphabetically, ignoring case.
 */
final class FileNameComparator implements Comparator
{
    FileNameComparator(FolderManager manager)
    {
    }

    public final int compare(final Object o1, final Object o2)
    {
        final String s1 = (String) o1;
        final String s2 = (String) o2;

        return s1.compareToIgnoreCase(s2);
    }
}
