/*
 * On a DR slave, this receives one chunk of a replicated file, spools it to a temp file, appends
 * it to the locally resolved path and then replies with success or error. readPayload does all the
 * disk work and records the outcome in complete. process only reports that flag, so it depends on
 * readPayload having run first. writePayload emits the header fields in the exact order
 * readPayload reads them. When the final chunk lands, bits in options trigger a config rewrite,
 * user or ACL reloads, or a background patch copy.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.dr.DrPathResolver;
import com.velronia.syncrify.users.UserManagerFactory;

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

import javax.servlet.http.HttpServletRequest;

/**
 * This request is sent from Master (Primary) server to Slave (Disaster Recovery)
 * server. It carries one chunk of a file that the slave appends to its local copy.
 */
public final class DrFileCopyRequest extends ProtocolMessage {

	/**
	 * Starts false, so process reports an error unless readPayload stored the whole chunk.
	 */
	private boolean complete = false;
	/**
	 * Byte count the sender declares for this chunk, compared against the bytes actually read from
	 * the stream.
	 */
	private int expectedSize;
	/**
	 * Bit flags passed to the path resolver and tested in applyDrPatches: 4 config, 8 users, 0x20
	 * ACL, 0x10 patches.
	 */
	private int options = 0;
	private String filePath;
	private long fileSize;
	private int totalChunks;
	private long lastModified;
	/**
	 * A value of 1 truncates the target file first; a value equal to totalChunks triggers
	 * finalisation.
	 */
	private int currentChunk;
	
	public DrFileCopyRequest(int clientVersion) {
		super(clientVersion, 0L);
	}

	/**
	 * The local filePath shadows the field; the sender's path is mapped to a local one using
	 * options.
	 */
	private File resolveFile() {
		String filePath = DrPathResolver.getInstance().resolvePath(this.filePath, this.options);
		LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Actual file path: " + filePath + ", options = " + options);
		return new File(filePath);
	}
	
	@Override
	protected String getExtraInfo() {
		return "";
	}

	@Override
	public int getOperationCode() {
		return 29;
	}

	@Override
	public void writeStatus(OutputStream out, int errorCode, String description) {
		// Not used
	}

	@Override
	public void process(HttpServletRequest req, InputStream in, OutputStream out) throws IOException {
		
		// Any DR type other than 1 is refused, and the caller's address is logged.
		if (DrBackupManager.getInstance().getDrType() != 1) {
			ErrorResponse error = new ErrorResponse(this.jobNumber, this.syncToken);
			String desc = "This server is not designated as DR slave. An attempt was made from " + req.getRemoteAddr() + " to backup data.";
			LoggingFW.log(LoggingFW.ERROR, this, desc);
			error.setCodeAndMessage(3, desc);
			error.send(out);
			return;
		}
		
		// Fail scenario
		if (!this.complete) {
			ErrorResponse error = new ErrorResponse(this.jobNumber, this.syncToken);
			error.setCodeAndMessage(2, null);
			error.send(out);
			return;
		}

		// Success scenario
		StringResponse response = new StringResponse(this.jobNumber, this.syncToken);
		// An empty string message signals success.
		response.setMessage("");	
		response.send(out);		
		return;
	}

	@Override
	protected void readPayload(InputStream in) throws VelroniaException, IOException {
		// The read order must match writePayload exactly; the path read is bounded by the 1048576
		// limit passed to readString.
		this.filePath = readString(in, 1048576);
		this.fileSize = readLong(in); 
		this.lastModified = readLong(in);
		this.totalChunks = readInt(in); 
		this.currentChunk = readInt(in); 
		this.expectedSize = readInt(in); 
		this.options = readInt(in);
		
		// Returns before touching disk; the chunk bytes stay unread in the stream.
		if (DrBackupManager.getInstance().getDrType() != 1) {
			this.complete = false;
			return;
		}
		
		// Save zero length files right away
		if (this.fileSize == 0 && this.totalChunks == 0) {
			this.complete = true;
			LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Creating a 0 lenght file. LMD: " +  GenericUtils.formatDateTime(this.lastModified) + ", file size: " + this.fileSize);			
			File actualFile = resolveFile();
			// Opening a FileOutputStream without append truncates any existing file.
			new FileOutputStream(actualFile).close();
			actualFile.setLastModified(this.lastModified);
			return;
		}		

		LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Patching a non-zero length file: " + this.filePath + ", file size: " + this.fileSize + ", lmd: " + GenericUtils.formatDateTime(this.lastModified));
		
		// Copy all the data in the temp file
		File tempFile;
		BufferedOutputStream bos;
		try {
			// Step 0: Copy data to the temp file
			tempFile = TempFileManager.getInstance().createTempFile("dr");
			// The whole rest of the stream is spooled first, so a short transfer never appends
			// partial data to the real file.
			bos = new BufferedOutputStream(new FileOutputStream(tempFile)); 
			byte[] inbytes = new byte[2048];
			int sentSoFar = 0;
			int readBytes;  
			// Reads to end of stream, not to expectedSize, so extra bytes also fail the check:
			// with expected 2048, receiving 1500 or 2100 leaves complete false and the target
			// untouched.
			while( (readBytes = in.read(inbytes)) != -1) {
				bos.write(inbytes, 0, readBytes);
				sentSoFar = sentSoFar + readBytes;
			}
			
			bos.close();
			
			/*
			 * Step 1: Detect if the data has only been partially received.
			 */
			this.complete = sentSoFar == this.expectedSize;
			if (!this.complete) {
				LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to read entire data from client. Expected size: " + this.expectedSize + ", actual size: " + sentSoFar);
			} else {
				/*
				 * Step 2: Append the data to the actual file on this slave server. The file is
				 * deleted first if this is the first chunk (current_chunk == 1).
				 */

				BufferedInputStream bis;
				BufferedOutputStream bos2;
				File actualFile = resolveFile();
				if (this.currentChunk == 1) {				
					// Parent folders are created only for chunk 1; a mkdirs failure is just
					// logged, and the later FileOutputStream throws, which clears complete.
					if (!actualFile.getParentFile().exists()) {
						if (actualFile.getParentFile().mkdirs()) {
							LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Successfully created " + actualFile.getParentFile() + " folder");
						} else {
							LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to create " + actualFile.getParentFile() + " folder");
						}
					}
					
					// Deleting on chunk 1 makes the appends rebuild the file from empty rather
					// than extend an old copy.
					if (actualFile.exists() && !actualFile.delete()) {
						this.complete = false;
						LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to delete " + actualFile);
					}
				} 
				
				// Skipped when the existing file could not be deleted
				if (this.complete) {
					bis = null;
					bos2 = null;
					try {
						bis = new BufferedInputStream(new FileInputStream(tempFile));
						// Append mode means chunks must arrive in order; chunk 2 of 3 lands
						// directly after chunk 1's bytes.
						bos2 = new BufferedOutputStream(new FileOutputStream(actualFile, true));	
						copyStream(bis, bos2, (int)tempFile.length(), 0);
					} catch (IOException e) {
						LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to copy bytes from temp to actual file - " + actualFile + ". Error - " + e.getMessage());
						this.complete = false;
					} finally {				
						if (bis != null) {try { bis.close(); } catch (IOException ie) { LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to close input stream connected to " + actualFile + ". Error - " + ie.getMessage());}}
						// Runs only after the output closes cleanly and only on the last chunk
						// (chunk 3 when totalChunks is 3). The timestamp is set after close so
						// that the writes do not overwrite it.
						if (bos2 != null) {try { bos2.close(); if (this.complete && this.currentChunk == this.totalChunks) {actualFile.setLastModified(lastModified); applyDrPatches(); } } catch (IOException ie) { LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "Unable to close input stream connected to " + actualFile + ". Error - " + ie.getMessage());}}
					}
				}
			}
			
			
		} catch(IOException e) {
			// This return skips the temp-file delete below.
			LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", "DR - error: Unable to read data from primary server. " + e.getMessage());
			return;			
		}
		
		
		if (LoggingFW.isDebugEnabled("DRFileCopyRequest")) LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Size: " + tempFile.length() + ", totalChunks: " + this.totalChunks + ", currentChunk: " + this.currentChunk + ", CS: " + this.expectedSize);
		// Each chunk's temp file is removed once it has been appended or rejected.
		tempFile.delete();

	}

	/**
	 * Collects current values of keys that must survive the replicated config. The keys come one
	 * per line from ConfigRetention.txt if it exists, otherwise from three fixed keys.
	 */
	private static void preserveConfigEntries(Hashtable ht) {

		File configRentention = new File(StaticConfig.getInstance().getConfigFolder(), "ConfigRetention.txt");		
		if (configRentention.exists()) {
			LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "ConfigRentention.txt found for config retention");
			List list = new ArrayList();
			GenericUtils.loadLinesFromFile(list, configRentention);
			for (int i=0;i < list.size();i++) {
				// Values are read from the config still in memory, before reloadFromDisk replaces
				// it.
				ht.put((String)list.get(i), AppConfig.getInstance().getStringValue((String)list.get(i)));
			}
			return;
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "ConfigRentention.txt not found, preserving default entries");
		// AppConfig Entries - modifiable
		ht.put("ntServiceCommand", AppConfig.getInstance().getStringValue("ntServiceCommand"));
		ht.put("jvmPath", AppConfig.getInstance().getStringValue("jvmPath"));
		ht.put("httpIP", AppConfig.getInstance().getStringValue("httpIP"));
	}
	
	private void applyDrPatches () {

		// Order matters: capture local values, reload the copied file, then reapply them.
		// Reversing it would save the master's values instead.
		if ( (this.options & 4) == 4) {

			Hashtable patch = new Hashtable();
			
			preserveConfigEntries(patch);
			
			/*
			 * Step 0: Reload config
			 */
			AppConfig.getInstance().reloadFromDisk();
					
			/*
			 * Step 2:
			 * Apply the patch so these values are set right.
			 */

			LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Applying patch for AppConfig.xml");		
			try {
				Enumeration keys = patch.keys();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					AppConfig.getInstance().setConfigValue(key, (String)patch.get(key));					
					LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Preserving value for: " + key);
				}
								
				// Forces drType 1 and an empty slave list, so the copied config cannot change this
				// server's DR role.
				AppConfig.getInstance().setConfigValue("drType", "1");
				AppConfig.getInstance().setConfigValue("slaveServers", "");
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(LoggingFW.ERROR, "DRFileCopyRequest", e.getMessage(), e);
			}
		}
		
		if ( (this.options & 8) == 8) {
			/*
			 * Reload users info
			 */
			LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Reloading user manager");
			UserManagerFactory.getInstance().createUserManager().reload();
		}		
		
		if ( (this.options & 0x20) == 32) {
			/*
			 * Reload ACL
			 */
			LoggingFW.log(LoggingFW.DEBUG, "DRFileCopyRequest", "Reloading security manager");
			SecurityManager.getInstance().reloadCache();
		}		
		
		// Runs on its own thread, so processing this request does not wait for the copy or the
		// shutdown.
		if ( (this.options & 0x10) == 16) {
			// Copy the new patches and schedule a restart
			DrPatchRunner drPatchRunner = new DrPatchRunner(this);
			new Thread (drPatchRunner).start(); 
		}
	}	
	
	public void setCurrentChunk (int value) {
		this.currentChunk = value;
	}
	
	public void setExpectedSize (int value) {
		this.expectedSize = value;
	}	
	
	public void setFilePath(String value) {
		this.filePath = value;
	}
	
	public void setFileSize (long value) {
		this.fileSize = value;
	}
	
	@Override
	protected void setPayload(String pl) {
		// not used		
	}
	
	public void setLastModified(long value) {
		this.lastModified = value;
	}
	
	public void setOptions(int value) {
		this.options = value;
	}
	
	public void setTotalChunks(int value) {
		this.totalChunks = value;
	}

	/**
	 * Only the header fields are written here; the chunk bytes are not part of this payload.
	 */
	@Override
	protected void writePayload(OutputStream output) throws IOException {
		writeString(output, this.filePath);
		writeLong(output, this.fileSize);
		writeLong(output, this.lastModified);
		writeInt(output, this.totalChunks);
		writeInt(output, this.currentChunk);
		writeInt(output, this.expectedSize);
		writeInt(output, this.options);
	}
}
