package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.dr.DrPathResolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used by DR services to asks for a list of children on the server that are different than the entries submitted by the caller.
 *
 */
public final class DRDirSyncRequest extends ProtocolMessage {

	/** Bit field: bit 1 deletes extra files on the slave, bit 2 creates the slave folder when it is missing */
	private int mode = 0;
	/**
	 * The path is resolved on the slave together with the mode bits before it is compared.
	 */
	private String path;
	private List entries = new ArrayList();
	private boolean complete;
	private String errorMessage;

	/**
	 * CONSTRUCTOR 
	 * @param clientVersion
	 * @param syncToken
	 */
	public DRDirSyncRequest(int clientVersion, long syncToken){
		super(clientVersion, syncToken);
	}
	
	@Override
	protected final //NOPMD
	String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 30;
	}

	/**
	 * This method compares the list of files sent in by the caller with the ones at the server, then returns a list of files
	 * that are missing on the server or files that are different.
	 * @param out
	 * @throws IOException
	 */
	private void compareDirectory(OutputStream out) throws IOException{

		String actualPath = DrPathResolver.getInstance().resolvePath(path, mode);
		File actualDir = new File(actualPath);
		LoggingFW.log(LoggingFW.DEBUG, this, "Comparing " + actualPath + " during DR operation");
		// Even when bit 2 creates the missing folder, the reply is still a count of -1, which
		// DRDirSyncResponse.isValid reports as false.
		if (!actualDir.exists()){
			if ((mode & 2) == 2){
				if(!actualDir.mkdirs()){
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to create folder: " + actualDir);
					ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
					err.setCodeAndMessage(2, "Unable to create folder: " + actualDir);
					err.send(out);
					return;
				}
			}
			LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", actualPath + " does not exist on the server. Will return a -1 for total entries");
			DRDirSyncResponse resp = new DRDirSyncResponse(jobNumber, syncToken);
			resp.setCount(-1);
			resp.send(out);
			return;
		}
		
		// listFiles returns null when the folder cannot be read, so that case is treated as an
		// error rather than an empty folder.
		File actualChildren[] = actualDir.listFiles();
		
		if (actualChildren == null){
			String msg = "Could not access " + actualPath + ". Cannot compare data from primary.";
			LoggingFW.log(LoggingFW.ERROR, this, msg);
			ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
			err.setCodeAndMessage(2, msg);
			err.send(out);
			return;
		}
		
		// Create a list of files that are in the destination path
		Set actualNames = new HashSet();
		for (int j = 0; j < actualChildren.length; j++){
			actualNames.add(actualChildren[j].getName());
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Total files on primary for " + actualPath + " is " + entries.size());
		
		List responseList = new ArrayList();
		
		// For every source entry, check if it is on the destination...
		for (int i = 0; i < entries.size(); i++){
			
			String nestedPath = ((FileEntry)entries.get(i)).getPath();
			// Entry paths are child names relative to the compared folder.
			File trialEntry = new File(actualPath, nestedPath);
			
			if (trialEntry.exists()){
				if (LoggingFW.isDebugEnabled("DRDirSyncRequest")){
					LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Slave file " + trialEntry.getPath() + " - size: " + trialEntry.length() + ", master file size: " + ((FileEntry)entries.get(i)).getSize() + ", LMD slave: " + trialEntry.lastModified() + ", LMD master: " + ((FileEntry)entries.get(i)).getLastModified());
				}
				// A folder (size -2) matches simply by existing. A file matches when its length is
				// equal and the timestamps differ by less than 4000 ms. For example, 10,000
				// against 13,999 matches, but 10,000 against 14,000 does not.
				if (
						(trialEntry.isDirectory() && ((FileEntry)entries.get(i)).getSize() == -2) // folders only need to exist
						||
						(
							trialEntry.length() == ((FileEntry)entries.get(i)).getSize()
								&&
							(Math.abs(trialEntry.lastModified() - ((FileEntry)entries.get(i)).getLastModified()) < 4000)
						)
				){
					// Only matching entries leave the set. An entry that exists but differs stays
					// in it, so with bit 1 it is deleted here and also listed in the response.
					actualNames.remove(trialEntry.getName());	// no need to delete this file...
					
				}else{
					// Entry differs on the server
					responseList.add((FileEntry)entries.get(i));
				}
			}else{
				LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Local file " + trialEntry + " is missing on slave. Adding to the response list.");
				// Entry not found on the destination, add it to the response list
				responseList.add((FileEntry)entries.get(i));
			}
		}

		/*
		_______________ Important Note _______________
			The following part of the code DELETES DATA and SHOULD BE MODIFIED WITH CAUTION.  The deletion preference on
			the slave is passed on as part of mode.
		*/
		if ((mode & 1) == 1){
			deleteExtraFiles(actualPath, actualNames);	// this line will delete all remaining files that were not in the list.
		}
		
		LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Total responseList count: " + responseList.size());
		
		DRDirSyncResponse resp = new DRDirSyncResponse(jobNumber, syncToken);
		resp.setCount(responseList.size());
		resp.setEntries(responseList);
		resp.send(out);
	}

	/**
	 * Deletes the files and folders that remained in actualNames, i.e. the ones that the primary does not have.
	 * @param parent
	 * @param actualNames
	 */
	private static void deleteExtraFiles(String parent, Set actualNames) {
		// Items that are neither a file nor a folder are left alone. A failed deletion is logged,
		// and the loop moves on to the next name.
		for (Iterator it = actualNames.iterator(); it.hasNext();){
			
			String name = (String)it.next();
			  
			File trialEntry = new File(parent, name);
			LoggingFW.log(LoggingFW.INFO, "DRDirSyncRequest", "Deleting " + trialEntry.getAbsolutePath());
			
			if (trialEntry.isDirectory()){
				// Delete every file & folder down
				if (!FileCipher.deleteRecursively(trialEntry)){
					LoggingFW.log(LoggingFW.ERROR, "DRDirSyncRequest", "Unable to delete folder: " + trialEntry);
				}
				
			}else if (trialEntry.isFile()){
				if(!trialEntry.delete()){
					LoggingFW.log(LoggingFW.ERROR, "DRDirSyncRequest", "Unable to delete file: " + trialEntry);
				}
			}
		}
	}
	
	public final List getEntries() {
		return entries;
	}
	
	@Override
	public final void writeStatus(OutputStream out, int statusCode, String statusMessage){}

	@Override
	public final void process(HttpServletRequest req, InputStream in, OutputStream out) throws IOException {

		DrBackupManager.getInstance();
		if (DrBackupManager.getDrType() == 1){
			// complete is false when readPayload counted a different number of entries than
			// announced.
			if (complete){
				compareDirectory(out);		// honour this request
			}else{
				ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
				err.setCodeAndMessage(2, errorMessage);
				err.send(out);
			}
		}else{
			ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
			String msg = "This server is not designated as DR slave. An attempt was made from " + req.getRemoteAddr() + " to backup data.";
			LoggingFW.log(LoggingFW.ERROR, this, msg);
			err.setCodeAndMessage(3, msg);
			err.send(out);
		}
	}

	/**
	 * Reads remaining information from the incoming stream
	 */
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException{
		path = readString(in, 1048576);
		mode = readInt(in);
		int entriesExpected  = readInt(in);
		
		DrBackupManager.getInstance();
		
		// Only a DR slave reads the entries
		if (DrBackupManager.getDrType()== 1){

			int count = 0;
			
			// Reading continues until the end marker (size -1, lastModified 0) that writePayload
			// always sends last.
			for (;;){
				FileEntry fe = new FileEntry();
				fe.readFrom(in, false);
				if (fe.getSize() == -1 && fe.getLastModified() == 0){
					break;	// end of entries list
				}else{
					if (count > entriesExpected){
						LoggingFW.log(LoggingFW.WARN,  this, "Read more than expected. Possible BUG.");
						break;
					}else{
						entries.add(fe);
						count ++;
					}
				}
			}
			// The request is honoured only when exactly the announced number of entries was read.
			complete = (entriesExpected == count);
			if (!complete){
				errorMessage = "Unable to read entire data from primary to slave. Expected: " + entriesExpected + ", actual: " + count;
			}
		}
	}

	@Override
	protected final //NOPMD
	void setPayload(String payload) {		
	}

	/** Sets the mode so that the slave deletes extra files and creates missing folders */
	public final void markDeleteMode(int mode){
		this.mode = 3;
	}

	/**
	 * Sets the path of the folder whose children are sent for comparison.
	 * @param path
	 */
	public final void setPath(String path) {
		this.path = path;
	}
	
	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		writeString(out, path);
		writeInt(out, mode);

		File folder = new File(path);
		
		LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Handling " + folder.getAbsolutePath());
		
		File children[] = folder.listFiles();
		if (children != null){
			writeInt(out, children.length);
			LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Total children: " + children.length);
			for (int i = 0; i < children.length; i++){
				File nestedChild = children[i];
				FileEntry fe = new FileEntry();
				fe.setPath(nestedChild.getName());
				if (nestedChild.isDirectory()){
					// Folders are marked with a size of -2
					fe.setSize(-2);
					LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", nestedChild.getAbsolutePath() + " is a folder");
				
				}else if (nestedChild.isFile()){
					fe.setSize(nestedChild.length());
					LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", nestedChild.getAbsolutePath() + " is a file");
				
				}else{
					// if it's not a file or a folder...?
					LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", nestedChild.getAbsolutePath() + " is something weird");
					continue;
				}

				long lastModTime = nestedChild.lastModified();
				// A negative timestamp is replaced with the current time and written back to the
				// file, so the slave compares against a usable value.
				if (lastModTime < 0){
					lastModTime = System.currentTimeMillis();
					nestedChild.setLastModified(lastModTime);
					LoggingFW.log(LoggingFW.WARN, this, "File: " + nestedChild.getAbsolutePath() + " had an invalid last modified date.");
				}
				fe.setLastModified(lastModTime);
				LoggingFW.log(LoggingFW.DEBUG, "DRDirSyncRequest", "Writing " + nestedChild.getAbsolutePath() + " to the server.");
				fe.sendTo(out, -1);
				// Sent entries are also kept locally in entries.
				entries.add(fe);
			}
		}else{
			LoggingFW.log(LoggingFW.ERROR, "DRDirSyncRequest", "Unable to get sub folders for " + path + ". This path will be ignored.");
			// A zero count followed by the end marker lets the slave read an empty list and still
			// treat it as complete.
			writeInt(out, 0);
		}
		
		// This is how we signal the end of file listing
		FileEntry lastone = new FileEntry();
		lastone.setPath("");  // empty string
		lastone.setSize(-1);
		lastone.setLastModified(0);
		lastone.sendTo(out, -1);
	}
}
