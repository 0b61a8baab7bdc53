/*
 * Implements the file operations with java.nio.file. Rename goes through moveOrCopy, which tries
 * Files.move and checks the size, and on other I/O errors falls back to copy and deletes the
 * source, undoing the copy if that delete fails. Copy creates missing parent folders and records
 * the reason for each failure in lastError instead of throwing. rememberOwner and restoreOwner
 * share savedOwner and savedFile, so rememberOwner must be called on a file before restoreOwner
 * can succeed on it.
 */
package app.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;

import app.log.AppLog;
import app.sysutil.PlatformUtils;
import com.velronia.crypto.FileUtils;

public final class NioFileOperations implements FileOperations {
	/**
	 * Owner captured by rememberOwner; null until then.
	 */
	private UserPrincipal savedOwner = null;
	/**
	 * The file whose owner was captured; restoreOwner only acts when asked about this same file.
	 */
	private File savedFile = null;
	/**
	 * Message of the latest copy failure; successful copies leave it unchanged.
	 */
	private String lastError;
	
	@Override
	public final boolean rename(File oldName, File newName) {
		return moveOrCopy(oldName, newName, true);
	}

	@Override
	public final boolean copy(File fromFile, File toFile) {
		try {
			// A missing source is reported as false with a message rather than an exception.
			if (!fromFile.exists()) {
				lastError = fromFile + " not found. Cannot copy";
				return false;
			}
			// A target with no parent, such as a bare name, passes; otherwise the parent must
			// exist or be created, so copying to a/b/c.txt with no a creates both a and a/b.
			if (!(toFile.getParentFile() == null || toFile.getParentFile().exists() || toFile.getParentFile().mkdirs())) {
				lastError = "Unable to create folder " + toFile.getParentFile() + ". Cannot copy " + fromFile + " to " + toFile;
				return false;
			}
			// REPLACE_EXISTING overwrites an existing target file, and COPY_ATTRIBUTES carries
			// over attributes such as timestamps.
			Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (FileAlreadyExistsException faee) {
			lastError = "Target file " + toFile + " already exists. " + faee.getMessage();
			return false;
		} catch (DirectoryNotEmptyException dnee) {
			// Raised when the target is a directory that still has entries and so cannot be
			// replaced.
			lastError = "Target directory " + toFile + " is not empty. " + dnee.getMessage();
			return false;
		} catch (IOException ioe) {
			lastError = ioe.getMessage();
			// The cause's message is appended when present so the root error is kept.
			if (ioe.getCause() != null) lastError += ". Caused by: " + ioe.getCause().getMessage();
			return false;
		}
	}

	@Override
	public final boolean isSpecialFile(File file) {
		try {
			Path path = file.toPath();
			// NOFOLLOW_LINKS makes a link be judged as itself; isOther is true for anything that
			// is not a regular file, directory or symbolic link, such as a device or pipe.
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			return attributes.isOther();
		} catch (InvalidPathException ipe) {
			// Errors are printed and the file is treated as not special.
			System.out.println("Unable to get file attributes. " + ipe.getMessage());
		} catch (IOException ioe) {
			System.out.println("Unable to get file attributes. " + ioe.getMessage());
		}
		return false;
	}

	@Override
	public final boolean isSymbolicLink(File file) {
		try {
			Path path = file.toPath();
			// A path string that cannot be converted to a Path is treated as not a link.
			return Files.isSymbolicLink(path);
		} catch (InvalidPathException ipe) {
			return false;
		}
	}

	@Override
	public final boolean rememberOwner(File file) throws IOException {
		// Reads the owner of a link itself, not its target, and replaces any previously remembered
		// file and owner.
		savedOwner = Files.getOwner(file.toPath(), LinkOption.NOFOLLOW_LINKS);
		savedFile = file;
		return true;
	}
	
	@SuppressWarnings("unused")
	private boolean moveOrCopy(File from, File to, boolean copyIfRenameFails) {
		try {
			// The size is taken before the move because the source path is gone afterwards.
			long length = from.length();
			
			// No REPLACE_EXISTING option is passed, so an existing target raises
			// FileAlreadyExistsException and the method returns false without trying the copy
			// fallback.
			Path target = Files.move(from.toPath(), to.toPath());
			if (!target.toFile().exists()) {
				return false;
			} else {
				if (to.length() != length) {
					AppLog.log(40000, this, "The size of the renamed file does not match original. Original size: " + FileUtils.formatSize(length) + ". Renamed size: " + FileUtils.formatSize(target.toFile().length()));
					return false;
				}
				return true;
			}
		} catch (FileAlreadyExistsException faee) {
			return false;
		} catch (UnsupportedOperationException uoe) {
			return false;
		} catch (IOException ioe) {
			// Other move errors fall back to copy followed by deleting the source; copy errors are
			// recorded in lastError.
			if (copy(from, to)) {
				if (from.delete()) return true;
				// The source could not be removed, so the copy is undone to avoid a duplicate.
				to.delete();
			}
			// Reached only when the copy fallback fails or its source could not be deleted, and
			// logs the original move error.
			AppLog.log(40000, this, "Unable to rename " + from + " to " + to + ". Error: " + ioe.getMessage());
			return false;
		}
	}

	@Override
	public final boolean restoreOwner(File file) throws IOException {
		// savedFile must be non-null, so calling this before rememberOwner throws
		// NullPointerException.
		if (savedFile.equals(file) && savedOwner != null) {
			Files.setOwner(file.toPath(), savedOwner);
			return true;
		}
		return false;
	}

	@Override
	public final boolean copyOwner(File target, File source) throws IOException {
		UserPrincipal fromOwner = Files.getOwner(source.toPath(), LinkOption.NOFOLLOW_LINKS);
		UserPrincipal toOwner = Files.getOwner(target.toPath(), LinkOption.NOFOLLOW_LINKS);
		// False means the owners already match and nothing changed, not that the change failed.
		if (toOwner.equals(fromOwner)) {
			return false;
		} else {
			Files.setOwner(target.toPath(), fromOwner);
			return true;
		}
	}
	
	@Override
	public final boolean setSystemAttribute(File file) throws IOException {
		if (PlatformUtils.isWindows()) {
			Path path = file.toPath();
			// Sets the flag in-process through the DOS attribute view, so failures surface as
			// IOException rather than being caught.
			Files.setAttribute(path, "dos:system", true);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean setHiddenSystemAttribute(File file) throws IOException {
		if (PlatformUtils.isWindows()) {
			try {
				String[] command = new String[4];
				command[0] = "attrib";
				command[1] = "+h";
				command[2] = "+s";
				command[3] = file.getAbsolutePath();
				// exec starts attrib without waiting, so true means the command launched, not that
				// the flags were set.
				Runtime.getRuntime().exec(command);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		return false;
	}


}
