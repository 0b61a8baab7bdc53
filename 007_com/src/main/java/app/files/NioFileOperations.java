/*
 * Implements FileOperations with java.nio.file: copies that keep attributes, moves with a
 * copy-then-delete fallback, owner capture and restore, and Windows ACL checks and grants.
 * checkPermission and grantAccess share one fourteen-permission full-control set. copy stores the
 * reason for a failure in lastError instead of logging it. rememberOwner and restoreOwner share
 * savedOwner and ownedFile, so each instance holds one saved owner at a time, and a restore only
 * acts for the file last remembered.
 */
package app.files;

import fileops.FileAccessChecker;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.crypt.ClientUtils;
import app.crypt.OsDetector;
import logging.Logger;

public final class NioFileOperations implements FileOperations {

	/**
	 * Overwritten by each rememberOwner call.
	 */
	private UserPrincipal savedOwner = null;
	private File ownedFile = null;
	/**
	 * Holds the reason for the most recent copy failure; a later successful copy does not clear
	 * it.
	 */
	private String lastError;

	@Override
	public final boolean copy(File sourceFile, File destinationFile) {
		try {
			if (!sourceFile.exists()) {
				lastError = sourceFile + " not found. Cannot copy";
				return false;
			}
			// A null parent means a bare name relative to the working directory, so nothing needs
			// creating.
			if (destinationFile.getParentFile() != null && !destinationFile.getParentFile().exists() && !destinationFile.getParentFile().mkdirs()) {
				lastError = "Unable to create folder " + destinationFile.getParentFile() + ". Cannot copy " + sourceFile + " to " + destinationFile;
				return false;
			}
			Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
		} catch (FileAlreadyExistsException faee){
			lastError = "Target file " + destinationFile + " already exists. " + faee.getMessage();
			return false;
		} catch (DirectoryNotEmptyException dnee) {
			lastError = "Target directory " + destinationFile + " is not empty. " + dnee.getMessage();
			return false;
		} catch (IOException hmmy) {
			lastError = hmmy.getMessage();
			if (hmmy.getCause() != null) {
				lastError = lastError + ". Caused by: " + hmmy.getCause().getMessage();
			}
			return false;

		}
		return true;
	}

	@Override
	public final boolean rename(File sourceFile, File destinationFile) {
		return renameOrMove(sourceFile, destinationFile, true);
	}
	private boolean renameOrMove(File sourceFile, File destinationFile, boolean copyIfRenameFails) {
		try {
			long sizeOfOriginal = sourceFile.length();
			// Without options, an existing target throws FileAlreadyExistsException. That case and
			// UnsupportedOperationException return false with no copy. Other IOExceptions fall
			// back to copying and then deleting the source.
			Path destinationPath = Files.move(sourceFile.toPath(), destinationFile.toPath());
			// destinationPath names the same file as destinationFile. The length comparison
			// catches a move that produced a file of a different size.
			File destinationFileObj = destinationPath.toFile();
			if (destinationFileObj.exists()) {
				long newSize = destinationFile.length();
				if (newSize == sizeOfOriginal) {
					return true;
				} else {
					Logger.log(Logger.ERROR, this, "The size of the renamed file does not match original. Original size: " + ClientUtils.formatSize(sizeOfOriginal) + ". Renamed size: " + ClientUtils.formatSize(destinationPath.toFile().length()));
					return false;
				}
			} else {
				return false;
			}
		} catch (FileAlreadyExistsException faee){
		} catch (UnsupportedOperationException uoe) {
		} catch (IOException fuckIo) {
			// The copy replaces any existing target. If it fails, its reason stays in lastError as
			// well as in the log line below.
			if (copy(sourceFile, destinationFile)) {
				if (sourceFile.delete()) return true;
				// The source could not be removed, so the copy is undone to avoid a duplicate.
				destinationFile.delete();
			}
			// Reached when the copy failed, or when the copy succeeded but the source could not be
			// deleted.
			Logger.log(Logger.ERROR, this, "Unable to rename " + sourceFile + " to " + destinationFile + ". Error: " + fuckIo.getMessage());
		}
		return false;
	}

	/**
	 * Returns 1 if the user has full permissions, 2 if no matching entry grants them,
	 * 0 if the check could not be done.
	 */
	
	public final int checkPermission(File fileToCheck, String userName) {
		// Off Windows nothing is read and 0 is returned.
		if (OsDetector.isWindows()) {
			try {
				AclFileAttributeView aclAttr = Files.getFileAttributeView(fileToCheck.toPath(), AclFileAttributeView.class);
				List<AclEntry> currentAcl = aclAttr.getAcl();
				Iterator<AclEntry> lentries = currentAcl.iterator();
				while (lentries.hasNext()) {
					AclEntry entry = lentries.next();
					// Names match case-insensitively, either as given or with one leading
					// backslash, so "bob" matches an entry named "\bob". A single entry must hold
					// the whole full-control set; permissions spread over several entries do not
					// add up.
					if (entry.principal().getName().equalsIgnoreCase(userName) || entry.principal().getName().equalsIgnoreCase("\\" + userName)) {
						Set<AclEntryPermission> permissions = entry.permissions();
						Set<AclEntryPermission> compare = fullControlPermissions();
						if (permissions.containsAll(compare)) {
							return 1;
						}
					}
				}
				return 2;
			} catch (IOException eui) {
				Logger.log(Logger.WARN, this, "Unable to check permissions for " + fileToCheck + ". " + eui.getMessage());
				return 0;
			}
		}
		return 0;
	}

	@Override
	public final boolean isSpecialFile(File fileToCheck) {
		try {
			Path path = fileToCheck.toPath();
			// NOFOLLOW_LINKS reads the link itself, so a symbolic link is never reported. isOther
			// covers entries that are neither file, directory nor link, such as device files or
			// pipes. Errors are printed and treated as not special.
			BasicFileAttributes fileAttributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (fileAttributes.isOther()) {
				return true;
			}
		} catch (InvalidPathException ource) {
			System.out.println("Unable to get file attributes. " + ource.getMessage());
		} catch (IOException ikous) {
			System.out.println("Unable to get file attributes. " + ikous.getMessage());
		}
		return false;
	}

	@Override
	public final boolean isSymbolicLink(File fileToCheck) {
		// A path string that cannot be converted to a Path counts as not a link.
		boolean isLink;
		try {
			isLink = Files.isSymbolicLink(fileToCheck.toPath());
		} catch (InvalidPathException ipe) {
			isLink = false;
		}
		return isLink;
	}

	
	/**
	 * True exactly when FileAccessChecker.lookup gives null for the file.
	 */
	public final boolean hasNoLinkTarget(File fileToCheck) {
		FileAccessChecker atc = new FileAccessChecker();
		File target = atc.lookup(fileToCheck);
		if (target == null) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean rememberOwner(File fileToCheck) throws IOException {
		// NOFOLLOW_LINKS records a link's own owner rather than its target's.
		UserPrincipal owner = Files.getOwner(fileToCheck.toPath(), LinkOption.NOFOLLOW_LINKS);
		this.savedOwner = owner;
		this.ownedFile = fileToCheck;
		return true;
	}

	@Override
	public final boolean restoreOwner(File fileToCheck) throws IOException {
		// ownedFile is compared with File.equals, which compares path strings. The same file named
		// by a different path therefore does not match and gives false.
		if (this.ownedFile.equals(fileToCheck) && this.savedOwner != null) {
			Files.setOwner(fileToCheck.toPath(), this.savedOwner);
			return true;
		}
		return false;
	}

	@Override
	public final boolean copyOwner(File fileToCheck, File templateFileObj) throws IOException {
		// Returns false when the owners already match, otherwise sets the template's owner and
		// returns true. The lookups do not follow links, while setOwner here acts on the link
		// target.
		UserPrincipal targetPrincipal = Files.getOwner(templateFileObj.toPath(), LinkOption.NOFOLLOW_LINKS);
		UserPrincipal existingPrincipal = Files.getOwner(fileToCheck.toPath(), LinkOption.NOFOLLOW_LINKS);
		if (existingPrincipal.equals(targetPrincipal)) {
			return false;
		}

		Files.setOwner(fileToCheck.toPath(), targetPrincipal);
		return true;
	}

	
	/**
	 * Off Windows it returns false at once. Any failure, including runtime errors, is logged and
	 * gives false.
	 */
	public final boolean grantAccess(File untrustedFileObj, String nameOfUserAcct) {
		if (!OsDetector.isWindows()) {
			return false;
		}
		try {
			Path path = untrustedFileObj.toPath();
			AclFileAttributeView aclAttr = Files.getFileAttributeView(path, AclFileAttributeView.class);
			UserPrincipalLookupService lookupService = path.getFileSystem().getUserPrincipalLookupService();
			UserPrincipal user = lookupService.lookupPrincipalByName(nameOfUserAcct);
			AclEntry.Builder builder = AclEntry.newBuilder();
			Set<AclEntryPermission> permissions = fullControlPermissions();
			builder.setPermissions(permissions);
			builder.setPrincipal(user);
			builder.setType(AclEntryType.ALLOW);
			AclEntry entry = builder.build();
			List<AclEntry> acl = aclAttr.getAcl();
			// The new ALLOW entry goes after the existing ones, so calling this twice for the same
			// account adds two entries. The whole list is then written back with setAcl.
			acl.add(entry);
			aclAttr.setAcl(acl);
			return true;
		} catch (UserPrincipalNotFoundException eui) {
			Logger.log(Logger.WARN, this, "User " + nameOfUserAcct + " not found. Could not set file permissions for " + untrustedFileObj + ". ");
			return false;
		} catch (Throwable eeit2) {
			Logger.log(Logger.WARN, this, "Unable to set file permissions of " + untrustedFileObj + " for " + nameOfUserAcct + ". " + eeit2.getMessage());
			return false;
		}
	}

	@Override
	public final boolean setSystemAttribute(File fileToCheck) throws IOException {
		if (OsDetector.isWindows()) {
			Path path = fileToCheck.toPath();
			Files.setAttribute(path, "dos:system", true);
			return true;
		}
		return false;
	}

	@Override
	public final boolean setHiddenSystemAttribute(File fileToHide) throws IOException {
		if (OsDetector.isWindows()) {
			try {
				String[] cmd = new String[]{"attrib", "+h", "+s", fileToHide.getAbsolutePath()};
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (Exception eeit) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Builds a new EnumSet on each call, so checkPermission's comparison and grantAccess's entry
	 * never share or alter one instance.
	 */
	private static Set<AclEntryPermission> fullControlPermissions() {
		return EnumSet.of(AclEntryPermission.READ_DATA,
				AclEntryPermission.EXECUTE,
				AclEntryPermission.READ_ACL,
				AclEntryPermission.READ_ATTRIBUTES,
				AclEntryPermission.READ_NAMED_ATTRS,
				AclEntryPermission.WRITE_ACL,
				AclEntryPermission.DELETE,
				AclEntryPermission.WRITE_ATTRIBUTES,
				AclEntryPermission.WRITE_DATA,
				AclEntryPermission.WRITE_NAMED_ATTRS,
				AclEntryPermission.APPEND_DATA,
				AclEntryPermission.SYNCHRONIZE,
				AclEntryPermission.DELETE_CHILD,
				AclEntryPermission.WRITE_OWNER);
	}
}
