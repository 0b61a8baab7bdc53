/*
 * Keeps the running state of one sync job: byte counters, threads looked up by name, last activity
 * time, expiry and the last status message, and renders them as a plain-text status block. The
 * counters only grow through the add methods, and a static count follows how many instances are
 * alive.
 */
package app.sync.support;

import java.util.Hashtable;
import java.util.Map;
import protocol.DrAckResponse;
import com.velronia.logging.Logger2;
import app.util.FileUtils2;

/**
 * Holds job-related data.
 */
public final class JobDataHolder {
	
	/**
	 * Shared by all instances. It goes up in the constructor and down when finalize runs, so it
	 * counts instances not yet collected.
	 */
	private static long instanceCount = 0;				// Incremented in the constructor and decremented in finalize

	private Map<String, ThreadInfo>threads;
	private long bytesTransferred;
	private int direction = -1;	// 0 = client-to-server, 2 = server-to-client, 1 = two-way sync
	private long bytesUsed = 0;
	/**
	 * Zero or below means the job never expires; isExpired checks this first.
	 */
	private long expiresOn = -1;
	private long lastActivityOn;
	private int failureCount = 0;
	private String statusMessage;		// The status of the last action for this user
	
	
	public JobDataHolder(){
		super();
		threads = new Hashtable<String, ThreadInfo>(11);
		instanceCount ++;
	}
	
	
	public final void addBytesTransferred( long count ){
		bytesTransferred += count;
	}
	public final void addBytesUsed( long bytesUsed ){
		this.bytesUsed += bytesUsed;
	}
	
	public final void clearThreads(){
		threads.clear();
	}
	
	@Override
	public final void finalize(){
		instanceCount--;
	}
	
	public final ThreadInfo getThread( String threadName ) {
		return threads.get( threadName );
	}
	
	public final int getDirection(){
		return direction;
	}
	
	/**
	 * Tests options 4, 3 and 5 in that order and stops at the first match, returning 0, 2 or 1
	 * respectively. If none matches, it logs a warning and falls back to 0, the same code as
	 * option 4.
	 */
	public final int getDirectionCode(){
		
		new DrAckResponse( 0, 0L );
		if ( DrAckResponse.hasOption( null, 4 ) ){
			
			Logger2.log( 10000, "JobDataHolder", "Direction is Client-to-Server" );
			return 0;
		
		} else if ( DrAckResponse.hasOption( null, 3 ) ){
			Logger2.log( 10000, "JobDataHolder", "Direction is Server-to-Client" );
			return 2;
			
		} else if ( DrAckResponse.hasOption( null, 5 ) ){
			Logger2.log( 10000, "JobDataHolder", "Direction is Two-way sync" );
			return 1;
		} else {
			Logger2.log( 40000, this, "Invalid value found in the backupOptions field: " + (String) null + ". Assuming client-to-server direction." );
			return 0;
		}
		
	}
	
	public final long getBytesUsed(){
		return bytesUsed;
	}
	
	/**
	 * Example: expiresOn 1000 with a current time of 2000 gives true, while expiresOn 0 gives
	 * false at any time.
	 */
	public final boolean isExpired(){
		if ( expiresOn <= 0 ) return false;
		
		if ( expiresOn < System.currentTimeMillis() )
			return true;
		else
			return false;
	}
	
	public final void setLastActivityOn( final long lastActivityDate ){
		this.lastActivityOn = lastActivityDate;
	}
	
	public final void setStatusMessage( final String message ){
		this.statusMessage = message;
	}

	@Override
	public final String toString(){
		// Every line ends with CRLF, and the labels are padded so the values line up in one
		// column.
		StringBuffer answer = new StringBuffer(512);
		answer.append( "       Client IP: " ).append( (String) null ).append( "\r\n" );
		answer.append( "      User Email: " ).append( (String) null ).append( "\r\n" );
		answer.append( "    Profile name: " ).append( (String) null ).append( "\r\n" );
		answer.append( "      Started on: " ).append( FileUtils2.formatDate(0L) ).append( "\r\n" );
		answer.append( "Last activity on: " ).append( FileUtils2.formatDate(lastActivityOn) ).append( "\r\n" );
		answer.append( "     Last status: " ).append( statusMessage ).append( "\r\n" );
		
		return answer.toString();
	}

}
