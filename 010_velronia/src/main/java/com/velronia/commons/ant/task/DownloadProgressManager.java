/*
 * Keeps one shared record of file download progress that listeners update and callers query. It
 * has two modes, set by enableMultipleDownloads. In single mode, one file name and its soFar and
 * total are tracked. In multiple mode, a Hashtable maps each active file name to a ProgressEntry.
 * addProgress reports bytes so far, and downloadCompleted removes the entry and counts a finish.
 * getPercentDone and getPercentDoneStr turn the stored numbers into a percentage. Switch the mode
 * before progress arrives, because each mode reads only its own state.
 */
package com.velronia.commons.ant.task;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Manages the progress of a file download. This class provides a single centralized 
 * repository for storing, reporting and computing certain statistics related to the
 * progress.
 */

public class DownloadProgressManager
{
	private static DownloadProgressManager instance = null;
	private boolean jobFinished = false;
	private boolean multipleDownloads = false;
	/**
	 * Entries are added on the first addProgress for a name and removed by downloadCompleted.
	 */
	private Hashtable currentFiles;   // Filled only if multipleDownloads is true
	private int errorCount;
	private int finishCount;
	private int downloadCount;
	private int soFar;
	private int total;
	private String fileName;
	private String lastErrorMessage;

	private DownloadProgressManager()
	{
		currentFiles = new Hashtable(5);
		// multipleDownloads is still false here, so the full reset runs: soFar and total become -1
		// and the counts start at zero.
		resetCounters();
	}
	
	public void addProgress(String fileName, int soFar, int total)
	{
		// In single mode a name differing from the last reported one counts as a new download;
		// repeated ticks for the same file do not.
		if (!multipleDownloads && !fileName.equals(this.fileName))
		{
			downloadCount ++;
		}
		
		if (multipleDownloads)
		{
			ProgressEntry pe =  (ProgressEntry) currentFiles.get(fileName);
			if (pe == null)
			{
				// The first report for a name fixes its total; later reports update only soFar, so
				// a changed total is not picked up.
				pe = new ProgressEntry(this);
				pe.total = total;
				currentFiles.put(fileName, pe);
				downloadCount ++;
			}
			pe.soFar = soFar;
		}
		else
		{
			this.fileName = fileName;
			this.soFar = soFar;
			this.total = total;
		}
	}
	
	public void downloadCompleted(String fileName)
	{
		// An unknown name is ignored for removal, but finishCount still goes up.
		ProgressEntry e =  (ProgressEntry) currentFiles.get(fileName);
		if (e != null)
		{
			currentFiles.remove(fileName);
		}
		
		if (!multipleDownloads)
		{
			// In single mode soFar is set to total, so getPercentDone reports 100 afterwards.
			soFar = total;
		}
		
		finishCount ++;
	}
	
	/**
	 * Toggles the multiple downloads mode on and off. 
	 */
	public void enableMultipleDownloads(boolean true_false)
	{
		multipleDownloads = true_false;
	}
	
	/**
	 * Returns a list of file names with current downloads in progress. Returns 
	 * null if multipleDownloads is false.
	 */
	public List getCurrentFileNames()
	{
		if (multipleDownloads)
		{
			Enumeration e = currentFiles.keys();
			// Names are copied into a new list, in Hashtable key order, which is not defined.
			List list = new ArrayList(currentFiles.size());
			while (e.hasMoreElements())
			{
				list.add((String)e.nextElement());
			}
			return list;
		}
		else
			return null;
	}
	
	public int getdownloadCount()
	{
		return downloadCount;
	}


	public int getErrorCount()
	{
		return errorCount;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public int getFinishCount()
	{
		return finishCount;
	}
	
	public static DownloadProgressManager getInstance()
	{
		if (instance == null)
			instance = new DownloadProgressManager();
		return instance;
	}
	
	public String getLastErrorMessage()
	{
		return lastErrorMessage;
	}
	
	public float getPercentDone(String fileName)
	{
		float percentDone = 0;
		if (multipleDownloads)
		{
			ProgressEntry e =  (ProgressEntry) currentFiles.get(fileName);
			// -1 marks a name with no active entry, for example one already completed.
			if (e == null)
				percentDone = -1;
			else
				percentDone = (float) e.soFar / e.total * 100;
		}
		else
		{
			// The initial -1 values and a zero total leave the result at 0. For example soFar 250
			// and total 1000 give 25.0.
			if (soFar > 0 && total > 0)
				percentDone = (soFar / (float) total) * 100;
		}
		return percentDone;
	}
	
	public String getPercentDoneStr(String fileName)
	{
		float percentDone = getPercentDone(fileName);
		// Both 0 and the -1 of an unknown file give an empty string, so no percentage appears
		// before the first bytes arrive.
		if (percentDone <= 0)
			return "";
		else
		{
			NumberFormat nf = NumberFormat.getNumberInstance();
			// Exactly one decimal is shown in the default locale's format, for example 25 becomes
			// "25.0%".
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);
			return nf.format(percentDone) + "%";
		}
	}

	public int getSoFar()
	{
		return soFar;
	}

	public int getTotal()
	{
		return total;
	}
	
	public synchronized void incrementErrorCount()
	{
		errorCount ++;
	}

	public boolean isJobFinished()
	{
		return jobFinished;
	}
	
	public void markTheJobFinished()
	{
		this.jobFinished = true;
	}
	
	public void resetCounters()
	{
	    // Multiple mode only clears the active entries and keeps jobFinished, fileName, soFar,
	    // total and the counts.
	    if (multipleDownloads)
	    {
	        currentFiles = new Hashtable(5);
	        return;
	    }
	    
	    jobFinished = false;
	    
	    // Initialize download progress values
	    fileName = "";
	    soFar = -1;
	    total = -1;
	    downloadCount = 0;
	    
		errorCount = 0;

	}
	
	public synchronized void setLastErrorMessage(String last)
	{
		this.lastErrorMessage = last;
	}

}
