/*
 * Lets an administrator upload a PKCS12 certificate and its password. Without st=save it only
 * shows the import form. Otherwise it stores the upload under a fixed name in the web root's
 * sslCert folder and writes the keystore type and password into server.properties. Errors from the
 * upload, the rename or the properties write are gathered into one message for an error page;
 * success shows a confirmation page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.site.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ImportCert 
extends FileUpload {

	@Override
	public boolean handle() {
		// A state of 2 or higher adds the configuration tab to the page.
		if (worker.getState() >= 2) {
			request.setAttribute("includeConfTab", "true");
		}
		String action = request.getParameter("st");
		
		if (action == null || !action.equalsIgnoreCase("save")) {
			dispatchToJsp("ImportCert.jsp");
			
			return true;
		}
		
		String certFolderPath 		= StaticConfig.getInstance().getWebRootDir(true) + "/sslCert/";
		StringBuffer errorMessage 	= new StringBuffer();
		Map<String, String> map 	= new HashMap<String, String>(3);
		// The map is read afterwards for the certPass form field that came with the upload.
		List<ImageSize> result 		= uploadFiles(request, "dnload", "", certFolderPath, map); 
		String password 			= map.get("certPass");
		
		
		if (result.size() > 0) {
			ImageSize imgSize = result.get(0);
			File uploadedFile = new File (imgSize.getPath());
			File certFile = new File (certFolderPath, "syncrify.pfx");
			// The old certificate is removed so the rename can take its name. The delete is
			// skipped when the upload already has that name, since it would remove the upload
			// itself.
			if (! uploadedFile.equals (certFile)) {
				certFile.delete();
			}
			if (! uploadedFile.renameTo (certFile)) {
				LoggingFW.log(40000, this,"Unable to rename downloaded file to syncrify.pfx");
				errorMessage.append("Unable to rename downloaded certficate to syncrify.pfx");
			}
		}
		else {
			errorMessage.append("Unable to upload file.");
		}
		
		// The password variable is reused: saveCertPassword returns null on success or an error
		// text, which is appended.
		if (errorMessage.length() == 0 && (password = saveCertPassword(password)) != null) {
			errorMessage.append(password);
		}
		
		if (errorMessage.length() == 0) {
			dispatchToJsp("ImportCertSuccess.jsp");
		}
		else {
			displayError("Error", errorMessage.toString());
		}

        return true;
    }

	
	/**
	 * Returns null on success or an error message. Existing properties are loaded first, so other
	 * settings in server.properties survive the rewrite.
	 */
	private static String saveCertPassword (String certPassword) {
		
		try {
			File file = new File(StaticConfig.getInstance().getConfigFolder()+"server.properties");
		    Properties props = new Properties();

			if (file.exists()) {
			    FileInputStream input = new FileInputStream(file);
			    props.load(input);
			    input.close();
			}
			props.setProperty("KeystoreTypeForTC", "PKCS12");
			props.setProperty("SSLCertificatePassword", certPassword);
		    
			// Save the updated properties
		    FileOutputStream 	output 	= new FileOutputStream(file);
			props.store(output, "");
			output.close();
		} catch (FileNotFoundException fnf) {
			return "Error: server.properties file could not be opened for reading. " + fnf.getMessage();
		} catch (IOException exc) {
			return "Error occurred while loading values from server.properties file.";
		}
		
		// all went fine
		return null;
	}
}
