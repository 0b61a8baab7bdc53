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
import com.velronia.syncrify.cache.SplitManager;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.core.VersionFile;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * This class starts the splitting of a file into chunks, reports the split status and rebuilds split files. 
 */
public class FileSplitterHandler 
extends AbstractPageHandler {

	/**
	 * Handles a request from one of the clients to split a file, query the split status or rebuild a file
	 */
	@Override
	public boolean handle() {
		String fileName 	= request.getParameter("fn"); 	// Name of the file. Syncrify will take care of resolving complete path.
		String profileName 	= request.getParameter("pn"); 	// Name of the profile folder. Syncrify will resolve it to its absolute path on the server.
		String suffix 		= request.getParameter("sp");	// Path segment between the profile folder and the file name.
		String userId 		= request.getParameter("uid");	// User's id
		String password 	= request.getParameter("pwd"); // User's password
		String jobId 		= request.getParameter("ji"); 	// Job Id
		String partSize 	= request.getParameter("ps"); 	// Number of 'bytes' in each chunk
		String status 		= request.getParameter("st"); 	// "status" to query the split status, "rebuild" to rebuild the file, otherwise split
		String maxParts 	= request.getParameter("mxp");	// Max number of parts that the file can be divided into
		String suffixRebuild= request.getParameter("sfx");	// Suffix used in the names of the chunks
		
		// The block check runs before the credentials are looked up, so a blocked user gets "001",
		// the same reply as a failed login.
		if (LoginAttemptTracker.getInstance().isBlocked(request, userId, password)) {
            LoggingFW.log(LoggingFW.WARN, this,"User: " + userId + " is blocked from splitting files due to several incorrect login attempts.");
            displayText("001");
            return true;
        }
		
		// With en=true, fn and sp arrive as Base64 of UTF-8 text. The profile name pn is never
		// decoded.
		if (request.getParameter("en") != null && request.getParameter("en").equals("true")) {
			try {
				fileName = new String  (Base64Codec.decode(fileName .toCharArray()), "UTF-8");
				suffix   = new String  (Base64Codec.decode(suffix   .toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
		}
		
        DefaultUserHolder 		holder 				= UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, password);
        RepositoryExceptions		resolver			= RepositoryExceptions.getInstance();
		File 					splitFile			= null;
		File					profileFolder		= null;
        
        // A failed login is recorded with the tracker only here.
        if (holder == null) {
            displayText("001");
            LoginAttemptTracker.getInstance().recordAttempt(request, userId, password, false);
            return true;
        }
        
        File					baseFolder			= null;
        
        // For a profile with an exception folder, the path is that folder plus sp and fn, with the
        // profile name left out. Otherwise it is repository/pn/sp/fn.
        if ((profileFolder=resolver.getExceptionFolder(userId, profileName)) != null) {
        	baseFolder = profileFolder;
        	splitFile = new File (profileFolder, suffix + GenericUtils.SEPARATOR + fileName);
        }
        else {
        	baseFolder = new File (holder.getFullRepositoryPath(), "");
        	splitFile = new File (holder.getFullRepositoryPath(), profileName + GenericUtils.SEPARATOR + suffix + GenericUtils.SEPARATOR + fileName);
        }
        
        // This check runs before any of the three actions touches a file. A path that resolves
        // outside the base folder gets "002".
        if (!isWithinFolder(baseFolder, splitFile)) {
        	LoggingFW.log(LoggingFW.WARN, this, "Rejected request for a file outside the repository of user: " + userId);
        	displayText("002");
        	return true;
        }
        
        if (status != null && status.equals("status")) {
        	int splitStatus;
        	
        	// -1 maps to "004" and -2 to "005". Any other value is sent as "006-" plus the value.
        	// A missing or non-numeric ji throws NumberFormatException.
        	if ((splitStatus = SplitManager.getInstance().getSplitProgress(splitFile.getAbsolutePath(), profileName, Integer.parseInt(jobId))) == -1) {
        		displayText("004");
        	}
        	else if (splitStatus == -2) {
        		displayText("005");
        	}
        	else {
        		displayText("006-" + splitStatus);
        	}
        }
        else if (status != null && status.equals("rebuild")) {
        	String lastModifiedDate 	= request.getParameter("lmd"); 	
        	FileSplitter merger = new FileSplitter (null);
			
			try {
				JobDataHolder job = JobRegistry.getInstance().getJob(Integer.parseInt(jobId));
				// The order is merge, then set the time, then delete the chunks. An IOException
				// during the merge leaves the chunks in place.
				MergeProgressListener mergeListener = new MergeProgressListener(this, job, splitFile, Integer.parseInt(jobId));
				merger.merge(splitFile.getAbsolutePath(), suffixRebuild, null, true, mergeListener);
				long lmdJava = Long.parseLong(lastModifiedDate);	// this is java format
				long tzdCorrection = JobRegistry.getInstance().getTimeZoneOffset(Integer.parseInt(jobId));
				// The client sends milliseconds since the epoch, and the job's offset is
				// subtracted. For example, 10,000,000 with an offset of 3,600,000 gives 6,400,000.
				splitFile.setLastModified(lmdJava - tzdCorrection);
				
				deleteChunks (splitFile, suffixRebuild);
			}
			catch (IOException exception) {
				LoggingFW.log(LoggingFW.ERROR, this, exception.getMessage(), exception);
				displayText("008");
				return true;
			}
        	
			// "007" is sent only when no IOException occurred.
			displayText("007");
        }
        else {
        	LoggingFW.log(LoggingFW.DEBUG, "FileSplitterHandler", "Request received to split file: " + splitFile.getAbsolutePath());
        	boolean 	splitFileStatus = false;
        	JobDataHolder 	job 			= JobRegistry.getInstance().getJob(Integer.parseInt(jobId));

        	// Splitting starts only if the job is registered and the file exists. Otherwise the
        	// reply is "002", the same as for a rejected path.
        	splitFileStatus = (job != null) && splitFile.exists();
        	
        	if (splitFileStatus) {
        		// Without mxp the part limit passed on is -1.
        		int int_maxParts = (maxParts == null ? -1 : Integer.parseInt(maxParts));
        		job = JobRegistry.getInstance().getJob(Integer.parseInt(jobId));
        		
        		if (job != null) {
        			job.setLastStatus("Splitting " + splitFile.getName() + " into multiple chunks of " + GenericUtils.formatSize(Long.parseLong(partSize)));
        		}
        		// The split runs on a new thread, so "003" means it has started, not finished. The
        		// client polls with st=status.
        		startSplittingMT(splitFile.getAbsolutePath(), profileName, Integer.parseInt(jobId), Long.parseLong(partSize), int_maxParts, suffixRebuild);
            	displayText("003");
        	}
        	else {
        		displayText("002");
        	}
        }
		
		return true;
	}
	
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test. The trailing separator keeps
	 * "/repo/user" from matching "/repo/user2/x". The folder itself does not count as inside. An
	 * IOException counts as outside.
	 */
	private static boolean isWithinFolder (File folder, File target) {
		try {
			String folderPath = folder.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Deletes only files in the rebuilt file's folder whose names end in the suffix, "_NofM.",
	 * three numeric groups and the version suffix. Only the first character of suffixRebuild is
	 * escaped in the pattern.
	 */
	private static void deleteChunks (File baseFile, String suffixRebuild) {
		FileNameFilter 	fileNameFilter 	= new FileNameFilter(true);
		
		fileNameFilter.addInclude("(.)*\\" + suffixRebuild + "_[\\d]+of[\\d]+\\.[\\d]+_[\\d]+_[\\d]+" + VersionFile.versionSuffix + "\\z");
		File[] chunks = baseFile.getParentFile().listFiles(fileNameFilter);
		
		// listFiles returns null when the folder cannot be listed. Failed deletes are ignored.
		if (chunks != null) {
			for (int i=0; i<chunks.length; i++) {
				chunks[i].delete();
			}
		}
	}
	
	
	
	/**
	 * Splits the given source file into parts of partSize bytes and records the split status.
	 * A file smaller than partSize is copied as a single part.
	 * 
	 * @param sourceFileName
	 * @param profileName
	 * @param jobId Job for which parts are to be generated
	 * @param partSize
	 * @param numParts Maximum number of parts to be generated
	 * @param suffix Suffix used in the names of the parts
	 */
	public void startSplitting (String sourceFileName, String profileName, int jobId, long partSize, int numParts, String suffix) {
		
		JobDataHolder job = JobRegistry.getInstance().getJob(jobId);
		FileSplitter splitter = new FileSplitter(new SplitProgressListener(this, sourceFileName, profileName, jobId, job ));
		
		try {
			// Status 1 is set before old parts are removed so that status queries already see a
			// running split. Success sets 2, and an IOException sets 3.
			SplitManager.getInstance().addSplit (sourceFileName, profileName, jobId);
			SplitManager.getInstance().setStatus(sourceFileName, profileName, jobId, 1); 
			
			// Just indicate that a job is running
			splitter.deleteParts(sourceFileName, suffix);
			File sourceFile = new File (sourceFileName);
			
			// A file smaller than partSize is copied whole as name + suffix + "_1ofN". N is
			// numParts if positive, else 1; for example, numParts 5 gives "_1of5".
			if (sourceFile.length() < partSize) {
				GenericUtils.copyFile(sourceFile, new File (sourceFile.getParent(), sourceFile.getName() + suffix + "_1of" + (numParts > 0 ? numParts : 1)));
			}
			else {
				// Do the splitting
				splitter.split (sourceFileName, partSize, suffix, jobId, numParts);
			}
			
			SplitManager.getInstance().setStatus(sourceFileName, profileName, jobId, 2);
			
			if (job != null) {
				job.setLastStatus("Done splitting " + sourceFile.getName() + ". Waiting for client's next request.");
			}
		} catch (IOException e) {
			LoggingFW.log (LoggingFW.ERROR, this, "Unable to split file: " + sourceFileName + ". " + e.getMessage());
			SplitManager.getInstance().setStatus(sourceFileName, profileName, jobId, 3);
		}
	}
	
	
	/**
	 * Starts the file splitting in a separate thread
	 * @param sourceFileName
	 * @param profileName
	 * @param jobId
	 * @param partSizeBytes
	 * @param maxParts
	 * @param suffix
	 */
	public void startSplittingMT (String sourceFileName, String profileName, int jobId, long partSizeBytes, int maxParts, String suffix) {
		// Returns at once. Progress is read later through SplitManager.
		SplitStartTask task = new SplitStartTask (this, sourceFileName, profileName, jobId, partSizeBytes, maxParts, suffix);
		
		new Thread (task).start();
	}
}
