/*
 * Lets users upload a certificate file, stores it as syncrify.pfx in the sslCert folder under the
 * web root, and writes its password and a PKCS12 keystore type into server.properties. Without
 * st=save, the upload form page is shown. With it, the upload, the rename and the property update
 * run in that order, and the first failure message stops the later steps and is shown as an error
 * page.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.upload.ImageDimensions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class helps users import their own SSL certificate.
 */

public class ImportCert extends FileUpload {

	/** Normal constructor */
	public ImportCert() {
	}

	@Override
	public boolean handle() {
		String whatToDo;

		if (worker.getAccessLevel() >= 2) {
			request.setAttribute("includeConfTab", "true");
		}

		if ((whatToDo = request.getParameter("st")) != null && whatToDo.equalsIgnoreCase("save")) {
			StringBuffer error = new StringBuffer();
			String root = StaticConfig.getInstance().getWebRootDir(true);

			String saveFilePath = root + "/sslCert/";
			Map<String, String> formParams = new HashMap(3);

			// Only the first uploaded entry is used; any others stay in the folder under their
			// uploaded names.
			List imageDimensions = uploadFiles(request, "dnload","", saveFilePath, formParams);
			if (imageDimensions.size() > 0) {
				ImageDimensions id = (ImageDimensions) imageDimensions.get(0);
				File downloaded = new File(id.getPath());
				File correctlyNamed = new File(saveFilePath, "syncrify.pfx");
				// An old syncrify.pfx is removed so the rename can take its place, but not when
				// the upload already has that name, since that would delete the upload itself.
				if (!downloaded.equals(correctlyNamed)) {
					correctlyNamed.delete();
				}
				if (!downloaded.renameTo(correctlyNamed)) {
					LoggingFW.log(LoggingFW.ERROR, this,"Unable to rename downloaded file to syncrify.pfx");
					error.append("Unable to rename downloaded certficate to syncrify.pfx");
				}
			} else {
				error.append("Unable to upload file.");
			}

			if (error.length() == 0) {
				// The password is written only after the certificate is in place under its final
				// name.
				String err = saveCertPassword(formParams.get("certPass"));
				if (err != null) {
					error.append(err);
				}
			}

			if (error.length() == 0) {
				dispatchToJsp("ImportCertSuccess.jsp");
			} else {
				displayError("Error", error.toString());
			}
		} else {
			dispatchToJsp("ImportCert.jsp");
		}
		return true;
	}

	/**
	 * Updates the SSLCertificatePassword line in server.properties file
	 */	
	private static String saveCertPassword(String certPass) {
		// Existing properties are loaded first so that other settings survive, because store
		// rewrites the whole file. The method returns null on success and a message on failure.
		// FileNotFoundException is a subclass of IOException, so its catch must come first to
		// produce its own message.
		try {			
			File configFile = new File(StaticConfig.getInstance().getConfigFolder() + "server.properties");
			Properties p = new Properties();
			if (configFile.exists()) {				
				InputStream is = new FileInputStream(configFile);
				p.load(is);
				is.close();
			}
					
			p.setProperty("KeystoreTypeForTC", "PKCS12");
			p.setProperty("SSLCertificatePassword", certPass);
					
			OutputStream out = new FileOutputStream( configFile );
	        p.store(out, "");
	        out.close();
				
		} catch (FileNotFoundException fnfe) {
			return "Error: server.properties file could not be opened for reading. " + fnfe.getMessage();
		} catch (IOException ioe) {
			return "Error occurred while loading values from server.properties file.";
		}
		return null;
	}
}
