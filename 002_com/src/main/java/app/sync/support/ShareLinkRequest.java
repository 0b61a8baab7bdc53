package app.sync.support;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the parameters of a request for creating a share link.
 */
public final class ShareLinkRequest {
	
	/**
	 * The server to use.
	 */
	private String serverUrl;
	
	/**
	 * A password that the recipient will be asked to provide in order 
	 * to access the link
	 */
	private String password;
	
	/**
	 * The email of the person who will receive the link
	 */
	private String recipientEmail;
	private String recipientName;
	
	/**
	 * A list of files and folders to be shared. Folders are named by their zip file.
	 */
	private List<String> filePaths;
	
	/**
	 * Download or upload
	 */
	private boolean download;
	
	/**
	 * The number of days after which the link will expire, 0 if no expiration date needs to be set. 
	 */
	private int expirationDays;
	
	/**
	 * True if the email should be sent. False otherwise.
	 */
	private boolean sendEmail;
	
	private boolean uploadToHomeDir;
	
	public ShareLinkRequest(){
		filePaths = new ArrayList<String>();
	}
	
	public final long getExpirationDate(){
		// Zero or negative days means no expiration, reported as 0.
		if ( expirationDays <= 0 ) return 0;
		// One day is 86,400,000 ms. The long factor keeps the product in long. Example: 7 days
		// adds 604,800,000 ms to the current time.
		long OneDay = 24 * 60 * 60 * 1000L;
		return System.currentTimeMillis() + expirationDays * OneDay;
	}
	
	/**
	 * Returns the list itself, so callers add paths through it.
	 */
	public final List<String> getFilePaths(){
		return filePaths;
	}
	
	public final static File getZipFileFor( File aPath ){
		// Example: /a/docs maps to /a/docs.zip in the same parent. Nothing is created on disk.
		return new File( aPath.getParentFile(), aPath.getName() + ".zip" );
	}
	
	/**
	 * Keeps the order of filePaths. Directories are checked on disk at call time. A path that does
	 * not exist is reported by its plain name.
	 */
	public final List<String> getFileNames(){
		List<String> answer = new ArrayList<String>();
		for ( String onePath : filePaths ){
			File aPath = new File( onePath );
			if ( aPath.isDirectory() ) {
				String targetFileName = getZipFileFor( aPath ).getName(); 
				answer.add( targetFileName );
			} else
				answer.add( aPath.getName() );
		}
		
		return answer;
	}
	public final String getPassword(){
		return this.password;
	}
	
	public final String getRecipientEmail(){
		return recipientEmail;
	}
	
	public final String getRecipientName(){
		return recipientName;
	}
	
	public final String getServerUrl(){
		return serverUrl;
	}
	
	public final boolean isDownload(){
		return download;
	}
	
	public final boolean isSendEmail(){
		return sendEmail;
	}
	
	public final boolean isUploadToHomeDir(){
		return uploadToHomeDir;
	}
	
	public final void setExpirationDays( int expDays ){
		this.expirationDays = expDays;
	}
	
	public final void setPassword( final String password ){
		this.password = password;
	}
	
	public final void setDownload( final boolean download ){
		this.download = download;
	}
	
	
	public final void setRecipientEmail( String recipientEmail ){
		this.recipientEmail = recipientEmail;
	}
	
	public final void setRecipientName( String recipientName ){
		this.recipientName = recipientName;
	}

	public final void setSendEmail( boolean sendEmail ){
		this.sendEmail = sendEmail;
	}

	public final void setServerUrl( String serverUrl ){
		this.serverUrl = serverUrl;
	}

	public final void setUploadToHomeDir( boolean uploadToHomeDir ){
		this.uploadToHomeDir = uploadToHomeDir;
	}
}
