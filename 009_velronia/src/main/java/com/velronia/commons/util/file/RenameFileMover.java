package com.velronia.commons.util.file;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/* FileMover based on java.io.File: renames the file and falls back to copying the streams
   when the rename fails. Symbolic links and ownership are not supported. */
public final class RenameFileMover
implements FileMover
{
    private boolean copyStreams(File source, File destination)
    {
        InputStream inStream = null;
        OutputStream outStream = null;
        try
        {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream(destination);
            byte[] buffer = new byte [4096];
            // The loop ends when read returns -1 at end of stream; a read of 0 also ends it, which
            // only happens for an empty buffer.
            for (int reader = -1; (reader = inStream.read(buffer)) > 0;)
            {
                outStream.write(buffer, 0, reader);
            }
        }
        catch (IOException e)
        {
        	LoggingFW.log(LoggingFW.ERROR, this, "Unable to copy "+source+" to "+destination+". Error: "+e.getMessage());
        	return false;
        }
        finally
        {
            // Both streams are closed even when the copy fails; close errors are dropped so they
            // cannot hide the copy result.
            if (inStream != null) { try { inStream.close(); } catch (IOException e) {}}
            if (outStream != null){ try { outStream.close();} catch (IOException e) {}}
        }
        return true;
    }

    @Override
    public final boolean createSymlink(File link, File originalFile)
    {
        return false;
    }

    @Override
    public final boolean saveOwner(File whose)
    {
        return false;
    }

    @Override
    public final boolean move(File from, File to)
    {
        return renameOrCopy(from, to, true);
    }

    /**
     * The recursive flag is not read; both overloads behave the same with true or false.
     */
    private boolean renameOrCopy(File from, File to, boolean recursive)
    {
        // While we are at it, this is a good time to see if we are dealing with equal files.
        if (from.equals(to))
        {
            return true;
        }

        // Get the original size of the file so that we can later compare it with the destination file size
        // to make sure that the file has been completely copied.
        long originalSize = from.length();
        boolean result = false;

        // Assignment inside the condition: result holds the first rename outcome and is returned
        // unchanged when the sizes match.
        if (result = from.renameTo(to))
        {
            if (to.length() != originalSize)
            {
            	LoggingFW.log(LoggingFW.ERROR, this, "The size of the renamed file does not match original. Original size: "+GenericUtils.formatNumber(originalSize)+". Renamed size: "+GenericUtils.formatNumber(to.length()));
                return false;
            }
        }
        else // Retry the rename once after a short pause, then fall back to copying.
        {
            try
            {
                // An interrupt during this pause is swallowed and the interrupt flag is not
                // restored.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
                // ignore
            }
            if (from.renameTo(to))
            {
                result =  true;
            }
            else if (copyStreams(from, to))
            {
                // The source is deleted only after a complete copy, and the result of delete is
                // ignored, so true can be returned with the source still present.
                from.delete();
                result =  true;
            }
            else
            {
                result =  false;
            }
        }
        return result;
    }

    @Override
    public final boolean restoreOwner(File from)
    {
        return false;
    }
}
