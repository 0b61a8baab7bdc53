/*
 * Carries a list of file actions, each an action code plus a file name, as a protocol message
 * body. When writing, it sends a record count followed by the records. If the static config is not
 * loaded, both come from the in-memory list. Otherwise they come from ACTIVEFILES rows keyed by
 * session id and sequence number, and those rows are deleted afterwards. When reading, it copies
 * each incoming record into a temporary file and counts them, so callers use getTempFile and
 * getCount afterwards.
 */
package com.velronia.syncrify.protocol;

import com.velronia.crypto.FileUtils;
import com.velronia.commons.util.pool.ConnectionPool;
import logging.Logger;
import com.velronia.syncrify.config.StaticConfig;
import com.velronia.syncrify.syncstate.JobRegistry;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class ActiveFileList extends ProtocolHeader {

	/**
	 * Shared by all instances, so each new message gets a distinct seqNum starting at 1; only the
	 * constructor changes it, under a lock.
	 */
	private static int instanceCount = 0;
	/**
	 * Entries sent when the static config is not loaded; the database rows replace it otherwise.
	 */
	private List entries = new ArrayList( 1000);
    private Connection conn = null;
    private int seqNum = 0;
    private File tempFile = null;
    private int count = 0;// Count of files read into the temporary file


    /** 
     * @param jobNumber
     */
    public ActiveFileList( final int jobNumber) {
        super(jobNumber, 0);
        
        // String literals are interned, so every instance locks the same object, which keeps the
        // increment and the read of the counter together.
        synchronized( "FileHolderList") {
        	instanceCount++;	
        	this.seqNum = instanceCount;
        }
    }


    public final int getCount() {
        return this.count;
    }


    /**
     * SELECT COUNT(*) always yields one row, so rs.next() is not checked. On an SQL error the
     * count falls back to the in-memory list size.
     */
    private int queryCount() {
    	int count;
    	
        if( !StaticConfig.getInstance().isLoaded()) {
            count = this.entries.size();

        } else {
            String sql = "select count(*) from ACTIVEFILES"
            		+" where "
            		+"JOBNUMBER = "+ this.sessionId +" and "
            		+"SEQNUM = "+ this.seqNum;
        	try {
	            Statement st = this.conn.createStatement();
	            ResultSet rs = st.executeQuery( sql);
	            rs.next();
	            count = rs.getInt( 1);
	            rs.close();
	            st.close();
	            
        	} catch( SQLException e) {
        		Logger.log( Logger.ERROR, this, e.getMessage(), e);
        		count = this.entries.size();
        	}
        }

        return count;
    }


    public final File getTempFile() {
        return this.tempFile;
    }


    @Override
    protected final String getExtraData() {
        return "";
    }

    @Override
    protected final void readBody( final InputStream dis) throws IOException {
        // Read the number of records, then copy each record to a temporary file

        int _numSink = readInt( dis);
        // Created in the default temp directory with prefix "flist" and the default ".tmp" suffix.
        // It is replaced on every call to readBody.
        this.tempFile = File.createTempFile("flist", null);
        DataOutputStream dosTemp = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( this.tempFile)));
        
        FileActionEntry entry;
        for( int i = 0; i < _numSink; i++) {
            entry = new FileActionEntry();
            entry.readFrom( dis);
            this.count++;
            entry.saveTo( dosTemp);
        }
        dosTemp.flush();
        dosTemp.close();
    }
    
    @Override
    protected final void writeBody(final OutputStream dos) throws IOException {

    	String sql;
        // The connection must be taken before queryCount runs, since queryCount reads this.conn in
        // the loaded case.
        if( StaticConfig.getInstance().isLoaded()) this.conn = ConnectionPool.getInstance().getConnection();
        // The count precedes the records, so the reader's readInt tells it how many records
        // follow.
        writeInt( dos, queryCount());
        boolean toLocalSeparator;
        String remoteSeparator = JobRegistry.getInstance().getFileSeparator( this.sessionId);
        // True when the remote side's separator differs from the local one, which makes writeTo
        // convert separators in file names.
        toLocalSeparator = !FileUtils.fileSeparator.equals( remoteSeparator);
   
        FileActionEntry entry;
        if( !StaticConfig.getInstance().isLoaded()) {
            for( int i = 0; i < this.entries.size(); i++) {
                entry = (FileActionEntry) this.entries.get( i);
                entry.writeTo( dos, toLocalSeparator);// Writes action followed by file name
            }

        } else {
	        // eTemp holds each record as it is fetched from the database
	        sql = "select FILENAME, ACTION from ACTIVEFILES"
	               	+" where "
	               	+"JOBNUMBER = "+ this.sessionId +" AND "
	               	+"SEQNUM = "+ this.seqNum;

	        try {
	            Statement st = this.conn.createStatement();
	            ResultSet rs = st.executeQuery( sql);
	            // One entry object is reused for every row; it only serves to write the row out.
	            FileActionEntry eTemp = new FileActionEntry();
	            String fileName;
	            while( rs.next()) {
	            	fileName = rs.getString( 1);
	            	eTemp.setAction( rs.getInt( 2));
	            	eTemp.setFileName( fileName);
	                eTemp.writeTo( dos, toLocalSeparator);// Writes action followed by file name
	            }
	            rs.close();
	            st.close();
	
	        } catch( SQLException e1) {
	            Logger.log( Logger.ERROR, this, e1.getMessage(), e1);
	        }
        }
        
        // Purge the temporary records from database
        if( StaticConfig.getInstance().isLoaded()) {
	        // The rows for this session and seqNum are removed after they have been sent, so they
	        // are not sent again under the same key.
	        sql = "delete from ACTIVEFILES"
	        		+" where "
	             	+"JOBNUMBER = "+ this.sessionId +" AND "
	             	+"SEQNUM = "+ this.seqNum;
	        
	        try {
	        	long start = System.currentTimeMillis();
	            Statement st = this.conn.createStatement();
	            int count = st.executeUpdate( sql);
	            long end = System.currentTimeMillis();
	            Logger.log( Logger.DEBUG, this, "Removed "+ count +" records in "+ FileUtils.formatDuration( end - start) +" ms.");
	            st.close();
	            
	        } catch( SQLException e1) {
	            Logger.log( Logger.ERROR, this, e1.getMessage(), e1);
	        }
	
	        // Returned to the pool even if the select or delete failed, because both SQL errors
	        // are only logged.
	        ConnectionPool.getInstance().releaseConnection( this.conn);
        }
    }


    @Override
    public final int getType() {
        return 10;
    }
}
