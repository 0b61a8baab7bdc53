package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name sent with a leading version prefix such as "2-".
 */
public final class VersionedFileName extends ProtocolHeader {

    private String name;
    private int versionNumber = 0;

    public VersionedFileName( final int sessionId, final long timestamp) {
        super(sessionId, timestamp);
    }

    /** Splits a leading "version-" prefix off the name
     * @return the version number
     */
    private int parseVersion() {
        if( this.versionNumber > 0) {
            return this.versionNumber;
        }
        if( this.name == null || this.name.length() < 2 ||
        		this.name.charAt( 1) != '-') {
        	// Sometimes the name may be too short to access charAt(1)
            this.versionNumber = 1;
            
        } else {
        	try {
        		int v = FileUtils.parseLeadingInt(  this.name);
        		if( v == 3 || v == 2) {
        			this.versionNumber = v;
        			this.name = this.name.substring( 2);
        			
        		} else {// This is a v1 file that has dash "-" in the name
        			this.versionNumber = 1;
        		}
        		
        	} catch( VelroniaException e) {
            	this.versionNumber = 1;
        	}
        }
        return this.versionNumber;
    }

    
    /**
     * @return The name without the version prefix
     */
    public final String getName() {
        // Parsing first ensures the prefix is removed before the name is returned.
        if( this.versionNumber == 0) {
            parseVersion();
        }
        return this.name;
    }


    @Override
    protected final String getExtraData() {
        return "";
    }


    /** Returns the version number parsed from the name
     * @return
     */
    public final int getVersion() {
        if( this.versionNumber == 0) {
            return parseVersion();
        }
        return this.versionNumber;
    }


    @Override
    public final int getType() {
        return 1;
    }


    @Override
    protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
        this.name = readString( dis);
    }
    
    /**
     * @param name The name to set.
     */
    public final void setVersionedName( final int version, final String name) {
        // (2, "a.txt") gives "2-a.txt". Only a one-digit version puts the dash at index 1, where
        // parseVersion looks for it.
        this.name = version +"-"+ name;
    }


    @Override
    protected final void writeBody( final OutputStream dos) throws IOException {
    	writeString( dos, this.name);
    }
}
