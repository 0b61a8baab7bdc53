package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileLocator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.ChunkTransfer;
import com.velronia.syncrify.core.Job;
import com.velronia.syncrify.core.ServerState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This command receives one chunk of data for another protocol command and appends it
 * to that command's chunk file. The data, optionally zipped, follows right after the command
 * and is read in manually.
 */
public final class PartialDataCommand extends ProtocolMessage {
	// pass through attributes
	private int protocolNumber;                                         //this is actually the referred protocol number

	/**
	 * A chunk is treated as the last one only when chunkNumber equals chunkCount.
	 */
	private int chunkCount, chunkNumber, chunkSize;
	
	/**
	 * Only readBody sets these flags, and handle chooses its reply from them.
	 */
	private boolean lastChunk = false, chunkProcessed = false;

	/**
	 * A value above 0 means that many compressed bytes follow the command; 0 means chunkSize raw
	 * bytes follow.
	 */
	private int zippedSize;

	private String description;

	/**
	 * Constructor
	 * @param protocolNumber Protocol number
	 * @param timeToken Unique time stamp token per session
	 */
	public PartialDataCommand(int protocolNumber, long timeToken) {
		super(protocolNumber, timeToken);
	}

	@Override
    protected final String getPayload(){
		// in mode 2 and above, report the current thread name
		if (ServerState.getInstance().getMode()  >= 2)
			return Thread.currentThread().getName();

		if (description == null)
			return "";

		return description;
	}

	@Override
	public final int getProtocolId(){return 8;}

	@Override
	public final void writeResponse (OutputStream utput, int a, String b){
		throw new RuntimeException ("This class does not expect partial data");
	
	}

	@Override
	public final void handle(HttpServletRequest req, InputStream  input,  OutputStream output){

		boolean success = true;

		// Last chunk: the referred command writes the response
		if (lastChunk){
			LoggingFW.perf(1, this, "Calling partial data handler for " + protocolNumber );
			ProtocolMessage pm = ProtocolMessage.createMessage(protocolNumber, timestamp, jobNumber);
			// The chunk number and option T0 are passed on, and this handler writes nothing else
			// to output.
			pm.writeResponse(output, chunkNumber, this.getStringOption(0, "T0"));
			LoggingFW.perf(0, this, "Calling partial data handler for " + protocolNumber );
			return;
		}

		// the chunk was read completely, let the referred command accept it
		if (chunkProcessed){
			LoggingFW.perf(1, this, "Calling partial data handler for " + protocolNumber );
			ProtocolMessage pm = ProtocolMessage.createMessage(protocolNumber, timestamp, jobNumber);
			// A refusal here produces a status 2 reply instead of the success string.
			success = pm.acceptsRequest(chunkNumber, this.getStringOption(0, "T0"));
			LoggingFW.perf(0, this, "Calling partial data handler for " + protocolNumber );
		}

		if (!success){
			StatusResponse statusResponse = new StatusResponse(jobNumber, timestamp);
			statusResponse.setStatus(2, "Unable to send entire chunk to server, most likely due to network error.");
			statusResponse.writeHeader(output);
			return;
		}

		StringResponse pdcResponse = new StringResponse(jobNumber, timestamp);
		pdcResponse.parseFileNumber("Successfully copied chunk number " + chunkNumber);
		pdcResponse.writeHeader(output);
	}

	@Override
	protected final void readBody(InputStream is) throws VelroniaException, IOException {
		// These five ints must stay in the same order as writeBody.
		protocolNumber = readInt(is);
		chunkCount = readInt(is);
		chunkNumber = readInt(is);
		chunkSize = readInt(is);
		zippedSize = readInt(is);

		ChunkTransfer ct = null;
		try {
			// A lookup failure is logged with the referred protocol and job number, then rethrown
			// unchanged.
			ct = ActiveFileHolders.getInstance().findActiveFile(jobNumber, getStringOption(0, "T0"), timestamp, true);
		} catch (RuntimeException e) {
			LoggingFW.log(40000, this, "Actual protocol number: " + protocolNumber 
					+ ", Job number: " + jobNumber);
			throw e;
		}
		// The number of bytes added to the chunk file, later compared with chunkSize.
		long total = 0;
		long now = System.currentTimeMillis();

		if (ct != null){
			Job job = ActiveFileHolders.getInstance().getJob(jobNumber);

			// Slow down on network?
			int requiredKBPS = 0;
			// A rate of 0 or less leaves requiredKBPS at 0 when it is passed to copyStream.
			if (null != job && job.getRequiredKbps() > 0) {
				requiredKBPS = job.getRequiredKbps();
				LoggingFW.log(
						10000,
						"PartialData", 
						"Required KBPS = " + requiredKBPS
						+ ", chunk size: " + chunkSize
				);
			}

			// Copy data over into target file
			boolean hadError = false;
			ct.createParentDirs();
			
	         // Before going any further and taking time, check disk space. 
            checkDiskSpace(ct.getTargetFile(), true);
			// The file is opened in append mode, so each chunk extends the same file for this
			// timestamp and protocol.
			FileOutputStream fos = new FileOutputStream(ct.getChunkFile(timestamp, protocolNumber), true);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			if (zippedSize > 0){
				// Chunk is compressed, must handle it differently

				// First, write the zipped data into temp file
				File tempFile = FileLocator.getInstance().createTempFile("syncr");
				FileOutputStream tos = new FileOutputStream(tempFile);
				BufferedOutputStream bto = new BufferedOutputStream(tos);
				try {
					// A read failure is only recorded here; the temp file is still closed and
					// extraction is still attempted.
					copyStream(is, bto, zippedSize, requiredKBPS);	

				} catch (Exception e){
					LoggingFW.log(30000, this, "Unable to read entire zipped data from client. " + e.getMessage() 
							+ ", processing: " + ct.getTargetFile());
					hadError = true;
				}
				bto.close();
				tos.close();

				// Now, read from the zipped file and add it to the chunk file
				File unzippedFile = FileLocator.getInstance().createTempFile("syncru");
				FileInputStream fisz = new FileInputStream(tempFile);
				BufferedInputStream bisz = new BufferedInputStream(fisz);
				FileOutputStream fosz = new FileOutputStream(unzippedFile);
				BufferedOutputStream bosz = new BufferedOutputStream(fosz);
				try {
					ZipArchiver.extract(bisz, bosz, "PDChunk.dat");						
				} catch (VelroniaException E2){
					LoggingFW.log(30000, this, "Unable to extract zipped data. " + E2.getMessage() 
							+ ", processing: " + ct.getTargetFile());
					hadError = true;
				}
				bosz.close();
				fosz.close();
				bisz.close();
				fisz.close();

				// process the unzipped file, if we did not encounter errors
				if (!hadError){
					// total is the unzipped length. For example, with chunkSize 65536 and
					// zippedSize 20000, 20000 bytes are read and the extracted file must be 65536
					// bytes long.
					GenericUtils.copyFileToStream(unzippedFile, bos);
					total = unzippedFile.length();
				}

				// Both temp files are deleted whether or not an error occurred.
				if (!tempFile.delete())
					LoggingFW.log (30000, this, "Unable to delete temporary file. " + tempFile.getName());
				if (!unzippedFile.delete())
					LoggingFW.log (30000, this, "Unable to delete temporary file. " + unzippedFile.getName());

			} else {
				// This is the raw data, it is not zipped. It goes through a temporary
				// file before being added to the chunk file.
				File nz = FileLocator.getInstance().createTempFile("syncr");
				try {
					FileOutputStream fos2 = new FileOutputStream(nz);
					BufferedOutputStream bos2 = new BufferedOutputStream(fos2);

					// total counts the bytes read from the client, before they are copied to the
					// chunk file.
					total += copyStream(is, bos2, chunkSize, requiredKBPS);
					bos2.close();
					fos2.close();

					GenericUtils.copyFileToStream(nz, bos);
				} catch (Exception e){
					LoggingFW.log(30000, this, "Unable to read entire data from client. " + e.getMessage()
							+ ", processing: " + ct.getTargetFile());
					hadError = true;
				} finally {
					nz.delete();
				}
			}

			// Clean-up
			bos.close();
			fos.close();

			// chunk files of protocol 4 get a zero modification time
			if (protocolNumber == 4)
				ct.getChunkFile(timestamp, protocolNumber).setLastModified(0l);
			// The error is thrown only after the chunk file is closed and, for protocol 4, its
			// time is set.
			if (hadError)
				throw new VelroniaException ("Unable to get entire client data, most likely due to a network problem.", 4);
			
			// A short chunk leaves both flags false, so handle neither forwards it nor treats it
			// as the last chunk.
			chunkProcessed = false;
			if (total != chunkSize)
				LoggingFW.log (30000, this, "Unable to fetch the entire chunk from the client.");
			else{
				if (chunkNumber == chunkCount)
					lastChunk = true;
				chunkProcessed = true;
			}
		} else {
			// With no active file, no chunk data is read from the stream and both flags stay
			// false.
			LoggingFW.log (30000, this, "Unable to find an activeFile for syncToken " + timestamp);
		}

		LoggingFW.log(
				10000,
				"PartialData",
				"Processed one chunk in " + GenericUtils.formatDuration(System.currentTimeMillis() - now) 
				+ " Actual protocol #: " + protocolNumber + ", chunk " + chunkNumber + " of " + chunkCount);
	}

	@Override
    protected final void setPayload(String s){
		// getPayload reports this value only below mode 2.
		description = s;
	}
	
	@Override
	protected final void writeBody(OutputStream arg0){
		writeInt(arg0, protocolNumber);
		writeInt(arg0, chunkCount);
		writeInt(arg0, chunkNumber);
		writeInt(arg0, chunkSize);
		writeInt(arg0, zippedSize);
	}
}
