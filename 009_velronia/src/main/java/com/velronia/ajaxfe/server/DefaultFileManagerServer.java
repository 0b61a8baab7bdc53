package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.ajaxfe.client.AFEException;
import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.PasteOptionsForOneFile;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.TransferProgress;
import com.velronia.commons.fileupload.UploadTracker;
import com.velronia.commons.util.FilterBuilder;
import com.velronia.commons.util.GenericUtils;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileNameFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default implementation of {@link FileManagerServer} that serves files from a few fixed mounting points.
 * <br>
 * In general, {@code getMountingPoints} is called first to find out which folders are available for
 * this user. Then {@code getFolders} and {@code getFiles} can be called. After this point, you can do:
 * 
 * <ul>
 * <li>{@code deleteFile}</li>
 * <li>{@code cutOrCopy}</li>
 * <li>{@code zipFiles}</li>
 * <li>{@code unzipFiles}</li>
 * <li>{@code generatePublicLink}</li>
 * <li>{@code newFolder}</li>
 * <li>{@code paste}</li>
 * <li>{@code rename}</li>
 * </ul>
 * 
 * Session validation and access control checks (for the mounting point and the full path) are
 * repeated in several methods, so that subclasses can override each operation on its own.
 */
public class DefaultFileManagerServer implements FileManagerServer
{
	/** This is the key used to store the reference to Remote Clipboard in the session object. */
	public static final String SV_REMOTE_CLIPBOARD			= "RemoteClipboard";		

	/** This is the key used to store the reference to the current path in the session object. 
	 * The value for this field is a fully qualified file path. */
	public static final String SV_CURRENT_PATH				= "CurrentPathValue";

	/** This is the key used to store the reference to the current mounting point in the session object. 
	 * This is a string. */
	public static final String SV_CURRENT_MOUNTING_POINT	= "CurrentMountingPoint";
	
	/** 
	 * If {@code zipFiles} encounters this prefix in the zipped file name, then it creates a 
	 * temporary zip file in the folder returned by {@code getTempFilePathForZippedFiles}. 
	 */
	public static final String TEMP_ZIP_FILE_PREFIX = "SynaManTmpZipFileSuffix_";
	
	/**
	 * If a function returns a string and it starts with the token defined in this variable, 
	 * then the string is an error message.
	 */
	public static final String ERROR_PREFIX = "ERROR: ";
	
	//---------------------------------------------------------------------------------------
	/**
	 * Call this function if the file transfer must be aborted before it runs its course.
	 * <br>
	 * <b>Notes:</b>
	 * <ul>
	 * <li>The upload is marked as completed and the files in the target folder are removed
	 * by a separate thread.</li>
	 * <li>This method returns immediately.</li>
	 * </ul>
	 */
	public void abortUpload( HttpServletRequest request, String mountingPoint, String path, String sessionId ) {
		// Two ids are used: the HTTP session id and the upload's own sessionId parameter.
		String sessId = request.getSession().getId();		// Session ID for a single login session
		UploadTracker.getInstance().markConsumed(sessId, sessionId);
		
		// Delete files on a separate thread
		File folderAtServer = getFilePath(request, mountingPoint, path );
		// Deletion runs on its own thread, which is never joined, so the request returns before
		// the files are gone.
		FileRemovalTask task = new FileRemovalTask(this, folderAtServer );
		Thread thread = new Thread(task);
		thread.start();
	}
		
	/**
	 * Checks whether the current user has read or write access to the given mounting point.
	 * The mounting point must be one of those returned by {@link #getMountingPoints(HttpServletRequest)}.
	 * <br>
	 * This function is <b>critical to the safety</b> of your file system. If it is not overridden
	 * properly, anyone may access files on the server just by changing the mounting point.
	 * @param request
	 * @param mountingPoint
	 * @param getRead	<code>true</code> to check read access, <code>false</code> to check write access.
	 * @return <code>true</code> if user can access mounting point (and paths nested within it) with
	 * requested permissions.
	 */
	protected boolean checkForAccess( HttpServletRequest request, String mountingPoint, boolean getRead ) {
		
		if ( mountingPoint == null ) return false;
		if ( mountingPoint.endsWith( "$" ) ) { 					// A trailing $ is clipped before comparing with friendly names 
			mountingPoint = mountingPoint.substring( 0, mountingPoint.length() - 1 );
		}
		
		/* A user has access to a mounting point only if that mounting point is listed
		 * in getMountingPoints. So the logic simply matches the mounting point value. */
		try {
			MountingPoint [] mountingPoints;
			// Access is re-derived from getMountingPoints on every check, which also runs
			// validateSession again. Overriding that list changes what every operation may reach.
			if ( ( mountingPoints = getMountingPoints(request) ) == null ) {
				return false;
			}
			for ( int i = 0; i < mountingPoints.length; i++ ) {
				// The first entry whose friendly name matches decides the result. If it lacks the
				// requested permission, false is returned at once, and a later entry with the same
				// name is never consulted.
				if ( mountingPoints[i].getFriendlyName().equals( mountingPoint ) ) {
					if ( getRead && mountingPoints[i].isReadAllowed() ) {
						return true;
					} else if ( !getRead && mountingPoints[i].isWriteAllowed() ) {
						return true;
					} else {
						return false;
					}
				}
			}
		} catch ( AFEException ex ) {
			// Don't do anything; access is denied below
		}
		// An unknown mounting point, and an AFEException raised while listing mounting points,
		// both end here with access denied.
		return false;		// By default, no access is allowed.
	}

	
	/**
	 * <p>Performs the cut or copy operation. If for some reason files could not be
	 * copied or cut, then the method returns an appropriate error message describing the problem. 
	 * </p>
	 * <p>
	 * Each client has its own clipboard, which is kept in the session.
	 * </p>
	 *  
	 * @param forCopy   If <code>true</code>, copy operation is invoked. Else, cut operation
	 * 					should be performed.
	 * @param mountingPoint		Logical drive to get files from.
	 * @param path		Path relative to the mounting point 
	 * @return A message that can be shown to the user. 
	 * @see #paste(HttpServletRequest, String, String, PasteOptions)
	 */
	public String cutOrCopy( boolean forCopy, HttpServletRequest request, String mountingPoint, String path, String [] fileNames ) {	
		validateSession(request);

		// Read access is enough for copy; cut also needs write access
		if ( !checkForAccess(request, mountingPoint, true ) || ( !forCopy && !checkForAccess(request, mountingPoint, false ) ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, path ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( fileNames != null && fileNames.length > 0 ) {
			for ( int i = 0; i < fileNames.length; i++ ) {
				if ( !isFileNameKosher( request, fileNames[i] ) ) {
					return "You are not authorized for perform this operation";
				}
			}
		}
		
		if ( fileNames == null || fileNames.length == 0) return "No files selected. Cannot copy.";
		StringBuffer unableToFetch = new StringBuffer();		// Holds error message. If a file is missing, for example
		// If the path is rejected, getFilePath returns a placeholder, so every name is reported as
		// not found here.
		StringBuilder filePath = new StringBuilder( getFilePath( request, mountingPoint, path ).getAbsolutePath() );
		CopyFileHolder holder = new CopyFileHolder(forCopy);
		File sourceFile;
		
		// Without this separator, folder "/data/x" and file "a.txt" would join as "/data/xa.txt".
		if ( !filePath.toString().endsWith( GenericUtils.FILE_SEPARATOR ) ) {
			filePath.append( GenericUtils.FILE_SEPARATOR );
		}
		for ( int i = 0; i < fileNames.length; i++ ) {
			sourceFile = new File( filePath.toString() + fileNames[i] );
			if ( sourceFile.exists() ) {
				holder.addASourceFile(sourceFile);
			} else {
				unableToFetch.append( fileNames[i] + " file not found.\r\n" );
			}
		}
		
		// If we could find the directories/files in the file system, then we put them into the session.
		if ( holder.getSourceFileNames().size() > 0) {
			request.getSession().setAttribute( SV_REMOTE_CLIPBOARD, holder );
		}
		
		// Missing names are reported even though the files that were found have already been put
		// on the clipboard.
		if ( unableToFetch.length() > 0 ) {
			ActivityLogger.getInstance().log(request, 14, unableToFetch.toString() );
			return unableToFetch.toString();
		}
		if ( fileNames.length == 1 ) {
			return "1 file has been copied to the remote clipboard";
		}
		if ( forCopy ) {
			ActivityLogger.getInstance().log(request, 6, holder.toString() );
		} else {
			ActivityLogger.getInstance().log(request, 8, holder.toString() );
		}
		return "" + fileNames.length + " file(s) have been successfully copied to the remote clipboard";
	}

	
	/** 
	 * Does nothing by default.
	 */
	public void decommission() {
	}
	

	/**
	 * Deletes selected files.
	 * 
	 * <b>Note</b>: Directories are deleted recursively.
	 * 
	 * @param fileNames		Holds file names to delete.
	 * @param mountingPoint		Logical drive on which to perform the delete operation.
	 * @param path	Path relative to the mounting point from where to delete files.
	 * @return String holding error message if some files could not be deleted. Return <code>null</code>
	 * 			if deletion happened successfully.				
	 */
	public String deleteFile(HttpServletRequest request, String mountingPoint, String path, String [] fileNames ) {
		validateSession(request);
		if ( !checkForAccess(request, mountingPoint, false) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, path ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( fileNames != null && fileNames.length > 0 ) {
			for ( int i = 0; i < fileNames.length; i++ ) {
				if ( !isFileNameKosher( request, fileNames[i] ) ) {
					return "You are not authorized for perform this operation";
				}
			}
		}
		
		if ( fileNames == null || fileNames.length == 0) return "No files were selected. Did not delete anything.";
		int size = fileNames.length;
		int countDeleted = 0;
		
		File fileToDelete;
		for ( int i = 0; i < fileNames.length; i++ ) {
			// Each name is resolved against the folder separately, so one failure does not stop
			// the remaining deletions.
			fileToDelete = new File(getFilePath( request, mountingPoint, path ), fileNames[i] );
			LoggingFW.log( 10000, this, "Deleting " + fileToDelete.getAbsolutePath());
			// File.delete removes only empty directories, so directories go through
			// deleteRecursively.
			if ( fileToDelete.isDirectory() ) {
				if ( !GenericUtils.deleteRecursively( fileToDelete ) ) {
					countDeleted += 1;
				}
			} else if ( !fileToDelete.delete() ) {
				countDeleted += 1;			// Increment for each file that was not deleted.
			}
		}
		
		String msgStr = "This could happen if the file is being used by some other process.";
		// The failure message names only the count, not which files were kept.
		if ( countDeleted == 1) {
			return "Unable to delete 1 file." + msgStr;
		} else if ( countDeleted > 1) {
			return "Unable to delete " + countDeleted + " files out of " + size + ". " + msgStr;
		} else {
			GenericUtils.join(fileNames, "," );
			ActivityLogger.getInstance().log(request, 4, GenericUtils.join(fileNames, "," ) );
			return null;
		}
	}			
	

	public String downloadPreReqAnswer(HttpServletRequest request, String answer) {
		return "OK";
	}


	public String downloadPreReqQuestion(HttpServletRequest request, String mountingPoint, String path, String [] fileNames) {
		return "What is your name?";
	}


	/**
	 * Returns the mounting points that should be displayed in the pull-down selection menu.
	 * @param request	HttpServletRequest object
	 * @return			An array of mounting points that the user is allowed to access.
	 */
	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		validateSession(request);
		// checkForAccess matches against this array, so it alone defines which mounting points and
		// permissions a user has.
		MountingPoint[] mountingPoints = {
				new MountingPoint("For Exports", "For Exports$", true, true ),
				new MountingPoint("Data", "Data$", false, true ),
				new MountingPoint("JDK", "JDK$", true, false )
				};
		return mountingPoints;
	}

	
	/**
	 * Creates a new folder.
	 * @param request
	 * @param mountingPoint		Mounting point in which to create the folder.
	 * @param path		Path relative to the mounting point
	 * @param folderName	Name of the new folder
	 * @return				<code>null</code> on success, else an error message.								
	 * @see FileManagerServer#newFolder(HttpServletRequest, String, String, String)
	 */
	public String newFolder( HttpServletRequest request, String mountingPoint, String path, String folderName ) {
		validateSession(request);
		if ( !isFileNameKosher( request, path ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			return "You are not authorized for perform this operation";
		}
		// When sub-folders are excluded, creation is refused before any access check.
		if ( !includeSubFolders(request, mountingPoint ) ) return "Creating sub-folders is not authorized";
		
		// Can you create a folder in this mounting point and path? 
		if ( !checkForAccess(request, mountingPoint, false ) ) {
			return "You are not authorized for perform this operation";
		}
		
		File currentDir = getFilePath( request, mountingPoint, path );
		if ( !currentDir.exists() ) {
			ActivityLogger.getInstance().log(request, 14, "Request received for new folder creation but failed: " + currentDir.getPath() );
			return "Incorrect path specified. Could not create a folder";
		}
		
		if ( !isFileNameKosher( request, folderName ) ) {
			ActivityLogger.getInstance().log(request, 14, "Request received for new folder creation but failed: " + currentDir.getPath() );
			return "Could not create specified folder";
		}
		
		File newFolder = new File( currentDir, folderName );
		LoggingFW.log( 10000, this, "Creating " + newFolder.getAbsolutePath() + " folder." );
		// mkdirs also returns false when the folder already exists, so an existing name is
		// reported as a failure. Missing parents are not reached here, because the current folder
		// was checked to exist above.
		if ( !newFolder.mkdirs() ) {
			ActivityLogger.getInstance().log(request, 14, "Request received for new folder creation but failed: " + currentDir.getPath() );
			return "Could not create specified folder.";
		}
		ActivityLogger.getInstance().log(request, 16, currentDir.getPath() );
		return null;
	}


	/**
	 * Performs the paste operation.
	 * <br>
	 * The previously cut or copied files are copied to the specified folder. For a cut operation,
	 * the source is deleted after it has been copied.
	 * <br>
	 * The clipboard is kept in the session, so one user cannot paste what another user has copied.
	 *  
	 * @param options		If null is passed in for this parameter, then a new <code>PasteOptions</code>
	 * 						is created and returned, which may be used to ask the user for an option
	 * @return	The options holding the state of the operation.
	 */
	public PasteOptions paste( HttpServletRequest request, String mountingPoint, String path, PasteOptions options ) {
		validateSession(request);

		if ( !isFileNameKosher( request, path ) ) {
			PasteOptions opt = new PasteOptions();
			opt.setFileState( 3 ); 			// Error
			opt.setMessageFromServer("You are not authorized for perform this operation");
			return opt;
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			PasteOptions opt = new PasteOptions();
			opt.setFileState( 3 ); 			// Error
			opt.setMessageFromServer("You are not authorized for perform this operation");
			return opt;
		}
		
		// Can you write in this mounting point? 
		if ( !checkForAccess(request, mountingPoint, false ) ) {
			PasteOptions opt = new PasteOptions();
			opt.setFileState( 3 ); 			// Error
			opt.setMessageFromServer("You are not authorized for perform this operation");
			return opt;
		}

		// The attribute is only written by cutOrCopy, as a CopyFileHolder. It is null when nothing
		// was cut or copied in this session.
		CopyFileHolder holder = (CopyFileHolder)request.getSession().getAttribute( SV_REMOTE_CLIPBOARD );
		if ( holder == null ) {
			PasteOptions opt = new PasteOptions();
			opt.setFileState( 3 ); 			// Error
			opt.setMessageFromServer("Clipboard is empty. Nothing to paste. You must copy or cut a file/folder before pasting.");
			return opt;
		}

		
		File destinationDir = getFilePath( request, mountingPoint, path );
				
		/* No options from the client yet: build them from the clipboard */
		if ( options == null ) {
			PasteOptions opt = new PasteOptions();					// We fill this and send back to client
			List sourceFileNames = holder.getSourceFileNames();
			File sourceFile;
			PasteOptionsForOneFile file;
			PasteOptionsForOneFile [] files = new PasteOptionsForOneFile[ sourceFileNames.size() ];
			for ( int i = 0; i < sourceFileNames.size(); i++ ) {
				sourceFile = (File)sourceFileNames.get(i);
				file = new PasteOptionsForOneFile();				// Represents one file options
				file.setFileName(sourceFile.getName());
				files[i] = file;
			}
			opt.setFiles(files);
			transferSourceFiles( opt, holder, destinationDir );

			ActivityLogger.getInstance().log(request, 7, holder.toString() );
			return opt;
		} else {
			
			// Copy or cut operation will be performed using the options from the client
			transferSourceFiles( options, holder, destinationDir );

			ActivityLogger.getInstance().log(request, 7, holder.toString() );
			return options;
		}
	}
	
	
	/**
	 * Assigns values to a few key fields in the config parameters.
	 * @param request
	 * @param response
	 * @return Object holding several configuration parameters.
	 */
	public ConfigParamHolder getConfigParameters( HttpServletRequest request, HttpServletResponse response )
	{
		ConfigParamHolder holder = new ConfigParamHolder();
		holder.setUploadUrl("http://localhost/app?operation=up" );
		holder.setDownloadUrl( "http://localhost:6060/app?operation=dn&fn=");
		holder.setPreviewUrl("http://localhost/app?operation=dn&fn=");
		holder.setDefaultSubjectUpload("Upload files using this link" );
		holder.setDefaultSubjectDownload("Download files using this link" );
		holder.setUsageTip("<h1>Usage Tip</h1><ul><li>Go home</li><li>Don't work hard</li><li>Sleep tight</li></ul>" );
		holder.setAllowFileNote( true );
		return holder;
	}

	
	/**
	 * Helper function to get modification date of a file in string format.
	 * 
	 * @param dir The File object for which file date will be obtained.
	 * @return date of last file modification in user friendly format.
	 */
	protected String getFileDate(File dir)
	{
		long lLong = dir.lastModified();
		return GenericUtils.formatDateTime( lLong ); 
	}	


	protected String getFileExtension(File file) {
		String fileName = file.getName();
		// The last dot wins: "archive.tar.gz" gives "gz", ".profile" gives "profile", "name."
		// gives "", and "A.TXT" gives "txt".
		int i = fileName.lastIndexOf('.');
		if(i == -1)
			return "";
		else
			return fileName.substring(i + 1).toLowerCase();
	}
	
	
	protected FilenameFilter getFileFilter( HttpServletRequest request, String resource, String path, File file, String wildcardPattern ) {
		// Null means no filtering, so getFiles lists every entry.
		FilenameFilter tempFilter = null;			// No filter
		if(wildcardPattern != null && wildcardPattern.length() > 0 ) {
			FilterBuilder fb = new FilterBuilder();
			tempFilter = fb.buildFilter( wildcardPattern );
		}
		return tempFilter;
	}


	/**
	 * Translates a mounting point and a path relative to it to a File object.
	 * If the path is not kosher, a File object pointing to an invalid file is returned.
	 * If the path is null or empty, the folder of the mounting point is returned.
	 */
	protected File getFilePath( HttpServletRequest request, String mountingPoint, String path ) {
		// Both the raw path and the joined path are checked. An empty or null path resolves to the
		// mounting point root.
		if ( path != null && !path.isEmpty() ) {
			if ( !isFileNameKosher( request, path ) ) {
				// A non-null placeholder is returned rather than null. Callers detect it through
				// exists() or later checks.
				return new File( "SomeInvalidFile.invalidFile" );
			}
			// The path is joined by string concatenation, not by File(parent, child), and the root
			// is canonical, so it has no trailing separator. The path must therefore start with a
			// separator: root "/data" plus "/reports" gives "/data/reports", but "reports" would
			// give "/datareports".
			File file = new File( getAbsolutePathFromMountingPoint( request, mountingPoint ) + path );
			if ( !isFileNameKosher( request, file.getPath() ) ) {
				return new File( "SomeInvalidFile.invalidFile" );
			}
			return file;
		}
		return getAbsolutePathFromMountingPoint( request, mountingPoint );
	}

	
	/**
	 * Returns a File object for a file under the given path of a logical drive.
	 * @param logicalDrive	Represents a virtual drive that maps to some physical
	 * 						folder.
	 * @param path		Path relative to the logical drive.
	 * @param fileName	Name of the file under the path.
	 * @return	<code>null</code> if the logical drive or path is not kosher, else the file.
	 */
	public File getAbsolutePathFromMountingPointAndPath( HttpServletRequest request, String logicalDrive, String path, String fileName )
	{
		if ( !isFileNameKosher( request, path) ) return null;
		if ( !isFileNameKosher( request, logicalDrive) ) return null;
		
		File rootFolder = getAbsolutePathFromMountingPoint(request, logicalDrive );
		File partial = new File( rootFolder, path );
		return new File( partial, fileName );
	}
	
	
	/** Override this method to programmatically map logical drive with absolute path. 
	*	@param logicalDrive	Represents a virtual drive that maps to some physical
	*								folder.
	*	@return The location of the logical drive in the file system.
	*/
	protected File getAbsolutePathFromMountingPoint( HttpServletRequest request, String logicalDrive )
	{
		try {
			File targetDir;
			// The match uses startsWith on the $-suffixed form, so "Data$" and anything beginning
			// with it map to the same folder. A name without the $ falls through to the
			// placeholder below.
			if ( logicalDrive.startsWith( "For Exports$" ) ) {
				targetDir = new File( "c:/tutorial/Export" );
				return targetDir.getCanonicalFile();
			} else if ( logicalDrive.startsWith( "Data$" ) ) {
				targetDir = new File( "f:/data/" );
				return targetDir.getCanonicalFile();
			} else if ( logicalDrive.startsWith( "JDK$" ) ) {		
				targetDir = new File( "c:/jdk1.2.1/" );
				return targetDir.getCanonicalFile();
			}
		} catch ( IOException ex ) {
			// An I/O failure and an unknown drive both yield a relative placeholder instead of
			// null, so callers can call exists() without a null check.
			return new File( "InvalidPathSpecified/" );
		}
		return new File( "InvalidPathSpecified/" );
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	public FileHolder[] getFiles(HttpServletRequest request, String mountingPoint, String path, String wildcardPattern) {
		validateSession(request);
		
		if (!GenericUtils.isSafeRelativePath(path)) return null;
		// Either read or write access is enough to list files, so the write-only "Data" mounting
		// point can still be browsed.
		if ( !checkForAccess(request, mountingPoint, true ) && !checkForAccess(request, mountingPoint, false ) ) return null;
		
		long begin = System.currentTimeMillis();
		List myBotFileList = null;
		
		File dir = getFilePath( request, mountingPoint, path );

		// The resolved path is checked as well as the raw one, because the mounting point root is
		// joined in between.
		if (!GenericUtils.isSafeRelativePath(dir.getPath())) return null;
		
		if(dir.exists() && dir.isDirectory()){
			LoggingFW.log( 10000, this, "Adding Folder: " + dir.getAbsolutePath() );
			File f[];
			FilenameFilter fileFilter = getFileFilter( request, mountingPoint, path, dir, wildcardPattern  );
			if ( fileFilter != null ) {
				f = dir.listFiles(fileFilter);
			} else {
				f = dir.listFiles();
			}
			
			// listFiles returns null on an I/O error or when the target is not a directory.
			if ( f == null ) return null;
			myBotFileList = new ArrayList( f.length );
			boolean performHierarchical = includeSubFolders(request, mountingPoint);
			boolean isDir;
			for(int i = 0; i < f.length; i++) {
				isDir = f[i].isDirectory();
				// Directories are listed only when includeSubFolders allows it. Plain files are
				// always listed.
				if ( !isDir || (isDir && performHierarchical) ) {
					FileHolder fh = new FileHolder();
					fh.setName(f[i].getName());
					fh.setFileType( getFileType(f[i]) );
					fh.setImagePath( getImagePath(f[i]) );
					fh.setModifiedDate( getFileDate(f[i]) );
					// The path is echoed as the client sent it, not the resolved server path.
					fh.setPath( path );
					fh.setDirectory( isDir );
					if ( isDir ) {
						fh.setSize( "N/A");
						fh.setSizeInBytes( 0 );
					} else {
						fh.setSize( getFileSize(f[i]) );
						fh.setSizeInBytes( f[i].length() );
					}
					myBotFileList.add(fh);
				}
			}
		} else {
			LoggingFW.log( 30000, this, "No file found at: " + path );
			long end = System.currentTimeMillis();
			LoggingFW.log( 10000, this, "It took " + GenericUtils.formatDuration( end - begin ) + " to fetch 0 files" );
			return null;
		}
		// The order comes from FileHolder's natural ordering, which this raw list requires it to
		// have.
		Collections.sort(myBotFileList);
		long end = System.currentTimeMillis();
		LoggingFW.log( 10000, this, "It took " + GenericUtils.formatDuration( end - begin ) + " to fetch " + myBotFileList.size() +  " files for " + dir.getPath() );
		// The session remembers the folder and mounting point only after a successful listing. A
		// failed listing keeps the previous values.
		request.getSession().setAttribute( SV_CURRENT_PATH , dir.getAbsolutePath() );
		request.getSession().setAttribute( SV_CURRENT_MOUNTING_POINT , mountingPoint );
		ActivityLogger.getInstance().log(request, 3, dir.getPath() );
		return ( FileHolder []) myBotFileList.toArray( new FileHolder[0] );
	}
	
	
	protected String getFileSize(File dir)
	{
		return GenericUtils.formatFileSize( dir.length() ); 
	}
	

	/**
	 * Helper function to determine generic file type of the file referred to by the specified File object.
	 * @param dir The File object for which file type is to be determined.
	 * @return "Folder" for a folder, "Unknown" for a file without extension, else "&lt;extension&gt; file".
	 */
	protected String getFileType(File dir)
	{
		String sType = null;
	
		if(dir.isDirectory()) {
			sType = "Folder";
		}else{
			String sFileType = getFileExtension(dir);
			// "README" becomes "Unknown" and "Data.CSV" becomes "csv file".
			if ( sFileType.isEmpty() ) {
				sType = "Unknown";
			} else {
				sType = sFileType + " file";
			} 
		}		
	
		return sType;	
	}


	@SuppressWarnings({ "rawtypes", "unchecked" })
	public FolderHolder[] getFolders(HttpServletRequest request, String mountingPoint, String path) {
		validateSession(request);
		
		if ( !isFileNameKosher( request, path ) ) return null;
		if ( !isFileNameKosher( request, mountingPoint ) ) return null;
		if ( !checkForAccess(request, mountingPoint, true ) && !checkForAccess(request, mountingPoint, false ) ) return null;
		
		List myBotFileList = null;
		
		File dir = getFilePath( request, mountingPoint, path );

		if ( !isFileNameKosher( request, dir.getPath() ) ) return null;
		if(dir.exists() && dir.isDirectory()){
			LoggingFW.log( 10000, this, "Adding Folder: " + dir.getAbsolutePath() );
			File f[];
			f = dir.listFiles( new DirectoryFilter(this) );
			if ( f == null ) return null;
			myBotFileList = new ArrayList( f.length );
			for(int i = 0; i < f.length; i++) {
				FolderHolder fh = new FolderHolder();
				fh.setName(f[i].getName());
				myBotFileList.add(fh);
			}
		} else {
			ActivityLogger.getInstance().log(request, 14, "Requested folder was not found: " + dir.getPath() );
			LoggingFW.log( 30000, this, "No file found at: " + path );
			return null;
		}
		
		Collections.sort(myBotFileList);
		ActivityLogger.getInstance().log(request, 15, dir.getPath() );
		return ( FolderHolder []) myBotFileList.toArray( new FolderHolder[0] );
	}
	
	/**
	 * Figures out which image to show for a file.
	 * <br>1. If file is a folder, it returns the folder icon.
	 * <br>2. Else, it returns the icon for the file extension if one exists, or a generic icon.
	 */
	protected String getImagePath(File tempFile)
	{
		String sImgPath = null;
		if ( tempFile.isDirectory() ) {
			sImgPath = "images/folder.gif";
		} else {
			String sFileType = getFileExtension( tempFile );
			// Existence is tested under "war/images/icons", relative to the working directory,
			// while the web path is returned. "Report.PDF" checks "war/images/icons/pdf.png" and
			// returns "images/icons/pdf.png".
			File imgFile = new File("war/images/icons/" + sFileType.toLowerCase() + ".png" );			 
			if ( imgFile.exists() ) {
				sImgPath = "images/icons/" + imgFile.getName();
			}
			else{
				sImgPath = "images/icons/generic.png";
			}
		}
		return sImgPath;
	}

	
	/**
	 * Returns the given file if it does not exist, else a file named "Copy of ..." or "Copy N of ..."
	 * in the same folder that does not exist yet.
	 * @param file Wanted file.
	 * @return A file that does not exist yet, or <code>null</code> if none was found.
	 */
	private static File nextAvailableFile( File file ) {
		if ( !file.exists() ) return file;
		File copyFile = new File(file.getParent(), file.getName());
		copyFile = null;
		// Candidate names are "Copy of x", then "Copy 2 of x", up to "Copy 100 of x". After 100
		// taken names the method returns null.
		for ( int i = 0; i < 100; i++ ) {
			copyFile = new File(file.getParent(), ( i == 0 ? "Copy of " : "Copy " + ( i + 1 ) + " of " ) + file.getName());
			if ( !copyFile.exists() ) {
				return copyFile;
			}
		}
		return null;
	}
	
	
	/** Returns a handler for the temp directory where zipped files can be saved */
	protected File getTempFilePathForZippedFiles() {
		// The folder is relative to the working directory, and the result of mkdirs is not
		// checked.
		File tempPath = new File("temp");
		if (!tempPath.exists()) {
			tempPath.mkdirs();
		}
		return tempPath;
	}


	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
		UploadingFileStatus status = new UploadingFileStatus();		
		String sessId = request.getSession().getId();		// Session ID for a single login session
		// Uploads are tracked per HTTP session id.
		TransferProgress info = UploadTracker.getInstance().findUpload(sessId);
		// No tracked upload is reported as completed, including when no upload ever started.
		if ( info != null ) {
			double percentComplete = info.getPercentComplete();
			status.setApproximateSize( GenericUtils.formatFileSize( info.getTotalSize() ) );
			status.setFileName( info.getFileName() );
			status.setPercentDone( percentComplete );
			status.setPercentDoneString( GenericUtils.formatPercent( percentComplete ) );
			status.setTransferredSoFar( GenericUtils.formatFileSize( info.getBytesRead() ) );
			status.setTimeElapsed( info.getElapsedTime() );
			status.setTimeRemaining( info.getRemainingTime() );
			status.setSpeed( info.getTransferRate() );
		} else {
			status.setApproximateSize("Transfer completed" );
			status.setFileName( "");
			status.setPercentDone(0);
			status.setPercentDoneString("0%");
			status.setTransferredSoFar("0");
			status.setTimeElapsed("");
			status.setTimeRemaining("");
			status.setSpeed("N/A");
		}		
		return status;
	}

	
	protected void handleMultipleFilesDownload( HttpServletRequest request, String mountingPoint, String path, String [] fileNames ) {
		// By default, nothing will happen!
	}

	/** This method is used for transferring source files from clipboard to the destination folder.
	 * <br> 
	 * One or more source files are transferred to the same destination folder. 
	 */
	private void transferSourceFiles(PasteOptions options, CopyFileHolder holder, File destinationDir) {
		List sourceFileNames = holder.getSourceFileNames();
		// The state is read once before the loop, so setting it to 2 below does not change the
		// branch taken for later files. In the first round every conflicting file sees 0 and is
		// only flagged; files without a conflict are still copied.
		int fileState = options.getFileState();
		File nextUnusedFile;
		PasteOptionsForOneFile singleFileOption;
		for ( int i = 0; i < sourceFileNames.size(); i++ ) {

			File userSelection = new File( destinationDir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + ((File)sourceFileNames.get(i)).getName());
			// Options are looked up by file name. A missing entry stops the loop, so later files
			// are neither copied nor flagged.
			singleFileOption = options.getFile((((File)sourceFileNames.get(i)).getName()) );
			if ( singleFileOption == null ) {
				LoggingFW.log( 40000, this, "Options for a file is missing from the client. Have to return an error." );
				options.appendMessageFromServer("Internal error occurred. Could not paste one or more files.");
				options.setFileState( 3 );			// Error
				break;
			}
			// A target that does not exist is copied in either round. For a cut, the source is
			// removed only after the copy succeeds, because an IOException skips the deletion.
			if ( !userSelection.exists() ) {
				try {
					LoggingFW.log( 10000, this, "Pass 1 - File does not exist" );
					GenericUtils.copyFile( (File)sourceFileNames.get(i), userSelection );
					LoggingFW.log( 10000, this, "Copied " + ((File)sourceFileNames.get(i)).getAbsolutePath() + " to " + userSelection.getAbsolutePath() );
					singleFileOption.setAction( 4 );			// Done
					if ( !holder.isForCopy() ) {							// Cut operation was requested
						if ( ( (File)sourceFileNames.get(i) ).isDirectory() ) {
							GenericUtils.deleteRecursively( (File)sourceFileNames.get(i) );
						} else {
							( (File)sourceFileNames.get(i) ).delete();
						}
					}
				} catch ( IOException ex ) {
					options.appendMessageFromServer(ex.getMessage());
				}
			} else if ( userSelection.exists() && fileState == 0 ) {
				LoggingFW.log( 10000, this, "Pass 1 - File exists. Setting flag to ask user" );
				options.setFileState( 2 );			// Ask the user what to do
			} else if ( userSelection.exists() && singleFileOption.getAction() == 2 ) {		// Replace
				try {
					LoggingFW.log( 10000, this, "Pass 2 - User wants to replace files" );
					// Pasting into the source's own folder makes target and source the same path.
					// Deleting the target first would destroy the source, so a "Copy of" file is
					// written instead.
					if ( !userSelection.equals( (File)sourceFileNames.get(i) ) ) {
						if ( userSelection.exists() ) {
							userSelection.delete();
						}
						GenericUtils.copyFile( (File)sourceFileNames.get(i), userSelection );
						singleFileOption.setAction( 4 );			// Done
					} else {
						/* Source and destination are the same file, so the source must not be
						 * copied over itself. A copy with a new name is made instead.
						 */
						nextUnusedFile = nextAvailableFile( userSelection );
						
						GenericUtils.copyFile( (File)sourceFileNames.get(i), nextUnusedFile );
						singleFileOption.setAction( 4 );			// Done
					}
					if ( !holder.isForCopy() ) {							// Cut operation was requested
						( (File)sourceFileNames.get(i) ).delete();
					}
				} catch ( IOException ex ) {
					options.appendMessageFromServer(ex.getMessage());
				}
				// The state is set to done after each replace, whether or not the copy threw.
				options.setFileState( 1 );		// Mark them all done
			} else if ( userSelection.exists() && singleFileOption.getAction() == 3 ) {
				LoggingFW.log( 10000, this, "Pass 1 - User wants to make a copy of the files" );
			} else if ( singleFileOption.getAction() == 0 ) {
				LoggingFW.log( 40000, this, "Client did not change the copy option. BUG" );
			}
		}
		
		// The state is marked done only if no file changed it and no message was collected.
		if ( options.getFileState() == 0 && options.getMessageFromServer().isEmpty() ) {
			options.setFileState( 1 );		// Mark them all done
		}
	}

	/**
	 * Returning false hides directories in getFiles and blocks newFolder.
	 */
	protected boolean includeSubFolders( HttpServletRequest request, String mountingPoint ) {
		return true;
	}

	/**
	 * Checks whether the file name passed by the client is kosher or not.
	 * @param request
	 * @param fileName
	 * @return		Returns <code>true</code> if the path name passed in
	 * by the caller is kosher. A <code>null</code> name is kosher.
	 */
	protected boolean isFileNameKosher( HttpServletRequest request, String fileName ) {
	
		// A null name passes this check. Callers that need a value must test for null or empty
		// input separately.
		if ( fileName == null ) return true;

		// The first $ (as in mounting point names) is replaced with a separator before the check
		int index;
		// Only the first $ is replaced, so a mounting point name such as "JDK$" is checked as
		// "JDK/". A second $ in the same string is left as it is.
		if ( ( index = fileName.indexOf('$') ) >= 0 ) {
			char[] chars = fileName.toCharArray();
			chars[index] = '/';
			fileName = new String( chars );
		}
		return GenericUtils.isSafeRelativePath( fileName );
	}


	public String generatePublicLink(HttpServletRequest request, String mountingPoint, String path, String[] fileNames,
			boolean coverLetterProvided, int expiryDays, boolean upLoad, String subject, String recipientEmail, String senderEmail, String coverLetterText,
			String question, String answer, boolean requireAllFieldsAnswered ) {
		try {
			// 5 * 1000 ms pauses the request for five seconds before answering.
			Thread.sleep( 5 * 1000 );
		} catch ( InterruptedException ex ) {
		}
		String link = "http://myhome.example:6060/app?operation=dn&dsa=322323232322322232323232";
		return "An email containing a public link has been sent to " + recipientEmail + " and will expire " + "in " + expiryDays + " days. The actual link is:<br><br><a href=\"" + link + "\">" + link +"</a>";
	}


	/* 
	 * Operation  : Rename
	 * 
	 * Summary: Rename a file or folder
	 * 
	 * Inputs:
	 * 		folderPath		Folder that holds the file to rename
	 * 		oldName			Old file name
	 * 		newName			New file name
	 * Returns:
	 * 		Error message if there was some. Else, a blank string.
	 */
	public String rename(HttpServletRequest request, String mountingPoint, String folderPath, String oldName, String newName) {

		validateSession(request);
		
		if ( !checkForAccess(request, mountingPoint, false ) ) {
			return "You are not authorized for perform this operation";
		}
		
		if ( !isFileNameKosher( request, folderPath ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, oldName ) || !isFileNameKosher( request, newName ) ) {
			return "You are not authorized for perform this operation";
		}
		
		boolean success = true;
		File sourceFolder = getFilePath( request, mountingPoint, folderPath );
		File from = new File( sourceFolder, oldName );
		File to = new File( sourceFolder, newName );
		// File.equals compares paths, so renaming a file to its own name is refused before
		// touching the disk.
		if ( from.equals(to) ) {
			ActivityLogger.getInstance().log(request, 5, "Failed: could not copy file to itself. Old name: " + oldName + ", New name: " + newName );
			return "Cannot copy the file to itself.";
		}
		// An existing target is refused first, so renameTo never replaces a file.
		if ( to.exists() ) {
			ActivityLogger.getInstance().log(request, 5, "Failed: target file exist. Old name: " + oldName + ", New name: " + newName );
			return "Target file already exist. Please choose a different name";			
		}
		if ( !from.exists() ) {
			ActivityLogger.getInstance().log(request, 5, "Failed: old file does not exist. Old name: " + oldName + ", New name: " + newName );
			return "Source file does not exist.";						
		}
		// renameTo can fail, for example when moving across file systems, and reports failure only
		// through its boolean result.
		if ( success = from.renameTo(to) ) {
			ActivityLogger.getInstance().log(request, 5, "Old name: " + oldName + ", New name: " + newName );
			return "";
		} else {
			ActivityLogger.getInstance().log(request, 5, "Failed: OS error. Old name: " + oldName + ", New name: " + newName );
			return "Unable to rename the file";
		}
	}


	public FileNoteHolder fetchFileNote(HttpServletRequest request, String mountingPoint, String path, String fileName, boolean forEditing) {
		
		// A note exists only for "WithANote.txt", compared case-insensitively. Any other name, or
		// null, returns null.
		if ( fileName == null || !fileName.equalsIgnoreCase("WithANote.txt") ) return null;
		
		FileNoteHolder holder = new FileNoteHolder();
		holder.setNote( "<h3>What's up dude</h3>I am feeling very energetic today. Have to see how these notes come out.<br>What's up" + "<br><div>Another one</div><h1>Hello World</h1>One<p>Two<br>Three<br>Go..." );
		holder.setAuthor("Acme developer");
		// 1000 * 3600 * 24 is 86,400,000 ms, one day earlier, which still fits in an int.
		holder.setCreatedOn( System.currentTimeMillis() - 1000 * 3600 * 24 );
		holder.setHTML(true);
		holder.setLastModifiedOn( System.currentTimeMillis() );
		
		return holder;
	}


	public String setFileNote( HttpServletRequest request, String resource, String path, String fileName, String note ) {
		return null;
	}
	
    /*
     * Operation  : VerifyPath
     * 
     * Summary: Make sure that the folder exists. Given a resource and a
     *          path, find out if they exist.
     * 
     * Inputs:
     * 		resource	Resource from where to start searching
     * 		Path		Relative path, once resource is Found
     * 
     * Returns:
     * 		Path, relative to the root of given resource. A blank string if the path is empty
     * 		or not kosher, <code>null</code> if it does not exist.
     */
	public String verifyPath(HttpServletRequest request, String resource, String path) {
		validateSession(request);

		// An empty path and a rejected path both return "", while a missing folder returns null.
		if ( path == null || path.isEmpty() ) return "";
		if ( !isFileNameKosher( request, path ) ) return "";
		if ( !isFileNameKosher( request, resource ) ) return "";
		
		// All paths must start with a file separator character, be it / or backslash.
		if ( !path.startsWith("/") && !path.startsWith("\\") ) {
			// The separator is needed because getFilePath concatenates the root and the path. For
			// example, "reports" becomes "/reports".
			path = "/" + path;
		}
		
		File dir = getFilePath(request, resource, path );
		if ( dir.exists() ) {
			try {
				String candidatePath = dir.getCanonicalPath();
				// Both sides are canonical, so ".." parts and links are resolved before the prefix
				// is cut off.
				String basePath = getAbsolutePathFromMountingPoint(request, resource).getCanonicalPath();
				
				// The candidate must be longer than the mounting point path to get a relative path
				if ( basePath.length() >= candidatePath.length() ) {
					LoggingFW.log( 40000, this, "Mounting path is less than candidate path. MountingPoint = " + resource + ", path = " + path );
					return null;
				}
				
				String relativePath = candidatePath.substring( basePath.length() ) ;
				return relativePath;
			} catch ( IOException ex ) {
				LoggingFW.log( 40000, this, ex.getMessage(), ex );
			}
		} 
		return null;

	}


	public String zipFiles( HttpServletRequest request, String mountingPoint, String path, String zipFileName, String [] fileNames ) {
		validateSession(request);

		if ( !isFileNameKosher( request, path ) ) {
			ActivityLogger.getInstance().log(request, 9, "Zip file name: " + zipFileName + ". Path: " + path );
			return "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, mountingPoint ) ) {
			ActivityLogger.getInstance().log(request, 9, "Zip file name: " + zipFileName + ". Path: " + path );
			return "You are not authorized for perform this operation";
		}
		File dir = getFilePath( request, mountingPoint, path );			// Get the folder where zip file is created on the server
		if ( !isFileNameKosher( request, dir.getPath() ) ) {
			ActivityLogger.getInstance().log(request, 9, "Zip file name: " + zipFileName + ". Path: " + path );
			return "You are not authorized for perform this operation";
		}
		if ( !dir.exists() ) {
			return "Invalid folder. Cannot create a zip file";
		}
		if ( fileNames != null && fileNames.length > 0 ) {
			for ( int i = 0; i < fileNames.length; i++ ) {
				if ( !isFileNameKosher( request, fileNames[i]) ) {
					ActivityLogger.getInstance().log(request, 9, "Zip file name: " + zipFileName + ". Individual files: " + GenericUtils.join(fileNames, ",") );
					return "You are not authorized for perform this operation";
				}
			}
		}
		
		/* Write access is checked only for regular zip files. Temporary zip files
		 * (name starting with TEMP_ZIP_FILE_PREFIX) are saved under the temp folder,
		 * so read access is checked for them.
		 */
		if ( !zipFileName.startsWith( TEMP_ZIP_FILE_PREFIX ) ) {
			if ( !checkForAccess(request, mountingPoint, false ) ) {
				return "You are not authorized for perform this operation";
			}
		} else {
			if ( !checkForAccess(request, mountingPoint, true ) ) {
				return "You are not authorized for perform this operation";
			}
		}
		
		boolean materializeOptimization = false;
		if ( zipFileName.startsWith( TEMP_ZIP_FILE_PREFIX  ) ) {
			materializeOptimization = true;
			// The prefix is removed before the name check, so "SynaManTmpZipFileSuffix_a.zip" is
			// checked and written as "a.zip".
			zipFileName = zipFileName.substring( TEMP_ZIP_FILE_PREFIX .length() );
			// The hook runs before the zip name and the file list are validated.
			this.handleMultipleFilesDownload( request, mountingPoint, path, fileNames );
		}
		
		if ( !isFileNameKosher( request, zipFileName ) ) {
			return "The file name for the new zip file is invalid. Please correct the error and try again";
		}
		
		if ( fileNames == null || fileNames.length == 0 ) {
			return "No files selected to zip. Please select at least one file.";
		}
		
		File targetZipFile;
		if ( materializeOptimization ) {
			File tempDir = getTempFilePathForZippedFiles();						// Folder where temporary zip files are saved
			// The session id keeps temporary zips from different sessions apart: "a.zip" becomes
			// "<session id>_a.zip".
			targetZipFile = new File( tempDir, request.getSession().getId() + "_" + zipFileName );
		} else {
			targetZipFile = new File(dir, zipFileName);
		}
		try {

			ZipArchiver archiver = new ZipArchiver( targetZipFile.getAbsolutePath(), true );
			archiver.setUseRelativePaths( true );
			
			
			/* For temporary zip files, the files may first be prepared in another folder
			 * (see getPathAfterPreparation). That folder is then used when zipping the files
			 * and deleted afterwards.
			 */
			File zipBasePath = dir;
			boolean deleteOriginatorsFolder = false;
			if ( materializeOptimization ) {
				File sourceFolder = getPathAfterPreparation( request, mountingPoint, dir, fileNames );
				// This is a reference comparison. A subclass signals "no preparation" only by
				// returning the same File object. An equal but distinct File for the same folder
				// is treated as a prepared folder and deleted recursively after zipping.
				if ( sourceFolder != dir ) {					// The returned is exactly what we started with?
					zipBasePath = sourceFolder;					// No, assign new source path for zip operation
					deleteOriginatorsFolder = true;				// We need this later
				}
			}
			// Entries are stored relative to this base path, which is the prepared folder when one
			// was returned.
			archiver.setBasePath( zipBasePath.getAbsolutePath() );
			
			File sourceFile;
			for ( int i = 0; i < fileNames.length; i++ ) {
				sourceFile = new File( zipBasePath, fileNames[i] );			// Could be a file or a folder
				LoggingFW.log( 10000, this, "Adding: " + sourceFile.getAbsolutePath() + " to zipped file." );
				
				if ( sourceFile.isDirectory() ) {
					archiver.addDirectory( sourceFile.getAbsolutePath() , new DotEntryFilter(this) );
				} else {
					archiver.addFile( sourceFile.getAbsolutePath() + GenericUtils.FILE_SEPARATOR );
				}
			}
			archiver.finishArchive();
			
        	// The prepared folder is removed only after finishArchive, once every entry has been
        	// read from it.
        	if ( deleteOriginatorsFolder ) {
        		FileCipher.deleteRecursively( zipBasePath );
        	}
			ActivityLogger.getInstance().log(request, 9, "Zip file name: " + zipFileName + ". Individual files: " + GenericUtils.join(fileNames, ",") );
			return null;
			
		} catch ( VelroniaException ex ) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex );
			return "Unable to create a zipped file due to an internal server error";
		} catch ( IOException ex ) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex );
			return "Unable to create a zipped file due to an internal server error";
		} catch ( InvalidInputException ex  ) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex );
			return "Unable to create a zipped file due to an internal server error";
		}
	}


	/**
	 * Removes temporary uploaded files from the given directory. Files whose name matches the
	 * regular expression <code>Upload_[0-9]*\.tmp</code> are deleted.
	 * @param directory Folder where this check should take place. 
	 */
	protected void removeTemporaryUploadedFiles( File directory ) {
		if ( directory == null || !directory.exists() ) return;
		FileNameFilter fnf = new FileNameFilter();
		fnf.setRegex(true);
		// Zero digits also match, so "Upload_.tmp" is removed along with "Upload_123.tmp".
		fnf.addInclude("Upload_[0-9]*\\.tmp");
		File [] files = directory.listFiles( fnf );
		if ( files == null || files.length == 0 ) return;
		for ( int i = 0; i < files.length; i++ ) {
			// Failed deletions are ignored, and those files stay in the folder.
			files[i].delete();
		}
	}


	@Override
	public String unzipFiles( HttpServletRequest request, String resource, String folderPath, String zipFileName ) {
		
		validateSession(request);
		
		File dir = getFilePath( request, resource, folderPath );			// Get the folder where zip file exists on the server
		// The folder is resolved and its existence tested before any access check.
		if ( !dir.exists() ) {
			return ERROR_PREFIX + "Invalid folder. Cannot create a zip file";
		}
		if ( !checkForAccess(request, resource, false ) ) {
			return ERROR_PREFIX + "You are not authorized for perform this operation";
		}
		
		if ( !isFileNameKosher( request, folderPath ) ) {
			return ERROR_PREFIX + "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, zipFileName) ) {
			return ERROR_PREFIX + "You are not authorized for perform this operation";
		}
		if ( !isFileNameKosher( request, resource ) ) {
			return ERROR_PREFIX + "You are not authorized for perform this operation";
		}
		
		String fullName = dir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR + zipFileName;
		try {
			// Success messages carry no ERROR_PREFIX, so callers tell outcomes apart by that
			// prefix alone.
			int fileCount = ZipArchiver.extractAll( fullName, dir.getAbsolutePath() + GenericUtils.FILE_SEPARATOR );
			ActivityLogger.getInstance().log(request, 10, "File name: " + zipFileName );
			if ( fileCount == 0 ) {
				return "The zipped file did not contain any files. No files were extracted";
			} else if ( fileCount == 1 ) {
				return "Successfully extracted 1 file.";
			} else {
				return "Successfully extracted " + fileCount + " files.";
			}
		} catch ( VelroniaException ex ) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex );
			return ERROR_PREFIX + "Could not unzip " + zipFileName + " due to an internal server error.";
		}
	}
	
	
	/**
	 * Returns the folder from which files are zipped into a temporary zip file. A subclass may
	 * prepare the files in another folder and return it; such a folder is deleted after zipping.
	 * By default, the given folder is returned.
	 * @param request
	 * @param mountingPoint
	 * @param dir
	 * @param fileNames
	 * @return The folder to zip the files from.
	 */
	protected File getPathAfterPreparation( HttpServletRequest request, String mountingPoint, File dir, String[] fileNames ) {
		return dir;
	}

	
	/**
	 * Every operation calls this first. The default accepts any request, so session rules belong
	 * in an override.
	 */
	protected void validateSession( HttpServletRequest request ) {
		// Default behavior: No validation
	}

}
