/*
 * Moves files with java.nio and falls back to a copy that keeps file attributes when the move
 * fails with an I/O error. It also creates symbolic links. One saved owner and the File it came
 * from are kept, so restoreOwner acts only after saveOwner on an equal File, and a later saveOwner
 * replaces the earlier one.
 */
package com.velronia.commons.util.file;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;

public final class NioFileMover
implements FileMover
{
	private UserPrincipal owner = null;
	private File ownedFile = null;

    private boolean copyWithAttributes(File source, File destination)
    {
        try
        {
            // Without REPLACE_EXISTING, an existing destination makes this copy fail and return
            // false.
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
        catch (IOException e)
        {
        	LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy "+source+" to "+destination+". Error: "+e.getMessage());
        	return false;
        }
        return true;
    }

    @Override
    public final boolean createSymlink(File link, File originalFile)
    {
        try
        {
            Path path = Files.createSymbolicLink(link.toPath(), originalFile.toPath());
            File f = path.toFile();
            // File.exists follows the link, so a link whose target is missing yields false even
            // though the link itself was made.
            return f.exists();
        }
        catch (IOException e)
        {
            System.out.println("Unable to create symbolic link.");
            return false;
        }
    }

    /*
     * In case of symbolic links, this will save the owner information of the link itself, not the original file
     */
    @Override
    public final boolean saveOwner(File whose) throws IOException
    {
    	owner = Files.getOwner(whose.toPath(), LinkOption.NOFOLLOW_LINKS);
    	ownedFile = whose;
    	return true;
    }

    @Override
    public final boolean move(File from, File to)
    {
        return renameOrCopy(from, to, true);
    }

    private boolean renameOrCopy(File from, File to, boolean recursive)
    {
    	try
    	{
    		// The size is read before the move because the source path is gone afterwards; for
    		// example, a 4096-byte file must still measure 4096 bytes at the target.
    		long originalSize = from.length();
            // With no options given, an existing target raises FileAlreadyExistsException, which
            // returns false without trying a copy.
            Path path = Files.move(from.toPath(), to.toPath());
            File f = path.toFile();
            if (f.exists()==false)
            {
                return false;
            }
    		if (to.length() != originalSize)
        	{
            	LoggingFW.log(LoggingFW.ERROR, this, "The size of the renamed file does not match original. Original size: "+GenericUtils.formatNumber(originalSize)+". Renamed size: "+GenericUtils.formatNumber(path.toFile().length()));
                return false;
        	}
    	}
    	catch (FileAlreadyExistsException e)
    	{
    		return false;
    	}
    	catch (UnsupportedOperationException e)
    	{
    		return false;
    	}
    	catch (IOException e)
    	{
    		// Fall back to copying the file
    		if (copyWithAttributes(from, to) == false)
    		{
            	// The logged error is the move's, while copyWithAttributes has already logged its
            	// own copy failure.
            	LoggingFW.log(LoggingFW.ERROR, this, "Unable to rename "+from+" to "+to+". Error: "+e.getMessage());
        		return false;
    		}
    	}
    	// All's well!
		return true;
    }

    /*
     * Restore the ownership (which must have been previously saved using saveOwner() ) to the given file
     */
    @Override
    public final boolean restoreOwner(File from) throws IOException
    {
       	// The stored owner is applied only to a File equal to the one it was read from, and a
       	// mismatch returns false.
       	if (ownedFile.equals(from) && owner != null)
        {
    		Files.setOwner(from.toPath(), owner);
    		return true;
        }
       	return false;
    }
}
