package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.ajaxfe.netutil.NewCustomerHolder;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.a.listener.StringListener;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.cache.EmailAlerter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServletRequest;

/**
 * This is the abstract base class for all operations and error codes that are
 * exchanged between the client and the server.
 * 
 * All the messages share a common header format (protocol number, job number,
 * sync token and extra info) which makes the objects easily marshal/unmarshal themselves.
 * 
 * <i>readMessage()</i> reads the header, <i>createMessage()</i> instantiates the
 * appropriate type of message from the protocol number and the object then reads its own payload.
 */
public abstract class ProtocolMessage {

	protected int jobNumber;					// Job number
	protected long syncToken;					// Token sent along with each request
	protected int clientVersion;				// Build number of client application
	protected NewCustomerHolder connection = null;

	/**
	 * Listener who's interested in getting the progress incrementally from 
	 * time to time.
	 */
	protected StringListener progressListener = null;
	
	/**
	 * Reads the message header (protocol number, job number and syncToken) from the InputStream.
	 * Reads the header, instantiates the appropriate object, and then fills the 
	 * values in it. The object then receives the payload string and reads the
	 * rest of its payload from the stream.
	 * @param in
	 * @param ip
	 */
	public static ProtocolMessage readMessage(InputStream in, String ip) {

		// These -1 defaults are what an error reply carries when reading fails before the job
		// number or token arrived.
		int protocol=-1, jobNumber=-1;
		long syncToken=-1;
		String payLoad = "";
		ProtocolMessage protocolMessage = null;	
		int version = 0;
		
		try {
			
			protocol  	      = readInt(in);

			// Depending upon the protocol number after reading first four, we need to determine
			// which part constitutes protocol number and which part constitute the version number.
			if ( protocol >= 9999 ) {
				// Newer peers send build times 10^4 plus the code, e.g. 5410013 splits into
				// version "541" and protocol "0013", which becomes 13. This mirrors the encoding
				// in send.
				String tempProto = String.valueOf(protocol);
				String ver = tempProto.substring(0, tempProto.length() - 4);
				LoggingFW.log(LoggingFW.DEBUG, "ProtocolHeader", "Version number: " + ver);
				version = Integer.parseInt(ver);
				
				String proto = tempProto.substring(tempProto.length() - 4, tempProto.length());
				LoggingFW.log(LoggingFW.DEBUG, "ProtocolHeader", "Protocol number: " + proto);
				protocol = Integer.parseInt(proto);
			}
			
			jobNumber     	  = readInt(in);
			syncToken         = readLong(in);
			payLoad           = readString(in, 1048576);
			
			
		} catch (IOException e) {
			
			String str = (ip == null ) 
				? "Network error - unexpected data received. #: " + protocol + ". Error: " + e.getMessage()
				: "Network error - unexpected data received: #: " + protocol + ". Client IP: " + ip + ". Error: " + e.getMessage();

			LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", str);
			// A broken header is answered with an ErrorResponse of code 2 instead of an exception,
			// so the caller always has something to send back.
			protocolMessage = createMessage(1, syncToken, jobNumber);
			((ErrorResponse) protocolMessage).setCodeAndMessage(2, e.getMessage());
			return protocolMessage;

		} catch (VelroniaException e) {
			// Code 200 means that the data received was not in the expected format.
			if ( e.getErrorCode() == 200 ) {
				protocolMessage = createMessage(1, syncToken, jobNumber);
				((ErrorResponse) protocolMessage).setCodeAndMessage(2, e.getMessage());
				return protocolMessage;
				
			} else {
				// sneakyThrow lets the checked exception escape a method that declares none; read
				// wraps it again for client-side callers.
				throw sneakyThrow(e);
			}
		}

		try {
			
			// An unknown protocol number yields null, which is returned as is, so callers must
			// handle null.
			protocolMessage = createMessage(protocol, syncToken, jobNumber);

			if ( protocolMessage != null ) {
				// The version and header payload are set before readPayload, so a subclass can use
				// them while reading its fields.
				protocolMessage.clientVersion = version;
				protocolMessage.setPayload(payLoad);
				protocolMessage.readPayload(in);
			}
			
		} catch (IOException e) {
			
			LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", "Network error while reading data for: JobNumber: " + jobNumber 
									+ ", operation: " + protocol + ". Error: " + e.getMessage());
			protocolMessage = createMessage(1, syncToken, jobNumber);
			((ErrorResponse) protocolMessage).setCodeAndMessage(2, e.getMessage());
			return protocolMessage;

		} catch (VelroniaException e) {
			// Reader error codes 1, 2 and 3 become error code 3 for the peer. Code 4 becomes code
			// 2 with a "PleaseRetry - " prefix, and anything else is wrapped and rethrown.
			if ( e.getErrorCode() == 1 ) {
				LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", e.getMessage());
				protocolMessage = createMessage(1, syncToken, jobNumber);
				((ErrorResponse) protocolMessage).setCodeAndMessage(3, e.getMessage());
				return protocolMessage;

			} else if ( e.getErrorCode() == 2 ) {
				LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", e.getMessage());
				protocolMessage = createMessage(1, syncToken, jobNumber);
				((ErrorResponse) protocolMessage).setCodeAndMessage(3, e.getMessage());
				return protocolMessage;

			} else if ( e.getErrorCode() == 3 ) {
				LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", e.getMessage());
				protocolMessage = createMessage(1, syncToken, jobNumber);
				((ErrorResponse) protocolMessage).setCodeAndMessage(3, e.getMessage());
				return protocolMessage;

			} else if ( e.getErrorCode() == 4 ) {
				LoggingFW.log(LoggingFW.ERROR, "ProtocolHeader", e.getMessage());
				protocolMessage = createMessage(1, syncToken, jobNumber);
				((ErrorResponse) protocolMessage).setCodeAndMessage(2, "PleaseRetry - " + e.getMessage());
				return protocolMessage;
				
			} else {
				throw sneakyThrow(new VelroniaException(e.getMessage(), e));
			}

		} 		
		
		return protocolMessage;
	}

	/**
	 * Reads an answer of the server on the client: as readMessage, with a failure to read it
	 * reported as a VelroniaException.
	 */
	public static ProtocolMessage read(InputStream in) throws VelroniaException {
		try {
			// Runtime exceptions pass through untouched. Checked ones, which can only arrive
			// through sneakyThrow, are wrapped into VelroniaException.
			return readMessage(in, null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so the compiler accepts the throw. The
		// cast is unchecked, so the original exception object is what propagates. The return type
		// only lets callers write "throw sneakyThrow(e)"; the method never returns.
		throw (T) thrown;
	}

	
	/**
	 * Instantiates the object of appropriate type.
	 * @param protocol
	 * @param longValue
	 * @param jobNumber
	 */
	public static ProtocolMessage createMessage(int protocol, long longValue, int jobNumber) {
		// Codes 1 to 34 map to classes here, and each must match that class's getOperationCode (13
		// and 14 above). Any other code returns null. Some types take no token.
		ProtocolMessage message = null; 
		
		if(protocol == 1 ) {
			message = new ErrorResponse(jobNumber, longValue);
		} else if (protocol == 2 ) {
			message = new FirstSyncRequest(jobNumber, longValue);
		} else if (protocol == 3 ) {
			message = new SyncResponse(jobNumber, longValue);
		} else if (protocol == 4) {
			message = new FileUploadRequest(jobNumber, longValue);
		} else if (protocol == 5 ) {
			message = new StringResponse(jobNumber, longValue);
		} else if( protocol == 6) {
			message = new DeltaUploadHandler(jobNumber, longValue);
		} else if (protocol == 7 ) {
			message = new SimpleAppendCommand(jobNumber, longValue);
		} else if(protocol == 8) {
			message = new PartialDataRequest(jobNumber, longValue);
		} else if(protocol == 9) {
			message = new InitialFolderRequest(jobNumber);
		} else if(protocol == 10) {
			message = new FileHolderList(jobNumber);
		} else if(protocol == 11) {
			message = new InitialJobRequestFromClient();
		}  else if(protocol == 12) {
			message = new MetaSaveRequest(jobNumber);
		}  else if(protocol == 13) {
			message = new FileDeltaMessage(jobNumber, longValue);
		}  else if(protocol == 14) {
			message = new FileChangeMessage(jobNumber, longValue);
		} else if(protocol == 15) {
			message = new SeedingRequest(jobNumber);
		} else if(protocol == 16) {
			message = new AsyncPollingResponse(jobNumber, longValue);
		} else if (protocol == 17) {
			message = new PingRequest(jobNumber, longValue);
		} else if (protocol == 18) {
			message = new FileDownloadRequest(jobNumber, longValue);
		} else if (protocol == 19){
			message = new FileTransferInfo(jobNumber, longValue);
		}  else if (protocol == 20){
			message = new FileInfoCommand(jobNumber, longValue);
		}  else if (protocol == 21){
			message = new FileInfoResponse(jobNumber, longValue);
		} else if (protocol == 22) {
			message = new SingleFolderInitialRequestC2S(jobNumber);
		} else if (protocol == 23) {
			message = new SingleFolderInitialResponse(jobNumber, longValue);
		} else if (protocol == 24) {
			message = new FileCountRequest(jobNumber, longValue);
		} else if (protocol == 25) {
			message = new BackupSummaryRequest(jobNumber, longValue);
		} else if (protocol == 26) {
			message = new SummaryResponse(jobNumber, longValue);
		} else if (protocol == 27) {
			message = new FolderDeleteRequest(jobNumber);
		} else if (protocol == 28) {
			message = new FolderDeleteResponse(jobNumber);
		} else if (protocol == 29) {
			message = new DrFileCopyRequest(jobNumber);
		} else if (protocol == 30) {
			message = new DRDirSyncRequest(jobNumber, longValue);
		} else if (protocol == 31) {
			message = new DRDirSyncResponse(jobNumber, longValue);
		} else if (protocol == 32) {
			message = new DRDeleteRequest(jobNumber, longValue);
		} else if (protocol == 33) {
			message = new PingMessageRequest(jobNumber, longValue);
		} else if (protocol == 34) {
			message = new RenameFolderHandler(jobNumber);
		}
		return message;
	}
	
	
	
	
	
	/**
	 * Converts the path separators in <i>name</i>.
	 * @param name
	 * @param direction 1 converts the other platform's separator to the local one,
	 *                  any other value converts the local separator to the other one
	 */
	public static String convertPathSeparators(String name, int direction) {
		
		// A null name passes through as null.
		if ( name == null ) {
			return null;
		}
		
		
		// The separators depend only on the local platform. For example, on a '/' system direction
		// 1 turns "a\b" into "a/b", and any other direction turns "a/b" into "a\b".
		char oldSeparator = '\0';
		char newSeparator = '\0';
		char charFile = GenericUtils.FILE_SEPARATOR.charAt(0);
		
		// Since the separators may be different on the server and client side,
		// we need to convert them to the corresponding one on the client side.
		// If we are running on Linux and the client is running on Windows and
		// this method is invoked, it means that the "name is supposed to
		// be valid on Linux. Therefore, convert all the "\" to "/"
		if ( charFile == '\\' ) {
			oldSeparator = '/';
			newSeparator = '\\';
		} else {
			oldSeparator = '\\';
			newSeparator = '/';
		}
			
			
		char[] oldSep = null;
		char[] newSep = null;
		
		if ( direction == 1 ) {
			// toCharArray gives a fresh array, so replacing in place leaves the caller's string
			// unchanged; newSep and oldSep are the same array.
			oldSep = name.toCharArray();
			newSep = oldSep;

			for ( int i = 0; i < newSep.length; i++ ) {
				if ( newSep[i] == oldSeparator ) {
					newSep[i] = newSeparator;
				}
			}
			
			return new String(newSep);

			
		} else {
			
			oldSep = name.toCharArray();
			newSep = oldSep;
			
			for ( int i = 0; i < newSep.length; i++ ) {
				if ( newSep[i] == newSeparator ) {
					newSep[i] = oldSeparator;
				}
			}
			return String.valueOf(newSep);
		}
	}
	

	/*============================== Reader Methods ==============================*/
		
	/** 
	 * Reads an integer from the InputStream.
	 */
	protected static int readInt(InputStream in) throws IOException {
		return new ChecksumUtils().readInt(in);
	}

	/** 
	 * Reads a long from the InputStream.
	 */
	protected static long readLong(InputStream in) throws VelroniaException, IOException {
		return new ChecksumUtils().readLong(in);
	}	
	
	/** 
	 * Reads a string from the InputStream.
	 */
	protected static String readString(InputStream in, int MAX_STRING_LENGTH) throws VelroniaException, IOException {

		String s=null;
			int length=0, ch=-1;
			byte b[];
			
			// Length of the string first
			length = readInt(in);
			
			
			// If the length is negative or more than MAX value allowed, most likely this data received
			// is not in a format that we expected.
			if (length < 0 || length > MAX_STRING_LENGTH) {
				// Error code 200 is what readMessage turns into an ErrorResponse rather than
				// rethrowing.
				throw new VelroniaException("Unexpected message received from the server. Cannot continue. String length: " 
						+ length, 200);
			}
		
			// Bytes of the string
			b = new byte[length];
			for(int i=0; i < length; i++){
				ch = in.read();
				if (ch == -1 ) {
					throw new VelroniaException("Unexpected EOF occurred. Total expected bytes: " + length + ", actual bytes: " + (i+1));
				}
				b[i] = (byte)ch;
			}
			
			// Create the string
			s=new String(b, "UTF-16");
			
		return s;
	}
	

	/** 
	 * Reads a string of at most 1 MB from the InputStream.
	 */
	protected static String readString(InputStream in) throws VelroniaException, IOException {
		return readString(in, 1048576);
	}

	/*================================ Writer Methods ===============================*/
	/** 
	 * Writes an integer to the OutputStream.
	 */
	protected static void writeInt(OutputStream out, int i) throws IOException {
		// readInt and readLong go through ChecksumUtils, so they must agree with RegexUtil on byte
		// order and width.
		out.write(RegexUtil.intToBytes(i));
	}

	/** 
	 * Writes a long to the OutputStream
	 */
	protected static void writeLong(OutputStream out, long l) throws IOException {
		out.write(RegexUtil.longToBytes(l));
	}	
	
	/** 
	 * Writes a string to the OutputStream
	 */
	protected static void writeString(OutputStream out, String s) throws IOException {
		// s must not be null; getExtraInfo results go through here too.
		byte b[] = s.getBytes("UTF-16");
		writeInt(out, b.length);
		out.write(b);
	}
	
	/*===========================================================================================*/

	/** Default constructor	 */
	public ProtocolMessage() {
	}

	/**
	 * Constructor
	 * @param jobNumber
	 * @param syncToken
	 */
	public ProtocolMessage(int jobNumber, long syncToken) {
		super();
		this.syncToken = syncToken;
		this.jobNumber = jobNumber;
	}


	/**
	 * Adjusts the given time by the time zone offset of the job. A direction of 1
	 * subtracts the offset, any other value adds it.
	 *   
	 * @param xLastModified
	 */
	public final long adjustByTimeZoneOffset(long xLastModified, int direction) {
		// Example: with an offset of 3600000, an input of 1000 gives -3599000 for direction 1 and
		// 3601000 for any other direction.
		if ( direction == 1 ) {
			return xLastModified - JobRegistry.getInstance().getTimeZoneOffset(this.jobNumber);
		} else {
			return xLastModified + JobRegistry.getInstance().getTimeZoneOffset(this.jobNumber);
		}
		
	}
	
	/**
	 * Checks the quota of the job, if requested, and the free space on the file system
	 * where <i>xFile</i> is located. If the free space is below the configured minimum,
	 * an alert is sent and the message is not let proceed forward.
	 * @param xFile
	 * @param checkJobDataHolder
	 * @throws VelroniaException
	 */
	protected final void checkDiskSpace(File xFile, boolean checkJobDataHolder) throws VelroniaException {
		// The default is 25 * 1024 * 1024 = 26214400 bytes, read as an int.
		long minDiskThreshold = AppConfig.getInstance().getIntValue("MinDiskThreshold", 25 * 1024 * 1024);
		
		if ( checkJobDataHolder == true ) {
			JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
			
			if ( jdh != null ) {		
				// The quota check runs before the free-space check. It fails only when usage plus
				// bytes processed strictly exceeds the quota, with error code 2.
				if ( jdh.getDiskQuota() > 0 ) {		// Which means Quota is enabled				
					long totalBytes = jdh.getDiskUsage() + jdh.getBytesProcessed();
					if (jdh.getDiskQuota() < totalBytes) {
						throw new VelroniaException(getQuotaMessage(), 2); 
					}
				}
			}
		}

		
		if ( xFile.exists() ) {
			
			// Compare with the minimum requirement. If less, then alert
			long freeSpace = xFile.getFreeSpace();
			if ( freeSpace < 10 ) {
				// Very low values are only logged
				LoggingFW.log(LoggingFW.ERROR, this, "Free bytes for: " + xFile.getAbsolutePath() + " is " + freeSpace);

			} else if ( xFile.getFreeSpace() < minDiskThreshold ) {
				LoggingFW.log(LoggingFW.ERROR, this, "Free bytes for: " + xFile.getAbsolutePath() + " is " + freeSpace);
				EmailAlerter.getInstance().sendLowDiskWarning(xFile);
				// Error code 1; readMessage reports codes 1 to 3 to the peer as error code 3.
				throw new VelroniaException("Server is out of disk space or quota assigned to your account.", 1);
			}
		} else {
			// A new file is checked through the folder it will be written to
			File parent = xFile.getParentFile();
			if ( parent != null && parent.exists() ) {
				checkDiskSpace(parent, false);
			}			
		}
	}
	
	/**
	 * Make sure that the job being referred exists in memory.
	 * @throws VelroniaException
	 */
	protected final void checkJobExists() throws VelroniaException {
		JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		if ( jdh == null ) {
			// Error code 3, one of the codes readMessage maps to an error reply.
			throw new VelroniaException("Invalid job number provided. ", 3);
		}
	}
	
	private int parseSequenceNumber(String file) {

		try {
			// Names that VersionFile rejects count as version 0, so they never raise the maximum.
			VersionFile vf = new VersionFile(file);
			return vf.getVersionNumber();
		} catch (InvalidInputException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
			return 0;
		}
	}

	
	protected abstract String getExtraInfo();

	/**
	 * The <i>xExtraInfo</i> may have multiple fields embedded in it, separated by a pipe.
	 * This method returns the first field, or <i>def</i> if it is empty.
	 * @param fieldNumber
	 */
	protected final String getFieldOrDefault(int fieldNumber, String def) {
		
		String extra = getExtraInfo();
		// An empty or null extra info, or an empty first field, gives def.
		if ( extra == null || extra.length() == 0 ) {
			return def;
		}
		
		TokenList tl = new TokenList(extra, "|");
		String val;
		if ( (val = tl.getToken(0)).length() > 0 ) {
			return tl.getToken(0);
		} else {
			return def;
		}
	}	

	public final int getJobNumber() {
		return this.jobNumber;
	}

	public final long getSyncTokenValue() {
		return this.syncToken;
	}

	public void setSyncToken(long syncToken) {
		this.syncToken = syncToken;
	}

	public final void setProgressListener(StringListener progressListener) {
		this.progressListener = progressListener;
	}

	public final void setJobNumber(int jobNumber) {
		this.jobNumber = jobNumber;
	}

	public long getTimestamp() {
		// In this base class the timestamp and the sync token share one field.
		return syncToken;
	}

	public void setTimestamp(long ts) {
		this.syncToken = ts;
	}

	protected static String getDisplayName(File displayFile, File backupFile) {
		// backupFile must be non-null whenever displayFile is null. A file with no parent shows as
		// "RootFolder/".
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
	 * Message used when the user runs out of quota.
	 */
	protected static String getQuotaMessage() {
		return "Your have reached your disk quota on the server. Please contact " + AppConfig.getInstance().getStringValue("adminEmail") + " to increase this limit.";
	}
	
	/**
	 * This method analyzes the files listed in the <i>parent</i> folder for
	 * <i>originalFile</i> and computes the "sequence number" of the file to use
	 * for the backed file. 
	 * The type of file naming convention to use should be provided by the caller.
	 * 
	 * @param originalFile The file to back up
	 * @return Returns the file carrying the new sequence number
	 */
	protected final File nextNumberedFile(File originalFile, int type) {
		
		// Prepare a filter that matches the existing versions of the original file.
	    FilenameFilter filter = VersionManager2.escapedVersionFilter(originalFile.getName());
	    
	    // Get list of files that match the specified criterion above. The logic
	    // is simple: if there are no versions of the original file, then max won't be
	    // updated and therefore 1 will be used. If there are some files that match
	    // the filter above it will be 2 or more.
	    File[] files = originalFile.getParentFile().listFiles(filter);

	    // The result is the highest existing number plus one, without filling gaps. For example,
	    // versions 1, 2 and 5 give 6, and none gives 1.
	    int max = 0;
	    // listFiles returns null when the parent cannot be listed; that case counts as no
	    // versions. originalFile itself must have a parent.
	    if(files != null){
			for (int i = 0; i < files.length; i++) {
				// Get the backed up version of this file. Although the object used
		    	// is named as VersionFile, it is just creating an object out of the
		    	// file name that is passed.
				int temp = parseSequenceNumber(files[i].getName());
				if ( temp > max ) {
					max = temp;
				}
			}
	    }
	    
	    return VersionFile.versionFileFor(originalFile, ++max, type);
	}
	
	
	/**
	 * This is the method that is required to be implemented by all the objects. It returns 
	 * the protocol number for that specific implementation.
	 */
	public abstract int getOperationCode();

	/**
	 * Indicates if the client is capable of handling the request specified in <i>message<i> and
	 * in appropriate format.
	 */
	public boolean isSupported(int buildNumber, String SDK) {
		return true;
	}

	/**
	 * Write the status to the OutputStream. Messages that only travel as replies write none.
	 */
	public void writeStatus(OutputStream os, final int status, String message) {
	}

	/**
	 * When a new connection is established between the client application and the server, this method
	 * is called to actually process the request. Messages that only travel as replies process nothing.
	 */
	public void process(HttpServletRequest request, InputStream in, OutputStream fromClient) throws IOException {
	}

	/** 
	 * Checks if the character at <i>index</i> in <i>changeCodes</i> is '1'.
	 */
	public static boolean isFlagSet(String changeCodes, int index) {
		boolean flag = false;
		// The index must be below the string's length, or charAt throws
		// StringIndexOutOfBoundsException.
		if(changeCodes.charAt(index) == '1'){
			flag = true;
		}
		return flag;
	}

	/**
	 * Get overriden by the specific protocol message, indicating the structure of payload
	 * that is required to be received from the client. The idea here is to read a fixed set
	 * of information/<i>structure</i> from the client. */
	protected abstract void readPayload(InputStream in) throws VelroniaException, IOException;

	/**
	 * All objects receive the payload string after they have been instantiated. At this point
	 * they have a chance to parse it.
	 */
	protected abstract void setPayload(String xExtraInfo);

	public final void setClientVersion(int xVersion) {
		this.clientVersion = xVersion;
	}

	
	/**
	 * This method provides a common method to compare the size of files and store the change
	 * in the JDH. Useful to manage the quota.
	 * @param oldFile
	 * @param newFile
	 */
	protected final void trackFileChange(File oldFile, File newFile) {
		
		// If either file is missing, nothing is recorded.
		if ( oldFile.exists() == false || newFile.exists() == false ) {
			return;
		}
		
		long sizeBefore = oldFile.length();
		long sizeAfter  = newFile.length();
				
		recordSizeChange(sizeBefore, sizeAfter);
		
	}

	
	/**
	 * This method provides a common method to store the change in size
	 * in the JDH. Useful to manage the quota.
	 * @param oldSize
	 * @param newSize
	 */
	protected final void recordSizeChange(long oldSize, long newSize) {
		
		JobDataHolder jdh = JobRegistry.getInstance().getJobIfNotExpired(jobNumber);
		if ( jdh == null ) {
			return;
		}
				
		// The change can be negative, e.g. 100 bytes shrinking to 40 records -60. This running
		// total counts toward the quota in checkDiskSpace.
		jdh.addBytesProcessed(newSize - oldSize);
		LoggingFW.log(LoggingFW.DEBUG, "ProtcolHeader", "Change in file size: " + jdh.getBytesProcessed());
				
	}

	

	protected abstract void writePayload(OutputStream os) throws IOException;
		
	/**
	 * Writes the current object to the stream identified by <i>os<i>.
	 */
	public final void send(OutputStream os) throws IOException {

		try {		
			
			int protocolCode  = 0;
			
			// Peers before build 541 get the bare code. Later ones get the build followed by the
			// code padded to 4 digits, e.g. build 612 and code 14 give 6120014. This only fits an
			// int for builds up to 214748.
			if ( clientVersion < 541 ) {
				protocolCode = getOperationCode();
			} else {			
				/* Client version build 541 and above set the jobnumber header attribute to the following:
				-- Build version times 10^4 and -- Protocol Number */
				String versionString = new StringBuilder().append(VersionManager.getInstance().getBuildNumber())
															.append(GenericUtils.padLeft(String.valueOf(getOperationCode()),4, '0')).toString();
				LoggingFW.log(LoggingFW.DEBUG, this, "Build and Protocol number: " + versionString);
				protocolCode = Integer.parseInt(versionString);
			}

			writeInt (os, protocolCode);	// Message type
			writeInt (os, jobNumber);		// Job Number
			writeLong(os, syncToken);		// Sync token
			// The extra info is always written, even when empty, because readMessage reads it
			// unconditionally as the header payload.
			writeString (os, getExtraInfo());			// Extra information. Protocol specific.
			writePayload(os);				// Write the payload
		
		} catch(IOException e) {
			// The job number and token are prefixed for context; the cause is kept.
			throw new IOException("JobNumber: " + jobNumber + ", syncToken: " + syncToken + ". " + e.getMessage(), e);
		}
	}

	/**
	 * Copies <i>length</i> bytes from the InputStream to the OutputStream.
	 */
	public final long copyStream(InputStream in, OutputStream out, int length, int progressId) throws IOException {
		
		long actualLength=0;
		int bytesRead;
		byte[] b = new byte[4096];
		
		long startTime = System.currentTimeMillis();
		
		while (true) {
			// The copy works in chunks of at most 4096 bytes, e.g. a length of 10000 reads 4096,
			// 4096 and 1808.
			if( (actualLength + 4096) < length){
				bytesRead = 4096;
			} else {
				bytesRead = (int)(length - actualLength);
			}
			
			if ( bytesRead == 0 ) {
				break;
			} else if( bytesRead < 0 ) {
				// This can happen if the length is negative
				LoggingFW.log(LoggingFW.WARN, this, "Number of bytes left to read is in negative. Total bytes needed to be read = " +
						", read so far = " + actualLength + ", byte left to be read = " + bytesRead);
			}
			
			bytesRead = in.read(b, 0, bytesRead);
			// At end of stream the copy stops early. The returned count is what was actually
			// copied, and a shortfall is only logged.
			if ( bytesRead == -1 ) {
				break;
			}
			out.write(b, 0, bytesRead);
			
						
			actualLength = actualLength + bytesRead;
			// Bandwidth is throttled only for a positive progressId.
			if ( progressId > 0 ) {
				RegexUtil.throttleBandwidth(progressId, actualLength, startTime);
			}
		}
		
		if(actualLength != length){
			LoggingFW.log(LoggingFW.WARN, this, "Unable to read entire block of data. Wanted to read " + length + ", actually read " + actualLength);
		}
		return actualLength;
	}	

	/**
	 * Reads <i>numBytes</i> bytes from the file, at its current position, and writes them to the
	 * output stream.
	 */
	public static long copyBytes(RandomAccessFile raf, OutputStream out, int numBytes) throws IOException {
		// The copy starts at the file's current pointer and leaves it advanced by the bytes
		// copied. It uses the same chunking and early-stop rules as copyStream.
		byte[] buffer = new byte[4096];
		long totalBytesRead = 0;
		int bytes2Read, bytesRead;
		while (true) {
			if (totalBytesRead + buffer.length < numBytes) {
				bytes2Read = buffer.length;
			} else {
				bytes2Read = (int) (numBytes - totalBytesRead);
			}
			if (bytes2Read == 0) {
				break;
			} else if (bytes2Read < 0) {
				LoggingFW.log(LoggingFW.WARN, "ProtocolHeader", "Number of bytes left to read is in negative. Total bytes needed to be read = " + numBytes + ", read so far = " + totalBytesRead + ", byte left to be read = " + bytes2Read);
			}
			bytesRead = raf.read(buffer, 0, bytes2Read);
			if (bytesRead == -1) {
				break;
			}
			out.write(buffer, 0, bytesRead);
			totalBytesRead += bytesRead;
		}
		if (totalBytesRead != numBytes) {
			LoggingFW.log(LoggingFW.WARN, "ProtocolHeader", "Unable to read entire block of data. Wanted to read " + numBytes + ", actually read " + totalBytesRead);
		}
		return totalBytesRead;
	}
}
