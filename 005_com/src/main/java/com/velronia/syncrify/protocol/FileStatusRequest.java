/*
 * Carries the status of one file: user, password, relative path, file key, profile name,
 * modification time, size and checksum, written and read in that fixed order. On receipt the
 * relative path is rewritten when the client's file separator differs from the local one.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.syncstate.JobRegistry;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileStatusRequest extends AbstractFileEntry {

  
    public FileStatusRequest( final int sessionNumber, final long timestamp) {
        super();
        // Set directly because AbstractFileEntry only has a no-argument constructor.
        this.sessionId = sessionNumber;
        this.timestamp = timestamp;
    }


    @Override
    protected final String getExtraData() {
        return "";
    }

    @Override
    protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
    	
        userId = readString( dis);
        password = readString( dis);
        relativePath = readString( dis);
        fileKey = readString( dis);
        profileName = readString( dis);
        lastModified = readLong( dis);
        size = readLong( dis);
        checksum = readString( dis);

        String clientSeparator = JobRegistry.getInstance().getFileSeparator( this.sessionId );
        if( !FileUtils.fileSeparator.equals( clientSeparator ) ) {
        	relativePath = convertSeparators( relativePath, 1 );
        }
    }
    
    @Override
    public final void writeBody(final OutputStream dos) throws IOException {
        
        // Order must match readBody; a change on one side only would shift every later field.
        writeString( dos, userId);
        writeString( dos, password);
        writeString( dos, relativePath);
        writeString( dos, fileKey);
        writeString( dos, profileName);
        writeLong( dos, lastModified);
        writeLong( dos, size);
        writeString( dos, checksum);
    }

    @Override
    public final int getType() {
        return 2;
    }
}
