/*
 * Declares the file operations the application relies on, each returning a boolean outcome:
 * rename, copy, special-file and link checks, owner save/restore/copy, and setting Windows system
 * or hidden attributes.
 */
package app.files;

import java.io.File;
import java.io.IOException;

public interface FileOperations {
	boolean rename(File oldName, File newName);
	boolean copy(File fromFile, File toFile);
	boolean isSpecialFile(File file);
	boolean isSymbolicLink(File file);
	boolean rememberOwner(File file) throws IOException;
	boolean restoreOwner(File file) throws IOException;
	boolean copyOwner(File target, File source) throws IOException;
	boolean setSystemAttribute(File file) throws IOException;
	boolean setHiddenSystemAttribute(File file) throws IOException;

}
