package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.archive.TokenList;

public final class VersionInfo {

	private int type;
	private int version;
	private int revision;
	private String path;
	private long timestamp = 0; // Set when the path is updated
	/**
	 * These three fields are left null for other types; the line parser reads them only for types
	 * 1 and 7.
	 */
	private String label;		// Only used by types 1 and 7
	private String owner;		// Only used by types 1 and 7
	private String checksum;	// Only used by types 1 and 7

	/**
	 * Constructor for a type 2 entry
	 */
	public VersionInfo( int version, int revision, String path ) {
		this.type = 2;
		this.version = version;
		this.revision = revision;
		this.path = path;
	}
	
	/**
	 * Constructor for an entry with revision 0 and path "-"
	 */
	public VersionInfo( int type, int version ) {
		this.type = type;
		this.version = version;
		revision = 0;
		path = "-";
	}

	/**
	 * Constructor for an entry of the given type
	 */
	public VersionInfo( int type, int version, int revision, String path ) {
		this.type = type;
		this.version = version;
		this.revision = revision;
		this.path = path;
	}
	
	/**
	 * Constructor 
	 * @param fromVersionIndex <code>true</code> results in type 1, <code>false</code> in type 7 
	 */
	public VersionInfo( boolean fromVersionIndex, int version, String label, String owner, String checksum ) {

		this.type		= fromVersionIndex ? 1 : 7;
		this.label 		= label;
		this.owner 		= owner;
		this.checksum 	= checksum;
		this.version	= version;

	}

	/**
	 * Constructor
	 * @param line - tokens separated by '|', the first one being the type
	 * @throws VelroniaException if line has fewer than four tokens or if a numeric token cannot be parsed
	 */
	public VersionInfo( String line ) throws VelroniaException {
		TokenList tokens = new TokenList( line, "|" );
		
		// Types 1 and 7 read token 4 as well, so a line with exactly four tokens depends on how
		// TokenList handles an index past the end.
		if ( tokens.size() < 4 ) throw new VelroniaException( "Invalid data. Less than 4 tokens found. " + line );

		try {
			type = Integer.parseInt( tokens.getValue( 0 ));

			if ( type == 1 || type == 7 ) {
				version 	= Integer.parseInt( tokens.getValue( 1 ));
				label 		= tokens.getValue( 2 );
				owner 		= tokens.getValue( 3 );
				checksum	= tokens.getValue( 4 );
			} else {
				version 	= Integer.parseInt( tokens.getValue( 1 ));
				revision 	= Integer.parseInt( tokens.getValue( 2 ));
				// The path starts at token 2, the same token parsed as the revision. This keeps
				// any '|' characters inside the path.
				path 		= tokens.joinFrom( 2 );
			}

		} catch ( NumberFormatException nfe ) {
			throw new VelroniaException( "Data not in expected format. " + line );
		}
		
	}

	
	/**
	 * Return the underlying string representation as byte array
	 */
	public final byte[] toBytes() {
		return formatLine( type ).getBytes();
	}
	
	/**
	 * Return the underlying string representation
	 */
	public final String toString() {
		return formatLine( type );
	}

	
	/**
	 * Format the line along the lines of the original type into which it was read
	 */
	private String formatLine( int type ) {
		// The path is cut to 500 characters and written as "-" when null or empty, so the line
		// always has four fields.
		String path = this.path == null ? "" : this.path.length() > 500 ? this.path.substring( 0, 500 ) : this.path;
		if ( path.length() == 0 ) path = "-";
		
		/**
		 * Types 1 and 7 carry label, owner and checksum; all others carry revision and path.
		 */
		if ( type == 1 || type == 7 ) {
			return type + "|" + version + "|" + label + "|" + owner + "|" + checksum;
		} else { 
			return type + "|" + version + "|" + revision + "|" + path;
		}
	}

	
	/**
	 * Copy of this entry as type 4
	 */
	public final VersionInfo copyWithType( int newType ) {
		// The newType argument is ignored, and the copy is always type 4.
		VersionInfo n = new VersionInfo( 4, version, revision, path );
		n.timestamp = timestamp;
		n.checksum = checksum;
		n.owner = owner;
		n.label = label;
		return n;
	}
	
	
	/**
	 * Check if this object's timestamp is older than a minute ago. 
	 */
	public final boolean isStale() {
		// A timestamp of 0 means setPath was never called, and such an entry is always stale.
		return timestamp < System.currentTimeMillis() - 60000 ? true : false;
	}

	public final int getVersion() { return version; }
	public final String getPath() { return path; }

	public final void setPath( String path, boolean quiet ) { 
		this.path = path; 
		timestamp = System.currentTimeMillis(); 
	}

	public final void setRevision( int revision ) { this.revision = revision; }
	public final int getRevision() { return revision;	}
	public final int getType() { return type; }
	
}
