package fileops;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A folder passes when it can be listed, and a file passes when one read succeeds.
 */
public final class FileAccessChecker
{

	/**
	 * Checks that the given file can be accessed from a user's perspective. If the
	 * user has no access, it returns a string containing what the problem is. If not,
	 * it returns null to indicate that no problems were found.
	 */
	public static String checkFileAccess(File aFileOrFolder)
	{
		String result = null;

		// Nothing to do
		if (!aFileOrFolder.exists())
		{
			// A missing item returns null, the same value as success, so callers cannot tell
			// "absent" from "accessible".
			return result;
		}

		// If the item is a file, open it, read from it, and close it.
		if (aFileOrFolder.isFile())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(aFileOrFolder);
				// Read and discard one byte to prove the file is readable
				fis.read();
			}
			catch (FileNotFoundException e)
			{
				result = e.getMessage();
			}
			catch (IOException e)
			{
				result = e.getMessage();
			}
			finally
			{
				if (fis != null)
				{
					try { fis.close(); } catch (IOException e) {}
				}
			}
		}
		else
		{
			// If the item is a folder, just list the contents and make sure the folder is accessible
			File[] files = aFileOrFolder.listFiles();
			// listFiles returns null for an I/O error or denied access; an empty folder gives an
			// empty array and passes.
			if (files == null)
			{
				result = "Access denied to the folder: " + aFileOrFolder.getAbsolutePath();
			}
		}
		return result;
	}

	/**
	 * Resolves the file to the item it finally stands for, following links.
	 * @return the resolved file, or null when nothing is found there (a missing file or a link
	 *         whose target is gone)
	 */
	public final File lookup(File aFileOrLink)
	{
		try
		{
			return aFileOrLink.toPath().toRealPath().toFile();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
