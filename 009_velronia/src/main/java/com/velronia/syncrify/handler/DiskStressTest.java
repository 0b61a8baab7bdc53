package com.velronia.syncrify.handler;

import com.velronia.commons.util.DiskSpeedTester;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TestSummary;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class DiskStressTest extends SyncrifyHandler {
	/**
	 * 
	 * @see com.velronia.syncrify.handler.SyncrifyHandler#dealWithIt()
	 */
	@Override
	protected void dealWithIt() {
		String subtask = request.getParameter("st");

		if (subtask != null && subtask.equals("ga")) { // run the disk test
			String path = request.getParameter("repositoryPath");
			// Missing or non-numeric counts or sizes throw NumberFormatException before any folder
			// is touched.
			int sessions = Integer.parseInt(request.getParameter("sessionCount"));
			int threadPerSession = Integer.parseInt(request.getParameter("threadsPerSession"));
			int fileSize = Integer.parseInt(request.getParameter("maxFileSizeInMB"));

			DiskSpeedTester dst = new DiskSpeedTester(fileSize, 3);
			File folderToUse;
			File folderToCleanup;
			
			// Validate input
			folderToUse = new File(path);
			
			if (!folderToUse.exists()) {
				request.setAttribute("errorMessage", "Repository path is referring to an invalid location. Cannot run test.");
			} else if (!((folderToCleanup = new File(folderToUse, "diskTest")).exists()) && !folderToCleanup.mkdir()) {
				request.setAttribute("errorMessage", "Unable to create "+folderToCleanup+" folder. Cannot run test.");
			} else {
				// Run the test, use target system to store files
				dst.setLineSeparator("<br>\r\n");
				StringBuffer sb = new StringBuffer();
				// The thread count is sessions times threads per session, for example 4 × 5 = 20.
				TestSummary ts = dst.runTest(folderToCleanup, sessions * threadPerSession, sb);

				request.setAttribute("bestSpeed", GenericUtils.formatNumber(ts.bestSpeed));
				request.setAttribute("avgSpeed", GenericUtils.formatNumber(ts.avgSpeed));
				request.setAttribute("totalSize", GenericUtils.formatFileSize(ts.totalBytes));
				request.setAttribute("worstSpeed", GenericUtils.formatNumber(ts.worstSpeed));
				request.setAttribute("totalFailed", GenericUtils.formatNumber((long) ts.failedCount));
				request.setAttribute("totalFiles", GenericUtils.formatNumber((long) ts.fileCount));
				request.setAttribute("totalThread", GenericUtils.formatNumber((long) ts.threadCount));
				// Error text means some files failed; the summary figures are still shown next to
				// the log.
				if (sb.length() > 0) {
					request.setAttribute("errorMessage", "<b>Error log</b><br><br>" + sb.toString());
				}

				// The whole "diskTest" folder is removed, including anything it held before the
				// test.
				FileCipher.deleteRecursively(folderToCleanup);
			}
			showDiskTestPage();
		} else {
			showDiskTestPage();
		}
	}
	/**
	 * Shows the disk test page, preset with the first repository path.
	 */
	private void showDiskTestPage() {
		// Get the list of all repositories
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		Set s = um.getAllRepositories();
		Iterator iter;
		// Only the first repository the set yields pre-fills the path, so which one appears
		// depends on the set's iteration order.
		if (s != null && ((iter = s.iterator()).hasNext())) {
			request.setAttribute("repositoryPath", iter.next());
		}
		
		dispatchToJsp("DiskIOTest.jsp");
	}
}
