package com.velronia.commons.hits;

import com.velronia.commons.util.FormatUtil;

/**
 * Maintains the statistics for a hit-subject
 * 
 * <ul>
 * <li>Number of hits
 * <li>First and last occurrence
 * </ul>
 *
 * WORK IN PROGRESS
 */
public final class HitStats {
	
	/**
	 * Gets statistics about the hits
	 * 
	 * @return statistics
	 */
	@Override
	public final String toString() {
		// All figures are fixed zeros; both times are FormatUtil's rendering of 0L.
		return "Hits: 0"
			+ ", first encounter: " + FormatUtil.formatTime(0L)
			+ ", last encounter: " + FormatUtil.formatTime(0L)
			+ ", source = 0";
	}//toString
}//class HitStats
