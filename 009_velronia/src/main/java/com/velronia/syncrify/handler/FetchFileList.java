/*
 * Builds a text listing of the entries under a profile path in a user's repository, one
 * CRLF-terminated line per entry. handle authenticates uid/pwd, checks fn as "profile$subpath"
 * with several path tests, resolves the profile folder and reads the norecurse, enchash,
 * includeDir and maxFiles options. appendFileList then walks the tree depth first in sorted order.
 * It writes "[md5|]lastModified|size|path" for files, and "lastModified|-1|path" for folders when
 * includeDir is 2, with the profile folder prefix cut from each path. Failures answer with "ERROR:
 * ..." text or an empty body and are recorded in LoginAttemptTracker. send401 and send404 forward
 * to named operations.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.SecurityEventLogger;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * This class can generate file list.
 */
public class FetchFileList extends AbstractPageHandler {

	@Override
	public boolean handle() {
		String feName = request.getParameter("fn");
		String login = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		
		if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
			// Log all request headers
			LoggingFW.log( LoggingFW.DEBUG, "FetchFileList", "\r\n\r\n" + getAllRequestHeaders() );
		}
		
		if ( LoginAttemptTracker.getInstance().isBlocked( request, login, pwd ) ) {
			LoggingFW.log(LoggingFW.WARN, this, 
					"User: " + login + " is blocked from fetching FList. Too many incorrect login attempts." );
			// A blocked client receives an empty listing rather than an error status.
			displayText( "" );
			return true;
		}

		if ( feName == null || feName.trim().length() == 0 ) {
            displayText( "" );
			return true;
		}
		
		// Backslashes are turned into forward slashes.
		feName = GenericUtils.replaceAll3( feName, "\\", "/", true);
		
		// We only accept safe relative path names
		if ( !GenericUtils.isSafeRelativePath(feName) ) {
			SecurityEventLogger.getInstance().sendPolicyAlert( request, 
				2, 
				"Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done." +
				" File name = " + feName,
				(login == null) ? " Unknown " : login );
			LoginAttemptTracker.getInstance().recordAttempt( request, login, pwd, false );
			displayText( "ERROR: Invalid request" );
			return true;
		}
		
		int pos = feName.indexOf( '$' );
		if ( pos < 0 ) {
			ActivityLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + feName);
			displayText( "ERROR: Invalid request" );
			return true;
		}
		
		// The profile name precedes the $ sign.
		String tmp = feName.substring( 0, pos );
		
		// Rejects "." or ".." as the profile name, as in "..$x". Here send404 forwards to the
		// fileNotFound operation.
		if ( tmp != null && tmp.equals("..") || tmp.equals(".") ) {
			SecurityEventLogger.getInstance().sendPolicyAlert( request, 
					2, 
					"Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done." +
					" File name = " + feName,
					(login == null) ? " Unknown " : login );
				LoginAttemptTracker.getInstance().recordAttempt( request, login, pwd, false );
				send404();
				return true;			
		} else if ( LoggingFW.isDebugEnabled("FetchFileList") ) {
			LoggingFW.log(LoggingFW.DEBUG, "FetchFileList", "Profile Name: " + tmp );
		}
		
		// Unlike DownloadFile, there is no session fallback: uid and pwd are passed straight to
		// fetchUserHolder.
		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, pwd);
		if ( uh == null ) {
			ActivityLogger.getInstance().logAction(request, 14, 
					"Download request received from an unauthroized user. User name " + login + ", file name = " + feName);
				LoginAttemptTracker.getInstance().recordAttempt( request, login, pwd, false );
				displayText("ERROR: Not authorized. Ensure user id and/or password is correct." );
			return true;			
		}

		// Resolves the profile folder for this login; a null result is reported as an internal
		// error.
		File dPath = RegexUtil.createSyncManager().getAbsoluteFile(uh.getLogin(), tmp, "", "");
		if ( dPath == null ) {
			LoggingFW.log( LoggingFW.ERROR, this, "Unable to fetch repository path for "
					+ uh.getLogin() + ", profile: " + tmp + ". The path is null." );
			displayText( "ERROR: Internal server error" );
			return true;
		}			
		
		// Its length becomes rootLen, so each listed path loses this prefix. Root /r/Docs and file
		// /r/Docs/a/b.txt give /a/b.txt.
		String repositoryPath = dPath.getAbsolutePath();			
		String physicalFolder = feName.substring( pos + 1 );
		
		File f = new File( dPath.getAbsoluteFile(), physicalFolder);
        if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
        	LoggingFW.log( LoggingFW.DEBUG, "FetchFileList", "Candidate path: " + f.getPath() + ", FileName: " + physicalFolder );
        }
        
		// The joined path is checked as well as the subpath on its own. Failing either one is
		// answered the same way.
		if ( !GenericUtils.isSafeRelativePath( f.getPath() ) ) {
			SecurityEventLogger.getInstance().sendPolicyAlert( request, 
				2, 
				"Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done." +
				" File name = " + feName,
				(login == null) ? " Unknown " : login );
			LoginAttemptTracker.getInstance().recordAttempt( request, login, pwd, false );
			displayText( "ERROR: Invalid request" );
			return true;
		} else if ( !GenericUtils.isSafeRelativePath( physicalFolder ) ) {
			SecurityEventLogger.getInstance().sendPolicyAlert( request, 
					2, 
					"Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done." +
					" File name = " + feName,
					(login == null) ? " Unknown " : login );
				LoginAttemptTracker.getInstance().recordAttempt( request, login, pwd, false );
				displayText( "ERROR: Invalid request" );
				return true;			
		}
		
		boolean noRecurse = request.getParameter("norecurse") != null && request.getParameter("norecurse").equals("true") ? true : false;
		// encHash stays 0 when enchash is absent or not an integer, and 0 turns off the
		// stored-size lookup in appendFileList.
		int encHash = 0;
		if ( request.getParameter( "enchash" ) != null && request.getParameter( "enchash").length() > 0 ) {
			try {
				encHash = Integer.parseInt(request.getParameter( "enchash" ));
			} catch (Throwable t) {
				LoggingFW.log( LoggingFW.ERROR, this, "enchash is invalid: " + request.getParameter( "enchash" ));
			}
		}
		
		// appendFileList acts only on the value 2, which adds lines for folders.
		int includeDir = request.getParameter( "includeDir") == null ? 0 : Integer.parseInt( request.getParameter( "includeDir" ) );		
		// -1 is the default, and any value up to 0 means no per-folder limit.
		int maxFiles = request.getParameter( "maxFiles") == null ? -1 : Integer.parseInt( request.getParameter( "maxFiles" ) );
		
		// When maxFiles is supplied, directories are listed as well.
		if ( maxFiles > 0 ) {
			includeDir = 2;
		}
		
		// Initial capacity only; the buffer grows as needed.
		StringBuffer sb = new StringBuffer( 32000 );
		appendFileList( repositoryPath.length(), f, sb, noRecurse, 0, encHash, includeDir, maxFiles );
		
		// Set before displayText, since the servlet API ignores a character encoding set after the
		// writer has been obtained.
		response.setCharacterEncoding( "UTF-8" );
		
		displayText( sb.toString() );
		return true;
	}

	/**
	 * Appends a line for the given file, or for each entry below the given folder, to sb.
	 * Paths are written relative to the first rootLen characters.
	 */
	private void appendFileList( int rootLen, File file, StringBuffer sb, boolean noRecurse, int depth, int encHash, int includeDir, int maxFiles ) {
		// A missing starting path gives an empty listing, not an error.
		if ( ! file.exists() ) {
			if ( LoggingFW.isDebugEnabled("FetchFileList") ) {
				LoggingFW.log( LoggingFW.DEBUG, "FetchFileList", "Requested file does not exist. " + file.getAbsolutePath() );
			}
			return;
		}
		// The same md5 request parameter governs every file in the walk.
		String md5 = request.getParameter("md5");
		boolean fetchMD5 = md5 != null && md5.equals("true") ? true : false;			
			
		if ( file.isDirectory() ) {
			// The starting folder, at depth 0, is never listed itself. In folder lines, -1 in the
			// size column marks a folder.
			if ( includeDir == 2 && depth > 0 ) {
				String path = file.getPath();
				path = path.substring( rootLen );
				if ( OsDetector.isWindows() ) { 
					path = path.replace('\\', '/');
				}
				sb.append( file.lastModified() ).append("|-1").append( "|" ).append( path ).append("\r\n");
			}
			// Every child is visited with depth above 0, so with norecurse only the starting
			// folder's direct children appear.
			if ( noRecurse && depth > 0 ) {
				return;
			}
			// Sorted so that entries come in a predictable order.
			File fileList[] = FileCipher.sortFiles( file.listFiles( VersionManager2.deletedFileFilter("") ));

			if ( fileList != null ) {
	            if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
	            	LoggingFW.log( LoggingFW.DEBUG, "FetchFileList", "Total files/folders in " + file + " is: " + fileList.length);
	            }				
				for ( int i=0; i < fileList.length; i++ ) {
					// The test is i > maxFiles, so with maxFiles 3 indices 0 to 3 are visited:
					// four entries per folder. The limit applies per folder, not to the whole
					// listing.
					if ( maxFiles > 0 && i > maxFiles  ) {
						// Stop once maxFiles entries are exceeded.
						break;
					}
					appendFileList( rootLen, fileList[i], sb, noRecurse, ++depth, encHash, includeDir, maxFiles );
				}
			}
		} else {
			String path = file.getPath();
			path = path.substring( rootLen );
			long fileSize = file.length();
			
			if ( encHash != 0 ) {
				// Use the stored size when it can be read.
				FileEncryptor fc;
				long size;
				// A non-negative result from checkFile replaces the on-disk length. A negative one
				// keeps file.length().
				if ( (size = (fc = new FileEncryptor()).checkFile(file, encHash)) >= 0 ) {
					fileSize = size;
				} 
			}
			
			if ( OsDetector.isWindows() ) { 
				path = path.replace('\\', '/');
			}
			
			if ( fetchMD5 ) {
				String md5Hash;
				try {
					md5Hash = FileCipher.md5Hash( file );
				} catch ( VelroniaException e ) {
					md5Hash = null;
				}
				// A hash failure writes "error" in the md5 column, so the line keeps the same
				// number of fields.
				if ( md5Hash == null ) {
					md5Hash = "error";
					LoggingFW.log( LoggingFW.ERROR, this, "Unable to compute MD5 signature while fetching file list." );
				}
				sb.append( md5Hash ).append( "|");
			}
			// Example line without md5: "123|512|/a/b.txt" followed by CRLF.
			sb.append( file.lastModified() ).append("|").append( fileSize ).append( "|" ).append( path ).append("\r\n");
            if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
            	LoggingFW.log(LoggingFW.DEBUG, "FetchFileList", "Sending: " + path );
            }
		}		
	}	
	
	@Override
	protected void send401() {
		// Unauthorized responses forward to the "unauthorized" operation through the worker
		// instead of the inherited behaviour.
		worker.forwardOperation("unauthorized", request, response );
	}
	
	@Override
	protected void send404() {
		worker.forwardOperation("fileNotFound", request, response );
	}
}
