package com.velronia.syncrify.handler;

import com.velronia.ajaxfe.netutil.ActivityLogger;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.crypto.Base64Codec;
import com.velronia.crypto.FileEncryptor;
import com.velronia.commons.util.FormatUtil;
import app.crypt.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.sradef.servlet.base.RequestWorker;
import com.velronia.sradef.util.LoginAttemptTracker;
import com.velronia.syncrify.cache.VersionManager2;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.core.SecurityAlerter;
import com.velronia.syncrify.handler.mobile.MDHandler;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Download a file from the repository (on the server) to the client. The request is authorized
 * either by the user name and password sent with it or by the worker stored in the session.
 * 
 *
 */
public class DownloadFile extends FileDownload {

	/**
	 * Requests from the Syncrify client end their session after each download. Browser sessions
	 * are kept, because they carry the worker and mounting point used below.
	 */
	public boolean handle() {
		String agent = request.getHeader("user-agent");
		boolean val = downloadFile();
		if( agent != null && agent.startsWith("SyncrifyClient")) {
			request.getSession().invalidate();
		}
		return val;
	}
	
	public boolean downloadFile() {
		String fileName = request.getParameter("fn");
		String u = request.getParameter("uid");
		String p = request.getParameter("pwd");

		request.getAttribute("AllowDownloadWithoutAuth");
		
		// Check if it is blocked due to frequent login failures
		if( LoginAttemptTracker.getInstance().isBlocked(request, u, p) ) {
			LoggingFW.log(LoggingFW.WARN, this, "User: " + u + " is blocked from downloading files due to several incorrect login attempts.");
			send401();
			return true;
		}

		fileName = org.apache.commons.lang.g.a(fileName);
		
		// The file name may be sent Base64 encoded
		if( request.getParameter("bs64") != null && request.getParameter("bs64").equals("true") ) {
			try {
				// UTF-8 is always supported by Java, so in practice this catch never runs.
				fileName = new String(Base64Codec.decode(fileName.toCharArray()), "UTF-8");
			} catch (UnsupportedEncodingException err) {
				// Whatever is in it will be used as is  
			}		
		}

		if( fileName == null ) 
		{
			send404();
		}
		else if( !FormatUtil.isValidFileName(fileName)) 
		{
			send404(); 
			// An invalid name is also recorded as a failed login attempt. Repeated probes
			// therefore end up blocked by the check above.
			SecurityAlerter.getInstance().sendPolicyViolationAlert(request, 2, "Someone tried sending a manual HTTP request in an attempt to download a file that he/she should not have done. File name = " + fileName, u == null ? " Unknown " : u );
			LoginAttemptTracker.getInstance().recordAttempt(request, u, p, false);
		}
		else 
		{
			boolean isTempFile = request.getParameter("path") != null && request.getParameter("path").equals("temp");
			File file;
			if( isTempFile ) 
			{
				// Temp files carry the session id as a prefix, so a session can only reach its own
				// temp files. isWithin rejects names that resolve outside temp.
				file = new File( "temp", request.getSession().getId() + "_" + fileName );
				if( isWithin(new File("temp"), file) && file.exists() ) {
					serveFile(file, true, fileName );
				} else {
					ActivityLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fileName);
					send404();
				}
				return true; // We are done here. Everything below is for downloading from a repository
			}
			else if( u == null ) 
			{
				String mountingPoint = (String) request.getSession().getAttribute( "CurrentMountingPoint");
				// Without a uid, the request must come from a session that has a mounting point,
				// and the file name must start with it.
				if( mountingPoint == null || (!isTempFile && !fileName.startsWith(mountingPoint)) ) {
					send401();
					return true;
				}
			} 

			LoggingFW.log(LoggingFW.DEBUG, "DownloadFile", "Downloading " + fileName);

			int loc = fileName.indexOf('$'); // e.g. Documents$\a.txt

			if( !isTempFile && loc < 0 ) {
				ActivityLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fileName);
				send404();
				return true; // We are done here. It is impossible to contiue if no $ sign (see above)
			}

			// The text before the first '$' is the repository name and the rest is the path inside
			// it. For example, "Documents$\a.txt" gives "Documents" and "\a.txt".
			String repositoryName   = fileName.substring(0, loc);
			
			// Resolve the user from the request credentials or from the session worker
			DefaultUserHolder userHolder;
			String userName;
			// Both uid and pwd are needed to authenticate with credentials. Otherwise the session
			// worker's user is looked up without a password.
			if( u != null && p != null ) {
				userName = u;
				userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, p);
			} else {
				RequestWorker worker;
				if( (worker = (RequestWorker) request.getSession().getAttribute("Worker"))  == null) {
					send404();
					return true;
				}
				userName = worker.getUserName();
				userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userName, null);
			}
			
			if( userHolder == null ) {
				ActivityLogger.getInstance().logAction(request, 14, "Download request received from an unauthroized user. User name " + userName + ", file name = " + fileName);
				LoginAttemptTracker.getInstance().recordAttempt(request, u, p, false);
				send401();
				return true; // We are done here. It is impossible to contiue if the user is not valid
			}
			
			File repositoryPath = null;
			boolean insideBase;
			// A per-user exception folder replaces the normal location. The path under it leaves
			// out the repository name, which the default path includes.
			if( (repositoryPath = RepositoryExceptions.getInstance().getExceptionFolder(userName, repositoryName)) != null ) 
			{
				file = new File(repositoryPath, fileName.substring(loc + 1));
				// The resolved file must stay under the base after normalization, so ".." segments
				// cannot escape it.
				insideBase = isWithin(repositoryPath, file);
			} else {
				file = new File( userHolder.getFullRepositoryPath(), repositoryName + FormatUtil.FILE_SEPARATOR + fileName.substring(loc + 1));
				insideBase = isWithin(new File( userHolder.getFullRepositoryPath(), ""), file);
			}
			
			String preview = request.getParameter("preview");
			boolean inlineFile = preview != null && preview.equals("true");
			if( insideBase && file.exists() ) 
			{
				ActivityLogger.getInstance().logAction(request, 11, "File name: " + file.getPath());
				
				// An older version is rebuilt only when the session's versioned file name matches
				// this file's name.
				boolean restoreFile = request.getSession().getAttribute("VersionedFileName") != null && request.getSession().getAttribute("VersionedFileName").equals(file.getName());
				File sendFile = file;
				if( restoreFile ) {
					try {
						// A missing or non-numeric version attribute lands in the catch below, and
						// the current file is served. Integer.MAX_VALUE also serves the current
						// file.
						int reqVer = Integer.parseInt( request.getSession().getAttribute("VersionedFileRequestedVer").toString() );
						if( reqVer < Integer.MAX_VALUE ) {
							File tempFile = TempFileManager.getInstance().createTempFile("versioned", true, null);
							VersionManager2 versionManager = new VersionManager2();
							String error;
							// rebuildVersions returns null on success and error text otherwise. On
							// error the current file is still sent.
							if( (error = versionManager.rebuildVersions(file, tempFile, reqVer)) == null) {
								sendFile = tempFile;
							} else {
								LoggingFW.log(LoggingFW.ERROR, this, "Unable to restore previous version of " + file + ". Error: " + error);
							}
						}
					} catch (Exception err ) {
						LoggingFW.log(LoggingFW.ERROR, this, "Requested version number is not a valid integer. Cannot restore older version.");
					 }
				}

				// Check if we have the encryption password on file
				boolean encrypted = request.getSession().getAttribute( MDHandler.getSessionVarNameForEncryptionPwd(repositoryName) ) != null;
				if( encrypted ) {
					// The decryption uses the chosen version, while the download name is always
					// the repository file's name. If decryption fails, the stored bytes are sent
					// as they are.
					File uncryptedFile = decryptToTempFile(sendFile, request.getSession().getAttribute( MDHandler.getSessionVarNameForEncryptionPwd(repositoryName) ).toString() );
					if( uncryptedFile != null) {
						serveFile(uncryptedFile, !inlineFile, file.getName());
					} else {
						serveFile(sendFile, !inlineFile, file.getName());
					}
				} else {
					serveFile(sendFile, !inlineFile, file.getName());
				}

			} else {
				ActivityLogger.getInstance().logAction(request, 14, "Requested invalid file name for download: " + fileName);
				send404();
			}
		}
		return true;
	}

	/**
	 * Converts the given encrypted file (encryptedFile) into a decrypted file in the temp folder and
	 * returns the file handle of the decrypted file. 
	 * 
	 * @param encryptedFile    File that is encrypted on the server
	 * @param encryptionKey    Encryption password
	 * 
	 * @return  File            Decrypted file object, <b>null</b> if it cannot be decrypted
	 */
	private static boolean isWithin( File base, File file ) {
		// Path.startsWith compares whole name elements, so "temp2" is not inside "temp". A path
		// string that cannot be parsed counts as outside.
		try {
			Path basePath = base.toPath().toAbsolutePath().normalize();
			return file.toPath().toAbsolutePath().normalize().startsWith(basePath);
		} catch (InvalidPathException err) {
			return false;
		}
	}

	private File decryptToTempFile( File encryptedFile, String encryptionKey ) {
    	// This uses the same session-id naming as temp downloads. A later request with path=temp
    	// can fetch it, and each decryption of the same name overwrites it.
    	File decryptedFile = new File("temp", request.getSession().getId() + "_" + encryptedFile.getName() );
        if( !decryptedFile.getParentFile().exists() ) {
        	decryptedFile.getParentFile().mkdirs();
        }

        FileEncryptor fs = new FileEncryptor(null);
        long status;
		try {
			// The check gets the key's hashCode, not the key. Negative statuses -1 to -4 return
			// null, and -1 has already sent 404 before returning.
			if( (status = fs.checkFile(encryptedFile, encryptionKey.hashCode())) == -1 ) {
				send404();
				return null;
				
			} else if( status == -2 ) {
				// File is not encrypted
				LoggingFW.log(LoggingFW.ERROR, this, "Wanted to download an encrypted file, but the file does not appear encrypted");
				return null;

			} else if( status == -3 ) {
				// Wrong password
				LoggingFW.log(LoggingFW.ERROR, this, "Wanted to download an encrypted file, but the encryption password is incorrect");
				return null;
			
			} else if( status == -4 ) {
				// Unexpected error
				LoggingFW.log(LoggingFW.ERROR, this, "Wanted to download an encrypted file, but an unexpected error occurred");
				return null;
			}
		
			fs.process(encryptedFile, decryptedFile, encryptionKey, false);
			
		} catch (IOException err) {
			LoggingFW.log(LoggingFW.ERROR, this, "Wanted to download an encrypted file, but unable to decrypt file. " + err.getMessage());
			return null;
		} catch (VelroniaException err) {
			LoggingFW.log(LoggingFW.ERROR, this, "Wanted to download an encrypted file, but unable to decrypt file. " + err.getMessage());
			return null;
		}
        
       return decryptedFile;
	}
	
}
