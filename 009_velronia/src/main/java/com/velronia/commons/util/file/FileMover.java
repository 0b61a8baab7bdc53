/*
 * Moves files, creates symbolic links, and saves then restores a file's owner, with each boolean
 * reporting success.
 */
package com.velronia.commons.util.file;

import java.io.File;
import java.io.IOException;

public interface FileMover
{
    public boolean createSymlink(File link, File originalFile);

    public boolean saveOwner(File whose) throws IOException;

    public boolean move(File from, File to);

    public boolean restoreOwner(File from) throws IOException;
}
