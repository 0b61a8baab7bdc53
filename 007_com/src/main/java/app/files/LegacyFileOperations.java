/*
 * Implements FileOperations with plain java.io calls: a streamed byte copy, renameTo with a
 * delayed retry and a copy-then-delete fallback, and attribute changes through the Windows attrib
 * command. The owner, permission and link queries are not supported and return fixed values. The
 * exception is hasNoLinkTarget, which asks FileAccessChecker for a target.
 */
package app.files;

import fileops.FileAccessChecker;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.crypt.ClientUtils;
import app.crypt.OsDetector;
import logging.Logger;

public final class LegacyFileOperations implements FileOperations {

	@Override
	public final boolean copy(File sourceFile, File destinationFile) {
		InputStream ins = null;
		OutputStream outs = null;
		boolean okToReturn = false;
		try {
			ins = new FileInputStream(sourceFile);
			outs = new FileOutputStream(destinationFile);

			byte[] buffer = new byte[4096];
			int length;
			// copy the file content in bytes 
			while ((length = ins.read(buffer)) > 0){
				outs.write(buffer, 0, length);
			}
			okToReturn = true;
		} catch (IOException hmmy) {
			Logger.log(Logger.ERROR, this, "Unable to copy " + sourceFile + " to " + destinationFile + ". Error: " + hmmy.getMessage());
			okToReturn = false;
		} finally{
			if (ins != null){
				try {
					ins.close();
				} catch (IOException euItt) {
					// Who cares
				}
			}
			if (outs != null) {
				try {
					outs.close();
				} catch (IOException euItt2) {
					// Who cares
				}
			}
		}
		return okToReturn;
	}

	@Override
	public final boolean rename(File sourceFile, File destinationFile) {
		return renameOrCopy(sourceFile, destinationFile, true);
	}
	/**
	 * Equal File objects return true without touching the disk. A successful rename counts only if
	 * the destination length equals the source length read beforehand. A failed rename is retried
	 * once after one second, then replaced by copy plus delete. The result is true once the copy
	 * succeeds, whatever the delete returns.
	 */
	private boolean renameOrCopy(File sourceFile, File destinationFile, boolean copyIfRenameFails) {
		if (sourceFile.equals(destinationFile)) {
			// Equals, so don't copy, no result, so let's return true.
			return true;
		}
		long sizeOfOriginal = sourceFile.length();
		boolean renamed = sourceFile.renameTo(destinationFile);
		if (renamed) {
			long newSize = destinationFile.length();
			if (newSize == sizeOfOriginal) {
				return true;
			} else {
				Logger.log(Logger.ERROR, this, "The size of the renamed file does not match original. Original size: " + ClientUtils.formatSize(sizeOfOriginal) + ". Renamed size: " + ClientUtils.formatSize(destinationFile.length()));
				return false;
			}
		} else {
			// Retry once after a short sleep
			try { Thread.sleep(1000); } catch (InterruptedException eeit) {}
			renamed = sourceFile.renameTo(destinationFile);
			if (!renamed) {
				// Still fails, let's copy-delete...
				if (copy(sourceFile, destinationFile)) {
					sourceFile.delete();
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * -1 tells callers the check is unsupported here.
	 */
	public final int checkPermission(File fileToCheck, String userName) {
		// Not supported.
		return -1;
	}

	@Override
	public final boolean isSpecialFile(File fileToCheck) {
		return false;
	}

	@Override
	public final boolean isSymbolicLink(File fileToCheck) {
		return false;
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
		// Do nothing.
		return false;
	}

	@Override
	public final boolean restoreOwner(File fileToCheck) throws IOException {
		// Now there is nothing needed to do, since we are not really even saving it.
		return false;
	}

	@Override
	public final boolean copyOwner(File fileToCheck, File templateFileObj) throws IOException {
		return false;
	}

	
	public final boolean grantAccess(File untrustedFileObj, String nameOfUserAcct) {
		return false;
	}

	/**
	 * attrib is launched without waiting for it, so true means only that the process started.
	 * Returns false off Windows.
	 */
	@Override
	public final boolean setSystemAttribute(File fileToCheck) throws IOException {
		if (OsDetector.isWindows()) {
			try {
				String[] cmd = new String[]{"attrib", "+s", fileToCheck.getAbsolutePath()};
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (Exception er) {
				return false;
			}
		}
		return false;
	}

	@Override
	public final boolean setHiddenSystemAttribute(File fileToHide) throws IOException {
		// Same as setSystemAttribute, but also adds the hidden flag.
		if (OsDetector.isWindows()) {
			try {
				String[] cmd = new String[]{"attrib", "+h", "+s", fileToHide.getAbsolutePath()};
				Runtime.getRuntime().exec(cmd);
				return true;
			} catch (Exception er) {
				return false;
			}
		}
		return false;
	}
}
