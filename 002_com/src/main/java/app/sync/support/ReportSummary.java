/*
 * Counts the outcomes of a replication run by category and collects error messages for display as
 * an HTML list.
 */
package app.sync.support;

import java.util.ArrayList;
import java.util.List;
import com.velronia.logging.Logger2;

/**
 * Summarizes the details of file replication process.
 *  
 */
public final class ReportSummary {
	
	private int addedCount;
	private int updatedCount;
	private int deletedCount;
	private int skippedCount;
	private int warningCount;
	private int errorCount;
	/**
	 * Filled only by addError and independent of errorCount, which only incrementErrorCount
	 * changes.
	 */
	private List<String> errorMessages;
	
	public ReportSummary(){
		errorMessages = new ArrayList<String> ();
	}
	public final void addError( final String oneError ) {
		// The size is checked before adding, so up to 100001 messages are stored; any later ones
		// go only to the log.
		if ( errorMessages.size() > 100000 ) {
			// Cap the number of stored messages to limit memory use
			Logger2.log( Logger2.INFO, this, "Skipping error in file-diff report. Error: " + oneError );
		} else
			errorMessages.add( oneError );
	}
	
	/**
	 * Skipped entries are left out of the total: 3 added, 1 error and 2 skipped give 4.
	 */
	public final int getTotalCount(){
		return addedCount + updatedCount + deletedCount + warningCount + errorCount; 
	}
	
	public final int getAddedCount(){ return addedCount; }
	public final int getUpdatedCount(){ return updatedCount; }
	public final int getDeletedCount(){ return deletedCount; }
	public final int getErrorCount(){ return errorCount; }
	public final int getWarningCount(){ return warningCount; }
	
	public final void incrementAddedCount(){ addedCount++; }
	public final void incrementUpdatedCount(){ updatedCount++; }
	public final void incrementDeletedCount(){ deletedCount++; }
	public final void incrementErrorCount(){ errorCount++; }
	public final void incrementWarningCount(){ warningCount++; }
	public final void incrementSkippedCount(){ skippedCount++; }
	
	public final String toHtmlList(){
		// Returns null rather than an empty string when no message was recorded. Otherwise each
		// message becomes one li item ending in CRLF, in the order it was added.
		if ( errorMessages.size() == 0 ) return null;
		
		StringBuffer single = new StringBuffer();
		for ( String oneLine : errorMessages ) {
			single.append( "<li>" ).append( oneLine ).append( "</li>\r\n" );
		}
		return single.toString();
	}

}
