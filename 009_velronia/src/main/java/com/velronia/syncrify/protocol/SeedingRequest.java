package com.velronia.syncrify.protocol;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.contract.SyncManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Used to seed the destination for backup. Files that already exist on the destination
 * with the same size get the timestamp that was sent by the client.
 */
public final class SeedingRequest extends ProtocolMessage {
	private String userId;
	private String clientId;
	private String profileName;
	private String path;
	private List 			excludedPaths;
	
	public SeedingRequest(int jobNumber) {
		super(jobNumber, 0L);
		excludedPaths = new ArrayList();
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}
	
	@Override
	public final int getOperationCode() {
		return 15;
	}

	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#writeStatus(java.io.OutputStream, int, java.lang.String)
	 */
	@Override
	public final void writeStatus(OutputStream outputStream, int statusType, String statusMessage) {
		//Not being used.
	}
	
	/**
	 * Handles a file seeding request and reports the number of updated files to the client.
	 */
	@Override
	public final void process(HttpServletRequest request, InputStream inputStream,
			OutputStream outputStream) throws IOException {
		// Without a registered job there is no target directory to seed, so the client gets error
		// code 3 and no file entries are read from the stream.
		JobDataHolder jdh = JobRegistry.getInstance().getJobDataHolder(jobNumber);
		if (jdh == null) {
			ErrorResponse response = new ErrorResponse(jobNumber, 0);
			response.setCodeAndMessage(3, "Invalid Job ID");
			response.send(outputStream);
			return;
		}
		
		StringResponse response = new StringResponse(jobNumber, 0);
				
		// The target directory decides whether incoming entry names are read as paths relative to
		// it.
		String tod   			= jdh.getClientFileSeparator(); 						// Top of directory on the target.
		jdh.incrementTopLevelFolders();
		// A target of exactly the file separator means entries are read without relative-path
		// adjustment.
		boolean	isRelativePath 	= !GenericUtils.FILE_SEPARATOR.equals(tod);	// If top of directory is just "/" then we don't want to make any adjustment to the target path.
		
		long fileCount	= 0;
		
		FileEntry fe = null;
		FileAction fa = null;
		while (true) {
			fe = new FileEntry();
			fe.read(inputStream, isRelativePath);
			
			// The writer marks the end of the list with size -1 and timestamp 0, so no real entry
			// may carry both values at once.
			if (fe.getFileSize() == -1 && fe.getLastModified() == 0) {
				//Supplied completion marker. Get out of the loop.
				break;
			} else {
				fa = new FileAction();
				fa.setFileName(fe.getFileName());
				
				SyncManager sm = RegexUtil.getSyncManager();
				StringBuffer errors = new StringBuffer();
				// Entries rejected by the sync manager are logged and skipped, but the loop keeps
				// reading so the stream stays aligned with the next entry.
				if (!sm.isAcceptable(userId, clientId, profileName, path, fe.getFileName(), errors)) {
					LoggingFW.log(30000, "SeedingRequest", "Skipping " + fe.getFileName() + ": " + errors.toString());
					continue;
				}
				File toBeUpdated = sm.getAbsoluteFile(userId, profileName, path, fe.getFileName());
				// Only files that already exist with exactly the client's size are touched; the
				// content itself is never compared.
				if (toBeUpdated != null && toBeUpdated.exists() && toBeUpdated.length() == fe.getFileSize()) {
					// The client's timestamp is passed through adjustByTimeZoneOffset before it is
					// stored.
					long adjustedLmd = adjustByTimeZoneOffset(fe.getLastModified(), 1);
					
					if (LoggingFW.isDebugEnabled("SeedingRequest")) {
						LoggingFW.log(10000, "SeedingRequest", 
								"Changing LMD for: " + toBeUpdated.getName() 
										+ " from " + GenericUtils.formatDateTime(toBeUpdated.lastModified()) 
										+ " to " + GenericUtils.formatDateTime(adjustedLmd));
					}
					
					// The count includes every file whose timestamp was set, whether or not the
					// new value differs from the old one.
					toBeUpdated.setLastModified(adjustedLmd);
					fileCount++;
				}
			}
		}
		
		// The reply is one text line, for example "12 file(s) were updated.", sent only after the
		// completion marker is reached.
		response.setMessage(fileCount + " file(s) were updated.");
		response.send(outputStream);
	}
	
	/**
	 * For Seeding Request, the format of the information sent by the Client is:
	 * 
	 * <ol>
	 * <li>User ID</li>
	 * <li>Client ID</li>
	 * <li>Profile Name</li>
	 * <li>path</li>
	 * </ol>
	 * 
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#readPayload(java.io.InputStream)
	 */
	@Override
	protected final void readPayload(InputStream inputStream) throws VelroniaException, IOException {
		// All four strings share a cap of 1048576 characters each and must be read in the same
		// order writePayload writes them.
		userId   = readString(inputStream, 1048576);
		clientId = readString(inputStream, 1048576);
		profileName     = readString(inputStream, 1048576);
		path     = readString(inputStream, 1048576);
	}
	
	/**
	 * @see com.velronia.syncrify.protocol.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(String payload) {
		//Does nothing at this point.
	}
	

	/**
	 * Writes the job details, followed by an entry for each file under the scan root 
	 * and a termination entry.
	 */
	@Override
	protected final void writePayload(OutputStream outputStream) throws IOException {
		writeString(outputStream, userId);
		writeString(outputStream, clientId);
		writeString(outputStream, profileName);
		writeString(outputStream, path);
		
		int prefixLength = -1;
		File baseTod = null;
		// For a root such as "/" the path already ends in a separator, so one character is dropped
		// to keep the later substring offset at prefixLength + 1.
		if (GenericUtils.isRootDirectory(baseTod)) {			//A root directory already ends with a separator.
			prefixLength = baseTod.getAbsolutePath().length() - 1;
		} else {
			prefixLength = baseTod.getAbsolutePath().length();
		}
		
		sendFiles(prefixLength, outputStream, baseTod);
		
		// The termination entry has size -1 and timestamp 0, matching the check in process() that
		// ends the read loop.
		FileEntry fe = new FileEntry();
		fe.setFileName("");
		fe.setFileSize(-1);
		fe.setLastModified(0);
		// The termination entry is written with -2 in place of the job number used for regular
		// entries.
		fe.write(outputStream, -2);		//Send the termination entry.
	}
	
	/**
	 * Recursively descends through the file and folder structure within the 
	 * supplied file.
	 */
	private void sendFiles(int prefixLength, OutputStream outputStream, File f) {
		LoggingFW.log(10000, "SeedingRequest", "Handing " + f.getAbsolutePath());
		// listFiles returns null for a non-directory or an unreadable folder, and that folder is
		// then skipped rather than failing the walk.
		File files[] = f.listFiles();
		if (files == null) {
			LoggingFW.log(20000, this, "Ignore files/folders in " + f.getAbsolutePath());
			return;
		}
		
		for (int c = 0; c < files.length; c++) {
			// Exclusions match whole absolute paths only, so an excluded folder is never descended
			// into.
			if (excludedPaths.contains(files[c].getAbsolutePath())) {
				LoggingFW.log(10000, "SeedingRequest", "Excluding " + files[c].getAbsolutePath());				
			} else if (files[c].isDirectory()) {
				sendFiles(prefixLength, outputStream, files[c]);
			} else {
				// Strip the scan root from the path so that the entry holds a relative path.
				String temp = files[c].getAbsolutePath();
				FileEntry fe = new FileEntry();
				// With a scan root of "/data" (prefixLength 5), "/data/a/b.txt" becomes "a/b.txt".
				fe.setFileName(temp.substring(prefixLength + 1));
				fe.setFileSize(files[c].length());
				fe.setLastModified(files[c].lastModified());
				fe.write(outputStream, jobNumber);
			}
		}		
	}	
}
