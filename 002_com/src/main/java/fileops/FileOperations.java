package fileops;

import java.io.File;
import java.io.IOException;

/**
 * This interface represents the specialized file I/O operations that the program needs
 * to support. Each implementation performs these operations in its own way.
 */
public interface FileOperations {

	/**
	 * Checks whether the provided file (or folder) is opened to the user <code>anyOtherUser</code>.
	 */
	public int checkUserAccess(File aFileOrFolder, String anyOtherUser);

	/**
	 * Copies a file to a new location.
	 * @param aSource		The file to copy
	 * @param aDestination	The new file where to put the copied object.
	 * @return		If true, the copy operation completed successfully. If false, the copy
	 * 				operation had a problem.
	 */
	public boolean copyFolder(File aSource, File aDestination);

	/**
	 * Checks if the provided file (or folder) is a device, named pipe, tree, etc.
	 */
	public boolean isSpecialFile(File aFileOrFolder);

	/**
	 * Checks if the given file is a symbolic link to something else.
	 */
	public boolean isSymbolicLink(File aFile);

	/**
	 * Remembers the user who effectively owns the given file so that this owner can be
	 * restored later using the <code>restoreOwner()</code> function.
	 * @throws IOException If the file does not exist, is not accessible, or the current
	 * 		user does not have access to obtaining the file owner information.
	 */
	public boolean rememberOwner(File aFile) throws IOException;

	/**
	 * Renames a file or directory. If the rename does not succeed, the implementation may
	 * fall back to copying the file to the new name.
	 * @param theOldName	The current name of the file or folder.
	 * @param theNewName	The new name of the file or folder.
	 * @return	 true if and only if the rename operation succeeded; false otherwise
	 */
	public boolean moveFile(File theOldName, File theNewName);

	/**
	 * Restores the file owner of a file back to whomever was recorded as the owner
	 * when the <code>rememberOwner()</code> function was called on it (assuming the provided
	 * file object is the same one that was passed to <code>rememberOwner()</code>).
	 * @throws IOException If the caller does not have access to set the file owner information.
	 */
	public boolean restoreOwner(File aFile) throws IOException;

	/**
	 * Sets the owner of the first file to the owner of the second file. Both files must
	 * already exist. Returns false if the first file already has that owner.
	 * @throws IOException If the files do not exist, are not accessible, or the current
	 * 		user does not have access to obtaining/setting the file owner information.
	 */
	public boolean copyOwner(File aDestinationFile, File aSourceFile) throws IOException;

	/**
	 * Sets the given file's access permissions so the <code>anyOtherUser</code> can read and
	 * write files to it.
	 */
	public boolean grantUserAccess(File aFile, String anyOtherUser);

	/**
	 * Sets the "system" attribute of the provided file to "on". Does nothing on non-Windows systems.
	 */
	public boolean setSystemAttribute(File aFile) throws IOException;

	/**
	 * Sets the "hidden" and "system" attributes of the provided file to "on". Does nothing on
	 * non-Windows systems.
	 */
	public boolean hideFile(File aFile) throws IOException;

}
