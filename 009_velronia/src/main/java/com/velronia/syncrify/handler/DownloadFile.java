/*
 * Serves a repository file to a user identified by the uid/pwd parameters or by the session's
 * worker. fn names the file as "profile$path". It goes through g.a, optional Base64 decoding, a
 * safe-relative-path check and, for session users, a mount point check. The part before $ then
 * picks a folder from RepositoryExceptions or from the user's repository path. Rejected requests
 * are recorded in LoginAttemptTracker, so repeated bad ones lead to blocking. When the session
 * holds an EncPassSA_ password for the profile, decryptToTemp writes a decrypted copy to
 * temp/<sessionId>_<name>, which is served instead. path=temp serves an already prepared file from
 * that same folder.
 */
package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.Base64Codec;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.cache.SecurityEventLogger;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DownloadFile extends FileDownload {

	/**
	 * Downloads a file from the repository. User ID and password may be sent as
	 * request parameters (uid / pwd); otherwise the session's worker is used.
	 */
	@Override
	public boolean handle() {
		// Sessions of Syncrify clients are invalidated once the download is done.
		String userAgent = request.getHeader("user-agent");
		// The download runs before invalidation, so downloadFile can still read session attributes
		// such as Worker, CurrentMountingPoint and the encryption passwords.
		boolean rv = downloadFile();
		if ( userAgent != null && userAgent.startsWith( "SyncrifyClient" ) ) {
				request.getSession().invalidate();			
		}
		return rv;
	}
	
	public boolean downloadFile() {
		String feName = request.getParameter("fn");
		String login = request.getParameter("uid");
		String pwd = request.getParameter("pwd");
		boolean isTrustedCOS = request.getAttribute( "AllowDownloadWithoutAuth" ) != null ? true : false;

		// This runs before any check of the file name, so a blocked login gets 401 even for a
		// valid request.
		if ( LoginAttemptTracker.getInstance().isBlocked( request, login, pwd ) ) {
			LoggingFW.log(30000, this, 
					"User: " + login + " is blocked from downloading files due to several incorrect login attempts." );
			send401();						
			return true;
		}
		
		feName = org.apache.commons.lang.g.a( feName );
		
		if (request.getParameter("bs64") != null && request.getParameter("bs64").equals("true")) {
			try {
				// With bs64=true, fn is Base64 of UTF-8 bytes. UTF-8 is a charset every Java
				// platform must support, so the catch is not expected to run.
				feName = new String ( Base64Codec.decode(feName.toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Nothing to do.
			}
		}

		if ( feName == null ) {
			send404();
			return true;
		}

		// We only accept safe relative path names
		if ( !GenericUtils.isSafeRelativePath(feName) ) {
			send404();
			SecurityEventLogger.getInstance().logEvent( request, 
				2, 
				"Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done." +
				" File name = " + feName,
				(login == null) ? " Unknown " : login );
			// An unsafe path counts as a failed login for this uid/pwd pair, so repeated probing
			// leads to isBlocked refusing later requests.
			LoginAttemptTracker.getInstance().recordAttempt(request, login, pwd, false);
			return true;
		}
		
		boolean fromTempDir = request.getParameter("path") != null && request.getParameter("path").equals("temp") ? true : false;
		
		File temp = null;
		
		if ( fromTempDir ) {
			// The file has already been prepared in the temp folder.
			temp = new File( "temp", request.getSession().getId() + "_" + feName );
			if ( temp.exists() ) {
				serveFile(temp, true, feName );
			} else {
				ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + feName);
				send404();
			}
			return true;
		}

		String mp = null;
		
        // Without both credentials, the session must have a mount point and fn must start with it.
        // With mount point "Docs$", "Docs$a/b.txt" passes and "Mail$x" gets 401.
        if ( ( login == null || pwd == null ) && ( ( mp = (String) request.getSession().getAttribute( "CurrentMountingPoint" ) ) == null ||  ( ! fromTempDir && ! feName.startsWith( mp ) ) ) ) {
        	send401();
            return true;
        }
        
        LoggingFW.log( 10000, "DownloadFile", "Downloading " + feName );

        // The $ separates the profile folder from the path inside it; a name without one cannot be
        // resolved.
        int pos = feName.indexOf( '$' );
		if (! fromTempDir && pos < 0 ) {
			ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + feName);
			send404();
			return true;
		}
		
		// Without uid and pwd parameters the user is taken from the session's worker.
		DefaultUserHolder uh;
		String userId;
		// When both credentials are present they take precedence. Otherwise the worker's
		// getCategory value is the user ID, looked up with a null password.
		if ( login != null && pwd != null ) {
			userId = login;
			uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, pwd);
		} else {
			RequestWorker worker = (RequestWorker) request.getSession().getAttribute("Worker");
			if ( worker == null ) {
				send404();
				return true;				
			}
			userId = worker.getCategory();
			uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder( userId, null );
		}
		
		if ( uh == null ) {
			ActivityLogger.getInstance().log(request, 14, "Download request received from an unauthroized user. User name " + userId + ", file name = " + feName);
			LoginAttemptTracker.getInstance().recordAttempt(request, login, pwd, false);
			send401();
			return true;
		}

		// Look in exception list
		String physicalFolder = feName.substring( 0, pos );
		File file = null;
		// A per-user exception folder replaces the default location entirely. Otherwise the path
		// is physicalFolder inside uh.getFullRepositoryPath().
		File folderPath = RepositoryExceptions.getInstance().getExceptionFolder(userId, physicalFolder );
		if ( folderPath != null ) {
				file = new File( folderPath, feName.substring( pos + 1 ) );			
		} else {
			file = new File( uh.getFullRepositoryPath(), physicalFolder + GenericUtils.FILE_SEPARATOR + feName.substring( pos + 1 ) );
		}
	
		String previewStr = request.getParameter("preview");
		// serveFile receives !preview, so preview=true passes false for that argument.
		boolean preview = previewStr != null && previewStr.equals("true");

		if ( file.exists() ) {
			ActivityLogger.getInstance().log(request, 11, "File name: " + file.getPath());
			
			// The key keeps the trailing $, for example "EncPassSA_Docs$". Its presence marks the
			// profile as encrypted, and its value is the password.
			boolean encrypted = request.getSession().getAttribute( "EncPassSA_" + physicalFolder + "$" ) != null;
			if ( encrypted ) {
				File decFile = decryptToTemp( file, request.getSession().getAttribute( "EncPassSA_" + physicalFolder + "$" ).toString() );
				if ( decFile != null ) {
					// The decrypted copy is served under the stored file's name, not its
					// session-prefixed temp name. If decryption returns null, the stored file is
					// served as it is.
					serveFile(decFile, ! preview, file.getName() );
				} else {
					serveFile(file, ! preview);					
				}
			} else {
				serveFile(file, ! preview);
			}
		} else {
			ActivityLogger.getInstance().log(request, 14, "Requested invalid file name for download: " + feName);
			send404();
		}
		
		return true;
	}

	/**
	 * Decrypts the given file into the session's file in the temp folder. Returns null on failure.
	 */
	private File decryptToTemp(File file, String password) {
		File temp = new File( "temp", request.getSession().getId() + "_" + file.getName() );
		// Creates the temp folder on first use so decryptFile has somewhere to write.
		if ( ! temp.getParentFile().exists() ) {
			temp.getParentFile().mkdirs();
		}
		FileCipher fc = new FileCipher(null);			
		try {
			long size;
			// The password's hashCode goes to readStoredSize. Each of -1 to -4 stops here with
			// null, and only -1 also sends a 404. Any other value goes on to decryptFile.
			if ( (size = fc.readStoredSize(file, password.hashCode())) == -1L ) {
				send404();					
				return null;
			} else if ( size == -2L ) {
				LoggingFW.log( 40000, this, "Wanted to download an encrypted file, but the file does not appear encrypted" );
				return null;						
			} else if ( size == -3L ) {
				LoggingFW.log( 40000, this, "Wanted to download an encrypted file, but the encryption password is incorrect" );
				return null;
			} else if ( size == -4L ) {
				LoggingFW.log( 40000, this, "Wanted to download an encrypted file, but an unexpected error occurred" );
				return null;						
			}				
			fc.decryptFile( file, temp, password, false);
		} catch (IOException e) {
			LoggingFW.log( 40000, this, "Wanted to download an encrypted file, but unable to decrypt file. " + e.getMessage() );
			return null;
		} catch (VelroniaException e) {
			LoggingFW.log( 40000, this, "Wanted to download an encrypted file, but unable to decrypt file. " + e.getMessage() );
			return null;
		}				

		return temp;			
	}	
}
