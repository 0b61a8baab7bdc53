package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.SystemUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.handler.RequestHandler;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.FileFilters;
import com.velronia.syncrify.cache.SecurityAuditor;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;

/**
 * This handler accepts uid and pwd and then returns the list of files and 
 * folders with (at least the last modified date stamp).<br>
 * 
 * The following query strings can be passed<br><br>
 * 
 * uid=User name (Required)<br>
 * pwd=Password (Required)<br>
 * <br>
 * fn=profileName$fileName|FolderName (Required)<br>
 * <br>
 * enchash (integer)<br>
 * When non-zero, the reported size of each file is the size computed<br>
 * for this encryption algorithm.<br>
 * <br>
 * md5 (boolean)<br>
 * When "true", the MD5 signature of each file is added in front of its line.<br>
 * <br>
 * norecurse<br>
 * Setting the value of this parameter to "true" indicates files/folder below<br>
 * the 1st level of the root folder should not be included.<br> 
 * <br>
 * maxFiles (integer)<br>
 * Limits the number of entries listed per folder. If this value is<br>
 * positive then folders are automatically included.<br>
 * <br>
 * includeDir (0 or 2)<br>
 * When 0, then directories are not included<br>
 * When 2, then directories are included.<br> 
 */

public class FetchFileList extends RequestHandler {

	public FetchFileList() {
	}
	
	@Override
	public boolean handle() {

		// First extract the query parameters
		String fileName = request.getParameter("fn"); 
		String userId =   request.getParameter("uid");
		String password = request.getParameter("pwd");


		if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
			LoggingFW.log( 10000, "FetchFileList", "\r\n\r\n" + getAllRequestHeaders());
		}
		
		// The block check runs before any other validation, so a blocked caller gets an empty body
		// whatever else the request holds.
		if ( LoginAttemptTracker.getInstance().isBlocked(request, userId,  password ) ) {
			LoggingFW.log ( 30000, this, "User: " + userId + " is blocked from fetching FList. Too many incorrect login attempts." );
			displayText( "" );
			return true;
		}
		
		if ( fileName == null || fileName.trim().length() == 0 ) {
			// Simply return if we don't have the file name to begin with
			displayText( "" );
			return true;
		}
		
		// Normalize "\\" to "/"
		fileName = FormatUtil.replace(fileName, "\\", "/", true);
		String fileN = fileName;
		
		////////////////////// Checking the file name for hacking attempts /////////////////
		if ( ! FormatUtil.isSafePath( fileName ) ) {
			SecurityAuditor.getInstance().logEvent(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileN, userId == null ? " Unknown " : userId );
			// A malformed path counts as a failed login, feeding the same tracker that later
			// blocks the caller.
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			displayText( "ERROR: Invalid request" );
			return true;
		}
		
		////// Profile name /////
		int gridx = -1;
		if ( ( gridx = fileName.indexOf( '$' ) ) < 0 ) {
			ActivityLogger.getInstance().log( request, 14, "Requested invalid file name for download: " + fileName );
			displayText( "ERROR: Invalid request" );
			return true;
		}
		String profileName = fileName.substring( 0, gridx ); 
		// The null test binds only to the first equals, so a null profileName would still reach
		// the second equals; substring never returns null here, so the branch only rejects "." and
		// "..".
		if ( profileName != null && profileName.equals("..") || profileName.equals(".")  ) {
			SecurityAuditor.getInstance().logEvent(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileN, userId == null ? " Unknown " : userId );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			send404();
			return true;
		}
		
		if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
			LoggingFW.log( 10000, "FetchFileList", "Profile Name: " + profileName );
		}
		

		DefaultUserHolder uh = null;
		
		if ( ( uh =UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userId, password) ) == null ) {
			// User does not exist...
			ActivityLogger.getInstance().log( request, 14, "Download request received from an unauthroized user. User name " + userId + ", file name = " + fileN );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			displayText( "ERROR: Not authorized. Ensure user id and/or password is correct." );
			return true;
		}
		
		// Fetch the root of the profile from the repository
		File rootFile = RegexUtil.getRepository().getAbsoluteFile(uh.getLogin(), profileName, "", "");
		if ( rootFile == null ) {
			LoggingFW.log ( 40000, this, "Unable to fetch repository path for " + uh.getLogin() + ", profile: " + profileName + ". The path is null." );
			displayText( "ERROR: Internal server error" );
			return true;
		}
		// This absolute root path is what each listed path is cut against, so its length must
		// match the prefix of every child path built from rootFile.
		String repPath = rootFile.getAbsolutePath();
		
		
		// Now process the file name and clean it...
		fileName = fileName.substring( gridx + 1 );
		// The client-supplied part is resolved under the profile root, so both the joined path and
		// the bare part are checked again before any listing.
		File f = new File( rootFile.getAbsoluteFile(), fileName );
		if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
			LoggingFW.log( 10000, "FetchFileList", "Candidate path: " + f.getPath() + ", FileName: " + fileName );
		}

		
		String fullPath = f.getPath();
		// Validating the file name
		if ( ! FormatUtil.isSafePath( fullPath ) ) {
			SecurityAuditor.getInstance().logEvent(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileN, userId == null ? " Unknown " : userId );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			displayText( "ERROR: Invalid request" );
			return true;
		}
		if ( ! FormatUtil.isSafePath( fileName ) ) {
			SecurityAuditor.getInstance().logEvent(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileN, userId == null ? " Unknown " : userId );
			LoginAttemptTracker.getInstance().recordAttempt( request, userId, password, false );
			displayText( "ERROR: Invalid request" );
			return true;
		}

		// Ok. Now get the list of the file...
		// The output should look like modtime|relative file path.

		// Figure out whether we need to go recursive or not
		boolean noRecurse = ( request.getParameter("norecurse") != null && request.getParameter("norecurse").equals("true") ) ? true: false;
		
		int enchash = 0;
		if ( request.getParameter("enchash") != null && request.getParameter("enchash").length() > 0 ) {
			try {
				enchash = Integer.parseInt( request.getParameter("enchash") );
			} catch ( Throwable t ) {
				LoggingFW.log( 40000, this, "enchash is invalid: " + request.getParameter("enchash") );
			}
		}
				
		// By default directories are not included...
		int includeDir = request.getParameter("includeDir") == null ? 0 : Integer.parseInt( request.getParameter("includeDir") );

		// By default not limiting the list of files
		int maxFiles = request.getParameter("maxFiles") == null ? -1 : Integer.parseInt( request.getParameter("maxFiles") );
		// A positive limit forces folder lines on, so the client can see which folders were cut
		// short.
		if ( maxFiles > 0 ) {
			includeDir = 2;	
		}

		// Paths are emitted relative to the profile root, e.g. root "/r/u/p" (length 8) and file
		// "/r/u/p/a/b.txt" give "/a/b.txt" with the leading separator kept.
		int cIdx = repPath.length();
		
		StringBuffer list = new StringBuffer( 32000 );
		appendFileList( cIdx, f, list, noRecurse, 0, enchash, includeDir, maxFiles );
		// The encoding is set before the body is written, or it would not apply to the output.
		response.setCharacterEncoding("UTF-8");
		displayText( list.toString() );
		return true;
	}
	
	/**
	 * 
	 * @param cIdx length of the root path that is cut off each listed path
	 * @param level 0 for the root folder
	 */
	private void appendFileList( int cIdx, File f, StringBuffer list, boolean noRecurse, int level, int encHashAlgo, int includeDir, int maxFiles ) {

		if ( !f.exists() ) {
			if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
				LoggingFW.log( 10000, "FetchFileList", "Requested file does not exist. "+ f.getAbsolutePath() );
			}
			return;
		}

		boolean doMD5 = ( request.getParameter("md5") != null && request.getParameter("md5").equals("true") ) ? true: false;
		
		String s = null;
		if ( f.isDirectory() ) {
			
			if ( includeDir == 2 && level > 0 ) {
				// The level = 0 is the root folder, so we should not include it
				String relPath = f.getPath();
				relPath = relPath.substring( cIdx );
				
				if ( SystemUtil.isWindows() ) {
					// If the OS is windows, we should convert the "\\" to "/"
					relPath = relPath.replace( '\\', '/' );
				}
				
				// time stamp | -1 | Relative Path
				s = f.lastModified() + "|" + -1 + "|" + relPath + "\r\n";
				
				list.append( s );
			}
			
			// Subfolders are still listed as lines when includeDir is 2, but their contents are
			// skipped.
			if ( noRecurse && level > 0 ) {
				return;  // This is it for folders. Only one level
			}
			
			// The entries are sorted so the output order is stable, which also decides which
			// entries survive the maxFiles cut.
			File[] a = f.listFiles( FileFilters.createFilter("") );
			a = FileHelper.sortFiles( a );
			
			if ( a != null ) {
				if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
					LoggingFW.log( 10000, "FetchFileList", "Total files/folders in " + f + " is: " + a.length );
				}
				
				for ( int idx = 0; idx < a.length; idx ++ ) {
					// With idx starting at 0 and the test "idx > maxFiles", up to maxFiles + 1
					// entries per folder are listed, e.g. maxFiles 5 gives 6.
					if ( maxFiles > 0 && idx > maxFiles  ) {  // 0 or less means no limit
						break;
					}
					// level is pre-incremented on the shared variable, so it grows with every
					// sibling rather than once per depth; only "level > 0" is tested, which holds
					// for every child.
					appendFileList( cIdx, a[ idx ], list, noRecurse, ++level, encHashAlgo, includeDir, maxFiles );
				}
			}
			
			return; // Done with folders
		}
		
		// Any other files...
		
		String relPath = f.getPath();
		relPath = relPath.substring( cIdx );
		
		long fSize = f.length();
		if ( encHashAlgo != 0 ) {
			// Report the size for the requested encryption algorithm, if known
			FileHelper fh = new FileHelper();
			long eFSize = fh.getEncryptedSize( f, encHashAlgo );
			// A negative encrypted size means unknown, so the plain on-disk length is kept.
			if ( eFSize >= 0 ) {
				fSize = eFSize;
			}
		}
		
		if ( SystemUtil.isWindows() ) {
			// If the OS is windows, we should convert the "\\" to "/"
			relPath = relPath.replace( '\\', '/' );
		}
		
		
		String fSig = null;
		if ( doMD5 ) {
			try {
				fSig = FileHelper.computeMd5(f);
			} catch ( VelroniaException se ) {
				LoggingFW.log( 40000, this, "Unable to compute MD5 signature while fetching file list." );
				// A failed hash is reported as "error" in place of the signature so the line keeps
				// its field count.
				fSig = "error";
			}
			
			// The MD5 field and its separator come first, so with md5=true each line has four
			// fields instead of three.
			list.append( fSig ).append( "|" );
		}
		
		// MD5 | time stamp | size | Relative Path
		s = f.lastModified() + "|" + fSize + "|" + relPath + "\r\n";
		
		
		list.append( s );
		if ( LoggingFW.isDebugEnabled( "FetchFileList" ) ) {
			LoggingFW.log( 10000, "FetchFileList", "Sending: " + relPath );
		}

	}
	
	@Override
	protected void send401() {
		worker.sendPage( "unauthorized", request, response );
	}
	
	@Override
	protected void send404() {
		worker.sendPage( "fileNotFound", request, response );
	}
}
