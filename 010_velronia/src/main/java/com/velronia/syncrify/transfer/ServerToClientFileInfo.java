package com.velronia.syncrify.transfer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileChecksum;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.syncrify.core.FileFilterRules;
import com.velronia.syncrify.core.VersionFiles;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Compares files on client side with files on server. **/
public final class ServerToClientFileInfo implements Comparable {

	private String relativePath;
	private int status;

	/** Default constructor **/
	public ServerToClientFileInfo() {
	}
	/** compares relativePath attribute **/
	public final boolean equals(Object obj) {
		if (obj instanceof ServerToClientFileInfo) {
			ServerToClientFileInfo localFileInfo = (ServerToClientFileInfo) obj;
			// Throws NullPointerException if relativePath is null; equality ignores status.
			return relativePath.equals(localFileInfo.relativePath);
		}
		return false;
	}
	public final int getStatus() {
		return status;
	}
	public final String describeStatus() {
		if (status == 1)
			return "No change";
		if (status == 2)
			return "Modified on client";
		if (status == 3)
			return "Not on server";
		if (status == 4)
			return "Delete from server";
		if ( status == 5) 
			return "Restore to client";
		
		return "Invalid";
	}
	public final String getRelativePath() {
		return relativePath;
	}

	/** True unless the status is invalid (0) or unchanged (1). **/
	public final boolean needsUpdate() {
		// Statuses 2 to 6 all count as needing an update, including 6 which describeStatus reports
		// as Invalid.
		return (status != 0 && status != 1);
	}

	/** Works out the status of a file sent by the client by comparing it with the copy on the server. */
	public final void checkAgainstServer(File fileOnServer, FileStat fsFromClient, long timeDifferenceFromServer, boolean twoWaySync, int calcMD5, boolean checkForDeletedFile, int rsyncMode, boolean updateLMDtoThis, boolean checkForDeletedMarker) {

		/*------------------ ERROR HANDLING (INCOMPATIBLE OS) ---------------*/
		if (!RegexUtil.isValidPath(fileOnServer.getAbsolutePath())) {
			// Status 0 marks the path as unusable on this OS; needsUpdate treats it as no update.
			LoggingFW.log( 40000, this, fileOnServer.getAbsolutePath() + " refers to an invalid path on this OS.");
			status = 0;
			return;
		}

		long clientLMD = fsFromClient.getLastModified();
		// Shifts the client's date onto the server clock, e.g. client 10000 with a difference of
		// 3000 gives 7000.
		long timeCorrectedLMD = clientLMD - timeDifferenceFromServer;
		long serverCheckSum = 0;
		
		// Check whether we want to backup this file or not.
		if ( FileFilterRules.getInstance().isIncluded( fileOnServer, fsFromClient.getSize() ) == false) {
			LoggingFW.log( 20000, this, "Skipping " + fsFromClient.getName() + " due to exception rule. File size: " + fsFromClient.getSize() + " bytes.");
			// Excluded files are reported as unchanged so the client does not send them.
			status = 1;
			return;
		}

		// Calculate checksum of the server file if requested
		if ( (calcMD5 != 0 || checkForDeletedFile) && fileOnServer.exists() ) {
			FileChecksum md5 = new FileChecksum();
			serverCheckSum = md5.calculate(fileOnServer, calcMD5);

			// A negative checksum removes the server copy and its versions; the null file then
			// takes the not-on-server branch.
			if (serverCheckSum < 0) {
				VersionFiles.deleteVersionFiles( fileOnServer );
				fileOnServer.delete();
				fileOnServer = null;
			}
		}

		// If we get here, then fileOnServer could be null
		if (fileOnServer != null && fileOnServer.exists()) {
			// Dates within fileDateCompPadding milliseconds count as equal; with the default 4000,
			// 7000 and 10500 match.
			boolean sameDate = (Math.abs(fileOnServer.lastModified() - timeCorrectedLMD) < fileDateCompPadding);
			boolean sameSize = (fileOnServer.length() == fsFromClient.getSize());

			// When a checksum was calculated, compare it instead of the file length.
			if (calcMD5 != 0)
				sameSize = (fsFromClient.getSize() == serverCheckSum);

			if (sameSize && sameDate) {
				status = 1;
				return;
			}

			// If we are restoring this file, then the client's date is not compared
			if (updateLMDtoThis)
				timeCorrectedLMD = 0;
			
			if (LoggingFW.isDebugEnabled("FileInfoHolderServerToClient"))
				LoggingFW.log( 10000, "FileInfoHolderServerToClient", relativePath + ": Size: " + fileOnServer.length() + "/" + fsFromClient.getSize() + ", date: " + fileOnServer.lastModified() + "/" + timeCorrectedLMD
						+ (sameDate ? " matched " : " no match"));

			// In two-way sync a newer server copy is sent back to the client instead of being
			// overwritten.
			if (twoWaySync && fileOnServer.lastModified() > timeCorrectedLMD) {
				status = 5;
				return;
			}
			
			if (rsyncMode == 2)
				status = 3;
			else
				status = 2;

			// See if we can let client use rsync for copying files.
			if ( rsyncMode == 3) {
				try {
					if ( updateLMDtoThis) {
						LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - Restoring");
					} else if ( twoWaySync == true) { // We cannot use rsync for two way sync
						LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - Two-way sync is in use");
					} else {
						// Smart rsync is considered only when the server copy is larger than the
						// client's file.
						if ( fileOnServer.length() > fsFromClient.getSize() ) {
							
							// Client size as a percentage of the server size, e.g. 200 MB against
							// 1000 MB gives 20.0.
							double percentDiff = fsFromClient.getSize() * 100.0 / fileOnServer.length() ;
							long fsThreshold = Long.parseLong( AppConfig.getInstance().getStringValue( "smartRsyncFileSizeThreshold", "536870912") );
							// What percentage of a file the client would have to send before we will not use using smart rsync.
							long percentThreshold = AppConfig.getInstance().getLongValue( "smartRsyncPercentThreshold", 40) ;
							// Default to 512MB (byte to mega = 1024 * 1024 = 1048576; 1048576 * 512 = 536870912)
							if ( fileOnServer.length() >= fsThreshold) {
								// Both must hold: server file at least fsThreshold bytes and
								// percentDiff at or below the percent threshold.
								if ( percentDiff <= percentThreshold) {
									LoggingFW.log( 20000, this, "Using smart backup for " + fileOnServer.getAbsolutePath());
									/* Delete the file on the server and report to the client that it
									 * doesn't exist. */
									fileOnServer.delete();
									// Deleting the server copy and returning status 3 makes the
									// client upload the whole file.
									status = 3;
									
								} else {
									LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - percent diff is greater than threshold. PD = " + percentDiff + ", threshold = " + percentThreshold);
								}
							} else {
								LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - File size on server is less then " + fsThreshold );
							}
						} else
							LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - File size on server is less then client");
					}
				} catch ( Exception e) {
					// Any failure here leaves the status set above unchanged.
					LoggingFW.log( 40000, this, "Unable to check for smart rsync. " + e.getMessage());
				}
			} else {
				LoggingFW.log( 10000, "FileInfoHolderServerToClient", "Won't use smart rsync - Option is NOT on");
			}
		} else {
			// Checks deleted file only if relevant option is set and there is no file on server side
			if ( LoggingFW.isDebugEnabled("FileInfoHolderServerToClient") ) {
				LoggingFW.log( 10000, "FileInfoHolderServerToClient", relativePath + " does not exist. " + (fileOnServer == null ? " it is null. " : "") );
			}
			// Marker checks need a file object; a null file skips straight to status 3.
			if ( checkForDeletedMarker && fileOnServer != null ) {
				boolean proceed = true;

				File deletedHolderFile = new File( fileOnServer.getAbsolutePath() + "._synDeletedFile" );
				File deletedDirFile = new File( fileOnServer.getAbsolutePath() + "._synDeletedDir" );
				if ( deletedHolderFile.exists() || deletedDirFile.exists() ) {
					if ( deletedHolderFile.exists() ) {
						// The client's file wins only if it is newer than the marker by more than
						// the padding.
						proceed = deletedHolderFile.lastModified()  + fileDateCompPadding < timeCorrectedLMD ? true : false;
						if ( proceed) {
							LoggingFW.log( 10000, "TwoWaySyncDelete", "Client is newer for [" + deletedHolderFile.getAbsolutePath() + "] - deletedHolderFile.LMD = " + deletedHolderFile.lastModified() + ", padding: " + fileDateCompPadding + ", lmdOnClient: " + timeCorrectedLMD );
						}
					} else {
						// Deleted folder marker. Get LMD from version folder
						long vfTime = GenericUtils.getLatestModified( deletedDirFile, VersionFiles.createVersionFilter() );
						proceed = vfTime + fileDateCompPadding < timeCorrectedLMD ? true : false;
					}
					
					if ( proceed == true) {
						// The server has marked it for deletion. The client has a newer version. Ask client to upload the file.
						status = 3;
						LoggingFW.log( 10000, "TwoWaySyncDelete", "Deleting " + deletedHolderFile.getAbsolutePath() );
						deletedHolderFile.delete();
					} else {
						// Status 6 means the server deletion is newer; describeStatus reports it
						// as Invalid.
						status = 6;
					}
					return;
				}
			}
			// No server file and no applicable marker: the client must upload it.
			status = 3;
		}
	}

	/** Reads status and relativePath attributes from given input stream. **/
	public final void readFrom(InputStream is) {
		try {
			status = ProtocolMessage.readInt(is);
			relativePath = ProtocolMessage.readString(is);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			status = 0;
		} catch (IOException e) {
			// Status 0 makes needsUpdate false, so a failed read never triggers a transfer.
			status = 0;
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}
	/** 
	 * Sets status of the file, for internal use. 
	 **/
	public final void setStatus(int i) {
		status = i;
	}
	/** valid values are relative paths **/
	public final void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	public final String toString() {
		return relativePath + " - " + describeStatus();
	}

	/** writes status and relativePath **/
	public final void writeTo(DataOutputStream dos) {
		try {
			// Text form status|relativePath, e.g. 2|docs/a.txt; writeEncoded uses binary fields
			// instead.
			String str = status + "|" + relativePath;
			dos.writeUTF(str);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	/** 
	 * Encodes itself in the following manner
	 * |status|relativePath
	 **/
	public final boolean writeEncoded( OutputStream os, boolean changeSeparatorFromClient) {
		try {
			ProtocolMessage.writeInt( os, status);
			if ( changeSeparatorFromClient) { 
				// Separator conversion uses mode 2 here, the opposite of mode 1 used when reading
				// from the client.
				ProtocolMessage.writeString( os, ProtocolMessage.convertSeparators( relativePath, 2) );
			} else {
				ProtocolMessage.writeString( os, relativePath );
			}
			return true;
		} catch ( IOException ee) {
			LoggingFW.log( 40000, this, ee.getMessage(), ee);
		}

		return false;
	}
	public final int compareTo(Object o) {
		ServerToClientFileInfo lhi = (ServerToClientFileInfo) o;
		return relativePath.compareTo(lhi.relativePath);
	}
	
	/**
	 * Read once at class load from a system property in milliseconds; a non-numeric value fails
	 * class initialization.
	 */
	public static int fileDateCompPadding	= Integer.parseInt( System.getProperty( "syncrify.fileDateCompPadding", "4000"));
}
