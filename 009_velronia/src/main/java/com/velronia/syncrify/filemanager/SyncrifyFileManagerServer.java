package com.velronia.syncrify.filemanager;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Read-only file manager over a user's profile folders and exception folders. Encrypted files are
 * decrypted to a temp folder before download.
 */
public final class SyncrifyFileManagerServer extends DefaultFileManagerServer {
	
	@Override
	public final boolean checkForAccess(HttpServletRequest req, String filePath, boolean willModifyFileSystem) {
		return super.checkForAccess(req, filePath, willModifyFileSystem);
	}

	@Override
	public final String  cutOrCopy(boolean cut, HttpServletRequest req, String folderPath, String fileName, String[] fileNames) {
		// Returns null without acting. Cut, copy and delete are switched off in
		// getConfigParameters.
		return null;
	}
	
	@Override
	public final void    decommission() {
	}
	
	/**
	 * Decrypt an encrypted file and save unencrypted file to the specified folder.
	 * <p>
	 * Here are the known error codes:
	 * <ul>
	 * <li>-1	File not found
	 * <li>-2	Incorrect file type
	 * <li>-3	Incorrect password
	 * <li> -4  Unknown error
	 * </ul>
	 * 
	 * @param toFolder	Output destination for the decrypted file
	 * @param encryptionPassword	Encryption password
	 * @param file		Encrypted source file
	 * 
	 * @return	a) false on success
	 * 		   <br>b) true on error
	 */
	private boolean     decryptFile(File toFolder, String encryptionPassword, File file) {
	
		// error only ever changes from false to true, so a failed check is still reported even if
		// process succeeds.
		boolean error = false;
		FileEncryptor fc = new FileEncryptor(null);
		// checkFile receives only the 32-bit String.hashCode of the password; process below gets
		// the full string.
		long rv = fc.checkFile(file, encryptionPassword.hashCode());
		if (rv == -1L) {
			// File not found
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Wanted to decrypt file but it was NOT found. ");
			error = true;
		}
		
		if (rv == -2L) {
			// Incorrect file type
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Wanted to decrypt file, but the file does not appear encrypted");
			error = true;
		}
		
		if (rv == -3L) {
			// Incorrect password
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Wanted to decrypt file, but the encryption password is incorrect");
			error = true;
		}
		
		if (rv == -4L) {
			// Unlisted error
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Wanted to decrypt file, but an unexpected error occurred");
			error = true;
		}
		
		// The decrypted copy keeps the source file name inside toFolder.
		File destFile = new File(toFolder, file.getName());
		try {
			fc.process(file, destFile, encryptionPassword, false);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Unable to decrypt an encrypted file: " + file);
			error = true;
		} catch (VelroniaException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Unable to decrypt an encrypted file: " + file);
			error = true;
		}
		return error;
	}
	
	/**
	 * Decrypt an entire directory and save unencrypted files to the specified folder. WE ASSUME THAT DIRECTORY WILL ONLY 
	 * HAVE FILES THAT ARE ENCRYPTED...
	 * 
	 * @param toFolder	Output destination for the decrypted file
	 * @param encryptionPassword	Encryption password
	 * @param fromFolder	Entire folder of encrypted files
	 */
	private void        decryptDirectory(File toFolder, String encryptionPassword, File fromFolder) {
		
		// listFiles gives null when fromFolder cannot be listed; nothing is written then.
		File[] files = fromFolder.listFiles();
		if (files == null) {
			return;
		}
		
		for (int i = 0; i < files.length; i++) {
			// Each source folder maps to a same-named folder under toFolder, so decrypting a/b/x
			// into T gives T/a/b/x. An empty folder produces no output folder, because mkdirs only
			// runs inside the loop. Per-file errors are only logged.
			File targetFolder = new File(toFolder, fromFolder.getName());
			targetFolder.mkdirs();
		
			if (files[i].isFile()) {
				decryptFile(targetFolder, encryptionPassword, files[i]);
			} else if (files[i].isDirectory()) {
				decryptDirectory(targetFolder, encryptionPassword, files[i]);
			}
		}
	}
	
	@Override
	public final String	 deleteFile(HttpServletRequest req, String mountingPoint, String targetFolderPath, String[] fileNames) {
		return null;
	}
	
	@Override
	public final String  downloadPreReqAnswer(HttpServletRequest req, String encPassword) {
		
		if (encPassword == null) {
			return "Invalid password - it cannot be null. Try again";
		}
		
		FileEncryptor fc = new FileEncryptor(null); 
		// Set by downloadPreReqQuestion. Without it there is no file to check the password
		// against.
		String selectedFile = (String) req.getSession().getAttribute("lastSelectedFile4Download");
		if (selectedFile == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client sent a value for encryption password but session variable is null. Client IP: " + req.getRemoteAddr());
			logSessionAttributes(req);
			return "Incorrect password. Please try again...";
		}
		
		long rv = fc.checkFile(new File(selectedFile), encPassword.hashCode());
		
		// The password is stored per mounting point, so the mounting point must be known before it
		// can be saved.
		String mountingPoint = (String) req.getSession().getAttribute("CurrentMountingPoint");
		if (mountingPoint == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client sent a value for encryption password but mounting point in session is null. Client IP: " + req.getRemoteAddr() + ", File: " + selectedFile);
			return "Incorrect password. Please try again...";
		} else {
			LoggingFW.log(LoggingFW.DEBUG, this, "Current mounting point: " + mountingPoint);
		}
		
		// Every failure returns the same text, so the client cannot tell a missing file from a
		// wrong password; only the log differs.
		if (rv == -1) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client sent a value for encryption password but file not found. Client IP: " + req.getRemoteAddr() + ", File: " + selectedFile);
			return "Incorrect password. Please try again...";
		}
			
		if (rv == -2) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client sent a value for encryption password but file is not encrypted. Client IP: " + req.getRemoteAddr() + ", File: " + selectedFile);
			return "Incorrect password. Please try again...";
		}
		
		if (rv == -3) {
			LoggingFW.log(LoggingFW.WARN, this, "Incorrect encryption password provided by a client connecting through the web interface. Client IP: " + req.getRemoteAddr() + ", File: " + selectedFile);
			return "Incorrect password. Please try again...";
		}
		
		if (rv == -4) {
			LoggingFW.log(LoggingFW.ERROR, this, "Client sent a value for encryption password but an unknown error occurred. Client IP: " + req.getRemoteAddr() + ", File: " + selectedFile);
			return "Incorrect password. Please try again...";
		}
		
		// Save the encryption password in the session object
		req.getSession().setAttribute("EncPassSA_" + mountingPoint, encPassword);
		return "OK_WITH_PREPDecrypting file(s). Download will start momentarily...";
	}
	
	@Override
	public final String  downloadPreReqQuestion(HttpServletRequest req, String selectedFolder, String targetFolderPath, String[] fileNames) {
		
		if (fileNames == null) {
			LoggingFW.log(LoggingFW.ERROR, this, "File names array is null when asking for download question. ");
			// An empty string is also the result for an empty selection and for unencrypted files.
			return "";
		}
		
		FileEncryptor fc = new FileEncryptor(null);
		
		String result = "";
		if (fileNames.length > 0) {
			
			// Resolve the selection to an actual file
			File fileToDownload = getAbsolutePathFromMountingPointAndPath(req, selectedFolder, targetFolderPath, fileNames[0]);
			// Index 1 is used because fileNames[0] was already resolved above. When the selection
			// is a folder, the first file inside it is what gets tested.
			fileToDownload = findExistingFile(fileToDownload, fileNames, 1);
			
			LoggingFW.log(LoggingFW.DEBUG, this, "Will download: " + fileToDownload.getAbsolutePath());
			// Password 0 is used only to learn the file type. Any result other than -2 (not
			// encrypted), including -1 and -4, is treated as encrypted.
			if (fc.checkFile(fileToDownload, 0) != -2) {				
				// Remember the encrypted file so that the password sent later can be checked against it
				req.getSession().setAttribute("lastSelectedFile4Download", fileToDownload.getAbsolutePath());
				
				if (req.getSession().getAttribute("EncPassSA_" + selectedFolder) != null) {
					// Password was already saved in the session...
					result = "OK_WITH_PREPDecrypting file(s). Download will start momentarily...";
				} else {
					// Client needs to give us an encryption password...
					result = "Selected file is encrypted. Specify the encryption key.";
				}
			} else {
				// Not encrypted, no password needed
				req.getSession().removeAttribute("lastSelectedFile4Download");
			}
		}
		
		return result;
	}

	@Override
	public final File    getAbsolutePathFromMountingPoint(HttpServletRequest request, String targetFolderPath) {
		
		// Get category from the worker stored in the session
		RequestWorker worker = (RequestWorker) request.getSession().getAttribute("Worker");		
		if (worker == null) {
			// A placeholder path is returned rather than null when there is no worker.
			return new File("SomeInvalidPathSpecified/");
		}
		
		String category = worker.getCategory();
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		
		// Fetch user holder object from the manager
		DefaultUserHolder userHolder = um.fetchUserHolder(category, null);
		if (userHolder == null) {
			return new File("SomeInvalidPathSpecified/");
		}
		
		// Cut off the last character of the mounting point
		targetFolderPath = targetFolderPath.substring(0, targetFolderPath.length() - 1);
		// An exception folder takes priority over a same-named folder in the repository.
		File result = RepositoryExceptions.getInstance().getExceptionFolder(category, targetFolderPath);
		if (result != null) {
			return PathTransformerRegistry.getInstance().transform(result);
		}

		result = new File(userHolder.getFullRepositoryPath(), targetFolderPath);
		return PathTransformerRegistry.getInstance().transform(result);
	}

	/**
	 * Builds the configuration parameters for the file manager.
	 * 
	 * @param request
	 * @param response
	 * @return configuration parameters
	 */
	@Override
	public final ConfigParamHolder getConfigParameters(HttpServletRequest request, HttpServletResponse response) {
		ConfigParamHolder ph = new ConfigParamHolder();
		ph.setUploadUrl("app?operation=up");
		ph.setDownloadUrl("app?operation=dn&fn=");
		ph.setPreviewUrl("app?operation=dn&preview=true&fn=");
		ph.setProfessional(true);
		
		// No modifying operations supported...
		ph.setAllowFileDeletion(false);
		ph.setAllowFileRename(false);
		ph.setAllowNewFolderCreation(false);
		ph.setAllowPublicLinks(false);
		ph.setAllowRemoteCopy(false);
		ph.setAllowRemoteCut(false);
		ph.setAllowRemotePaste(false);
		ph.setAllowRemoteUnzipping(false);
		ph.setAllowRemoteZipping(false);
		ph.setQuestionBeforeDownload(true);
		ph.setAllowFileNote(false);
		
        ph.setWindowTitle(Brander.getInstance().getBrowserTitle());
		
		return ph;
	}
	
	
	/**
	 * Get file name filter used when listing files.
	 * 
	 * @param req		Incoming request object
	 * @param mountingPoint	Mounting point... relative path that user is viewing
	 * @param targFileName	Target file path
	 * @param defaultVal	As the name suggests
	 * @param absolutePath	Path the filter is built for
	 */
	@Override
	protected final FilenameFilter getFileFilter(HttpServletRequest req, String mountingPoint, String targFileName, File defaultVal, String absolutePath) {
		return VersionManager2.deletedFileFilter(absolutePath);
	}
	
	/**
	 * Picks a real file to test for encryption: the target itself, else the first file under it,
	 * else the first usable entry among fileNames[i..] in the same parent. The recursive call
	 * passes fileNames.length so it does not scan siblings again. The fallback is target, which
	 * need not be a file.
	 */
	private File  findExistingFile(File target, String[] fileNames, int i) {
		
		if (target.isFile()) {
			return target;
		}
		
		File result = GenericUtils.findFirstFile(target);
		if (result != null) {
			return result;
		}
		
		File parent = target.getParentFile();
		if (parent == null) {
			// We are at a root
			return target;
		}
		
		for (int j = i; j < fileNames.length; j++) {
			File file = new File(parent, fileNames[j]);
			if ((result = findExistingFile(file, fileNames, fileNames.length)).isFile()) {
				return result;
			}
		}
		
		return target;		
	}
	
	/**
	 * Get image/icon path for given file.
	 * @param file		File for which the image is needed.
	 * 
	 * @return				Image path relative to the web root
	 */
    @Override
    public final String getImagePath(File file) {
    	
		if (LoggingFW.isDebugEnabled("SyncrifyFileManager")) {
			LoggingFW.log(LoggingFW.DEBUG, "SyncrifyFileManager", 	"selected file: " + file.getName());
		}
		
    	if (file.isDirectory()) {
    		return "images/folder.gif";
    	} else {
			String fileExt = getFileExtension(file);
			
			// The extension selects an icon, e.g. "PDF" looks for pdf.png. When no such icon
			// exists, generic.png is used.
			String dirWithImages = StaticConfig.getInstance().getWebRootDir(true) + "/webapps/ROOT/images/icons/";
			
			
			boolean isFileOK = false;
			file = new File(dirWithImages + fileExt.toLowerCase() + ".png");
			if (file.exists()) {
				isFileOK = true;
			}
			
			if (isFileOK == false) {
	    		fileExt = "generic";
	    		file = new File(dirWithImages + fileExt + ".png");
			}
	    	
	    	return "images/icons/" + file.getName();
    	}
    }
    
	/**
	 * Populates mounting points. 
	 *
	 */
    @Override
    public final MountingPoint[] getMountingPoints(HttpServletRequest request) {
		
    	// 1. The profile folders of the user are the first mounting points
		RequestWorker worker = (RequestWorker) request.getSession().getAttribute("Worker");		
		if (worker == null) {
			return null;
		}
		
		String category = worker.getCategory();
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		
		// Fetch user holder object from the manager
		DefaultUserHolder uh = um.fetchUserHolder(category, null);
		if (uh == null) {
			return null;
		}

		List fileList = uh.getProfileFolders(false);
    	
    	// 2. Have the exception folders as additional mount points
    	List folderList = RepositoryExceptions.getInstance().getExceptionKeys(worker.getCategory());
    	
    	// Profile folders fill the first slots and exception keys the rest. Each identifier gets
    	// the trailing '$' that getAbsolutePathFromMountingPoint strips.
    	MountingPoint[] mountingPoints = new MountingPoint[fileList.size() + folderList.size()];
		for (int i = 0; i < fileList.size(); i++) {
			mountingPoints[i] = new MountingPoint(((File) fileList.get(i)).getName(), ((File) fileList.get(i)).getName() + "$", true, true);
		}
		int j = fileList.size();
		
		
		for (int i = 0; i < folderList.size(); i++) {
			mountingPoints[j] = new MountingPoint((String) folderList.get(i), (String) folderList.get(i) + "$", true, true);
			j++;
		}
		
    	return mountingPoints;
    }
	
    /**
     * Returns the path of the file that is ready for download. If an encryption password was saved in the
     * session, the selected files and folders are decrypted to a temporary folder and that folder is returned.
     * 
     * @param   req				HttpServletRequest object
     * @param	selectedFolder	Current folder that user is viewing
     * @param	relativePath	Path of the file relative to selectedFolder
     * @param	fileNames		Name of files and folders user has selected
     */
    @Override
    protected final File getPathAfterPreparation(HttpServletRequest req, String selectedFolder, File relativePath, String[] fileNames) {
		if (req.getSession().getAttribute("EncPassSA_" + selectedFolder) != null) {
			// User has provided an encryption password, so decrypt all files that
			// are supposed to be downloaded.
			
			// Create temp location to where you will extract files...
			File targFolder = new File("temp", req.getSession().getId() + "_" + System.currentTimeMillis());
			if (!targFolder.mkdirs()) {
				LoggingFW.log(LoggingFW.ERROR, this, "[gPAP] Unable create temp folder that will hold decrypted files. " + targFolder);
			}
			
			String encryptionPassword = (String) req.getSession().getAttribute("EncPassSA_" + selectedFolder);
			for (int i = 0; i < fileNames.length; i++) {
				File fileOrFolder = new File(relativePath, fileNames[i]);
				if (fileOrFolder.isFile()) {
					// On the first file that fails, the original location is returned instead of
					// the temp folder, and files decrypted so far stay in temp.
					if(decryptFile(targFolder, encryptionPassword, fileOrFolder)) {
						return relativePath;
					}
				} else if (fileOrFolder.isDirectory()) {
					decryptDirectory(targFolder, encryptionPassword, fileOrFolder);
				}
			}
			
			// The decrypted files are sitting under the temp folder
			relativePath = targFolder;
		}
    	return relativePath;
    }
	
	private void logSessionAttributes(HttpServletRequest request) {
		Enumeration e = request.getSession().getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// Encryption passwords are kept in the session; never write them to the log
			Object value = name.startsWith("EncPassSA_") ? "********" : request.getSession().getAttribute(name);
			LoggingFW.log(LoggingFW.INFO, this, name + ": " + value);
		}
	}
	
    @Override
    protected final void validateSession(HttpServletRequest req) {
		RequestWorker worker = (RequestWorker) req.getSession().getAttribute("Worker");
		
		// An access level of 0 is treated the same as a missing session.
		if (worker == null || worker.getCategory() == null || worker.getAccessLevel() == 0) {
			String errorMsg = "Your session has expired. Please reconnect to the remote machine.";
			// sneakyThrow never returns. The throw keyword only satisfies the compiler, while the
			// checked AFEException leaves a method that declares none.
			throw sneakyThrow(new AFEException(errorMsg, true));
		}	
	}

	// Throws the given exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the exception propagates with its own type.
		throw (T) thrown;
	}
}
