package app.dr;

import protocol.DrAckResponse;
import protocol.ChunkPlanner;
import protocol.DrRequest;
import com.velronia.syncrify.protocol.ProtocolMessage;

import events.DataHandler2;

import com.velronia.syncrify.client.HttpPoster;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;

import app.lifecycle.VersionInfo;

import com.velronia.a.error.ConfigException;
import errors.SyncException;

import com.velronia.logging.Logger2;

import app.util.DataHolder;
import app.util.ThreadPool;

/**
 * Sends files to a DR backup server in chunks over HTTP. 
 *
 */
public final class DrRunner implements DataHandler2 {
		
	public DrRunner(int maxDRThreads) {
		try {
			new ThreadPool(this, maxDRThreads);		

		} catch (ConfigException e) {
			Logger2.log(40000, this, "Unable to use threads in DRRunner");
		}	
		
	}

	
	/**
	 * Sends one chunk of the file to the backup server.
	 * @return the number of bytes sent, -2 on an acknowledgment, -1 on an I/O error, 0 otherwise
	 */
	private long sendChunk(File from, String toPath, RandomAccessFile raf, int thisTime, int chunkCount, int chunkCountTotal, int options) {
		DrRequest p;
		long amountSent=0;
		URLConnection conn;
		
		p = new DrRequest(0);
		try {
			InputStream is;
			String myUrl;
			long l;
			OutputStream os;
			ProtocolMessage resp;

			myUrl = toPath;
			// Appends the endpoint, adding a slash only when toPath has no trailing one.
			if ( myUrl.endsWith("/") == true) {
				myUrl += "app?operation=br";
			} else {
				myUrl += "/" + "app?operation=br";
			}
			
			conn = new HttpPoster().openConnection(myUrl, 1, 60000);

			p.setChunkNumber(chunkCount+1);
			p.setChunkSize(thisTime);
			p.setTotalChunks(chunkCountTotal);
			p.setBuildNumber(VersionInfo.getInstance().getBuildNumber());
				
			p.setFilePath(from.getPath());
			p.setFileSize(from.length());
			p.setLastModified(from.lastModified());
			p.setOptions(options);
			os = conn.getOutputStream();
			p.writeTo(os);
	
				// Send the chunk's bytes after the request header
				l = 0;
				// Reads thisTime bytes from raf's current position, so the caller must have
				// positioned it at the chunk start.
				l += ProtocolMessage.transfer(raf, os, thisTime);
	
				is = conn.getInputStream();
				try {
					resp = ProtocolMessage.read(is);
					
					// Type 1 acknowledgment returns -2 so copyFile seeks back and resends; type 5
					// reports the bytes sent; any other type returns 0.
					if ( resp.getType() == 1) {
						// For an Acknowledgment, handle it here
						((DrAckResponse)resp).handle();
						
						// Makes the caller retry this chunk
						amountSent = -2;					
					} else if ( resp.getType() == 5) {
						// For a result, save the amount sent and handle it outside this method
						amountSent = l;
					} else {		
						Logger2.log(40000, "DRRunner", "Invalid response received from backup server");
					}
					
				} catch (SyncException e) {
					Logger2.log(40000, "DRRunner", e.getMessage(), e);
				}
				is.close();
				os.close();
			
		} catch (IOException e) {
			Logger2.log(40000, "DRRunner", e.getMessage());
			return -1;
		}
		
		return amountSent;		
	}

	
	/**
	 * Copies the file to the path provided
	 * @param from File to copy from
	 * @param toPath toPath to which file will be sent
	 * @param options transfer options sent with each chunk 
	 * @return True if the file was copied successfully and False otherwise
	 */
	public final boolean copyFile(File from, String toPath, int options) {		
		long	amountSent=0;
		long	bytesSentSoFar=0;
		int		chunkCount=0;
		RandomAccessFile raf=null;
		int		actualChunkSize;
		int		tryCount=0;
		long 	tmpnum;
		boolean answer=true;
		TransferMonitor transferMonitor;

		if ( from.exists() == false) {
			return false;
		}

		transferMonitor = ConnectionParams.getInstance().register(from);	

		try {
			//Only open the file once
			tryCount = 0;
			raf = new RandomAccessFile ( from, "r");					
			
			// An empty file is sent as one zero-size request and its result ignored; chunkCount
			// stays 0, so the loop is skipped and true is returned.
			if ( from.length() == 0) {
				Logger2.log(10000, "DRRunner", "Copying a 0 length file: "+from);
				tmpnum = sendChunk(from, toPath, raf, 0, 0, 0, options);
				// Ignore this number
			} else {
				// Split the file into chunks
				new ChunkPlanner(0, 0L);
				chunkCount = ChunkPlanner.countChunks(from.length());
			}
			
			for ( int i = 0;i<chunkCount;i++) {
				if ( i==chunkCount-1) {
					// For the last block, it may not be a full block ...
					actualChunkSize = (int)(from.length()-bytesSentSoFar);
				} else {
					// ... but for the middle blocks, block to send is same the block size
					actualChunkSize = ChunkPlanner.chunkSize;;
				}				
				
				// Mark this position in case this chunk fails
				tmpnum = raf.getFilePointer();
				
				// Send each chunk as separate HTTP post
				amountSent = sendChunk(from, toPath, raf, actualChunkSize, i, chunkCount, options);
				
				if ( amountSent > 0 ) {
					// Count the bytes sent
					bytesSentSoFar += amountSent;					
					// A successful chunk resets the retry count, so the limit applies per chunk
					// rather than per file.
					tryCount = 0;
				}
			
				if ( amountSent <= 0 ) {
					// Something somewhat wrong. Try again 5 times and if it does not work, give up
					if ( tryCount < 5 ) {
						// Jump back to where we were with the file
						raf.seek(tmpnum);
						i--;
						tryCount++;
					} else {
						answer=false;
					
						Logger2.log(30000, this, "Unable to copy "+from+". Made 5 attempts without success.");
						break;
					}					
				}
				
				// Update this monitor with the most recent information
				transferMonitor.update(bytesSentSoFar);
			}
		} catch (IOException e) {
			Logger2.log(40000, "DRRunner", e.getMessage(), e);
			answer=false;
		} catch ( Throwable t) {
			Logger2.log(40000, "DRRunner", "Caught an unexpected error in DRRunner: " +t.getMessage(), t);
			answer=false;
		} finally {	
			if(raf != null) { try { raf.close(); } catch (IOException e) { } }
			// Always unregisters the monitor, even after an error.
			ConnectionParams.getInstance().unregister(transferMonitor);
		}
		
		return answer;
	}


	@Override
	public final void handleDataHolder(DataHolder dh) {
		DrDataHolder ddh;
		
		ddh = (DrDataHolder)dh;
		copyFile(null, null, 0);
	}
	final class DrDataHolder extends DataHolder {	
	}
}
