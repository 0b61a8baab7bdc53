/*
 * Runs a disk write benchmark from an admin form and shows the results in DiskIOTest.jsp. When the
 * request carries st=ga, dealWithIt checks the repository path, makes or reuses a diskTest
 * subfolder, runs DiskSpeedTester, stores the formatted figures and any error log as request
 * attributes, then passes the folder to deleteRecursively. With or without a test run, every path
 * ends in showDiskIOTestPage, which pre-fills the form with a repository.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.DiskSpeedTester;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.TestSummary;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

/**
 * Display an interface so administrator of the server can run a touch test and see
 * in real-time how long it takes to write to a specific disk.
 * 
 *
 */
public class DiskStressTest extends SyncrifyHandler {

	protected void dealWithIt() {

		String paramValue;
		if( (paramValue = request.getParameter("st")) != null && paramValue.equals("ga") ) {
            String repositoryPath = request.getParameter("repositoryPath");
            // All three numeric parameters must be present and parse as integers, because
            // Integer.parseInt throws NumberFormatException otherwise, before any disk work
            // starts.
            int sessionCount      = Integer.parseInt(request.getParameter("sessionCount"));
            int threadsPerSession = Integer.parseInt(request.getParameter("threadsPerSession"));
            int maxFileSizeInMB   = Integer.parseInt(request.getParameter("maxFileSizeInMB"));

			DiskSpeedTester tester = new DiskSpeedTester(maxFileSizeInMB, 3);
			File rPath;
			if( !(rPath = new File(repositoryPath) ).exists() ) {
				request.setAttribute("errorMessage", "Repository path is referring to an invalid location. Cannot run test.");
			} else {
				// Create diskTest folder if one does not exist
				File diskTestFolder = new File(rPath, "diskTest");
				// mkdir is only tried when the folder is missing, so an existing diskTest folder
				// is reused as it is. If the folder neither exists nor can be made, the error
				// branch below runs.
				if( diskTestFolder.exists() || diskTestFolder.mkdir() ) {
				     tester.setLineSeparator("<br>\r\n");
					 StringBuffer errorLog = new StringBuffer();
					 // The thread count is the product of the two counts: for example, 4 sessions
					 // with 5 threads each gives 20 threads.
					 TestSummary summary = tester.runTest(diskTestFolder, sessionCount * threadsPerSession, errorLog);
					 request.setAttribute("bestSpeed",     FormatUtil.formatSpeed(summary.bestSpeed));
					 request.setAttribute("avgSpeed",      FormatUtil.formatSpeed(summary.avgSpeed));
					 request.setAttribute("totalSize",     FormatUtil.formatSize(summary.totalBytes));
					 request.setAttribute("worstSpeed",    FormatUtil.formatSpeed(summary.worstSpeed));
					 request.setAttribute("totalFailed",   FormatUtil.formatSpeed(summary.failedCount));
					 request.setAttribute("totalFiles",    FormatUtil.formatSpeed(summary.fileCount));
					 request.setAttribute("totalThread",   FormatUtil.formatSpeed(summary.threadCount));
					 if( errorLog.length() > 0) {
						 request.setAttribute("errorMessage", "<b>Error log</b><br><br>" + errorLog.toString());
					 }

					 // This runs after every result has been copied into attributes. The folder is
					 // passed here whether it was just created or already existed.
					 FileCipher.deleteRecursively(diskTestFolder);

				} else {
					request.setAttribute("errorMessage", "Unable to create " + diskTestFolder  + " folder. Cannot run test.");
				}
			}
			showDiskIOTestPage();
		} else {
			showDiskIOTestPage();
		}
	}

	private void showDiskIOTestPage() {
		// Display user interface allowing the use to enter testing parameters
		// Find the first repository and set it as its value
		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		// A null or empty set leaves repositoryPath unset. With several repositories, the one used
		// is whichever the set's iterator yields first.
		Set<String> repositories = userManager.getAllRepositories();
		if( repositories != null ) {
			Iterator<String> iter = repositories.iterator();
			if( iter.hasNext() ) {
				 request.setAttribute("repositoryPath", iter.next());
			}
		}

		dispatchToJsp("DiskIOTest.jsp");
	}
}
