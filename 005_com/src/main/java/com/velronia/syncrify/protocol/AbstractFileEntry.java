package com.velronia.syncrify.protocol;

import com.velronia.crypto.FileUtils;
import com.velronia.syncrify.syncstate.FileHashCache;
import java.io.File;

/**
 * Base for protocol messages that describe one file: owner, profile, path relative to a domain,
 * size, modification time and checksum.
 */
public abstract class AbstractFileEntry extends ProtocolHeader {

	// Added to the current time so that each entry gets a distinct timestamp
	private static long timestampOffset = 0;
	/**
	 * Shared by every instance, so entries built on different threads still draw distinct
	 * timestamps from the one offset.
	 */
	private static String lock = "mutex";

	protected String userId;
    protected String password;
    protected String relativePath;
    protected String fileKey;
    protected String profileName;
    protected long lastModified;
    protected long size;
    protected String checksum;
	
    public AbstractFileEntry() {
        super();
    }

    
    
    /**
     * @param file
     */
    public final void setFileInfo( final String fileKey, final File domain, final File file) {
    	if( domain == null) {
    		this.relativePath = file.getName();
    		
    	} else if( FileUtils.isRootDirectory( domain)) {
    		// A root directory path already ends with a separator, so only its length is cut:
    		// domain "/" and file "/a/b" give "a/b".
    		this.relativePath = file.getAbsolutePath().substring( domain.getAbsolutePath().length()); 
    		
    	} else {// Remove leading separator
    		// The extra 1 drops the separator after the domain: domain "/data" and file
    		// "/data/x/y" give "x/y".
    		this.relativePath = file.getAbsolutePath().substring( domain.getAbsolutePath().length() + 1);
    		
    	}
    	if( fileKey == null) {
    		this.fileKey = getFileLabel( domain, file);
    		
    	} else {
    		this.fileKey = fileKey;
    	}
        this.lastModified = file.lastModified();
        this.size = file.length();
        FileHashCache fhc = new FileHashCache();
        this.checksum = fhc.getFileHash( file);
        if( this.checksum == null) {
        	this.checksum = "";// Always a string to avoid NullPointerException
        }
        synchronized( lock) {
        	// The offset grows by one on every call, so entries made in the same millisecond T get
        	// T, T+1, T+2 and so on.
        	this.timestamp = System.currentTimeMillis()+ timestampOffset;
        	timestampOffset++;
        }
    }



    /**
     * Like setFileInfo(fileKey, domain, file), but the size and checksum are taken from
     * dataFile (e.g. the encrypted copy of file), and the checksum only when computeChecksum is
     * true. A version copy "ver..._name" next to a single-file domain keeps its own name.
     */
    public final void setFileInfo( final String fileKey, final File domain, final File file, final File dataFile, final boolean computeChecksum) {
    	if( domain == null) {
    		this.relativePath = file.getName();

    	} else if( FileUtils.isRootDirectory( domain)) {
    		this.relativePath = file.getAbsolutePath().substring( domain.getAbsolutePath().length());

    	} else if( !domain.equals( file) && !isVersionOf( file, domain)) {
    		this.relativePath = file.getAbsolutePath().substring( domain.getAbsolutePath().length() + 1);

    	} else {
    		this.relativePath = file.getName();
    	}
    	if( fileKey == null) {
    		this.fileKey = getFileLabel( domain, file);

    	} else {
    		this.fileKey = fileKey;
    	}
    	// A missing file is dated with the current time.
    	this.lastModified = file.exists() ? file.lastModified() : System.currentTimeMillis();
    	// A date of zero or less is replaced by the current time, and the file is re-dated to match.
    	if( this.lastModified <= 0) {
    		this.lastModified = System.currentTimeMillis();
    		file.setLastModified( this.lastModified);
    	}
    	this.size = dataFile.length();
    	// Without a computed checksum, a fixed marker string is sent in its place.
    	this.checksum = computeChecksum ? new FileHashCache().getFileHash( dataFile) : "NO_MD5_REQUIRED";
    	if( this.checksum == null) {
    		this.checksum = "";// Always a string to avoid NullPointerException
    	}
    	synchronized( lock) {
    		this.timestamp = System.currentTimeMillis()+ timestampOffset;
    		timestampOffset++;
    	}
    }

    /*
     * True if file is a "ver..._name" copy that sits next to domain, domain being a file
     */
    private static boolean isVersionOf( final File file, final File domain) {
    	String name;
    	// For example, domain "/d/report.txt" and file "/d/ver3_report.txt" match. A directory
    	// domain never matches, and an underscore at index 0 does not count.
    	if( !domain.isDirectory() && (name = file.getName()).startsWith( "ver") && name.indexOf( '_') > 0) {
    		return new File( file.getParent(), name.substring( name.indexOf( '_') + 1)).equals( domain);
    	}
    	return false;
    }

    public final void setChecksum( final String md5) {
        this.checksum = md5;
    }
    
    public final void setPassword( final String password) {
    	this.password = password;
    }


    public final void setProfileName( final String profileName) {
    	this.profileName = profileName;
    }

    public final void setUserId( final String userId) {
    	this.userId = userId;
    }
}
