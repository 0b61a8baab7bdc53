/*
 * Applies an incoming delta to a file being synchronised. readBody finds the ActiveFile for this
 * session and timestamp, rebuilds the new content into its patch file from the delta commands, the
 * stored block signatures and the current file, and checks the MD5 of the result against the
 * expected checksum. Only after that check does it move the patch file over the current file, set
 * its modification time and store the new hash in the cache.
 */
package com.velronia.syncrify.protocol;

import com.velronia.sync.delta.DeltaSync;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Md5Util;
import logging.Logger;
import com.velronia.syncrify.syncstate.FileHashCache;
import com.velronia.syncrify.syncstate.JobRegistry;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import sync.engine.state.ActiveFile;

public final class FilePatch extends ProtocolHeader {

    public FilePatch( final int sessionNumber, final long timestamp) {
        super(sessionNumber, timestamp);
    }

    
    @Override
    protected final String getExtraData() {
        return "";
    }

    @Override
    protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
    	RandomAccessFile original;
    	File newFile;
    	long newTime;
    	ActiveFile af;

		// When no ActiveFile matches, nothing is read from the stream and only a warning is
		// logged.
		if(( af = JobRegistry.getInstance().getSyncToken( this.sessionId, this.timestamp, true)) != null ) {
        	newFile = af.getPatchFile( this.timestamp);
        	checkDiskSpace( newFile);
			original = new RandomAccessFile( af.getFile(), "r");
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				fos = new FileOutputStream( newFile);
				bos = new BufferedOutputStream( fos);

				DeltaSync ds = new DeltaSync();
				// The new modification time precedes the delta commands on the stream, so it must
				// be read before they are applied.
				newTime = readLong( dis);
				long size = ds.applyDeltaCommands( af.getSignatures(), dis, original, bos);
			
				JobRegistry.getInstance().addBytes( this.sessionId, size);
			} finally {
				// The owner is cleared and both files closed even when applying the delta throws;
				// closing bos also closes fos, which is closed on its own only if bos was never
				// created.
				af.setOwner( null);
				try {
					original.close();
				} finally {
					if( bos != null) bos.close();
					else if( fos != null) fos.close();
				}
			}
			
			// Check MD5 signatures
			String newMD5Signature;
			
			// On a mismatch the method returns before the current file is replaced.
			if( !( newMD5Signature = Md5Util.md5( newFile)).equals( af.getChecksum())) {
				Logger.log( Logger.ERROR, this, "MD5 signatures for client's file ("+ af.getChecksum() +") does not match with the new temporary file ("+ newMD5Signature +")");
				return;
			}

			if( af.getFile().exists()) {
				try {
					// REPLACE_EXISTING lets the move overwrite the current file; if the move fails
					// the date and the hash cache are left unchanged.
					Files.move( newFile.toPath(), af.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch( IOException e) {
					Logger.log( Logger.ERROR, this, "Unable to rename "+ newFile.getAbsolutePath() +" to "+ af.getFile() +". Patching did not occur.");
					return;
				}
				af.getFile().setLastModified( toLocalTime( newTime, 1));

				FileHashCache fhc = new FileHashCache();
				fhc.storeFileHash( af.getFile(), newMD5Signature);
				
			} else {
				Logger.log( Logger.ERROR, this, "Unable to "+ af.getFile().getAbsolutePath() +". No patching occurred as a result of this error.");
				return;
			}
			
		} else {
			Logger.log( Logger.WARN, this, "Unable to find an activeFile for syncToken "+ timestamp);
		}
	}


	@Override
    protected final void writeBody(final OutputStream dos) {
    }

    @Override
    public final int getType() {
        return 6;
    }
}
