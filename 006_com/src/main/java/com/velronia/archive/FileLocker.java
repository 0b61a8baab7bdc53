/*
 * Tests for or holds an exclusive operating-system lock on a file through a RandomAccessFile
 * channel. Both public methods go through acquire, which opens the file read-write, creating it if
 * absent, and tries a non-blocking lock. On failure it closes the file again. tryRelease gives up
 * a won lock at once, while tryLock leaves the open file and lock in the fields. acquire throws
 * when either field is set, so once tryLock has succeeded, every later call on that instance
 * returns false.
 */
package com.velronia.archive;

import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public final class FileLocker {
	/**
	 * Open handle on the locked file; it is non-null only while fileLock is held, or briefly
	 * during acquire.
	 */
	private RandomAccessFile lockFile = null;
	private FileLock fileLock = null;

	/**
	 * Checks whether the file can be locked. A lock that was acquired is
	 * released again right away.
	 */
	public final boolean tryRelease(File file) {
		try {
			// A false here means another holder has the lock, the file could not be opened, or the
			// lock failed.
			if (!this.acquire(file)) {
				return false;
			}

			try {
				if (fileLock != null) {
					fileLock.release();
				}
				if (lockFile != null) {
					lockFile.close();
				}
			} catch (IOException e) {
				Logger2.log(Logger2.ERROR, this, "Unable to release lock. " + e.getMessage());
			}
			// Both fields are cleared even when release or close failed, so a later acquire on
			// this instance is not refused.
			fileLock = null;
			lockFile = null;
		} catch (VelroniaException e1) {
			return false;
		}
		return true;
	}

	/**
	 * Locks the file and keeps the lock for as long as this object lives. Returns false when
	 * another process holds it.
	 */
	public final boolean tryLock(File file) {
		try {
			return this.acquire(file);
		} catch (VelroniaException e) {
			return false;
		}
	}

	private boolean acquire(File file) throws VelroniaException {
		// Either field being set means this instance already holds a lock, which is reported as an
		// exception rather than false.
		if (fileLock == null && lockFile == null) {
			try {
				this.lockFile = new RandomAccessFile(file, "rw");
				this.fileLock = this.lockFile.getChannel().tryLock();
				// tryLock returns null when another process holds the lock; the opened file is
				// closed so no handle leaks.
				if (this.fileLock == null) {
					closeLockFile();
					return false;
				}
				return true;
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				closeLockFile();
				return false;
			} catch (OverlappingFileLockException e) {
				Logger2.log(Logger2.ERROR, this, "Unable to lock file: " + file.getAbsolutePath() + ". " + e);
				closeLockFile();
				return false;
			}
		} else {
			throw new VelroniaException("File is already locked");
		}
	}

	/**
	 * Only closes the handle; fileLock is left alone, which is fine because every caller reaches
	 * here with fileLock still null.
	 */
	private void closeLockFile() {
		try {
			if (lockFile != null) {
				lockFile.close();
			}
		} catch (IOException e) {
			Logger2.log(Logger2.ERROR, this, "Unable to release lock. " + e.getMessage());
		}
		lockFile = null;
	}
}
