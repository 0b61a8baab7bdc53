package com.velronia.syncrify.client;

import java.io.File;

import com.velronia.commons.util.DelimitedString;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * One line of a transfer report: file name, numeric status code and size in bytes.
 */
public final class LogEntry {

	// Transfer status code, see toString()
	private String 			fileName;
	private int				status = 0;
	private long  			size= 0;
	
	/**
	 * Returns the fileName.
	 * @return String
	 */
	public final String getFileName() {
		return this.fileName;
	}
	
	public final int getStatus() {
		return this.status;
	}
	public final long getSize(){
		return this.size;
	}
	
	/** Parse a report line of the form size|status|fileName and initialize the object.
	 */
	public final boolean parse( String logEnteryText){
		DelimitedString dfs= new DelimitedString( logEnteryText, "|");
		// Fewer than three tokens fails; extra tokens after the name are ignored.
		if ( dfs.getTokenCount() < 3) return false; 
		try{
			this.size     = Long.parseLong( dfs.getToken(0));
			this.status   = Integer.parseInt( dfs.getToken(1));
			this.fileName = dfs.getToken(2);
		}catch( Throwable t){
			LoggingFW.log(  LoggingFW.ERROR, this, "Unable to parse report line: " + logEnteryText + " [ERROR: " + t.getMessage() + "]", t);
		}
		
		return true;
	}	
	
	/**
	 * Sets the fileName.
	 * @param fileName The fileName to set
	 */
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}	
	/**
	 * The code argument is ignored; status 6 is the error code shown by toString.
	 */
	public final void markError( int code /* ignored */){
		this.status = 6;
	}
	/**
	 * Always sets the size to zero; newSize is not used.
	 */
	public final void resetSize( long newSize){
		this.size = 0;
	}
	/**
	 * Length of the file this line names as it stands now; 0 when there is none (a deleted file,
	 * or an error line that names a message).
	 */
	public final long getFileSize(){
		return this.fileName == null ? 0 : new File(this.fileName).length();
	}

	public final String toString(){
		return this.fileName + " - " + getDescription() + " " + this.size + " bytes";
	}

	public final String getDescription(){
		// Status 5 and 8 show the same restored text; unknown codes, including the default 0, show
		// "Invalid".
		return (	this.status == 1 	? ResourceMessages.getInstance().getString("LOG_ENTIRE_FILE"):
				this.status == 2 	? ResourceMessages.getInstance().getString("LOG_NO_CHANGE"): 
				this.status == 3 	? ResourceMessages.getInstance().getString("LOG_PARTIAL_FILE"): 
				this.status == 4 	? ResourceMessages.getInstance().getString("LOG_DELETED"):
				this.status == 5 	? ResourceMessages.getInstance().getString("LOG_RESTORED"):
				this.status == 8 	? ResourceMessages.getInstance().getString("LOG_RESTORED"):
				this.status == 6 	? ResourceMessages.getInstance().getString("LOG_ERROR"): 
				this.status == 7 	? ResourceMessages.getInstance().getString("LOG_WARNING"): 
				"Invalid");
	}
}
