package sync.engine.state;

import java.io.File;

/**
 * A file that a job is receiving, under the sync token the client sent for it: where it goes,
 * its expected modification time and MD5, the block size of its signatures, and the temporary
 * files that chunks and patches are written to before they replace it.
 */
public final class ActiveFile {

	private long tokenId;

	private File file;

	private long lastModified;

	private String checksum;

	private int blockSize;

	private Object owner;

	private long lastActivity;

	public final long getTokenId() {
		return tokenId;
	}

	public final File getFile() {
		return file;
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final String getChecksum() {
		return checksum;
	}

	/** Block size of the signatures the client's delta refers to */
	public final int getSignatures() {
		return blockSize;
	}

	public final void setOwner(Object owner) {
		this.owner = owner;
	}

	/** Records activity on the file, so that the job is not taken as idle. */
	public final void touch() {
		lastActivity = System.currentTimeMillis();
	}

	/** Creates the folder the file is written to. */
	public final void prepare() {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/** Temporary file the chunks sent under the given token are appended to */
	public final File getChunkFile(long token) {
		return new File(file.getParentFile(), file.getName() + "." + token + ".chunk");
	}

	/** Temporary file the patched copy is built in before it replaces the file */
	public final File getPatchFile(long token) {
		return new File(file.getParentFile(), file.getName() + "." + token + ".patch");
	}
}
