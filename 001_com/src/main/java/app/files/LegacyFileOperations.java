/*
 * Implements the file operations with java.io streams and File.renameTo, keeping no state between
 * calls. Rename goes through renameOrCopy, which tries renameTo, retries once after a one-second
 * pause, then falls back to copy followed by deleting the source. The owner, link and special-file
 * methods answer false without touching the file, and the attribute setters run the attrib command
 * only when PlatformUtils reports Windows.
 */
package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.log.AppLog;
import app.sysutil.PlatformUtils;
import com.velronia.crypto.FileUtils;

public final class LegacyFileOperations implements FileOperations {

	@Override
	public final boolean rename(File oldName, File newName) {
		return renameOrCopy(oldName, newName, true);
	}
	
	@Override
	public final boolean copy(File fromFile, File toFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromFile);                
			out = new FileOutputStream(toFile);
			// Copies in 4096-byte chunks until read reports end of stream with -1.
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
			return true;
		} catch (IOException e) {
			// On any read or write error the failure is logged, both streams are still closed by
			// the finally block, and false is returned.
			AppLog.log(40000, this, "Unable to copy " + fromFile + " to " + toFile + ". Error: " + e.getMessage());
		} finally {
			// Close errors are swallowed so they cannot replace the method's result.
			if (in != null)
				try { in.close(); } catch (IOException e) { }
			if (out != null)
				try { out.close(); } catch (IOException e) { }
		}
		return false;
	}
	
	@SuppressWarnings("unused")
	private boolean renameOrCopy(File from, File to, boolean copyIfRenameFails) {
		// Renaming a file onto itself is treated as done.
		if (from.equals(to)) return true;
		// The size is read before renaming because afterwards the old path no longer names the
		// file.
		long length = from.length();
		boolean renameSuccess = from.renameTo(to);
		if (renameSuccess) {
			// A size mismatch after a successful first rename returns false even though the file
			// has already moved.
			if (to.length() != length) {
				AppLog.log(40000, this, "The size of the renamed file does not match original. Original size: " + FileUtils.formatSize(length) + ". Renamed size: " + FileUtils.formatSize(to.length()));
				return false;
			} 
			return true;
		}
		// Wait a second and retry the rename
		try {
			// An interrupt during the pause is ignored and the retry still happens.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// do nothing.
		}
		renameSuccess = from.renameTo(to);
		if (renameSuccess) {
			return true;
		}
		
		// The copy path returns true once the copy succeeds, whatever the delete of the source
		// reports.
		if (copy(from, to)) {
			from.delete();
			return true;
		}
		
		return false;
	}

	/**
	 * This implementation cannot detect special files or links, so it always answers false.
	 */
	@Override public final boolean isSpecialFile(File file) { return false; }

	@Override public final boolean isSymbolicLink(File file) { return false; }

	@Override public final boolean rememberOwner(File file) throws IOException { return false; }

	@Override public final boolean restoreOwner(File file) throws IOException { return false; }

	@Override public final boolean copyOwner(File target, File source) throws IOException { return false; }
	
	@Override public final boolean setSystemAttribute(File file) throws IOException {
		// On other platforms nothing is done and false is returned.
		if (PlatformUtils.isWindows()) {
			try {
				String[] command = new String[3];
				command[0] = "attrib";
				command[1] = "+s";
				command[2] = file.getAbsolutePath();
				// exec only starts attrib and does not wait for it, so true means the command was
				// launched, not that the attribute was set.
				Runtime.getRuntime().exec(command);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean setHiddenSystemAttribute(File file) throws IOException {
		if (PlatformUtils.isWindows()) {
			try {
				// Sets the hidden and system flags in a single attrib run.
				String[] command = new String[4];
				command[0] = "attrib";
				command[1] = "+h";
				command[2] = "+s";
				command[3] = file.getAbsolutePath();
				Runtime.getRuntime().exec(command);
			} catch (Exception e) {
				return false;
			}

			return true;
		}

		return false;
	}


}
