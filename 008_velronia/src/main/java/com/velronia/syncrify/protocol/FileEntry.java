package com.velronia.syncrify.protocol;

import com.velronia.archive.errors.ArchiveException;
import com.velronia.archive.GlobalUtils;
import com.velronia.logging.ActivityLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the information about a single file entry: its path relative to the
 * profile, its name, last modified date, size, digest and signature.
 */
public final class FileEntry extends ProtocolMessage {
	private String path;
	private String filename;
	private long lastModified;
	private long size;
	private String digest;
	
	private String backupName;
	private String signature;
	
	public FileEntry(int jobNumber, long syncToken) {
		super(jobNumber, syncToken);
	}

	/**
	 * @param name File name to use; when null it is derived from the profile and the file
	 * @param profile Top level folder of the profile, may be null
	 * @param srcFileOnly File whose relative path and date are recorded
	 * @param actualFile File whose length is recorded
	 */
	public final void init (final String name, final File profile, final File srcFileOnly, File actualFile) {
		// Without a profile, only the bare file name is kept as the path.
		if (profile == null) {
			this.path = srcFileOnly.getName();
		} else {
			if (GlobalUtils.isRootDirectory(profile)) {
				// A root profile path already ends in a separator, so no extra character is
				// skipped. For example, profile "C:\" and file "C:\a\b.txt" give "a\b.txt".
				this.path = srcFileOnly.getAbsolutePath().substring(profile.getAbsolutePath().length());
			} else {
				if (profile.equals(srcFileOnly)) {
					// Whole profile is a single file
					this.path = srcFileOnly.getName();
				} else {
					// The +1 skips the separator after the profile, so "/home/u" and
					// "/home/u/docs/a.txt" give "docs/a.txt". srcFileOnly must lie under profile
					// for this substring to hold.
					this.path = srcFileOnly.getAbsolutePath().substring(profile.getAbsolutePath().length()+1);
				}
			}
		}
		// Backslashes become forward slashes, so the path is sent in one form on every platform.
		this.path = GlobalUtils.replaceAllRecursive(this.path, "\\", "/", true);
		
		if (name == null) {
			this.filename = buildFileName(profile, srcFileOnly);
		} else {
			this.filename = name;
		}
		if (srcFileOnly.exists()) {
			this.lastModified = srcFileOnly.lastModified();
		} else {
			this.lastModified = System.currentTimeMillis();
		}
		// A missing file gets the current time. An existing file with a date of zero or less also
		// has its own date reset to now.
		if (this.lastModified <= 0){
			this.lastModified = System.currentTimeMillis();
			srcFileOnly.setLastModified(this.lastModified);
			ActivityLog.log(30000, this, "File: "+srcFileOnly.getAbsolutePath()+" had an invalid date. Will assign the current date to the file.");
		}
		// Size comes from actualFile, which need not be the same file as srcFileOnly.
		this.size = actualFile.length();
	} 
	
	@Override protected final String getLogPrefix() {
		return "";
	}

	@Override public final int getMessageType() {
		return 18;
	}
	
	/**
	 * Field order must match writeFields exactly: signature, backupName, path, filename, digest,
	 * then the two longs.
	 */
	@Override protected final void readFields(InputStream inStream) throws ArchiveException, IOException {
		this.signature = readString(inStream);
		this.backupName = readString(inStream);
		this.path = readString(inStream);
		this.filename = readString(inStream);
		this.digest = readString(inStream);
		this.lastModified = readLong(inStream);
		this.size = readLong(inStream);
	}
	
	public final void setLastModified(final long lastModified) {
		this.lastModified = lastModified;
	}
	
	@Override protected final void setName(final String name) {
	}

	public final void setBackupName(final String backupName) {
		this.backupName = backupName;
	}
	
	public final void setDigest(final String digest) {
		this.digest = digest;
	}

	public final void setSignature(final String signature) {
		this.signature = signature;
	}
	
	@Override protected final void writeFields(final OutputStream outStream) throws IOException {
		
		writeString(outStream, this.signature);
		writeString(outStream, this.backupName);
		writeString(outStream, this.path);
		writeString(outStream, this.filename);
		writeString(outStream, this.digest);
		writeLong(outStream, this.lastModified);
		writeLong(outStream, this.size);
	}
	
}
