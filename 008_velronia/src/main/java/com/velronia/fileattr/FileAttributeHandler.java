/*
 * Operations on file attributes: detecting special files and symbolic links, remembering and
 * restoring a file's owner, and copying one file's owner onto another. Each reports through its
 * boolean result whether it acted.
 */
package com.velronia.fileattr;

import java.io.File;
import java.io.IOException;

public abstract interface FileAttributeHandler
{
	  public abstract boolean isSpecial(File file);
	  public abstract boolean isSymbolicLink(File file);
	  public abstract boolean saveOwner(File file)
	    throws IOException;
	  public abstract boolean restoreOwner(File file)
	    throws IOException;
	  public abstract boolean transferOwner(File target, File source)
	    throws IOException;
}
