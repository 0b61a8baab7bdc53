/*
 * Receiver of PerformanceInfo records, fed by PerfViewerAppender once per parsed log line.
 */
package com.velronia.commons.util.logging;

public interface PerformanceViewer
{
	public void addRecord( PerformanceInfo pi);
}
