package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.CryptHeader;
import com.velronia.archive.DigestUtils;
import com.velronia.common.util.Throttle;
import com.velronia.circular.RsyncEngine;
import com.velronia.logging.Logger2;
import com.velronia.a.error.ConfigException;
import com.velronia.a.error.ErrorCodeException;
import com.velronia.a.listener.StringListener;
import com.velronia.b.config.ParameterStore;
import com.velronia.version.BuildInfo;
import com.velronia.syncrify.backupsupport.ClientLogFiles;
import com.velronia.syncrify.backupsupport.DiskSpaceAlerter;
import com.velronia.syncrify.backupsupport.JobRegistry;
import com.velronia.syncrify.backupsupport.JobStatistics;
import com.velronia.syncrify.backupsupport.VersionFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Header has the following fields:
 * Protocol:		int				defines the kind of message contained in the body
 * Job Number:		int				integer, identifying a unique backup run
 * timestamp:		long			timestamp long, being passed from client to server
 * OptionLength:	int 			Number of bytes of the information contained in options
 * Options:			optionLength	The Strings passed in this options vary based on the protocolNumber
 */

public abstract class ProtocolMessage {

	/**
	 * Reads a stream and creates an appropriate message
	 * @param is
	 * @return
	 * @throws ErrorCodeException 
	 */
	public static ProtocolMessage readMessage(InputStream is) throws ErrorCodeException {
		// The first int either is a bare protocol number below 9999 (version 0) or packs a version
		// and a four-digit protocol number. For example, 5410023 gives version 541 and protocol
		// 23.
		long ts=-1;				// Timestamp
		int jobNumber=-1, v=-1;	// Job Number
		int version;
		ProtocolMessage pm;
		String opts;
		
		try {
			
			v = readInt(is);
			int n = v;
			
			if (n < 9999) {
				// Older clients send only the protocol number.
				n = 0;
			} else {
				// Version number followed by 4 digits protocol number.
				String t = n + "";
				t = t.substring(0, t.length()-4);
				Logger2.log(10000, "ProtocolHeader", "Version number: " + t);
				n = Integer.parseInt(t);
			}
			version = n;
			
			// Read the protocol
			n = v;
			if (n < 9999) {
				// Older clients send only the protocol number.
				// do nothing, v == n anyway.
			} else {
				// Version number followed by 4 digits protocol number.
				String t = n + "";
				t = t.substring(t.length()-4, t.length());
				Logger2.log(10000, "ProtocolHeader", "Protocol number: " + t);
				n = Integer.parseInt(t);
			}
			
			v = n;
			jobNumber = readInt(is);
			ts = readLong(is);
			opts = readString(is);
			
		} catch (IOException e) {
			// A header read failure does not throw. It returns a SyncTokenMessage carrying token 2
			// and the error text. ts and jobNumber stay -1 if they were not read.
			Logger2.log(40000, "ProtocolHeader", "Unable to read data for protocol: " + v + e.getMessage(), e);
			// Create a simple message, just to show that an error occurred
			// Consider, this could happen if the server somehow is not able to process message from the client.
			pm = createMessage(1, ts, jobNumber);
			((SyncTokenMessage) pm).setProtocolToken(2, e.getMessage());
			return pm;
		}

		try {
			// An unknown protocol number yields null, and null is returned to the caller.
			pm = createMessage(v, ts, jobNumber);
			if (pm != null) {
				pm.version = version;
				pm.setOptions(opts);
				pm.readBody(is);
			}
	
			return pm;
			
		} catch (IOException e) {
			Logger2.log(40000, "ProtocolHeader", e.getMessage(), e);
			pm = createMessage(1, ts, jobNumber);
			((SyncTokenMessage) pm).setProtocolToken(2, e.getMessage());
			return pm;
		} catch (ErrorCodeException b) {
			// Error codes 1 (disk space), 2 and 3 (invalid job) become token 3 replies. Any other
			// code is rethrown wrapped.
			if (b.getErrorCode() == 1) {
				Logger2.log(40000, "ProtocolHeader", b.getMessage());
				pm = createMessage(1, ts, jobNumber);
				((SyncTokenMessage) pm).setProtocolToken(3, b.getMessage());
				return pm;
			} else if (b.getErrorCode() == 2) {
				Logger2.log(40000, "ProtocolHeader", b.getMessage());
				pm = createMessage(1, ts, jobNumber);
				((SyncTokenMessage) pm).setProtocolToken(3, b.getMessage());
				return pm;
			} if (b.getErrorCode() == 3) {
				Logger2.log(40000, "ProtocolHeader", b.getMessage());
				pm = createMessage(1, ts, jobNumber);
				((SyncTokenMessage) pm).setProtocolToken(3, b.getMessage());
				return pm;
			} else {
				throw new ErrorCodeException(b.getMessage(), b);
			}
		}
	}

	/**
	 * Return an instance of a message, based on the messageProtocol.
	 * @param messageProtocol
	 * @return
	 */
	private static ProtocolMessage createMessage(int messageProtocol, long ts, int jobNumber) {
		// Numbers not listed here return null.
		ProtocolMessage pm=null;
		
		if (messageProtocol == 2) {
			pm = new FileRecordMessage(jobNumber, ts);
		} else if (messageProtocol == 1) {
			pm = new SyncTokenMessage(jobNumber, ts);
		} else if (messageProtocol == 3) {
			pm = new ListingMessage(jobNumber, ts);
		} else if (messageProtocol == 4) {
			pm = new FileReplaceRequest(jobNumber, ts);
		} else if (messageProtocol == 5) {
			pm = new StringMessage(jobNumber, ts);
		} else if (messageProtocol == 6) {
			pm = new DeltaFromClientMessage(jobNumber, ts);
		} else if (messageProtocol == 7) {
			pm = new FileAppendRequest(jobNumber, ts);
		} else if (messageProtocol == 8) {
			pm = new PartialDataMessage(jobNumber, ts);
		} else if (messageProtocol == 9) {
			pm = new InitialFolderRequest(jobNumber);
		} else if (messageProtocol == 10) {
			pm = new FileListMessage(jobNumber);
		} else if (messageProtocol == 11) {
			pm = new JobRequestMessage();
		} else if (messageProtocol == 12) {
			pm = new FileInfoMessage(jobNumber);
		} else if (messageProtocol == 13) {
			pm = new FileSignatureMessage(jobNumber, ts);
		} else if (messageProtocol == 14) {
			pm = new FileChangeMessage(jobNumber, ts);
		} else if (messageProtocol == 15) {
			pm = new SeedingRequest(jobNumber);
		} else if (messageProtocol == 16) {
			pm = new StatusRequest(jobNumber, ts);
		} else if (messageProtocol == 17) {
			pm = new EmptyMessage(jobNumber, ts);
		} else if (messageProtocol == 18) {
			pm = new FileMetadataMessage2(jobNumber, ts);
		} else if (messageProtocol == 19) {
			pm = new FileSetMessage(jobNumber, ts);
		} else if (messageProtocol == 20) {
			pm = new FileRequestMessage(jobNumber, ts);
		} else if (messageProtocol == 21) {
			pm = new FileStatusMessage(jobNumber, ts);
		} else if (messageProtocol == 22) {
			pm = new SingleFolderRequest(jobNumber);
		} else if (messageProtocol == 23) {
			pm = new FileListMessage2(jobNumber, ts);
		} else if (messageProtocol == 24) {
			pm = new ProgressMessage(jobNumber, ts);
		} else if (messageProtocol == 25) {
			pm = new BackupSummaryMessage(jobNumber, ts);
		} else if (messageProtocol == 26) {
			pm = new SummaryMessage(jobNumber, ts);
		}
		
		return pm;
	}
	
	/**
	 * Convert separators from Windows to Unix and vice-versa.
	 * @param message Message to be converted
	 * @param conversion Type of conversion: 1 converts to the local separator, anything else converts from it
	 * @return converted string
	 */
	public static String convertSeparators(String message, int conversion) {
		// Only the two separator characters are swapped. On a server using '\\', mode 1 turns
		// "a/b" into "a\\b", and any other mode turns "a\\b" into "a/b".
		if (message == null) {
			return null;
		}
		
		char s = CommonUtils.FILE_SEPARATOR.charAt(0), 
			t = s == '\\' ? '/' : '\\';

		char c[] = message.toCharArray();
		for (int i = 0; i<c.length; i++) {
			if (conversion == 1) {
				if (c[i] == t) {
					c[i] = s;
				}
			} else {				
				if (c[i] == s) {
					c[i] = t;
				}
			}
		}
		
		return new String(c);
	}
	
	/**
	 * Convenience read method to read an integer from the stream
	 * @param is Stream from which the integer is to be read 
	 * @return next integer read from the stream
	 * @throws IOException if unable to read from the stream.
	 */
	protected static int readInt(InputStream is) throws IOException {
		RsyncEngine eng = new RsyncEngine();
		return eng.readInt(is);
	}
	
	/**
	 * Convenience read method to read a long from the stream
	 * @param is Stream from which the long is to be read 
	 * @return next long read from the stream
	 * @throws IOException if unable to read from the stream.
	 */
	protected static long readLong(InputStream is) throws ErrorCodeException, IOException {
		RsyncEngine eng = new RsyncEngine();
		return eng.readLong(is);
	}
	
	/**
	 * Read an int from is, for the total number of bytes it contains
	 * Now iterate through the is, extract all those raw data into a byte[]
	 * Finally, convert byte into a String assuming UTF-16 
	 * @param is Stream to be read
	 * @return String read from the stream
	 * @throws ErrorCodeException 
	 * @throws IOException
	 */
	protected static String readString(InputStream is) throws ErrorCodeException, IOException {

		// The length prefix counts bytes, not characters. A negative length is rejected.
		int total = readInt(is);

		if (total < 0) {
			throw new ErrorCodeException("Invalid string length: " + total);
		}

		// The initial buffer is capped at 8192 bytes, so a huge claimed length is not allocated up
		// front.
		ByteArrayOutputStream b = new ByteArrayOutputStream(Math.min(total, 8192));
		
		
		for (int i = 0; i < total; i++) {
			int r = is.read();
			if (r == -1) {
				// A stream that ends before the declared byte count throws rather than returning a
				// short string.
				throw new ErrorCodeException("Unexpected EOF occurred. Total expected bytes: " + total + ", actual bytes: " + (i+1));
			}
			b.write(r);
		}
		
		return new String(b.toByteArray(), "UTF-16");
	}

	/**
	 * Convenience method to write an integer
	 * @param os Output stream to which the integer is to be written
	 * @throws IOException if the integer is not written
	 */
	protected static void writeInt(OutputStream os, int n) throws IOException {
		os.write(CryptHeader.intToBytes(n));
	}

	protected static void writeLong(OutputStream os, long n) throws IOException {
		os.write(CryptHeader.longToBytes(n));
	}

	/**
	 * Write a String to an output Stream, preceded by its length in bytes
	 * @param os Output stream to which the string is to be written
	 * @throws IOException if the string is not written
	 */
	protected static void writeString(OutputStream os, String s) throws IOException {
		// Java's UTF-16 encoder writes a two-byte byte-order mark first, so "ab" is sent as length
		// 6. readString decodes with the same charset.
		byte b[] = s.getBytes("UTF-16");
		writeInt(os, b.length);
		os.write(b);
	}

	/**
	 * The job number associated with this message. Each connection gets
	 * a client job ID. Client remembers the job ID and always sends along
	 * with every message. This way server keeps track of all current running
	 * jobs at any given time.
	 */
	protected int jobNumber;
	
	/**
	 * Listener who's interested in getting the progress incrementally from 
	 * time to time.
	 */
	protected StringListener progressListener = null;

	// ts == timestamp
	protected long ts;
	
	protected int version;

	public ProtocolMessage(int jobNumber, long ts) {
		super();
		this.ts = ts;
		this.jobNumber = jobNumber;
	}
	
	public ProtocolMessage() {
		super();
	}

	public final long subtractJobOffset(long ts, int jobNumber) {
		// Subtracts the time zone offset registered for this message's job from ts.
		return ts - JobRegistry.getInstance().getTimeZoneOffset(this.jobNumber);
	}
	
	/**
	 * backupFile must not be null when displayFile is null. For a file /x/y/f.txt with no display
	 * file, the result is "y/".
	 */
	protected static String getDisplayName(File displayFile, File backupFile) {
		if (displayFile != null) {
			return displayFile.getName();
		} else if (backupFile.isDirectory()) {
			return backupFile.getName();
		} else if (backupFile.getParentFile() != null) {
			return backupFile.getParentFile().getName() + "/";
		} else {
			return "RootFolder/";
		}
	}
	
	/**
	 * The second check--assuming the quota is not exceeded yet--to find out if the 
	 * disk available will allow this file to be stored. The disk must have an additional 
	 * capacity, defined by MinDiskThreshold parameter.
	 * @param checkFile
	 * @throws ErrorCodeException
	 */
	protected final void checkDiskSpace(File checkFile, boolean checkQuota) throws ErrorCodeException {
		
		// Minimum free space required on the disk
		long limit = ParameterStore.getInstance().getInt("MinDiskThreshold", 25600 * 1024);
		
		JobStatistics js = JobRegistry.getInstance().getJob(this.jobNumber);
		if (js != null) {
			// Desired size is the size of the file about to be copied to the server.
			long desiredSize = 0; 
			long quotaSize = 0; 
			
			if (quotaSize > 0) {				
				long usedSize = js.getSent();
					
				if (quotaSize < desiredSize + usedSize) {
					throw new ErrorCodeException("Your have reached your disk quota on the server. Please contact " + ParameterStore.getInstance().getString("adminEmail") + " to increase this limit.", 2);
				}
			}
		}
		
		// Ensure the files are being processed on a partition that has enough space for this file to be stored
		// If file does not exist, it will be stored, ensure that enough capacity is available to allow this
		// file to be stored.
		if (!checkFile.exists()) {
			// File does not exits yet
			File parentDrive = checkFile.getParentFile();
			// A missing parent directory is not reported. The check passes silently.
			if (parentDrive != null && !parentDrive.exists()) {
				// Drive does not exist, don't report it.
				return;
			} else {
				// Drive exists
				if (parentDrive != null && parentDrive.getFreeSpace() >= 10 && parentDrive.getFreeSpace() < limit) {
					Logger2.log(40000, this, "Free bytes for: " + parentDrive.getAbsolutePath() + " is " + parentDrive.getFreeSpace());
					// Report to administrator
					DiskSpaceAlerter.getInstance().sendLowDiskAlert(parentDrive);
					// Error code 1 is turned into a token 3 reply by readMessage.
					throw new ErrorCodeException("Server is out of disk space or quota assigned to your account.", 1);
				}
				return;
			}
		} else {
			// The file does exist. Check If there is enough available space in
			// the partition where this 
			long avail = checkFile.getFreeSpace();
			
			// Same rule as above: a free-space figure under 10 bytes is logged but does not fail
			// the check.
			if (avail < 10) {
				Logger2.log(40000, this, "Free bytes for: " + checkFile.getAbsolutePath() + " is " + avail);
				return;
			}
	
			if (checkFile.getFreeSpace() < limit) {
				Logger2.log(40000, this, "Free bytes for: " + checkFile.getAbsolutePath() + " is " + avail);
				// Report to administrator
				DiskSpaceAlerter.getInstance().sendLowDiskAlert(checkFile);
				throw new ErrorCodeException("Server is out of disk space or quota assigned to your account.", 1);
			}
		}
	}
	
	protected final void checkJobExists() throws ErrorCodeException {
		JobStatistics js = JobRegistry.getInstance().getJob(this.jobNumber);
		if (js == null) {
			// Error code 3 is turned into a token 3 reply by readMessage.
			throw new ErrorCodeException("Invalid job number provided. ", 3);
		}
	}
	
	// Parse the file number, returns 0 if the number cannot be parsed from the file name
	private int parseFileNumber(String fileName) {
		VersionFile vf;
		try {
			vf = new VersionFile(fileName);
			return vf.getNumber();

		} catch (ConfigException ce) {
			Logger2.log(40000, this, ce.getMessage());
			return 0;
		}
	}
	
	protected abstract void setOptions(String opts);
	protected abstract String getOptions();
	
	/**
	 * Options are pipe-separated. Null or empty options, or an empty token at the index, give the
	 * default. For example, "a||c" at index 1 gives the default.
	 */
	protected final String getOptionOrDefault(int index, String ver) {
		
		String opts = getOptions();
		if (opts == null || opts.length() == 0) {
			return ver;
		}
		
		DigestUtils t = new DigestUtils(opts, "|");
		
		if (t.getToken(index).length() > 0) {
			return t.getToken(index);
		} else {
			return ver;
		}
		
	}
	
	public final int getJobNumber() {
		return jobNumber;
	}
	
	/**
	 * originalFile must have a parent directory. If no version files exist, or the directory
	 * cannot be listed, the new version number is 1.
	 */
	protected final File nextVersionFile(File originalFile, int revision) {
		// This will find the highest current version file and increment by 1.
		// Then creates the new version file, which we return to the caller

		FilenameFilter filter = ClientLogFiles.buildPattern(originalFile.getName());
		File[] oldList = originalFile.getParentFile().listFiles(filter);
		
		int maxFile = 0;
		if (oldList != null) {
			for (int i=0; i<oldList.length; i++) {
				int t = parseFileNumber(oldList[i].getName());
				if (t > maxFile) {
					maxFile = t;
				}
			}
		}
		
		maxFile++;

		return VersionFile.createVersionFile(originalFile, maxFile, revision);
	}
	
	/**
	 * As many ProtocolMessages return IOExceptions from their implementation if any
	 * of the input/output streams are broken, so we need a generic method to read the
	 * body.
	 * 
	 * This can return an IOException if a fundamental IO failure is encountered. This
	 * can also return a ErrorCodeException, however, that exception should refer
	 * to client's connection closing from his end. 
	 * @param is
	 * @throws ErrorCodeException 
	 * @throws IOException
	 */
	protected abstract void readBody(InputStream is) throws ErrorCodeException, IOException;
	
	public abstract int getProtocolNumber();
	
	public long getTimestamp() {
		return ts;
	}

	public final void setVersion(int v) {
		this.version = v;
	}
	
	public final void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	public final void setProgressListener(StringListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setTimestamp(long ts) {
		this.ts = ts;
	}
	
	/**
	 * A change is recorded only when both files exist.
	 */
	protected final void compareFileSizes(File compareFrom, File compare) {

		if (compareFrom.exists() && compare.exists()) {
			recordSizeChange(compareFrom.length(), compare.length());
		} else {
			// Can't really record any change in the file size
			return;
		}
		
	}

	protected final void recordSizeChange(long oldSize, long newSize) {

		JobStatistics js = JobRegistry.getInstance().getJob(this.jobNumber);

		if (js == null) {
			// job number is invalid
			return;
		}
		
		// File was just replaces on the server, find out how significantly was the file size altered
		// Record this because the quota limits on the server should be aligned appropriately
		// The current file size:
		long diffSize = newSize - oldSize;
		js.addSent(diffSize);
		Logger2.log(10000, "ProtcolHeader", "Change in file size: " + js.getSent());
	}
	
	protected abstract void writeBody(OutputStream os) throws IOException;
	
	public final void writeHeader(OutputStream os) throws IOException {
		
		int n;
		
		// Peers below version 541 get the bare protocol number. Newer ones get the build number
		// followed by the protocol padded to four digits; build 541 with protocol 23 gives
		// 5410023. The combined digits must fit in an int, or parseInt throws
		// NumberFormatException.
		if (this.version < 541) {
			n = this.getProtocolNumber();
		} else {
			// Prefix the protocol number with the build number and send it as a single int.
			String t = BuildInfo.getInstance().getBuildNumber() + CommonUtils.padLeft(this.getProtocolNumber() + "", 4, '0');
			Logger2.log(10000, this, "Build and Protocol number: " + t);
			n = Integer.parseInt(t);
		}
	
		// The field order must match what readMessage reads: protocol int, job number, timestamp,
		// options string.
		writeInt(os, n);
		writeInt(os, jobNumber);
		writeLong(os, ts);
		writeString(os, getOptions());
		
		writeBody(os);
	}

	/**
	 * Copies at most total bytes in 4096-byte chunks and stops early at end of stream. A shortfall
	 * is only logged, and the returned count tells the caller. For total 10000, the chunks are
	 * 4096, 4096 and 1808.
	 */
	public final long copyBytes(InputStream is, OutputStream os, int total, int jobNumber) throws IOException {

		long readTotal = 0, readCycle=0;	// Number of bytes actually read, not including the checksum
		byte[] b = new byte[4096];		// buffer used to hold binary data of file being transferred

		long s = System.currentTimeMillis();
		
		for (;;) {
			
			readCycle = (readTotal + b.length < total) ? b.length : (int) (total - readTotal);
			if (readCycle == 0) {
				break;
			} else if (readCycle < 0) {
				Logger2.log(30000, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " 
						+ ", read so far = " + readTotal
						+ ", byte left to be read = " + readCycle);
			}
			
			// read may return fewer bytes than asked. The loop recomputes the remaining amount
			// each pass.
			readCycle = is.read(b, 0, (int) readCycle);
			
			if (readCycle == -1) {
				break;
			}
			
			os.write(b, 0, (int) readCycle);
			readTotal = readTotal + readCycle;
			
			// Throttling applies only to positive job numbers.
			if (jobNumber > 0) {
				Throttle.throttle(jobNumber, readTotal, s);
			}
		}
		
		if (readTotal != total) {
			Logger2.log(30000, this, "Unable to read entire block of data. Wanted to read " + total + ", actually read " + readTotal);
		} 
		
		return readTotal;
	}
}
