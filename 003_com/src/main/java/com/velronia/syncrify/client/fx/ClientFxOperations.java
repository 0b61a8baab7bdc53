/*
 * Declares the main-window operations other classes call: profile and folder access, the file diff
 * report, errors, opening a browser and single-file restore.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.P;
import com.velronia.syncrify.client.p_2;

import java.io.File;

public interface ClientFxOperations {
	P getSelectedTopLevelFolder();
	p_2 getCurrentProfile();
	void runFileDiffReportMT();
	void displayError(String message);
	void openWebBrowser(String url);
	boolean restoreOneFile(File fileToRestore, SingleFileRestoreResults sRes);
}
