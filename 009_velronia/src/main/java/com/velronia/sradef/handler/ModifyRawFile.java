package com.velronia.sradef.handler;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.util.SiteProfileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Used to make changes to raw text files outside the database.
 * 
 * Pass the fn argument to specify which file we want to edit. If the path type is wp (see below),
 * fn is relative to the web applications directory; otherwise it is used as the file path as given.
 * Either way the file must lie inside its folder: the web applications directory, or else the
 * server's working folder.
 * 
 * Pass the modifiedText parameter to save the file. If this parameter is not passed, the
 * existing file will be shown in browser for editing.
 * 
 * Use "pt" to supply the path type. ap (absolute path), rp (relative path) and wp (web page path)
 * are the 3 supported types. For wp, the path is relative to the web applications directory,
 * webapps/ROOT
 */
public class ModifyRawFile extends AbstractPageHandler {

	private static boolean isWithinFolder( File base, File f ){
		try {
			String b = base.getCanonicalPath();
			String c = f.getCanonicalPath();
			return c.equals( b ) || c.startsWith( b.endsWith( File.separator ) ? b : b + File.separator );
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the content of a file as a string.
	 */
	private static String readFileContent(String absoluteFileName) {
		try {
			return GenericUtils.readFileUtf8(absoluteFileName);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean handle() {

		String inputFileName = request.getParameter("fn");
		String pathType = request.getParameter("pt");

		if (inputFileName == null || pathType == null || inputFileName.trim().length() == 0 || pathType.trim().length() == 0) {
			displayError("Invalid input", "Incomplete input. Make sure all required parameters are provided in your request.");
			return true;
		}

		String modifiedText = request.getParameter("modifiedText");

		/*
		 * Resolve the full path
		 */
		File f;
		String absoluteFile = null;
		if (pathType.equals("ap")) {
			f = new File(inputFileName);
			absoluteFile = f.exists() && isWithinFolder(new File(System.getProperty("user.dir")), f) ? f.getAbsolutePath() : null;
		} else if (pathType.equals("rp")) {
			f = new File(inputFileName);
			absoluteFile = f.exists() && isWithinFolder(new File(System.getProperty("user.dir")), f) ? f.getAbsolutePath() : null;
		} else if (pathType.equals("wp")) {
			String pathName = StaticConfig.getInstance().getWebRootDir(true) + "/webapps/ROOT/";
			if (StaticConfig.getInstance().isHostBased() && ! SiteProfileManager.getInstance().isImageSite(request)) {
				pathName += SiteProfileManager.getInstance().getProfilePath(request);
			}
			f = new File(pathName + inputFileName);
			absoluteFile = f.exists() && isWithinFolder(new File(pathName), f) ? f.getAbsolutePath() : null;
		}

		String absoluteFileName = absoluteFile;
		if( absoluteFileName == null ) {
			displayError("Internal error", "Unable to read source file. File not found.");
			return true;
		}

		if( modifiedText != null && ! checkMandatoryLines(inputFileName, modifiedText)) {
			request.setAttribute("ft", GenericUtils.escapeHtml(modifiedText));
			dispatchToJsp("ModifyRawFile.jsp");
			return true;			
		}
		
		if (modifiedText == null) {
			// This is a request to show file content in browser for editing or viewing
			String ret = readFileContent(absoluteFileName);
			if (ret == null) {
				displayError("Internal error", "Unable to read source file.");
				return true;
			}

			// Escape the text so that it can be displayed inside a text area
			ret = GenericUtils.escapeHtml(ret);
			
			request.setAttribute("ft", ret); // Read file text
			dispatchToJsp("ModifyRawFile.jsp");
			return true;

		}  
		// else This is a request to save the file

		File fx = new File(absoluteFileName);
		GenericUtils.writeString(fx, modifiedText);
		displayError("Success", "File saved successfully");

		return true;
	}
	
	/**
	 * Checks input with validator(s) and returns true if input passes. The "validator file" consists
	 * of multiple lines, each of which is separated with ^^^^^. The two parts of this string are
	 * regular expression and error message. If the raw text does not match a regex, the matching
	 * error message is set in the request object. 
	 * 
	 * If the validator file does not exist or cannot be read, the input passes.
	 * 
	 */
	private boolean checkMandatoryLines(String fileName, String text) {
		
		StringBuffer errorMessage = new StringBuffer(1042);
		
		String validatorFileName = StaticConfig.getInstance().getConfigFolder() + fileName + ".validator";
		File validatorFile = new File(validatorFileName);
		if( ! validatorFile.exists()) {
			return true;
		}
		
		try {
			String validatorFileContent = GenericUtils.readFileUtf8(validatorFile);
			LineNumberReader lnr = new LineNumberReader(new StringReader(validatorFileContent));
			String s;
			boolean success = true;
			while( (s = lnr.readLine()) != null) { // Loop 1 : Loop through lines in validator file			
				
				TokenList tl = new TokenList(s, "^^^^^");
				if( tl.size() < 2 ) continue; // If a line doesn't have two attributes then it is not valid
				
				String regexString = tl.getToken(0);  // first attribute is the regex to check
				String errorString = tl.getToken(1); // second attribute is the error message to output
				
				// Now that we have a regex and matching error message, use it.
				if( RegexUtil.matches(text, regexString, false) == false ) {
					errorMessage.append("<li>" + GenericUtils.escapeHtml(errorString) + "</li>");
					success = false;
				}
			} // end loop 1
			
			if( success == true ) {
				return true; // If all regular expressions in validator file pass, there's no need to really set a request attribute
			}
			
			request.setAttribute("errorMsg", 
					"Following line(s) are mandatory and must exist in this file. The order in which these " +
					"line appear is also important. Therefore, if you are not sure where these line go, do not save " +
					"the file. <ul>" + errorMessage.toString() + "</ul>");
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return true;
		}
		
		return false;
	}

}
