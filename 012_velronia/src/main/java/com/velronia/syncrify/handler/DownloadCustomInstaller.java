/*
 * Serves branded client installers and helper jars chosen by the type parameter. handle maps each
 * known type to a local file, and for pl_mssql and pl_mysql it first asks getOrDownloadJar to make
 * sure the jar is in the jar directory. An existing file is answered either with its MD5 or by
 * streaming it, with DownloadQueue reserve and release around the stream and a 503 when that file
 * name is on hold. A missing file falls back to a redirect for the SyncriBox types and to a 404
 * for the rest.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileHelper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileDownload;
import com.velronia.syncrify.cache.DownloadQueue;
import com.velronia.syncrify.install.InstallLink;
import com.velronia.syncrify.lib.JarDirectory;

import java.io.File;

/**
 * Download installers for the clients that are tagged with company's logo.
 * 
 *
 */
public class DownloadCustomInstaller extends FileDownload {

	/**
	 * Returns the jar inside JarDirectory when ensureJarExists reports success. On failure it logs
	 * the buffer text and returns null, which makes handle answer 404 because these types set no
	 * redirect.
	 */
	private File getOrDownloadJar( String jarName ) {

		// Make sure the jar is present in the jar directory; errors are collected in the buffer
		Database dbHandler = new Database();
		StringBuffer jarFullPath = new StringBuffer();
		if( dbHandler.ensureJarExists( jarFullPath, jarName) ) {
			return new File(JarDirectory.getDirectory(), jarName);
		}else {
			LoggingFW.log(40000, this, "Unable to download " + jarName + ". " + jarFullPath.toString());
			return null;
		}			
	}

	/**
	 * Always returns true, so every path, including a missing or unknown type, is treated as
	 * handled here.
	 */
	public boolean handle() {
		String param = request.getParameter("type");
		if( param == null ) {
			send404();
			return true;
		}
		
		// MD5 mode applies only when md5 is exactly "true"; any other value streams the file.
		boolean showMD5 = (request.getParameter("md5") != null && request.getParameter("md5").equals("true"));
		File file = null;
		String redirectURL = null;  // Fallback download location used when the local file is missing
	    if( param.equals("windows") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_WINDOWS);
	    } else if( param.equals("windows64") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_WINDOWS64);
	    } else if ( param.equals("winServ32") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_WIN_SERV);
	    } else if ( param.equals("winServ64") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_WIN_SERV64);
	    } else if ( param.equals("mac") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_MAC);
	    } else if ( param.equals("macServ") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_MAC_SERV);
	    } else if ( param.equals("linux") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_LINUX);
	    } else if ( param.equals("syncribox32") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX32);
	    	redirectURL = "https://www.vendor.example/files/Syncrify/SyncriBox32.zip";
	    } else if ( param.equals("syncribox64") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX64);
	    	redirectURL = "https://www.vendor.example/files/Syncrify/SyncriBox64.zip";
	    } else if ( param.equals("syncriboxMac") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_SYNCRIBOX_MAC);
	    	redirectURL = "https://www.vendor.example/files/Syncrify/SyncriBox.app.zip";
	    } else if ( param.equals("jar") ) {
	    	file = new File(CBrand.CUSTOM_CLIENT_JAR);
	    } else if ( param.equals("ftl") ) {	 // Install link pointing to the client jar
	    	// Builds the link from the current operation: for example, operation Foo gives
	    	// /app?operation=Foo&type=jar, so the install link points back at this handler's jar
	    	// branch.
	    	String url = "/app?operation=" + worker.getOperation() + "&type=";
	    	displayText( new InstallLink(url + "jar", "SyncrifyClient.jar", "$INSTALL_DIR/" ).toString() );
	    	return true;
	    	
	    } else if ( param.equals("pl_mssql") ) {
	    	file = getOrDownloadJar("jtds.jar");
	    } else if ( param.equals("pl_mysql") ) {
	    	file = getOrDownloadJar("mysql.jar");

	    // Unknown type
	    } else {
	    	send404();
	    	return true;
	    }

		if( file != null && file.exists() ) {
			if( showMD5 ) {
				try {
					displayText( FileHelper.md5(file) );
				} catch (VelroniaException err) {
					LoggingFW.log(40000, this, "Unable to calc MD5 signature for " + file.getAbsolutePath() + ". Error: " + err.getMessage());
					send500(); // Internal Server Error
				}
			} else {
				// The queue key is the bare file name, so two types whose files share a name also
				// share one hold.
				String fullPath = file.getName();
				if( DownloadQueue.getInstance().isOnHold(fullPath)) {
					LoggingFW.log(30000, this, "A client from " + request.getRemoteAddr() + " wanted to download " + file.getName() + ", but is put on hold. Server is too busy.");
					send503(); // Temporarily unavailable
				} else {
					// Catching Throwable around serveFile means release is still reached after a
					// failed transfer, so the reservation is not left held.
					DownloadQueue.getInstance().reserve(fullPath);
					try {
						serveFile(file, true, fullPath);
					} catch (Throwable err) {
						LoggingFW.log(40000, this, "Unable to serve file: " + file + ". Error - " + err.getMessage());
					}
					DownloadQueue.getInstance().release(fullPath);
				}
			}
		} else {
			// Only the three SyncriBox types set redirectURL.
			if( redirectURL == null ) {
				send404(); // Not found
			} else {
				sendRedirect(redirectURL);
			}
		}

		return true;
	}
}
