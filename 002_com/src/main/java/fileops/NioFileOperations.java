package fileops;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import app.util.FileUtils2;
import app.util.OsUtils;
import com.velronia.logging.Logger2;

/**
 * An implementation of the <code>FileOperations</code> interface that
 * uses the NIO libraries to perform file operations.
 */
public final class NioFileOperations implements FileOperations
{

	/**
	 * Holds at most one remembered owner; each rememberOwner call replaces the previous file and
	 * owner.
	 */
	private UserPrincipal savedOwner = null;
	private File ownerFile = null;
	/**
	 * 	If a method returns false, a brief text description of what error occurred.
	 */
	private String lastError;

	/**
	 * Copies a file to a new location, creating the parent folder if needed.
	 * @param aSource		The file to copy
	 * @param aDestination	The new file where to put the copied object
	 * @return				If true, the copy operation completed successfully. If false, the
	 * 						copy operation had a problem.
	 */
	@Override
	public final boolean copyFolder(File aSource, File aDestination)
	{
		try
		{
			// Validate that the source file exists...
			if (!aSource.exists())
			{
				// lastError is set on every failure path but nothing shown reads it, and it is not
				// cleared on success.
				lastError = aSource + " not found. Cannot copy";
				return false;
			}
			// Validate that if the target directory must exist, it does (or can be successfully created).
			if (aDestination.getParentFile() != null && !aDestination.getParentFile().exists())
			{
				// Creates every missing ancestor; a null parent, as with a bare relative name,
				// skips this step.
				if (!aDestination.getParentFile().mkdirs())
				{
					lastError = "Unable to create folder " + aDestination.getParentFile() + ". Cannot copy " + aSource +
						" to " + aDestination;
					return false;
				}
			}
			// Copy the file using the NIO operation
			Files.copy(aSource.toPath(), aDestination.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			// File was copied. Signal success.
			return true;
		}
		catch (FileAlreadyExistsException faee)
		{
			// With REPLACE_EXISTING this is raised only in the cases Files.copy still refuses,
			// such as a non-empty target directory being replaced.
			lastError = "Target file " + aDestination + " already exists. " + faee.getMessage();
			return false;
		}
		catch (DirectoryNotEmptyException dnee)
		{
			lastError = "Target directory " + aDestination + " is not empty. " + dnee.getMessage();
			return false;
		}
		catch (IOException e)
		{
			lastError = e.getMessage();
			// Appends the cause's message when one exists, which gives "msg. Caused by: cause".
			if (e.getCause() != null)
				lastError += ". Caused by: " + e.getCause().getMessage();
			return false;
		}
	}

	/**
	 * Checks if the provided file (or folder) is a device, named pipe, tree, etc.
	 */
	@Override
	public final boolean isSpecialFile(File aFileOrFolder)
	{
		try
		{
			// Read the entire list of file attributes.
			BasicFileAttributes attrs = Files.readAttributes(aFileOrFolder.toPath(),
				BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			// NOFOLLOW_LINKS makes a symlink report its own type, so a link to a device returns
			// false here.
			return attrs.isOther();
		}
		catch (InvalidPathException e)
		{
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			System.out.println("Unable to get file attributes. " + e.getMessage());
			return false;
		}
	}

	/**
	 * Checks if the given file is a symbolic link to something else.
	 */
	@Override
	public final boolean isSymbolicLink(File aFile)
	{
		try
		{
			return Files.isSymbolicLink(aFile.toPath());
		}
		catch (InvalidPathException e)
		{
			// A path that cannot be turned into a Path counts as not a link rather than throwing.
			return false;
		}
	}

	/**
	 * Remembers the user who effectively owns the given file so that this owner can be
	 * restored later using the <code>restoreOwner()</code> function.
	 * @throws IOException If the file does not exist, is not accessible, or the current
	 * 		user does not have access to obtaining the file owner information.
	 */
	@Override
	public final boolean rememberOwner(File aFile) throws IOException
	{
		// Reads the owner of the link itself, not its target; if this throws, the earlier saved
		// owner is kept.
		savedOwner = Files.getOwner(aFile.toPath(), LinkOption.NOFOLLOW_LINKS);
		ownerFile = aFile;
		return true;
	}

	/**
	 * Renames a file or directory. If the NIO move fails with an I/O error, the file is
	 * copied to the new name instead.
	 * @param theOldName	The current name of the file or folder.
	 * @param theNewName	The new name of the file or folder.
	 * @return	 true if and only if the rename operation succeeded; false otherwise
	 */
	@Override
	public final boolean moveFile(File theOldName, File theNewName)
	{
		return moveWithFallback(theOldName, theNewName, true);
	}

	/**
	 * Moves a file to a new name using the NIO API.
	 * @param aSource				The path to the original file
	 * @param aDestination			The path where the file is desired to be moved.
	 * @param aMoveIfOtherFails		Not consulted; on an I/O error the file is always copied
	 * 								to the destination and the original is then deleted.
	 * @return Whether or not the move (or the fallback copy) was successful.
	 */
	private boolean moveWithFallback(File aSource, File aDestination, boolean aMoveIfOtherFails)
	{
		// Create a value to determine, in case the disk gets full, if the file
		// move is successfully completed. If there isn't enough disk space to
		// move, the file may be truncated but still "renamed" successfully, so
		// we need to check for whether the file is the expected size at the end.
		long size = aSource.length();

		// Perform the rename operation using the NIO "Files.move()"
		try
		{
			// Files.move with no options fails if the destination exists, which is caught below as
			// FileAlreadyExistsException without copying.
			Path destPath = Files.move(aSource.toPath(), aDestination.toPath());
			// Check that the moved file is present
			if (destPath.toFile().exists())
			{
				// Compares against the length taken before the move; a 0 from File.length on a
				// missing or unreadable source makes this pass for any empty result.
				if (aDestination.length() == size)
				{
					return true;
				}
				else
				{
					Logger2.log(Logger2.ERROR, this,
						"The size of the renamed file does not match original. Original size: " + FileUtils2.formatSize(size) + ". Renamed size: " + FileUtils2.formatSize(destPath.toFile().length()));
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (FileAlreadyExistsException e1)
		{
			return false;
		}
		catch (UnsupportedOperationException e1)
		{
			return false;
		}
		catch (IOException ioe)
		{
			// Fall back to copying the file
			if (!aSource.isDirectory() && copyFolder(aSource, aDestination))
			{
				if (aSource.delete())
				{
					return true;
				}
				// The original could not be removed, so the copy is undone to avoid a duplicate.
				aDestination.delete();
			}
			else
			{
				Logger2.log(Logger2.ERROR, this,
					"Unable to rename " + aSource + " to " + aDestination + ". Error: " + ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Restores the file owner of a file back to whomever was recorded as the owner
	 * when the <code>rememberOwner()</code> function was called on it (assuming the provided
	 * file object is the same one that was passed to <code>rememberOwner()</code>).
	 * @throws IOException If the caller does not have access to set the file owner information.
	 */
	@Override
	public final boolean restoreOwner(File aFile) throws IOException
	{
		// Uses File.equals, which compares path names, so an equivalent path spelled differently
		// does not match.
		if (ownerFile != null && ownerFile.equals(aFile) && savedOwner != null)
		{
			Files.setOwner(aFile.toPath(), savedOwner);
			return true;
		}
		// If the given file isn't the file we remembered an owner for, there is nothing
		// to do.
		return false;
	}

	/**
	 * Sets the owner of the first file to the owner of the second file. Both files must
	 * already exist. Returns false if the first file already has that owner.
	 * @throws IOException If the files do not exist, are not accessible, or the current
	 * 		user does not have access to obtaining/setting the file owner information.
	 */
	@Override
	public final boolean copyOwner(File aDestinationFile, File aSourceFile)
		throws IOException
	{
		// Get owner attribute of source file
		UserPrincipal owner = Files.getOwner(aSourceFile.toPath(), LinkOption.NOFOLLOW_LINKS);

		// Get current owner of destination file
		UserPrincipal prevOwner = Files.getOwner(aDestinationFile.toPath(), LinkOption.NOFOLLOW_LINKS);

		// Returns false without writing when the owners are already equal, which avoids a setOwner
		// call that may need extra privilege.
		if (!prevOwner.equals(owner))
		{
			Files.setOwner(aDestinationFile.toPath(), owner);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sets the given file's access permissions so the <code>anyOtherUser</code> can read and
	 * write files to it.
	 */
	@Override
	public final boolean grantUserAccess(File aFile, String anyOtherUser)
	{
		// Only supported on Windows.
		if (!OsUtils.isWindows())
		{
			return false;
		}

		try
		{
			// On a file system without ACL support this view is null, and the resulting
			// NullPointerException is caught by the Throwable handler below.
			AclFileAttributeView aclAttr = Files.getFileAttributeView(aFile.toPath(), AclFileAttributeView.class);
			UserPrincipalLookupService service = aFile.toPath().getFileSystem().getUserPrincipalLookupService();
			UserPrincipal user = service.lookupPrincipalByName(anyOtherUser);

			AclEntry.Builder entryBuilder = AclEntry.newBuilder();

			// Add rights: FULL.
			Set<AclEntryPermission> allAccess = getFullAccessPermissions();
			entryBuilder.setPermissions(allAccess);

			// Add principal
			entryBuilder.setPrincipal(user);

			// Set type of ACL entry
			entryBuilder.setType(AclEntryType.ALLOW);

			// Construct the entry
			AclEntry entry = entryBuilder.build();

			// Add to the access control list
			List<AclEntry> list = aclAttr.getAcl();
			// Appends the allow entry after the existing entries, so a deny entry earlier in the
			// list still takes precedence; repeated calls add duplicate entries.
			list.add(entry);
			aclAttr.setAcl(list);
		}
		catch (UserPrincipalNotFoundException e1)
		{
			Logger2.log(Logger2.WARN, this,
				"User " + anyOtherUser + " not found. Could not set file permissions for " + aFile + ". ");
			return false;
		}
		catch (Throwable t)
		{
			Logger2.log(Logger2.WARN, this,
				"Unable to set file permissions of " + aFile + " for " + anyOtherUser + ". " + t.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Sets the "system" attribute of the provided file to "on". Does nothing on non-Windows systems.
	 */
	@Override
	public final boolean setSystemAttribute(File aFile) throws IOException
	{
		if (OsUtils.isWindows())
		{
			// Unlike BasicFileOperations, this sets the attribute directly and propagates
			// IOException to the caller.
			Files.setAttribute(aFile.toPath(), "dos:system", true);
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Sets the "hidden" and "system" attributes of the provided file to "on" using the
	 * attrib command. Does nothing on non-Windows platforms.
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
	 * Returns a set of permissions that includes all permissions that can possibly be
	 * applied to the file.
	 */
	private static Set<AclEntryPermission> getFullAccessPermissions()
	{
		// checkUserAccess tests an entry for every one of these permissions, so changing this set
		// changes what counts as full access.
		return EnumSet.of(AclEntryPermission.READ_DATA,
			AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL,
			AclEntryPermission.READ_ATTRIBUTES,
			AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_ACL,
			AclEntryPermission.DELETE, AclEntryPermission.WRITE_ATTRIBUTES,
			AclEntryPermission.WRITE_DATA,
			AclEntryPermission.WRITE_NAMED_ATTRS,
			AclEntryPermission.APPEND_DATA, AclEntryPermission.SYNCHRONIZE,
			AclEntryPermission.DELETE_CHILD, AclEntryPermission.WRITE_OWNER);
	}

	/**
	 * Retrieves the full access control list for the specified file and
	 * checks whether an entry for the given user grants full access.
	 * @param aFileOrFolder		The file or folder to check
	 * @param anyOtherUser		Any other user name besides the current user.
	 * @return					1 if an entry for the user grants full access, 2 if none does,
	 * 							0 if the check could not be made.
	 */
	@Override
	public final int checkUserAccess(File aFileOrFolder, String anyOtherUser)
	{
		if (OsUtils.isWindows())
		{
			try
			{
				AclFileAttributeView fileAttributeView =
					Files.getFileAttributeView(aFileOrFolder.toPath(),
						AclFileAttributeView.class);

				List<AclEntry> aclList = fileAttributeView.getAcl();
				for (AclEntry aclEntry : aclList)
				{
					// Matches the bare name or the name with a leading backslash, ignoring case;
					// each entry is checked alone, so permissions split across several entries
					// give 2.
					if (aclEntry.principal().getName()
							.equalsIgnoreCase(anyOtherUser)
						|| aclEntry
							.principal()
							.getName()
							.equalsIgnoreCase(
								"\\" + anyOtherUser))
					{
						Set<AclEntryPermission> perms = aclEntry
							.permissions();
						Set<AclEntryPermission> allPerms = getFullAccessPermissions();

						if (perms.containsAll(allPerms))
						{
							return 1;
						}
					}
				}
				// Returns 2 when no single entry for the user grants all permissions, including
				// when the user has no entry at all.
				return 2;
			}
			catch (IOException e)
			{
				Logger2.log(Logger2.WARN, this,
					"Unable to check permissions for " + aFileOrFolder + ". " + e.getMessage());
				// The view is not null-checked, so a file system without ACLs throws a
				// NullPointerException here rather than returning 0.
				return 0;
			}
		}
		else // not on Windows
		{
			return 0;
		}
	}
}
