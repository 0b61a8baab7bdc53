/*
 * Handles client requests to split a repository file into chunks, to poll the progress of a split,
 * or to rebuild a file from its parts. After the block check and the credential lookup, the path
 * is resolved either under the user's exception folder for the profile or under the user's
 * repository. It is rejected if its canonical form leaves that base. The "st" parameter selects
 * the action: "status" asks SplitManager for progress, "rebuild" merges the parts, restores the
 * timestamp and deletes the parts, and anything else starts a split on a new thread. Replies are
 * short text codes.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.synamerge.FileSplitter;
import com.velronia.crypto.Base64Codec;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.JobDataHolder;
import com.velronia.syncrify.cache.JobRegistry;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.SplitManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;

/**
 * This class is called by Syncrify's client when needing to start splitting a
 * file or requesting the status of a previously started split job
 */
public class FileSplitterHandler extends AbstractPageHandler {

	/**
	 * The constructor
	 */
	public FileSplitterHandler() {
	}

	@Override
	public boolean handle()  {
		String filePath = request.getParameter("fn");
		String profileName = request.getParameter("pn");	
		String splitPath = request.getParameter("sp");
		
		String userName = request.getParameter("uid");
		String password = request.getParameter("pwd");
		String jobId = request.getParameter("ji");
		String fileSize = request.getParameter("ps");
		String status = request.getParameter("st");
		String sWeBelieveThisIsMax = request.getParameter("mxp");
		String suffix = request.getParameter("sfx");

		if (LoginAttemptTracker.getInstance().isBlocked(this.request, userName, password)) {
			LoggingFW.log(30000, this,
					"User: " + userName + " is blocked from splitting files due to several incorrect login attempts.");
			displayText("001");			
			return true;
		}

		
		// de-obfuscating here
		if (request.getParameter("en") != null && request.getParameter("en").equals("true")) {
			try {
				filePath = new String(Base64Codec.decode(filePath.toCharArray()),"UTF-8");
				splitPath = new String(Base64Codec.decode(splitPath.toCharArray()),"UTF-8");	
			} catch (java.io.UnsupportedEncodingException uee) {
				LoggingFW.log(40000, this, uee.getMessage(), uee);
			}				
		}
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();	
		DefaultUserHolder uh = um.fetchUserHolder(userName, password);        
		if (uh == null) { // User name and password is wrong
			displayText("001");
			LoginAttemptTracker.getInstance().recordAttempt(this.request, userName, password, false);
			return true;
		}
		File sourceFile = null;
		File baseFolder = null;
		// An exception folder replaces the profile directory, so the profile name is not added to
		// the path and that folder itself becomes the boundary for the containment check.
		File exceptionFolder = RepositoryExceptions.getInstance().getExceptionFolder(userName, profileName);
		if (exceptionFolder != null  ) {
	        sourceFile = new File(exceptionFolder, splitPath + GenericUtils.FILE_SEPARATOR + filePath);			
	        baseFolder = exceptionFolder;
		} else {
	        sourceFile = new File(uh.getFullRepositoryPath(), profileName + GenericUtils.FILE_SEPARATOR + splitPath + GenericUtils.FILE_SEPARATOR + filePath);	
	        // Without an exception folder, the boundary is the whole repository root, not the
	        // profile's subfolder.
	        baseFolder = new File(uh.getFullRepositoryPath(), "");
		}				
		
		if (!isInsideFolder(baseFolder, sourceFile)) {
			LoggingFW.log(30000, this, "User: " + userName + " requested a file outside the repository: " + sourceFile.getPath());
			displayText("002");
			return true;
		}
		
		if (status!=null && status.equals("status")) {
			int result = SplitManager.getInstance().getSplitProgress(sourceFile.getAbsolutePath(), profileName, Integer.parseInt(jobId));
			// Results -1 and -2 map to fixed codes, and any other value is appended to "006-", so
			// a progress of 40 is sent as "006-40".
			if (result == -1) {
				displayText("004");
			} else if (result == -2) {
				displayText("005");
			} else {
				displayText("006-" + result);
			}
		} else if (status!=null && status.equals("rebuild")) {
			String lastModified = request.getParameter("lmd");			
			FileSplitter fs = new FileSplitter(null);
			
			try {
				JobDataHolder jdh = JobRegistry.getInstance().getJob(Integer.parseInt(jobId));
				MergeProgressListener mpl = new MergeProgressListener(this, jdh, sourceFile, Integer.parseInt(jobId));
				
				fs.merge(sourceFile.getAbsolutePath(), suffix, null, true, mpl);
				long lastModify = Long.parseLong(lastModified);
				// The job's time offset is subtracted from the client's timestamp; for example,
				// lmd 1000000 with an offset of 200 sets the file's time to 999800.
				sourceFile.setLastModified( lastModify - JobRegistry.getInstance().getTimeOffset(Integer.parseInt(jobId)));
				// Parts are deleted only after the merge and the timestamp update have finished;
				// an IOException from the merge jumps to "008" and leaves the parts in place.
				deleteSplitParts(sourceFile, suffix);
				displayText("007");
			} catch (IOException ioe) {
				LoggingFW.log(40000, this, ioe.getMessage(), ioe);
				displayText("008");
			}
		} else {
			LoggingFW.log(10000, "FileSplitterHandler", "Request received to split file: " + sourceFile.getAbsolutePath());
			JobDataHolder jobHolder = JobRegistry.getInstance().getJob(Integer.parseInt(jobId));
			// A job whose transfer mode is 2 gets "002", the same reply as a missing file, and no
			// split is started.
			boolean clientCantHandleMT = (jobHolder != null && jobHolder.getTransferMode() == 2);			
			if (sourceFile.exists() && !clientCantHandleMT) {
				// Without mxp, maxParts is -1 and is passed through unchanged to the split.
				int maxParts = (sWeBelieveThisIsMax==null)?-1:Integer.parseInt(sWeBelieveThisIsMax);
				JobDataHolder jdh = JobRegistry.getInstance().getJob(Integer.parseInt(jobId));
				if (jdh != null) {
					jdh.setLastStatus("Splitting " + sourceFile.getName() + " into multiple chunks of "+ GenericUtils.formatFileSize(Long.parseLong(fileSize)));
				}
				// The split runs on its own thread, so "003" is sent while it is still in
				// progress, and the client learns the outcome by polling with st=status.
				startSplittingMT(sourceFile.getAbsolutePath(), profileName, Integer.parseInt(jobId), Long.parseLong(fileSize), maxParts, suffix);
				displayText("003");
			} else {
				displayText("002");
			}
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." segments and links before comparing. The trailing separator
	 * stops a sibling such as "/repo2" from matching base "/repo". A path that cannot be resolved
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File baseFolder, File file) {
		try {
			String base = baseFolder.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException ioe) {
			return false;
		}
	}

	private static void deleteSplitParts(File sourceFile, String suffix) {
		FileNameFilter fnf = new FileNameFilter(true);
		// Matches names that end with the suffix, a part counter such as "_3of10", a "." followed
		// by three "_"-separated digit groups, and the version suffix. The backslash before the
		// suffix makes its first character literal in the pattern.
		fnf.addInclude(	"(.)*\\" + suffix+ "_[\\d]+of[\\d]+\\.[\\d]+_[\\d]+_[\\d]+" + com.velronia.syncrify.cache.VersionFile.versionSuffix+ "\\z");      	
		// Only the source file's own folder is scanned; a null listing deletes nothing.
		File files[] = sourceFile.getParentFile().listFiles(fnf);
		if (files != null){
			for (int x=0; x < files.length; x++) {
				files[x].delete();
			}
		}
	}

	/**
	 * SplitManager status moves from 1 when work begins to 2 after success, or to 3 if an
	 * IOException occurs. Leftover parts are deleted first, so parts from an earlier run do not
	 * mix with the new ones.
	 */
	public void startSplitting(String filePath, String profileName, int jobId, long fileSize, int maxParts, String suffix) {
		JobDataHolder jdh = JobRegistry.getInstance().getJob(jobId);
		SplitProgressListener progressLSR = new SplitProgressListener(this, filePath, profileName, jobId, jdh);
		FileSplitter splitter = new FileSplitter(progressLSR);
		
		try {
			SplitManager.getInstance().addSplit(filePath, profileName, jobId);
			SplitManager.getInstance().setStatus(filePath, profileName, jobId, 1);
			splitter.deleteParts(filePath, suffix);
			
			File sourceFile = new File(filePath);				
			// A file shorter than the chunk size is copied whole as one part named with "_1of" and
			// maxParts; with maxParts -1 from a missing mxp, the name ends in "_1of-1".
			if (sourceFile.length() < fileSize) {
				File destinationFile = new File(sourceFile.getParent(), sourceFile.getName() + suffix + "_1of" + maxParts);
				GenericUtils.copyFile(sourceFile, destinationFile);
			} else {					
				splitter.split(filePath, fileSize, suffix, jobId, maxParts);					
			}
			SplitManager.getInstance().setStatus(filePath, profileName, jobId, 2);
			
			if (jdh != null) {
				jdh.setLastStatus("Done splitting " + sourceFile.getName() + ". Waiting for client's next request.");
			}
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, "Unable to split file: " + filePath + ". " + ioe.getMessage());
			SplitManager.getInstance().setStatus(filePath, profileName, jobId, 3);
		}
	}
	
	/**
	 * The task runs on a new, unpooled thread, and the method returns without waiting; exceptions
	 * inside the task do not reach the caller.
	 */
	public void startSplittingMT(String filePath, String profileName, int jobId, long fileSize, int maxParts, String suffix) {
		SplitStartTask st = new SplitStartTask(this, filePath, profileName, jobId, fileSize, maxParts, suffix);
		Thread t = new Thread (st);
		t.start();
	}
}
