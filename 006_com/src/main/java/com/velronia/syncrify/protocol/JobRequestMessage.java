/*
 * Carries the client's opening job request. writePayload and readPayload exchange a fixed sequence
 * of strings and ints, and the two must keep the same field order; the host name is written but
 * read and dropped. The client build number travels separately as extra info: getExtraInfo renders
 * clientBuild as text, and setPayload parses it back or falls back to 423. The constructor fills
 * the file separator and time zone from the local JVM, so a message built on the client already
 * has them before its setters or readPayload run.
 */
package com.velronia.syncrify.protocol;

import com.velronia.archive.CommonUtils;
import com.velronia.archive.HostInfo;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimeZone;

/** 
 * This message class handles the information sent initially by the client.
 */
public final class JobRequestMessage extends ProtocolMessage{

	// Random initial job number
	private static int		initialJobNumber						= CommonUtils.randomInRange( 200, 2000 );
	
	static{
		// Runs once when the class is initialized; static initializers run in text order, so the
		// random number above is already drawn.
		Logger2.log( Logger2.INFO, "InitialJobRequestFromClient", "Initial job number: " + initialJobNumber );
	}
		
	private String		userId;
	private String		fileSeparator;
	private int			totalTopLevelFolders;
	private int			encryptionKeyHash;
	/**
	 * Sixteen positions, 0 to 15, each '0' or '1'; readPayload replaces the whole string with
	 * whatever the client sent.
	 */
	private String		flagBits						= "0000000000000000";
	private String		profileName;
	private int			versionsToKeep;
	private int			timeZoneOffset;
	private String		timeZoneId;
	private String		password;
	private int			clientBuild;
	
	public JobRequestMessage(){
		final long now = System.currentTimeMillis();
		// Defaults to the file separator until readPayload overwrites it.
		this.fileSeparator 	= CommonUtils.FILE_SEPARATOR;
		// Offset in milliseconds at construction time, daylight saving included; for example, one
		// hour ahead gives 3,600,000.
		this.timeZoneOffset	= TimeZone.getDefault().getOffset( now );
		
		if( Logger2.isEnabled( "InitialJobRequestFromClient" ) ){
			Logger2.log( Logger2.DEBUG, "InitialJobRequestFromClient", "Timezone in InitialJobRequestFromClient's constructor: " + timeZoneOffset );
		}
		
		this.timeZoneId			= TimeZone.getDefault().getID();
	}
	
	/**
	 * Example: setFlag(2) on the default string gives "0010000000000000". A position outside 0 to
	 * 15 throws ArrayIndexOutOfBoundsException from the array write.
	 */
	public final void setFlag( int position ){
		final char[] ca = flagBits.toCharArray();
		ca[ position ] = '1';
		flagBits = new String( ca );
	}
	
	public final String getFlags(){
		return flagBits;
	}
	
	@Override
	protected final String getExtraInfo(){
		// clientBuild as decimal text, the same form setPayload parses.
		return clientBuild + "";
	}

	@Override
	public final int getOperationCode(){
		return 11;
	}

	/**
	 * The sequence here should follow the order the attributes 
	 * are marshalled in
	 */
	@Override
	protected final void readPayload( InputStream inputStream ) throws VelroniaException, IOException{
		userId				= readString( inputStream );
		password				= readString( inputStream );
		fileSeparator				= readString( inputStream );
		timeZoneId				= readString( inputStream );
		// The client's offset read here replaces the server's local value set in the constructor.
		timeZoneOffset			= readInt( inputStream );
		totalTopLevelFolders				= readInt( inputStream );
		encryptionKeyHash			= readInt( inputStream );
		readString( inputStream );								// The host name; not kept
		flagBits				= readString( inputStream );
		profileName			= readString( inputStream );
		versionsToKeep				= readInt( inputStream );
		if( Logger2.isEnabled( "InitialJobRequestFromClient" ) ){
			Logger2.log( Logger2.DEBUG, "InitialJobRequestFromClient", "Timezone on server in readData: " + timeZoneOffset );
		}
	}

	public final void setEncryptionKeyHash( int encryptionKeyHash ){
		this.encryptionKeyHash = encryptionKeyHash;
	}
	
	@Override
	protected final void setPayload( String options ){
		// A null options value passes this test but parseInt(null) throws NumberFormatException,
		// so it is logged and ends at 423. An empty string skips parsing and goes straight to 423,
		// and "abc" is logged and also ends at 423.
		if( options == null || options.length() > 0 ){
			try {
				clientBuild = Integer.parseInt( options );
				return;
			} catch (NumberFormatException ex) {
				Logger2.log( Logger2.ERROR, this, "Future data returned from client, but it is not a valid integer. Data: " + options );
			}
		}
		clientBuild = 423;
	}
	
	public final void setVersionsToKeep( int versionsToKeep ){
		this.versionsToKeep = versionsToKeep;
	}

	public final void setTimeZoneOffset( int timeZoneOffset ){
		this.timeZoneOffset = timeZoneOffset;
	}
	
	/** 
	 * Sets the password.
	 */
	public final void setPassword( String password ){
		this.password = password;
	}

	public final void setProfileName( String profileName ){
		this.profileName = profileName;
	}
	
	public final void setTotalTopLevelFolders( int totalTopLevelFolders ){
		this.totalTopLevelFolders = totalTopLevelFolders;
	}

	public final void setUserId( String userId ){
		this.userId = userId;
	}
	
	/**
	 * The sequence here should follow the order the attributes 
	 * are marshalled in
	 */
	@Override
	protected final void writePayload( OutputStream outputStream ) throws IOException{
		// Each field is written in exactly the order readPayload reads it.
		writeString( outputStream, userId );
		writeString( outputStream, password );
		writeString( outputStream, fileSeparator );
		writeString( outputStream, timeZoneId );

		writeInt( outputStream, timeZoneOffset );
		writeInt( outputStream, totalTopLevelFolders );
		writeInt( outputStream, encryptionKeyHash );
		
		// Written where readPayload reads and discards the host name; removing it would shift every
		// field after it.
		writeString( outputStream, HostInfo.getHostName2( false ) );
		
		writeString( outputStream, flagBits );
		writeString( outputStream, profileName );
		writeInt( outputStream, versionsToKeep );
		if( Logger2.isEnabled( "InitialJobRequestFromClient" ) ){
			Logger2.log( Logger2.DEBUG, "InitialJobRequestFromClient", "Timezone on client after writing: " + timeZoneOffset );
		}
	}

	public final void setClientBuild( int clientBuild ){
		this.clientBuild = clientBuild;
	}
}
