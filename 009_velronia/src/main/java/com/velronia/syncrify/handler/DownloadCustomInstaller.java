/*
 * Serves installer files chosen by the "type" request parameter, or only their MD5 hash when
 * md5=true. Most types map to a fixed CBrand path. "ftl" instead returns install command text, and
 * the two pl_ types make Database put a driver jar into the extension libs folder. Downloads are
 * counted per file name through the shared DownloadWatcher singleton: a limit check, then an
 * increment, serveFile and a decrement, so a busy server answers 503. A missing or unknown type, a
 * failed driver fetch or an absent file gets a 404.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.syncrify.common.InstallCommand;
import com.velronia.syncrify.cache.DownloadWatcher;
import com.velronia.syncrify.extension.ExtensionClassLoader;

import java.io.File;

/**
 *	Downloads custom browser based installer for windows / mac / linux OS
 */
public class DownloadCustomInstaller extends FileDownload {

	/**
	 * Makes sure the given driver jar exists in the extension libs folder and returns it, or null.
	 */
	private File fetchDriverJar( String name ) {
		Database db = new Database();
		StringBuffer sb = new StringBuffer();
		// ensureJarExists writes its failure reason into sb, which is logged only on false. On
		// true the jar is expected directly under ExtensionClassLoader.getExtLibsDir().
		if ( db.ensureJarExists(sb, name) ) {
			return new File( ExtensionClassLoader.getExtLibsDir(), name);
		} else {
			LoggingFW.log(40000, this, "Unable to download " + name + ". " + sb.toString() );
			return null;
		}
	}

	@Override
	public boolean handle() {
		File file = null;
			
		String type = request.getParameter("type");
		if ( type == null ) {
			send404();
			return true;
		}
		
		// Only the exact value "true" switches to hash mode; any other value, or none, serves the
		// file itself.
		boolean fetchMD5 = request.getParameter("md5") != null && request.getParameter("md5").equals("true");

		if ( type.equals( "windows") ) {
			file = new File( CBrand.CUSTOM_CLIENT_WINDOWS );
		} else if ( type.equals( "windows64")) {
			file = new File( CBrand.CUSTOM_CLIENT_WINDOWS64 );
		} else if ( type.equals( "winServ32")) {
			file = new File( CBrand.CUSTOM_CLIENT_WIN_SERV );
		} else if ( type.equals( "winServ64")) {
			file = new File( CBrand.CUSTOM_CLIENT_WIN_SERV64 );
		} else if ( type.equals( "mac") ) {
			file = new File( CBrand.CUSTOM_CLIENT_MAC );
		} else if ( type.equals( "macServ") ) {
			file = new File( CBrand.CUSTOM_CLIENT_MAC_SERV );
		} else if ( type.equals( "linux") ) {
			file = new File( CBrand.CUSTOM_CLIENT_LINUX );
		} else if ( type.equals( "jar") ) {
			file = new File( CBrand.CUSTOM_CLIENT_JAR );
		} else if ( type.equals( "ftl") ) {
			// The command points back at this same operation with type=jar, so a client following
			// it gets CBrand.CUSTOM_CLIENT_JAR saved as SyncrifyClient.jar in $INSTALL_DIR/.
			String url = "/app?operation=" + worker.getOperation() + "&type=";
			displayText( new InstallCommand(url + "jar", "SyncrifyClient.jar", "$INSTALL_DIR/").toString()); 
			return true;
		} else if ( type.equals( "pl_mssql") ) {
			file = fetchDriverJar("jtds.jar");				
		} else if ( type.equals( "pl_mysql") ) {
			file = fetchDriverJar("mysql.jar");				
		} else {
			send404();
			return true;
		}

		// Covers both a failed driver fetch, which gives null, and a configured installer path
		// that is not present on disk.
		if ( file == null || !file.exists() ) {
			send404();
			return true; 
		}			
		
		if (fetchMD5) {
			try {
				displayText( FileCipher.md5Hash( file ) );
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, "Unable to calc MD5 signature for " +
					file.getAbsolutePath() + ". Error: " + e.getMessage() );
				send500();
			}				
		} else {
		    // The file name is the counter key, so the limit applies per file: all requests for
		    // the same installer share one count.
		    String downloadKey = file.getName();
			if ( DownloadWatcher.getInstance().isLimitReached( downloadKey ) ) {
				LoggingFW.log( 30000, this, "A client from " + request.getRemoteAddr() + 
				 	" wanted to download " + file.getName() + 
				 	", but is put on hold. Server is too busy.");
				send503(); // service not available
			} else {
				// The decrement after the try keeps the count balanced, and since Throwable is
				// caught, a failed transfer still gives its slot back.
				DownloadWatcher.getInstance().incrementDownloads( downloadKey );
				try {
					serveFile(file, true, downloadKey );
				} catch (Throwable t) {
					LoggingFW.log(40000, this, "Unable to serve file: " + file + ". Error - " + t.getMessage() );
				}
				DownloadWatcher.getInstance().decrementDownloads( downloadKey );
			}						
		}		
				
		return true;
	}
}
