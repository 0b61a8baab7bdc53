package fileops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.FileUtils2;
import app.util.OsUtils;
import com.velronia.logging.Logger2;

/**
 * An implementation of the <code>FileOperations</code> interface that uses only
 * plain stream and <code>File</code> operations. Some functionality isn't
 * supported.
 */
public final class BasicFileOperations implements FileOperations
{

	/**
	 * Copies a file to a new location.
	 * @param aSource		The file to copy
	 * @param aDestination	The new file where to put the copied object
	 * @return		If true, the copy operation completed successfully. If false, the copy
	 * 				operation had a problem.
	 */
	@Override
	public final boolean copyFolder(File aSource, File aDestination)
	{
		// Both streams start as null so the finally block closes only the ones that were actually
		// opened; if the output cannot be created, the input is still closed.
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(aSource);
			os = new FileOutputStream(aDestination);

			int length;
			// Copies in 4096-byte chunks, so a 10000-byte file takes three writes of 4096, 4096
			// and 1808 bytes.
			byte[] buffer = new byte[4096];
			// read() returns -1 at end of stream; since the buffer is never empty, a result of 0
			// cannot occur and the loop ends only at end of file.
			while ((length = is.read(buffer)) > 0)
			{
				os.write(buffer, 0, length);
			}
		}
		catch (IOException e)
		{
			e.getMessage();
			Logger2.log(Logger2.ERROR, this,
				"Unable to copy " + aSource + " to " + aDestination + ". Error: " + e.getMessage());
			// On failure the destination may remain as a partial file; nothing here deletes it.
			return false;
		}
		finally
		{
			if (is != null)
			{
				// Close errors are swallowed, so a failure to flush on close still reports
				// success.
				try { is.close(); } catch (IOException e) {}
			}
			if (os != null)
			{
				try { os.close(); } catch (IOException e) {}
			}
		}

		return true;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean isSpecialFile(File aFileOrFolder)
	{
		// Nothing to do
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean isSymbolicLink(File aFile)
	{
		// Nothing to do
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean rememberOwner(File aFile) throws IOException
	{
		// Nothing to do
		return false;
	}

	/**
	 * Renames a file or directory. On some systems, it may not be possible to efficiently
	 * rename a file or directory when the destination is on another file system, so the
	 * file gets copied and deleted if the rename operations is not successful.
	 * @param theOldName	The current name of the file or folder.
	 * @param theNewName	The new name of the file or folder.
	 * @return	 true if and only if the rename operation succeeded; false otherwise
	 */
	@Override
	public final boolean moveFile(File theOldName, File theNewName)
	{
		// The third argument is passed as true but renameOrCopy never reads it.
		return renameOrCopy(theOldName, theNewName, true);
	}

	/**
	 * Renames the file, retrying once after a pause, and finally copies it to the new name
	 * and deletes the original.
	 * @param theOldName			The current name of the file.
	 * @param theNewName			The new name of the file.
	 * @param aMoveIfOtherFails		Not consulted; the copy fallback is always attempted.
	 * @return	 true if the file ended up under the new name; false otherwise
	 */
	private boolean renameOrCopy(File theOldName, File theNewName, boolean aMoveIfOtherFails)
	{
		// If trying to rename the file to itself, then just return true.
		if (theOldName.equals(theNewName))
		{
			// Returning early keeps the copy fallback from opening the same file for reading and
			// for truncating writing.
			return true;
		}

		// Create a value to determine, in case the disk gets full, if the file
		// move is successfully completed. If there isn't enough disk space to
		// move, the file may be truncated but still "renamed" successfully, so
		// we need to check for whether the file is the expected size at the end.
		long size = theOldName.length();

		// Perform the rename operation...
		if (theOldName.renameTo(theNewName))
		{
			// Validate that the file was moved completely
			if (theNewName.length() != size)
			{
				// A rename that left a shorter file returns false without the retry or copy
				// fallback, and the original name no longer exists.
				Logger2.log(Logger2.ERROR, this,
					"The size of the renamed file does not match original. Original size: " + FileUtils2.formatSize(size) + ". Renamed size: " + FileUtils2.formatSize(theNewName.length()));
				return false;
			}
			// ... and we're done.
			return true;
		}
		else
		{
			try
			{
				// Waits one second before the second rename attempt; an interrupt only shortens
				// the wait, and the interrupted flag is not restored.
				Thread.sleep(1000);
			}
			catch (InterruptedException e2)
			{
				// Nothing to do
			}

			// The second attempt skips the size check made after the first.
			if (theOldName.renameTo(theNewName))
			{
				// ... and we're done, if the second attempt succeeds.
				return true;
			}
			else if (copyFolder(theOldName, theNewName))
			{
				// The delete result is ignored, so true can be returned while the original still
				// exists.
				theOldName.delete();
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean restoreOwner(File aFile) throws IOException
	{
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean copyOwner(File aDestinationFile, File aSourceFile) throws IOException
	{
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final boolean grantUserAccess(File aFile, String anyOtherUser)
	{
		return false;
	}

	/**
	 * Sets the "system" attribute of the provided file to "on". Does nothing on non-Windows systems.
	 */
	@Override
	public final boolean setSystemAttribute(File aFile) throws IOException
	{
		if (OsUtils.isWindows())
		{
			try
			{
				String[] cmd =
				{ "attrib", "+s", aFile.getAbsolutePath() };
				// The process is started but not waited on, so true means only that attrib was
				// launched, not that the attribute was set.
				Runtime.getRuntime().exec(cmd);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			// Nothing to do (not Windows)
			return false;
		}
	}

	/**
	 * Sets the "hidden" and "system" attributes of the provided file to "on". Does nothing on
	 * non-Windows systems.
	 */
	@Override
	public final boolean hideFile(File aFile) throws IOException
	{
		if (OsUtils.isWindows())
		{
			try
			{
				String[] cmd =
				{ "attrib", "+h", "+s", aFile.getAbsolutePath() };
				// As in setSystemAttribute, true is returned as soon as attrib starts and its exit
				// code is never read.
				Runtime.getRuntime().exec(cmd);
				return true;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			// Nothing to do (not Windows)
			return false;
		}
	}

	/**
	 * Does nothing.
	 * @return	Always -1.
	 */
	@Override
	public final int checkUserAccess(File aFileOrFolder, String anyOtherUser)
	{
		// Not implemented
		return -1;
	}
}
