package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.synamerge.ChecksumBlock;
import com.velronia.commons.synamerge.RsyncDelta;
import com.velronia.commons.util.FileDigest;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.syncrify.contract.SyncManager;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The client sends this request together with the checksums of its copy of a file. The server 
 * answers with a ChangeDownload object holding the status and, when needed, the delta or the 
 * whole file content. 
 */
public final class ChecksumRequest extends SyncRequestBase {

	private int blockSize;			// The block size the client is using 
	
	/**
	 * Default Constructor
	 * 
	 * @param jobNumber
	 * @param sessionId
	 */
	public ChecksumRequest ( final int jobNumber, final long sessionId){
		super();
		this.jobNumber = jobNumber;
		this.timestamp = sessionId;
	}

	/**
	 * Field order must match writeBody exactly, since the stream carries no field names.
	 */
	protected final void readBody (final InputStream iStream ) throws VelroniaException, IOException{
		
		userId = readString( iStream );
		password = readString( iStream );

		fileName = readString( iStream );
		
		path = readString( iStream );
		profileName = readString( iStream );
		
		fileDate = readLong(iStream);
		fileSize = readLong(iStream);
		md5Signature = readString(iStream);
		blockSize = readInt(iStream);

		// Only the file name is converted, and only when the client's separator differs from the
		// server's. Path is passed through as read.
		final String clientFileSeparator = ActiveFileHolders.getInstance().getFileSeparator (jobNumber);
		if (! GenericUtils.fileSeparator.equals(clientFileSeparator))
			fileName = convertSeparators( fileName, 1);
	}
	
	protected final void writeBody(final OutputStream oStream){
		
		writeString( oStream, userId);
		writeString( oStream, password);
		
		writeString( oStream, fileName);
		
		writeString( oStream, path);
		writeString( oStream, profileName);
		writeLong(oStream, fileDate);
		writeLong(oStream, fileSize);
		writeString(oStream, md5Signature);
		writeInt(oStream, blockSize);
	}

	protected final String getPayload(){
		return "";
	}
	
	public final int getProtocolId(){
		return 13;
	}
	
	protected final void setPayload(final String value){ }
	
	public final void writeResponse(final OutputStream oStream, final int erorCode, final String errorMessage){ 
	
	}
	
	@Override
	public final void handle (final HttpServletRequest req, final InputStream iStream, final OutputStream oStream ) throws IOException{
		
		// Step 1: Convert path and file name into a File object
		
		final SyncManager contentManager = RegexUtil.createSyncManager(); 
		final File absFile = contentManager.getAbsoluteFile(userId, profileName, path, fileName);
		final ChangeDownload downloadRequest = new ChangeDownload(jobNumber, timestamp);
		boolean sendCheckSums = true;

		final Job job = ActiveFileHolders.getInstance().getJob(jobNumber);
		// Compute the MD5 signature of the file as it currently exists on the server
		String md5SignatureTemp = "";
		try {
			// An empty client copy gets a literal in place of a digest, so it never matches and
			// always takes the status 2 branch.
			if (fileSize == 0)
				md5SignatureTemp = "ItWontMatch";
			else
				md5SignatureTemp = FileDigest.digest(absFile);
		} catch (final VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		// Status 1 (file missing) takes priority over the signature check. Its modified time is 0
		// and no checksums are read.
		if (!absFile.exists()){
			// Status 1: the file does not exist on the server
			downloadRequest.setStatus(1);
			downloadRequest.setModifiedTime(0);
			sendCheckSums = false;
			
		} else if (md5Signature.equalsIgnoreCase(md5SignatureTemp)){
			
			// Status 3: the files are the same
			downloadRequest.setStatus(3);	
			downloadRequest.setModifiedTime(absFile.lastModified());
			sendCheckSums = false;
		}

		// The client's checksum blocks follow this request in iStream. They are consumed only on
		// this branch, and are left unread for statuses 1 and 3.
		if (sendCheckSums){
			
			ChecksumBlock[] checksum;
			
			// Status 2: file content follows
			downloadRequest.setStatus(2);			
			downloadRequest.setModifiedTime(absFile.lastModified());

			RsyncDelta rsync;
			checksum = (rsync = new RsyncDelta()).readChecksums(iStream);
			final Map checksumLookupTable =  rsync.indexByChecksum(checksum);

			//  Open a file and read blocksize number of bytes and compute it's checksum,
			if (job.getVersion() < 435 || fileSize != 0){
				final File fileContainingDelta = FileLocator.getInstance().createTempFile("sycr");
				final List <ChecksumBlock> unmatchedBlocks = RsyncDelta.flattenAndSort( checksumLookupTable, (byte) 3);
				rsync.findMatches(absFile, checksumLookupTable, blockSize, null, checksum.length, false, true);
				rsync.generateDelta(absFile, fileContainingDelta, checksumLookupTable, unmatchedBlocks, blockSize, null);
				downloadRequest.setFile(fileContainingDelta);
				// writeHeader copies the delta into oStream through writeBody, so the temp file
				// can only be deleted after this call.
				downloadRequest.writeHeader(oStream);
				fileContainingDelta.delete();
			} else {
				// The client's copy is empty: send the whole file instead of a delta
				downloadRequest.setFile(absFile);
				downloadRequest.writeHeader(oStream);
			}
		} else {
			downloadRequest.writeHeader(oStream);				// this will set the header and status and then it will not write anything else.
		}
	}
	
}
