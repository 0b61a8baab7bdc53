package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.FileUtils;
import com.velronia.crypto.WildcardFilenameFilter;
import logging.Logger;
import com.velronia.syncrify.syncstate.FilterBuilder;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists every file below root. It writes the header fields, then one FileEntry per file, then an
 * end entry with size -1.
 */
public final class DirectoryListing extends ProtocolHeader {
	private int flags;
	
	private String userId;

	private String password;

	private String profileName;
	
	private String serverPath;

	/** Filter specification applied while listing; can be null or empty */
	private String filterSpec;

	/** List of locations that should be excluded during directory listing */
	private List exclusions = new ArrayList();
	
    /** Root folder to be listed */
    private File root;

    public DirectoryListing( final int jobNumber) {
        super(jobNumber, 0);
    }


    public final void addFlags( final int flag) {
        // Flags are ORed in, so repeated calls accumulate.
        this.flags = this.flags | flag;
    }


    /** The exclusion locations provided must be absolute locations
     * @param exclusions is a collection of absolute path names for the folders to be excluded
     */
    public final void addExclusions( final Collection exclusions) {
    	// Paths are matched by exact string against getAbsolutePath(). Excluding a folder skips
    	// its whole subtree.
    	if( exclusions != null) {
    		this.exclusions.addAll( exclusions);
    	}
	}


    /**
     * @param path used to derive the server path when none is given
     * @param serverPath the server path to send
     */
    public final void setServerPath( final File path, final String serverPath) {
    	// A null or empty server path is replaced by a label derived from path.
    	if( serverPath == null || serverPath.length() == 0) {
    		this.serverPath  = getFileLabel( null, path);

    	} else {
    		this.serverPath = serverPath;
    	}    	
    }


    @Override
    protected final String getExtraData() {
        return "";
    }

    @Override
    public final int getType() {
        return 9;
    }

    @Override
    protected final void readBody( final InputStream dis) throws VelroniaException, IOException {
        // Only the header fields are read here. root is never set from the stream.
        this.flags = readInt( dis);
        this.userId = readString( dis);// Just for reading and writing
        this.password = readString( dis);// Just for reading and writing
        this.profileName = readString( dis);// Just for reading and writing
        this.serverPath = readString( dis);// Just for reading and writing
        this.filterSpec = readString( dis);// Just for reading and writing

    }
    
    /**
     * @param password The password to set.
     */
    public final void setPassword( final String password) {
        this.password = password;
    }
    
    /**
     * @param profileName The profile name to set.
     */
    public final void setProfileName( final String profileName) {
        this.profileName = profileName;
    }
    
    /**
     * @param filterSpec The filter specification to set.
     */
    public final void setFilterSpec( final String filterSpec) {
        this.filterSpec = filterSpec;
    }


    public final void setRoot( final File root) {
        this.root = root;
    }


    public final void setUserId( final String userId) {
        this.userId = userId;
    }


    @Override
    protected final void writeBody( final OutputStream dos) throws IOException {
        writeInt( dos, this.flags);
        writeString( dos, this.userId);
        writeString( dos, this.password);
        writeString( dos, this.profileName);
        writeString( dos, this.serverPath);
		writeString( dos, this.filterSpec);

        int rootLength;
        
    	// A root directory path ends with a separator, so one is taken off and
    	// substring(rootLength + 1) still starts after it. For root "/data" (length 5),
    	// "/data/a/b" gives "a/b".
    	if( FileUtils.isRootDirectory( this.root)) {
            rootLength = this.root.getAbsolutePath().length() - 1;
            
    	} else {
            rootLength = this.root.getAbsolutePath().length();
            
        }

        WildcardFilenameFilter filter = null;
    	// The filter is passed to listFiles, so it also drops folders, and a filtered-out folder
    	// is never descended.
    	if( this.filterSpec != null && this.filterSpec.length() > 0) {
    		FilterBuilder fb = new FilterBuilder();
    		filter = fb.parseFilter( filterSpec);

    	}
    	
        writeTree( rootLength, dos, this.root, filter);

        // Send -1 size to indicate the end of stream
        FileEntry entry = new FileEntry();
        entry.setPath( "");
        entry.setSize( -1);
        entry.setLastModified( 0);
        entry.sendTo( dos, this.sessionId);
    }


	/** Writes an entry for every file below the given folder
	 * @param rootLength
	 * @param dos
	 * @param path
	 * @param filter
	 */
	private void writeTree( final int rootLength,
            				final OutputStream dos,
			 				final File path,
			 				final WildcardFilenameFilter filter) {
		Logger.log( Logger.DEBUG, this, "Handing "+ path.getAbsolutePath());
		
		File files[];

		if( filter == null) {
			files = path.listFiles();
			
		} else {
			files = path.listFiles( filter);
		}

		// listFiles returns null for a non-directory or on an I/O error. That folder is skipped
		// and the listing goes on.
		if( files == null) {// Folder could not be listed
			Logger.log( Logger.INFO, this, "Ignore files/folders in "+ path.getAbsolutePath());
			return;			
		}
		
		FileEntry entry;
		
		for(int i = 0; i < files.length; i++) {
			if( this.exclusions.contains( files[ i].getAbsolutePath())) {
				Logger.log( Logger.DEBUG, this, "Excluding "+ files[ i].getAbsolutePath());
				continue;// The path is excluded
			}

			if( files[ i].isDirectory()) {
				// Folders produce no entry of their own, so empty folders are not sent. Recursion
				// depth follows folder depth.
				writeTree( rootLength, dos, files[ i], filter);
				
			} else {
				String parentPath = files[ i].getAbsolutePath();
				entry = new FileEntry();
				entry.setPath( parentPath.substring( rootLength+ 1));
				entry.setSize( files[ i].length());
				entry.setLastModified( files[ i].lastModified());
				entry.sendTo( dos, this.sessionId);
			}
		}
	}
}
