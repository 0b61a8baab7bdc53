package com.velronia.syncrify.cache;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.Hashtable;

/**
 * This class maintains a count of downloads per client
 */
public final class DownloadWatcher {
	/**
	 * Download counts live only in memory and are reset on restart. Hashtable synchronizes each
	 * call, but a get followed by a put is not atomic.
	 */
	private static DownloadWatcher instance = null;
	
	private Hashtable downloadCounts = new Hashtable();
	
	private DownloadWatcher () {
		// singleton, nothing to do here
	}
	
	public static DownloadWatcher getInstance() {
		if (instance == null) {
			instance = new DownloadWatcher();
		}
		return instance;
	}
	
	/**
	 * Returns true if this client has reached the threshold for number of downloads
	 * @param clientID
	 * @return
	 */
	public final boolean isLimitReached(String clientID) {

		// The limit comes from MaxClientDownloadLimit (default 10). A count of 10 or more blocks
		// further downloads, while a missing or zero count never does.
		Integer downloadCount = (Integer) downloadCounts.get(clientID);
		if (downloadCount != null && downloadCount.intValue() > 0) {
			int downloadLimit = AppConfig.getInstance().getIntValue("MaxClientDownloadLimit", 10);
			if (downloadCount.intValue() >= downloadLimit) 	{
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Performs a logical decrement of the downloads of the client.
	 * 
	 * @param clientID - ID of the client for which the download count is to be adjusted
	 * @return - New count
	 */
	public final int decrementDownloads(String clientID) {

		// The count never goes below zero, and a missing client is not added to the table.
		Integer downloadCount = (Integer) downloadCounts.get(clientID);
		if (downloadCount == null || downloadCount.intValue() <= 0) {
			LoggingFW.log(LoggingFW.DEBUG, "DownloadWatcher", "Decrementing download count for "+ clientID + ", new count is zero");
			return 0;
			
		} else {
			
			LoggingFW.log(LoggingFW.DEBUG, "DownloadWatcher", "Decrementing download count for "+ clientID + ", new count is "+ (downloadCount.intValue()-1));
			downloadCounts.put(clientID, new Integer(downloadCount.intValue()-1));
			return downloadCount.intValue()-1;
		}
	}

	/**
	 * Performs a logical increment of the downloads that have been requested by the client.
	 * @param clientID - ID of the client for which this method needs to increment a count
	 * @return - New count
	 */
	public final int incrementDownloads(String clientID) {
		// A client's first call stores 1. Counts only grow through this method and are never
		// removed.
		Integer downloadCount = (Integer) downloadCounts.get(clientID);
		if (downloadCount == null) {
			LoggingFW.log(LoggingFW.DEBUG, "DownloadWatcher", "Incrementing download count for "+ clientID + ", new count is one");
			downloadCounts.put(clientID, new Integer(1));
			return 1;
		} else {
			LoggingFW.log(LoggingFW.DEBUG, "DownloadWatcher", "Incrementing download count for "+ clientID + ", new count is "+ (downloadCount.intValue()+1));
			downloadCounts.put(clientID, new Integer(downloadCount.intValue()+1));
			return downloadCount.intValue()+1;
		}
	}
}
