/*
 * Supplies a FileDiffReporter with abort checks, filter, diff flags, resource paths and status
 * output, and receives its finished report.
 */
package com.velronia.syncrify.client;

import java.io.File;

public interface FileDiffReportHost {
	public boolean isAborted();
	public String getSelectionFilter();
	public void displayStatus(String message);
	public int getDiffFlags();
	public String resolveResource(String path);
	public void onReportGenerated (File fileDiffReport);
}
