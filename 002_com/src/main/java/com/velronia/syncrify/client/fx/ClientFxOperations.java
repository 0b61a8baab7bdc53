/*
 * Declares callbacks for showing errors, looking up the current profile and selected folder,
 * opening a link, restoring one file and running the diff report.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupJob;
import com.velronia.syncrify.client.ClientProfile;

import java.io.File;

public interface ClientFxOperations {


	void displayError(String errorMessage);

	ClientProfile getCurrentProfile();

	BackupJob getSelectedTopLevelFolder();

	void openWebBrowser(String link);

	boolean restoreOneFile(File logFile, SingleFileRestoreResults oldListener);

	void runFileDiffReportMT();


}
