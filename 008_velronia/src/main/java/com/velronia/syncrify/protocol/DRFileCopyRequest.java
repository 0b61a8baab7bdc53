package com.velronia.syncrify.protocol;

import com.velronia.a.error.ConfigException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.CommonUtils;
import com.velronia.archive.TempFileManager;
import com.velronia.logging.ActivityLog;
import com.velronia.config.ConfigManager;
import com.velronia.config.StaticConfig;
import com.velronia.config.UserStore;
import com.velronia.syncrify.dr.DRBackupJob;
import com.velronia.syncrify.dr.DRPathMapper;
import com.velronia.syncrify.usermanager.UserManagerFactory;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Carries one chunk of a file from the primary to the slave. Chunks are appended to the target in
 * order. After the last one, the timestamp is set and the post actions selected in options run.
 */
final public class DRFileCopyRequest extends ProtocolMessage {

	/**
	 * Name of the file being sent from the primary server
	 */
	private String fileName;

	/**
	 * Total file size
	 */
	private long fileSize;

	/**
	 * Last modified time of the file
	 */
	private long lastModified;

	/**
	 * Total chunks to which the file was divided into on the primary server
	 */
	private int totalChunks;

	/**
	 * Current chunk number being sent. First chunk is 1
	 */
	private int currentChunk;

	/**
	 * Chunk Size
	 */
	private int chunkSize;

	private boolean success = false;

	/**
	 * Bit flags for the actions taken once the last chunk arrives: 4 merges
	 * the configuration, 8 reloads the user manager, 32 reloads the security
	 * manager and 16 applies patches and restarts.
	 */
	private int options = 0;

	/**
	 * Construct an instance with the specified protocol version.
	 * 
	 * @param protocolVersion
	 */
	public DRFileCopyRequest(int protocolVersion) {
		// This request always uses session ID 0.
		super(protocolVersion, 0);
	}

	/**
	 * Maps the file name to the actual target file using the options.
	 * 
	 * @return target file
	 */
	private File getTargetFile() {
		// The resulting path depends on the options as well as the file name.
		final String actualPath = DRPathMapper.getInstance().mapPath(fileName, options);
		ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Actual file path: " + actualPath + ", options = " + options);
		return new File(actualPath);
	}

	@Override
	protected final String getExtraInfo() {
		return "";
	}

	/**
	 * Returns the request type of this message.
	 */
	@Override
	public final int getOperationCode() {
		return 29;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readFrom(InputStream)
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {

		fileName = readString(inputStream);
		fileSize = readLong(inputStream);
		lastModified = readLong(inputStream);
		totalChunks = readInt(inputStream);
		currentChunk = readInt(inputStream);
		chunkSize = readInt(inputStream);
		options = readInt(inputStream);

		DRBackupJob.getInstance();
		// Only a slave (drType 1) applies the copy. Elsewhere success stays false and the chunk
		// bytes are not read.
		if (DRBackupJob.getDrType() != 1) {
			success = false;
			return;
		}

		// An empty file arrives with zero chunks. The target is created or truncated without
		// reading any payload bytes.
		if (fileSize == 0 && totalChunks == 0) {
			// Create a 0 length file
			success = true;
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Creating a 0 lenght file. LMD: " + CommonUtils.formatDateTime(lastModified) + ", file size: " + fileSize);
			File f = getTargetFile();
			new FileOutputStream(f).close();
			f.setLastModified(lastModified);
			return;
		}

		ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Patching a non-zero length file: " + fileName + ", file size: 0" + ", lmd: " + CommonUtils.formatDateTime(lastModified));

		try {
			File tempFile = TempFileManager.getInstance().newTempFile("dr");

			FileOutputStream tmpFos = new FileOutputStream(tempFile);
			BufferedOutputStream tmpBos = new BufferedOutputStream(tmpFos);

			int actualSize = 0;
			int read;
			byte[] buffer = new byte[2048];

			// Reads to the end of the stream, so the chunk bytes must be the last part of the
			// request. The total is checked against chunkSize, not fileSize.
			while ((read = inputStream.read(buffer)) != -1) {
				tmpBos.write(buffer, 0, read);
				actualSize += read;
			}
			tmpBos.close();

			success = actualSize == chunkSize;
			if (!success) {
				ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to read entire data from client. Expected size: " + chunkSize + ", actual size: " + actualSize);
			} else {
				File src = tempFile;
				File dst = getTargetFile();
				// Chunk 1 starts a fresh target by creating the parent folders and deleting any
				// existing file. Later chunks are then appended to it.
				if (currentChunk == 1) {
					if (!dst.getParentFile().exists()) {
						if (dst.getParentFile().mkdirs()) {
							ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Successfully created " + dst.getParentFile() + " folder");
						} else {
							// A folder that cannot be created is only logged here. Opening the
							// target then throws and sets success to false.
							ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to create " + dst.getParentFile() + " folder");
						}
					}
					if (dst.exists() && !dst.delete()) {
						success = false;
						ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to delete " + dst);
					}
				}
				// Skip the copy when the old target could not be deleted
				if (success) {
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					try {
						bis = new BufferedInputStream(new FileInputStream(src));
						// Append mode means chunks must arrive in order from 1 to totalChunks.
						bos = new BufferedOutputStream(new FileOutputStream(dst, true));
						copyStream(bis, bos, (int) src.length(), 0);
					} catch (IOException e) {
						ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to copy bytes from temp to actual file - " + dst + ". Error - " + e.getMessage());
						success = false;
					} finally {
						if (bis != null) {
							try {
								bis.close();
							} catch (IOException e) {
								ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to close input stream connected to " + dst + ". Error - " + e.getMessage());
							}
						}
						if (bos != null) {
							try {
								bos.close();
								// The timestamp is set only after the stream is closed, so the
								// final write cannot change it again. Post actions run once, after
								// the last chunk.
								if (success && currentChunk == totalChunks) {
									dst.setLastModified(lastModified);
									// All chunks have been received on the slave.
									// Now it is time to take other actions. Such
									// actions might involve merging incoming
									// options
									applyPostActions();
								}
							} catch (IOException e) {
								ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "Unable to close input stream connected to " + dst + ". Error - " + e.getMessage());
							}
						}
					}
				}
			}
			if (ActivityLog.isLoggable("DRFileCopyRequest")) {
				ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Size: " + tempFile.length() + ", totalChunks: " + totalChunks + ", currentChunk: " + currentChunk + ", CS: " + chunkSize);
			}
			// The temporary chunk file is deleted whether or not the chunk was accepted.
			tempFile.delete();
		} catch (IOException e) {
			// Read errors are only logged, and success keeps whatever value it had.
			ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", "DR - error: Unable to read data from primary server. " + e.getMessage());
		}
	}

	/**
	 * Collects the configuration values that are kept across the
	 * configuration reload. The keys come from ConfigRetention.txt when it
	 * exists, otherwise a default set is used.
	 */
	private static void preserveConfigEntries(Hashtable ht) {
		// ConfigRetention.txt in the data directory lists one configuration key per line.
		File preserveFile = new File(StaticConfig.getInstance().getDataDirectory(), "ConfigRetention.txt");
		if (preserveFile.exists()) {
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "ConfigRentention.txt found for config retention");
			List lines = new ArrayList();
			CommonUtils.loadLines(lines, preserveFile);
			for (int i = 0; i < lines.size(); i++) {
				// The value comes from the current configuration, before the reload replaces it.
				ht.put(lines.get(i), ConfigManager.getInstance().getString((String) lines.get(i)));
			}
		} else {
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "ConfigRentention.txt not found, preserving default entries");
			ht.put("ntServiceCommand", ConfigManager.getInstance().getString("ntServiceCommand"));
			ht.put("jvmPath", ConfigManager.getInstance().getString("jvmPath"));
			ht.put("httpIP", ConfigManager.getInstance().getString("httpIP"));
		}
	}

	/**
	 * Each option bit is checked on its own, in the order 4, 8, 32, 16. The patch restart (16) is
	 * started last.
	 */
	private void applyPostActions() {
		if ((options & 4) == 4) {
			// Values must be saved before the reload and restored after it, or the incoming
			// configuration would overwrite them.
			final Hashtable ht = new Hashtable();

			// Copy values those need to be retained from their existing config
			preserveConfigEntries(ht);

			// Reload the config manager with the new config
			ConfigManager.getInstance().reload();

			// Apply the patch config file
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Applying patch for AppConfig.xml");
			try {
				for (Enumeration en = ht.keys(); en.hasMoreElements();) {
					String key = (String) en.nextElement();
					ConfigManager.getInstance().setParameter(key, (String) ht.get(key));
					ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Preserving value for: " + key);
				}
				// Set after the restored values so the server stays a slave (drType 1, matching
				// the check in readPayload) with no slave servers of its own.
				ConfigManager.getInstance().setParameter("drType", "1");
				ConfigManager.getInstance().setParameter("slaveServers", "");

				// Save modified config on the disk
				ConfigManager.getInstance().saveAndNotify();
			} catch (ConfigException e) {
				ActivityLog.log(ActivityLog.ERROR, "DRFileCopyRequest", e.getMessage(), e);
			}
		}
		if ((options & 8) == 8) {
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Reloading user manager");
			UserManagerFactory.getInstance().getUserManager().reload();
		}
		if ((options & 32) == 32) {
			ActivityLog.log(ActivityLog.DEBUG, "DRFileCopyRequest", "Reloading security manager");
			UserStore.getInstance();
			UserStore.reset();
		}
		if ((options & 16) == 16) {
			// Runs on its own thread so this request can finish before the application exits.
			Runnable dtd = new PatchRunnable(this);
			Thread dtdt = new Thread(dtd);
			dtdt.start();
		}
	}

	/**
	 * Set current chunk count
	 * 
	 * @param currentChunk
	 *            chunk count
	 */
	public final void setCurrentChunk(int currentChunk) {
		this.currentChunk = currentChunk;
	}

	/**
	 * Set the value for chunk size
	 * 
	 * @param chunkSize
	 */
	public final void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	/**
	 * Set file name
	 * 
	 * @param fileName
	 *            file name
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Set file size of the entire file
	 * 
	 * @param fileSize
	 *            file size
	 */
	public final void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Does nothing for this request.
	 */
	@Override
	protected final void setPayload(String source) {
	}

	/**
	 * Set last modified date
	 * 
	 * @param lastModified
	 *            last modified date
	 */
	public final void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Set options for this transaction
	 * 
	 * @param options
	 */
	public final void setOptions(int options) {
		this.options = options;
	}

	/**
	 * Set total chunks for this file as sent by the primary server
	 * 
	 * @param totalChunks
	 *            total chunks for this file as sent by the primary server
	 */
	public final void setTotalChunks(int totalChunks) {
		this.totalChunks = totalChunks;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeTo(OutputStream)
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeString(outputStream, fileName);
		writeLong(outputStream, fileSize);
		writeLong(outputStream, lastModified);
		writeInt(outputStream, totalChunks);
		writeInt(outputStream, currentChunk);
		writeInt(outputStream, chunkSize);
		writeInt(outputStream, options);
	}
}
