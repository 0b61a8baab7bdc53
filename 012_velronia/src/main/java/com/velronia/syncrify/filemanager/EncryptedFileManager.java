/*
 * Serves a read-only web file browser over a user's profile folders and shared folders, and
 * decrypts encrypted files on the way out. getMountingPoints names each area with a trailing "$",
 * and getAbsolutePathFromMountingPoint strips it to find the folder again. Downloads follow a
 * handshake kept in the HTTP session. downloadPreReqQuestion or fetchFileVersions records the
 * chosen file under lastSelectedFile4Download and may store the system key. downloadPreReqAnswer
 * checks the client's password and stores it per mounting point. getPathAfterPreparation then
 * decrypts the selection into a temp folder whenever a password is stored.
 */
package com.velronia.syncrify.filemanager;

import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileVersionHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.VersionedFile;
import com.velronia.ajaxfe.server.DefaultFileManagerServer;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.session.Worker;
import com.velronia.syncrify.bean.Brander;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.FileFilters;
import com.velronia.syncrify.cache.VersionFile;
import com.velronia.syncrify.cache.EncryptionKeyManager;
import com.velronia.syncrify.path.PathTransformerRegistry;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Read-only file manager for the web interface. Encrypted files are
 * decrypted into a temporary folder before they are downloaded.
 */
public final class EncryptedFileManager extends DefaultFileManagerServer {	
	
	public EncryptedFileManager() {

	}

	@Override
	public final void decommission() {

	}
	
	@Override
	public final boolean checkForAccess(HttpServletRequest req, String virPath, boolean isRead) {
		return super.checkForAccess(req, virPath, isRead);
	}
	
    @Override
    public final String downloadPreReqQuestion(final HttpServletRequest req, String operAreaName,String currentFolderPath, String[] selectedFiles) {
    	
    	// A null array gives an empty answer; an empty array reaches the same empty answer at the
    	// end of the method.
    	if (selectedFiles == null) {
    		LoggingFW.log(40000, this, "File names array is null when asking for download question. ");
    		return "";
    	}
    	
    	// Only one file is checked for encryption
    	FileHelper fileHelper = new FileHelper(null);

    	String selectedFile;
    	if (selectedFiles.length > 0) {
    		selectedFile = selectedFiles[0];
    		
        	// The search starts at index 1 because index 0 is the path already being tried. If no
        	// selected name exists on disk, the original path comes back, and the checks below run
        	// on a missing file.
        	File file = findExistingFile(getAbsolutePathFromMountingPointAndPath(req, operAreaName, currentFolderPath, selectedFile), selectedFiles, 1);
    		LoggingFW.log(10000, this, "Will download: " + file.getAbsolutePath());   

        	if (fileHelper.isEncrypted(file)) {    		

            	// Try the system wide encryption key first
        		String key = EncryptionKeyManager.getInstance().getEncryptionKey();
        		// checkPassword takes the key's hashCode. A non-negative result means the file
        		// could be read with the system key, which is then stored for this mounting point.
        		long numberRead = fileHelper.checkPassword(file, key.hashCode());
        		       
            	if (numberRead >= 0) {
            		// Successful decryption. Set the encryption password into the session
            		req.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(operAreaName), key);
            	}
        		
        		// Remember the file so a later password answer can find it
        		req.getSession().setAttribute("lastSelectedFile4Download", file.getAbsolutePath());
    			
        		// A password stored by an earlier answer for this mounting point also counts, so
        		// the client is asked for a key only when neither that nor the system key is
        		// available.
        		if (req.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(operAreaName)) != null) {
        			return "OK_WITH_PREP" + "Decrypting file(s). Download will start momentarily...";
        		} else {
        			return "Selected file is encrypted. Specify the encryption key.";
        		}
    		} else {
    			// The file is NOT encrypted. Remove the variable from session
    			req.getSession().removeAttribute("lastSelectedFile4Download");
    			return "";
    		}
    	}
   	
    	return "";
    }
    
	@Override
	public final String downloadPreReqAnswer(HttpServletRequest req, String encryptionPassword, int versionNumber) {
		
		if (encryptionPassword == null)
			return "Invalid password - it cannot be null. Try again";
		
    	FileHelper fileHelper = new FileHelper(null);
		String filePath = (String) req.getSession().getAttribute("lastSelectedFile4Download");
		if (filePath == null) {
			LoggingFW.log(40000, this, "Client sent a value for encryption password but session variable is null. Client IP: " + req.getRemoteAddr());
			logSessionAttributes(req);	
			return "Incorrect password. Please try again...";
		}
		
		File actualFile = new File(filePath);
		long numberOfBytesRead;
		// With this sentinel, an unencrypted file, or an encrypted one the system key cannot open,
		// gets its length as the byte count, so none of the negative codes below match. An
		// encrypted file that the system key opens swaps the sentinel for that key, so the key is
		// stored further down.
		if (encryptionPassword.equals("NO_PWD_REQUIRED_FILE_NOT_ENCRYPTED")) {
			if (fileHelper.isEncrypted(actualFile)) {
				numberOfBytesRead = fileHelper.checkPassword(actualFile, EncryptionKeyManager.getInstance().getEncryptionKey().hashCode());
				if (numberOfBytesRead < 0) {
					// Failed to decrypt using the default key, use the file size so the checks below pass
					LoggingFW.log(30000, this, "Unable to decrypt an encrypted file using the system wide encryption key. File name: " + actualFile.getAbsolutePath());
					numberOfBytesRead = actualFile.length();
				} else {
					// The default key worked, remember it as the password
					encryptionPassword = EncryptionKeyManager.getInstance().getEncryptionKey();
				}				
			} else {
				numberOfBytesRead = actualFile.length();
			}
		} else {
			numberOfBytesRead = fileHelper.checkPassword(actualFile, encryptionPassword.hashCode());
		}	
	
        // The password is stored under a name derived from the CurrentMountingPoint session
        // attribute, not from a request argument, so that attribute must already be set in the
        // session.
        String operAreaPath = (String) req.getSession().getAttribute("CurrentMountingPoint");
        if (operAreaPath == null) {
        	LoggingFW.log(40000, this, "Client sent a value for encryption password but mounting point in session is null. Client IP: " + req.getRemoteAddr() + ", File: " + filePath);
        	return "Incorrect password. Please try again...";
        }
        
        LoggingFW.log(10000, this, "Current mounting point: " + operAreaPath);
        
        // Judging by the log texts, codes -1 to -4 from checkPassword mean file not found, not
        // encrypted, wrong password and unknown error. The client gets the same message for all
        // four.
        if (numberOfBytesRead == -1L) {
			LoggingFW.log(40000, this, "Client sent a value for encryption password but file not found. Client IP: " + req.getRemoteAddr() + ", File: " + filePath);
			return "Incorrect password. Please try again...";
		} else if (numberOfBytesRead == -2L) {
			LoggingFW.log(40000, this, "Client sent a value for encryption password but file is not encrypted. Client IP: " + req.getRemoteAddr() + ", File: " + filePath);
			return "Incorrect password. Please try again...";
		} else if (numberOfBytesRead == -3L) {
			LoggingFW.log(30000, this, "Incorrect encryption password provided by a client connecting through the web interface. Client IP: " + req.getRemoteAddr() + ", File: " + filePath);
			return "Incorrect password. Please try again...";			
		} else if (numberOfBytesRead == -4L) {
			LoggingFW.log(40000, this, "Client sent a value for encryption password but an unknown error occurred. Client IP: " + req.getRemoteAddr() + ", File: " + filePath);
			return "Incorrect password. Please try again...";			
		} 

        // If the sentinel is still here, the file is either unencrypted or the system key failed.
        // Any stored password is then removed, so getPathAfterPreparation serves the file as it
        // is.
        if (encryptionPassword.equals("NO_PWD_REQUIRED_FILE_NOT_ENCRYPTED")) {
        	// No password is used, clear any stored one
        	req.getSession().removeAttribute(MDHandler.getSessionVarNameForEncryptionPwd(operAreaPath));
        } else {
        	req.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(operAreaPath), encryptionPassword);
        }
		
		// Set this variable if you want the URL to be generated for version 1,2,3, etc. of a file
		if (versionNumber < 0 || versionNumber >= Integer.MAX_VALUE) {
			// fetchFileVersions lists the current file as version Integer.MAX_VALUE, so choosing
			// it, or sending a negative number, clears the versioned request. Any other value,
			// such as 3, is stored as the string "3" together with the file name.
			req.getSession().removeAttribute("VersionedFileName");
			req.getSession().removeAttribute("VersionedFileRequestedVer");
		} else {
			req.getSession().setAttribute("VersionedFileName", actualFile.getName());
			req.getSession().setAttribute("VersionedFileRequestedVer", String.valueOf(versionNumber));
		}
		
		return "OK_WITH_PREP" + "Decrypting file(s). Download will start momentarily...";    
	}
	
	@Override
	public final boolean verifyEncryptionPassword(HttpServletRequest req, String operAreaName, String currentFolderPath, String selectedFile, String password) {	
		
		// A match remembers the file as the download target, but unlike downloadPreReqAnswer this
		// method does not store the password in the session. password must be non-null because its
		// hashCode is taken.
		File file = getAbsolutePathFromMountingPointAndPath(req, operAreaName, currentFolderPath, selectedFile);
		if (file.exists()) {
			FileHelper fileHelper = new FileHelper();
			if (fileHelper.checkPassword(file, password.hashCode()) >= 0) {
				req.getSession().setAttribute("lastSelectedFile4Download", file.getAbsolutePath() );
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	

	@Override
	protected final void validateSession(final HttpServletRequest req) {
		// AFEException is rethrown without being declared
		try {
			// A session counts as live only if it has a Worker with a user name and a non-zero
			// connection id. Each failed case throws the same AFEException.
			Worker worker = (Worker) req.getSession().getAttribute("Worker");
			if (worker == null ) {
				throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
			}

			if (worker.getUserName() == null || worker.getConnectionId() == 0) {
				throw new AFEException("Your session has expired. Please reconnect to the remote machine.", true);
			}
		} catch (Throwable thrown) {
			// The catch takes every Throwable, so the AFEException above and any runtime failure
			// are rethrown unchanged through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}	

	/**
	 * Type erasure makes the cast to T a no-op at run time, so the original Throwable is thrown as
	 * it is. Because T is inferred as unchecked, the compiler requires no throws clause. The
	 * RuntimeException return type only lets callers write "throw sneakyThrow(...)"; the method
	 * never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	/**
	 * Returns the folder the download is served from. That is the original folder when no password
	 * is stored for the mounting point, and otherwise a fresh temp folder holding decrypted copies
	 * of the selection.
	 */
	@Override	
	protected final File getPathAfterPreparation(HttpServletRequest req, String mountingPoint, File absoluteFconst, String[] selectedFile) {		

		if (req.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint)) == null)
			return absoluteFconst;	
		
		// Each call gets its own folder, named from the session id and the current time in
		// milliseconds and placed under "temp" relative to the working directory. A failed mkdirs
		// is only logged, and decryption still writes to this folder.
		File tempFolder = new File("temp", req.getSession().getId() + "_" + System.currentTimeMillis());
		if (!tempFolder.mkdirs()) {
			LoggingFW.log(40000, this, "[gPAP] Unable create temp folder that will hold decrypted files. " + tempFolder);
		}
		
		// Decrypt each selected file or folder into the temp directory
		String key = (String) req.getSession().getAttribute(MDHandler.getSessionVarNameForEncryptionPwd(mountingPoint));
		for (int index=0; index<selectedFile.length; index++) {
			File fileToRead = new File(absoluteFconst, selectedFile[index]);
			if (fileToRead.isFile()) {
				// decryptFile returns true on error. The first selected file that fails ends the
				// loop and the original folder is returned; errors inside a directory do not stop
				// the loop.
				if (decryptFile(tempFolder, key, fileToRead)) {
					return absoluteFconst;
				}
			} else if (fileToRead.isDirectory()){
				decryptDirectory(tempFolder, key, fileToRead);
			}			
		}
		return tempFolder;  
	}
	
	
	/**
	 * Returns true if anything went wrong and false on success. The checkPassword codes are only
	 * logged and flagged. Decryption into parentDir under the same name is attempted in every
	 * case, and an exception from it also sets the flag.
	 */
	private boolean decryptFile(File parentDir, String key, File fileToRead) {
		boolean keyError = false;
    	FileHelper fileHelper = new FileHelper(null);
    	long numberOfBytesRead = fileHelper.checkPassword(fileToRead, key.hashCode());		            		
    	if (numberOfBytesRead == -1L) {
    		LoggingFW.log(40000, this, "[gPAP] Wanted to decrypt file but it was NOT found. ");
    		keyError = true;
    	}
    	if (numberOfBytesRead == -2L) {
    		LoggingFW.log(40000, this, "[gPAP] Wanted to decrypt file, but the file does not appear encrypted");
    		keyError = true;
    	}
    	if (numberOfBytesRead == -3L) {
    		LoggingFW.log(40000, this, "[gPAP] Wanted to decrypt file, but the encryption password is incorrect");
    		keyError = true;
    	}
    	if (numberOfBytesRead == -4L) {
    		LoggingFW.log(40000, this, "[gPAP] Wanted to decrypt file, but an unexpected error occurred");
    		keyError = true;
    	}

    	File decryptedFile = new File(parentDir, fileToRead.getName());
    	try {
			fileHelper.decrypt(fileToRead, decryptedFile, key, false);
		} catch (IOException | VelroniaException e) {
			keyError = true;
			LoggingFW.log(40000, this, "[gPAP] Unable to decrypt an encrypted file: " + fileToRead);
		}

    	return keyError;
	}
	
	
	/**
	 * Rebuilds the folder tree under parentDirectory and decrypts each file into the matching
	 * subfolder. Per-file failures are logged by decryptFile but ignored here. The subfolder is
	 * created only inside the loop, so an empty source folder leaves no copy behind.
	 */
	private void decryptDirectory(File parentDirectory, String encryptionKey, File directoryToDecrypt) {
		
		File allFilesInFolder[] = directoryToDecrypt.listFiles();
		if (allFilesInFolder == null) {
			// Folder cannot be listed
			return;
		}
		
		for (int index=0; index<allFilesInFolder.length; index++) {
			File newParentDirectory = new File(parentDirectory, directoryToDecrypt.getName());
			newParentDirectory.mkdirs();
			if (allFilesInFolder[index].isFile()) {
				decryptFile(newParentDirectory, encryptionKey, allFilesInFolder[index]);
			} else if (allFilesInFolder[index].isDirectory()){
				decryptDirectory(newParentDirectory, encryptionKey, allFilesInFolder[index]);
			}
		}       		
	}
	
	@Override
	public final MountingPoint[] getMountingPoints(HttpServletRequest req) {
		// One mounting point per profile folder, followed by the shared folders
		Worker worker = (Worker) req.getSession().getAttribute("Worker");	
		// With no Worker or no user holder, the method returns null rather than an empty array.
		if (worker == null)
			return null;
		
		String userName = worker.getUserName();
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
		if (userHolder == null)
			return null;
		
		List profileDirectories = userHolder.getProfileFolders(false);
		List sharedDirectories = RepositoryExceptions.getInstance().getExceptionKeys(worker.getUserName());
		// Before sorting, the array holds the profile folders first and the shared folders after
		// them.
		MountingPoint[] mountingPoints = new MountingPoint[profileDirectories.size() + sharedDirectories.size()];
		
		int index;
		for (index = 0; index<profileDirectories.size(); index++) {
			String mountingPointName = ((File) profileDirectories.get(index)).getName();
			// Profile folders whose names start with sboxp_ are shown under the configured
			// SyncriBoxFolderName, which defaults to SyncriBox. The internal name is still the
			// folder name plus "$", so sboxp_7 becomes sboxp_7$, and
			// getAbsolutePathFromMountingPoint strips the "$" again.
			if (mountingPointName.startsWith("sboxp_")) {
				mountingPointName = AppConfig.getInstance().getStringValue("SyncriBoxFolderName", "SyncriBox");
			}
			MountingPoint mpHolder = new MountingPoint(mountingPointName, ((File) profileDirectories.get(index)).getName() + "$", true, true);
			mountingPoints[index] = mpHolder;
		}
		int offset = profileDirectories.size();
		for (index = 0; index<sharedDirectories.size(); index++) {
			// A shared folder key serves as the shown name and, with "$" appended, as the internal
			// name.
			MountingPoint mpHolder = new MountingPoint((String) sharedDirectories.get(index), sharedDirectories.get(index) +"$", true, true);
			mountingPoints[index + offset] = mpHolder;
		}
	
		// Sort all mounting points by their friendly name
		Arrays.sort(mountingPoints, new MountingPointComparator(this));
		return mountingPoints;
	}

    
	@Override
    public final FileVersionHolder fetchFileVersions(final HttpServletRequest req, String operAreaName,
			String currentFolderPath, String selectedFile) {
    	// Slot 0 holds the current file, tagged with version Integer.MAX_VALUE. Slots 1 onward
    	// hold the stored versions in the order getVersions returns them, so three stored versions
    	// give four entries. The method also records the file as the download target and may store
    	// the system key.
    	File file = getAbsolutePathFromMountingPointAndPath(req, operAreaName, currentFolderPath, selectedFile);
    	FileFilters fileFilters = new FileFilters();
    	List versionFiles = fileFilters.getVersions(file);
    	FileVersionHolder fvh = new FileVersionHolder();
    	fvh.setFileName(selectedFile);
    	VersionedFile[] vFiles = new VersionedFile[versionFiles.size() + 1];
        boolean isKeySaved = false;
        FileHelper fileHelper = new FileHelper();
        // For sboxp_ mounting points the system key is stored without any check. Elsewhere it is
        // stored only when an encrypted file opens with it, and the file is marked encrypted only
        // when it does not. An unencrypted file stores nothing.
        if (operAreaName.startsWith("sboxp_")) {
        	isKeySaved = true;
        } else {
	        if (fileHelper.isEncrypted(file)) {
	        	// First try the default key
	    		String key = EncryptionKeyManager.getInstance().getEncryptionKey();
	    		long numberRead = fileHelper.checkPassword(file, key.hashCode());		        		
	    		// A password is only needed when the default key does not work
	    		fvh.setEncrypted(numberRead < 0);
	        	isKeySaved = numberRead >= 0;
	        }
        }
       
        // Remember the file so a later password answer can find it
		req.getSession().setAttribute("lastSelectedFile4Download", file.getAbsolutePath());
		if (isKeySaved) {
			req.getSession().setAttribute(MDHandler.getSessionVarNameForEncryptionPwd(operAreaName), EncryptionKeyManager.getInstance().getEncryptionKey());
		}
		
		long lastModified = file.lastModified();
    	vFiles[0] = new VersionedFile(Integer.MAX_VALUE, FormatUtil.formatDate(lastModified), FormatUtil.formatSize(file.length()));
    	for (int index=0; index<versionFiles.size(); index++) {
    		vFiles[index+1] = new VersionedFile(((VersionFile) versionFiles.get(index)).getVersion(), 
    				FormatUtil.formatDate(((VersionFile) versionFiles.get(index)).getTimestamp(0)), 
    				FormatUtil.formatSize(((VersionFile) versionFiles.get(index)).getSize()));
    	}
    	
    	fvh.setTotalFiles(vFiles.length);
    	fvh.setFiles(vFiles);
    	return fvh;

    }
    
    @Override
    public final File getAbsolutePathFromMountingPoint(final HttpServletRequest req, String operAreaName) {
		Worker worker = (Worker) req.getSession().getAttribute("Worker");	
		// Without a Worker or a user holder, a fixed relative path is returned instead of null.
		if (worker == null)
			return new File("SomeInvalidPathSpecified/");
		
		String userName = worker.getUserName();
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
		if (userHolder == null)
			return new File("SomeInvalidPathSpecified/");

        // This drops the "$" that getMountingPoints appended, so "Docs$" looks up "Docs". A shared
        // folder with that key wins; otherwise the folder of that name in the user's repository is
        // used. An empty name makes substring throw StringIndexOutOfBoundsException.
        operAreaName = operAreaName.substring(0, operAreaName.length()-1);
        File file = RepositoryExceptions.getInstance().getExceptionFolder(userName, operAreaName);
        
        if (file != null)
        	return PathTransformerRegistry.getInstance().transform(file); // Convert relative to absolute
        
        file = new File (userHolder.getFullRepositoryPath(), operAreaName); 
        File absoluteFile = PathTransformerRegistry.getInstance().transform(file);
        return absoluteFile;
	}
	
    @Override
    public final String deleteFile(final HttpServletRequest req, String operAreaName,
                           String currentFolderPath, String[] selectedFiles) {

    	// Deletion, like cut and copy below, is switched off in getConfigParameters, and here it
    	// simply returns null.
    	return null;
    }

    @Override
    public final String cutOrCopy (boolean isCut, HttpServletRequest req, String sourceFolderPath, String sourceFolderContainer,		String[] sourceFileNames) {
    	return null;
    }
	
    @Override
    public final ConfigParamHolder getConfigParameters(final HttpServletRequest req, HttpServletResponse res) {
    	ConfigParamHolder holder = new ConfigParamHolder();
    	
    	// Set the correct download and upload URLs
    	holder.setUploadUrl("app?operation=up");
    	// The download and preview URLs end with "fn=" so that a file name can follow.
    	holder.setDownloadUrl("app?operation=dn&fn=");
    	holder.setPreviewUrl("app?operation=dn&preview=true&fn=");
    	
		holder.setProfessional(true);      
       
        // Editing actions are disabled, which matches deleteFile and cutOrCopy returning null.
        holder.setAllowFileDeletion(false);
        holder.setAllowFileRename(false);
        holder.setAllowNewFolderCreation(false);
        holder.setAllowPublicLinks(false);
        
        holder.setAllowRemoteCopy(false);
        holder.setAllowRemoteCut(false);
        holder.setAllowRemotePaste(false);
        
        holder.setAllowRemoteUnzipping(false);
        holder.setAllowRemoteZipping(false);        
        
        // Let the infrastructure know that we want to ask if a user wants to use a password to download selected files
        holder.setQuestionBeforeDownload(true);
        
        holder.setAllowFileNote(false);
        
        // Send the branded title of the page to the user interface
        holder.setWindowTitle(Brander.getInstance().getBrowserTitle());
        
		return holder;	
    }
    
    @Override    
    public final String getImagePath(File physicalObject) {
    	
    	if (LoggingFW.isDebugEnabled("SyncrifyFileManager")) {
    		LoggingFW.log(10000, "SyncrifyFileManager", "selected file: " + physicalObject.getName());	
    	}
    	
    	if (physicalObject.isDirectory()) 
			return  "images/folder.gif";
    	
    	// Folders get a fixed icon. Files get an icon named after their lower-cased extension if
    	// one exists under the web root's images/icons folder, so Report.PDF maps to
    	// images/icons/pdf.png. Otherwise they fall back to generic.png.
    	String ext = getFileExtension(physicalObject);
    	String extFolder = StaticConfig.getInstance().getWebRootDir(true) + "/webapps/ROOT/images/icons/";
    	File iconFile = new File(extFolder + ext.toLowerCase() + ".png" );
    	if (iconFile.exists()) {
    		return "images/icons/" + iconFile.getName();
    	}
    	return "images/icons/generic.png";
    }
        
	@Override
	protected final FilenameFilter getFileFilter(HttpServletRequest req, String operAreaName, String folderPath, File parentDirectory, String mask) {
		// Only the mask decides which entries are listed; the request, area and folder arguments
		// are not used.
		return FileFilters.createFilter(mask);
	}

    /**
     * Looks for a selected file that exists on disk. It tries the given path, then what
     * FormatUtil.resolveExistingFile finds for it, then the remaining names from index onward in
     * the same parent folder. Recursive calls pass selectedFiles.length as the index so they do
     * not walk the list again. If nothing is found, the original path is returned, and it may not
     * exist.
     */
    private File findExistingFile(File file, String[] selectedFiles, int index) {
    	
    	// Usually it's the first one
    	if (file.isFile())
    		return file;
    	
    	File actualFile = FormatUtil.resolveExistingFile(file);   	
    	if (actualFile != null)
    		return actualFile;
    	
    	File parent = file.getParentFile();
    	if (parent == null) {
    		return file;
    	}
    	
       	for (int i=index; i<selectedFiles.length; i++) {
    		File test = new File(parent, selectedFiles[i]);
    		File found = findExistingFile(test, selectedFiles, selectedFiles.length);
    		if (found.isFile()) {
    			return found;
    		}
    	}	
    	// No selected file exists
    	return file;
    }
        
    private void logSessionAttributes(HttpServletRequest req) {
		// Only attribute names are logged, which helps trace a missing lastSelectedFile4Download.
		Enumeration enum1 = req.getSession().getAttributeNames();
		while (enum1.hasMoreElements()) {
			String element = (String) enum1.nextElement();
			// Values are not logged, the session may hold encryption passwords
			LoggingFW.log(20000, this, element);
		}
    }	
	
}
