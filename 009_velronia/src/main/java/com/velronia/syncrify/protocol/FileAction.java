package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.ServerFileExceptions;
import com.velronia.syncrify.cache.VersionManager2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Holds information about the sync status of a file between client and server. 
 */
public final class FileAction implements Comparable {
	private String relPath;
	private int status;

	// If the LMD on server and client differs by less than this many milliseconds, they will still be considered as equal
    public static int fileDatePadding = Integer.parseInt(System.getProperty("syncrify.fileDateCompPadding", "4000"));		// 4 seconds
    
	/** 
	 * Looks at different factors to determine the one of the statuses to be saved in the field "status"
	 * @param fileOnServer The file as it exists on the server
	 * @param fileInfoOnClient File details as it is on the client
	 * @param timeDiffBetweenClientAndServer Time on client minus time on server
	 * @param runningInTwoWaySyncMode True if two way sync is in use
	 */
    public final void determineSyncAction (File fileOnServer, FileEntry fileInfoOnClient, long timeDiffBetweenClientAndServer, boolean runningInTwoWaySyncMode, int encrypted, boolean encryptedPwdChangePhaseTwo, int syncOption, boolean restoringToClientFromServer, boolean twoWaySyncDeleteMode){
    	
        // First, make sure the path is valid on this OS
    	if (com.velronia.ajaxfe.netutil.RegexUtil.isValidPath(fileOnServer.getAbsolutePath()) == false){
			// Status 0 makes isChanged false, so the file is left alone.
			LoggingFW.log(LoggingFW.ERROR, this, fileOnServer.getAbsolutePath() + " refers to an invalid path on this OS.");
			status = 0;
			return;
    	}

        // Convert the last modified date on client to server time
        long lmdOnClient = fileInfoOnClient.getLastModified() - timeDiffBetweenClientAndServer;
        
        // 1. Determine if the current file on server and client has to backed up per the exception rules
    	if (ServerFileExceptions.getInstance().isAllowed(fileOnServer, fileInfoOnClient.getSize()) == false) {
			// An excluded file is reported with the same status as an unchanged one.
			LoggingFW.log(LoggingFW.INFO, this, "Skipping " + fileInfoOnClient.getPath()  + " due to exception rule. File size: " + fileInfoOnClient.getSize() + " bytes.");
			status = 1;
			return;
		}

    	// 2. Determine the current/active file size on server
    	long encryptedSizeOnServer = 0; 
        // Runs when either encryption flag is set. The stored size is still compared below only
        // when encrypted != 0.
        if ((encrypted != 0 || encryptedPwdChangePhaseTwo) && fileOnServer.exists()) {
        	FileEncryptor cipher = new FileEncryptor();
        	encryptedSizeOnServer = cipher.checkFile(fileOnServer, encrypted);
        	
        	// A negative size: remove the file along with its versions
    		if ( encryptedSizeOnServer < 0 ){
    			VersionManager2.deleteVersions(fileOnServer);
    			fileOnServer.delete();
        		// Setting this to null routes into the missing-file branch. The delete-marker
        		// check is skipped there, so the result is status 3.
        		fileOnServer = null;
        	}
    	}
        
		if ( fileOnServer != null && fileOnServer.exists()) { 

			// 3. Is it the same date
    		boolean sameLastModifiedDate = Math.abs(fileOnServer.lastModified() - lmdOnClient) < fileDatePadding;
    		
    		// 4. Is it the same size
    		boolean sameSize = fileOnServer.length() == fileInfoOnClient.getSize();
    		
    		if ( encrypted != 0 ) {
        		sameSize = fileInfoOnClient.getSize() == encryptedSizeOnServer;
    		}
    		
        	// lmdOnClient is the client time minus timeDiffBetweenClientAndServer. With the
        	// default 4000 ms padding, a server LMD of 10,000 and a client LMD of 15,500 with a
        	// diff of 2,000 gives 13,500. That is 3,500 apart, so the dates count as equal.
        	if ( sameSize && sameLastModifiedDate){
        		status = 1;
        		
       		} else {
       			// Zeroing this makes any server LMD above 0 look newer in the two-way check below.
       			// It also makes the debug log show 0.
       			if (restoringToClientFromServer) lmdOnClient = 0;

				// Size or date does not match. It has been modified on the client
        		if ( LoggingFW.isDebugEnabled("FileInfoHolderServerToClient") ) {
	           		LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", relPath + ": Size: " + fileOnServer.length() + "/"+fileInfoOnClient.getSize()+ ", date: " + fileOnServer.lastModified() + "/"+lmdOnClient + (sameLastModifiedDate?" matched ":" no match"));
        		}
	        	// A newer server copy in two-way mode is sent back to the client. Returning here
	        	// skips the smart rsync check.
	        	if ( runningInTwoWaySyncMode == true && fileOnServer.lastModified() > lmdOnClient){
	        		status = 5;
	        		return;
	        	}
        		
	        	// 5. Mark the file for transfer
				if (syncOption == 2) {
					// Option 2 marks a changed file with status 3, the same as a file missing from
					// the server.
					status = 3;
				} else {
					status = 2;					
				}

				// Smart rsync is used only if the option is on, not restoring, not in two-way sync, and the file on the
				// server is large enough and the client's size is a small enough percentage of it
				try{
					// Any exception in this block leaves the status set just above.
					if (syncOption != 3) {
						LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - Option is NOT on");
						
					} else if (restoringToClientFromServer) {
						LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - Restoring");
										
					} else if (runningInTwoWaySyncMode) {
						LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - Two-way sync is in use");
						
					} else if (fileOnServer.length() <= fileInfoOnClient.getSize()) {
						LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - File size on server is less then client");
						
					} else {
						// The server length is greater than the client size here. For example, 100
						// MB on the client and 1000 MB on the server gives 10%, which is under the
						// default 40% threshold.
						double percentDiff = fileInfoOnClient.getSize() * 100.0 / fileOnServer.length();

						// A non-numeric config value throws here and is caught below.
						long minFileSizeForRsync = Long.parseLong(AppConfig.getInstance().getStringValue("smartRsyncFileSizeThreshold", "536870912")); // 512MB
						int mbtValue = AppConfig.getInstance().getIntValue("smartRsyncPercentThreshold", 40); // 40% difference
						if (fileOnServer.length() < minFileSizeForRsync) {
							LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - File size on server is less then " + minFileSizeForRsync);
							
						} else if (percentDiff > mbtValue) {
							LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", "Won't use smart rsync - percent diff is greater than threshold. PD = " + percentDiff + ", threshold = " + mbtValue);
							
						} else {
							LoggingFW.log(LoggingFW.INFO, this, "Using smart backup for " + fileOnServer.getAbsolutePath());
							// The server copy is removed before status 3 is set. The delete result
							// is not checked, so status 3 is set even if removal fails.
							fileOnServer.delete();
							status = 3;
						}
					}
					
				// Log and continue if the check fails
				} catch (Exception ex) {
					LoggingFW.log(LoggingFW.ERROR, this, "Unable to check for smart rsync. " + ex.getMessage());
				}			
        	}	
			
		// File does not exist. Server mode could be delete or backup
		} else { 
			if (LoggingFW.isDebugEnabled("FileInfoHolderServerToClient") ){
	           	LoggingFW.log(LoggingFW.DEBUG, "FileInfoHolderServerToClient", relPath + " does not exist. " + (fileOnServer==null?" it is null. ":""));
			}
			
			// Delete markers are consulted only in this mode and only when fileOnServer is not
			// null.
			boolean deleteFromServerOnTwoWaySync = twoWaySyncDeleteMode;
			
			// A delete marker next to the missing file decides between backing it up and deleting it
	        if ( deleteFromServerOnTwoWaySync == true && fileOnServer != null){
	        	// Markers are sibling files named after the missing path with these suffixes.
	        	File delHolder = new File (fileOnServer.getAbsolutePath() + "._synDeletedFile");
	        	File delDirHolder = new File (fileOnServer.getAbsolutePath() + "._synDeletedDir");
	        	if ( delHolder.exists() || delDirHolder.exists() ){
	        		boolean shouldDelete = false;

	        		// When both markers exist, the file marker wins and the directory marker is
	        		// ignored.
	        		if ( delHolder.exists() ){
		        		
	        			// LMD on the client is newer than LMD on the delete holder
		        		shouldDelete = delHolder.lastModified() + fileDatePadding < lmdOnClient; 
		        		if (shouldDelete) {
		        			LoggingFW.log(LoggingFW.DEBUG, "TwoWaySyncDelete", "Client is newer for [" + delHolder.getAbsolutePath() + "] - deletedHolderFile.LMD = " + delHolder.lastModified() + ", padding: " + fileDatePadding + ", lmdOnClient: " + lmdOnClient);
		        		}
		        		
		        		
		        	// If the deleted marker is a delete directory marker
	        		} else {
	        			// Use the latest modification date found in the deleted directory marker
	        			long delDirHolderLMD = com.velronia.commons.util.GenericUtils.getLatestModified(delDirHolder, VersionManager2.versionFilter());
		        		// Directory markers use the newest modification time found under the
		        		// marker, filtered by VersionManager2.versionFilter().
		        		shouldDelete = delDirHolderLMD + fileDatePadding < lmdOnClient; 
	        		}
	        		
	        		// A client LMD later than marker LMD plus padding means the file was changed
	        		// after the delete. For example, 1,000,000 + 4,000 < 1,005,000, so the file is
	        		// sent again and the marker is dropped. Otherwise the result is status 6.
	        		if (shouldDelete){
	        			status = 3;	
	        			LoggingFW.log(LoggingFW.DEBUG, "TwoWaySyncDelete", "Deleting " + delHolder.getAbsolutePath());
	        			// Only the file marker is removed here, even when the decision came from
	        			// the directory marker.
	        			delHolder.delete();
	        			
	        		} else {
	        			status = 6;
	        		}
	        		return;
	        	}
	        }
			// this is a new file on server or the server DB is lost
			status = 3;	
		}
	}
	@Override
	public final boolean equals(Object obj) {
        if (obj instanceof FileAction){
            // Equality and compareTo both use relPath only, so two entries with different statuses
            // but the same path are equal. A null relPath throws.
            return this.relPath.equals( ((FileAction)obj).relPath);
        }
        return false;
    }
	public final int getStatus() {
		return status;
	}
	public final String describeStatus(){
		String stringStatus = "Invalid";
		if (status == 1){
			stringStatus = "No change";
		} else if (status == 2){
			stringStatus = "Modified on client";
		} else if (status == 3){
			stringStatus = "Not on server";
		} else if (status == 4){
			stringStatus = "Delete from server";
		} else if (status == 5){
			stringStatus = "Restore to client";
		}
		return stringStatus;
	}
	public final String getRelPath() {
		return relPath;
	}
	public final boolean isChanged(){
		// Statuses 2 through 6 all count as changed.
		return !(status == 0 || status == 1);
	}
	
	/**
	 * Read the file entry from the InputStream. It is expected that the file entry is a binary data, not a string
	 * @param inStream InputStream containing the file entry info 
	 */
	public final void readFrom(InputStream inStream) {

		//  1.  Read fields from stream
		try {
			// The wire order is the status int, then the path. writeWithEncoding writes the same
			// order.
			status = ProtocolMessage.readInt(inStream);
			relPath = ProtocolMessage.readString(inStream, 1048576);
			
		} catch (VelroniaException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex);
			status = 0;
			
		} catch (IOException ex) {
			// Status 0 on failure makes this entry count as unchanged.
			status = 0;
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex);
		} 
	}
	public final void setStatus(int status1) {
		status = status1;
	}
	public final void setRelPath(String relPath1) {
		relPath = relPath1;
	}
	@Override
	public final String toString() {
		return relPath + " - " + describeStatus();
	}
	
	public final void writeStatusUtf(DataOutputStream dos) {
		try {
			// writeUTF throws when the encoded text exceeds 65535 bytes. That failure is only
			// logged.
			dos.writeUTF(status + "|" + relPath);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage());
		}
	}
	
	/**
	 * @param os Underlying OutputStream
	 * @param sendPathAsString true if the path separators are to be converted for the client
	 * @return true if written successfully
	 */
	public final boolean writeWithEncoding(OutputStream os, boolean sendPathAsString) {
		try {
			ProtocolMessage.writeInt(os, status);
			
			// Convert the "slash" character for the receiver
			if ( sendPathAsString == true){
				// Separator conversion uses mode 2 when sending. FileEntry.readFrom uses mode 1
				// when receiving.
				ProtocolMessage.writeString(os, ProtocolMessage.convertPathSeparators(relPath, 2));
				
			} else {
				ProtocolMessage.writeString(os, relPath);
			}
			return true;

		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}
		return false;
	}
	
	@Override
	public final int compareTo(Object other) {
		FileAction otherFileAction = (FileAction)other;
		return relPath.compareTo(otherFileAction.relPath);
	}
	
}
