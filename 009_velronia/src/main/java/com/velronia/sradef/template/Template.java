package com.velronia.sradef.template;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.regex.RegexMatch;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.css.TemplateSync;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Template implements Comparable {
	private File templateFolder;

	private String templateName;
	private String mainCategory;
	private String subCategory;
	private String description;
    private boolean loaded = false;

    private String errorMessage;
	private boolean backupMode = false;
	private boolean upToDate = true;
	private boolean resourcesExtracted = false;

	/*
	 * Compares templates by the number following the '_' in their folder names. Falls back to the last
	 * modification time if that number cannot be parsed.
	 */
	private int compareByVersion(Template t2) {
		String f1 = templateFolder.getName();
		String f2 = t2.templateFolder.getName();

		int ind1 = f1.indexOf('_');
		int ind2 = f2.indexOf('_');

		/*
		 * None of them have a version number, so no comparison.
		 */
		if (ind1 == -1 && ind2 == -1) {
			return 0;
		}
		/*
		 * Failure on Left, and this failure rules it loses.
		 */
		if (ind1 == -1) {
			// A folder with a '_' suffix always sorts ahead of one without.
			return 1; // The left loses since right indicates some minimum version
		} else if (ind2 == -1) {
			return -1; // The right loses since left indicates some minimum verison
		}

		Integer v1, v2;

		try {
			v1 = Integer.parseInt(f1.substring(ind1 + 1));
			v2 = Integer.parseInt(f2.substring(ind2 + 1));

			// Higher numbers sort first: "blue_3" comes before "blue_2".
			return v1 > v2 ? -1 : (v1 < v2 ? 1 : 0); // if greater then less, meaning it should be
			// listed first
		} catch (Exception e) {
		}
		// If the suffix is not a number, the newer folder sorts first. Equal timestamps give 1 in
		// both directions.
		if (templateFolder != null && t2.templateFolder != null) {
			return (templateFolder.lastModified() > t2.templateFolder.lastModified()) ? -1 : 1;
		}
		return 0;
	}
	
	private boolean validateHeader(File f, StringBuffer errMsg) {
		final String importCode = "<%@page import=\"com.velronia.sradef.util.HostProfileManager, com.velronia.sradef.config.*\"%>"; 
		final String headerVariablesCode = "<%@ include file=\"HeaderVariables.jsp\" %>"; 
		final String commonHeadCode = "<%@ include file=\"CommonHead.jsp\" %>"; 
		final String editorBarCode = "<%@ include file=\"EditorBar.jsp\" %>"; 

		String code;
		boolean ok = true;
	
		try {
			code = GenericUtils.readFileUtf8(f);

			// Every check runs, so errMsg collects all missing lines, not just the first.
			if (code.indexOf(importCode) < 0) {
				errMsg.append("Header.jsp file MUST contain a line that reads" + "<br><code>" + importCode + "</code>"); 
				ok = false;
			}
			
			if (code.indexOf(headerVariablesCode) < 0) {
				errMsg.append("Header.jsp file MUST contain a line that reads" + "<br><code>" + headerVariablesCode + "</code>"); 
				ok = false;
			}
			
			if (code.indexOf(commonHeadCode) < 0) {
				errMsg.append("Header.jsp file MUST contain a line that reads" + "<br><code>" + commonHeadCode + "</code>"); 
				ok = false;
			}

			if (code.indexOf(editorBarCode) < 0) {
				errMsg.append("Header.jsp file MUST contain a line that reads" + "<br><code>" + editorBarCode + "</code>"); 
				ok = false;
			}
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			errMsg.append(e.getMessage());
			ok = false;
		}
		
		return ok;
	}

	private static boolean validateVariables(File f, StringBuffer errMsg) {
		String code;
		
		try {
			code = GenericUtils.readFileUtf8(f);
		} catch (IOException e) {
			errMsg.append(e.getMessage());
			return false;
		}
		
		String variablePattern = "\\$SYN_VAR\\([^\\)]*";
		List matches = new ArrayList();
		RegexMatch rm;
		int offset;
		
		RegexUtil.findMatches(code, variablePattern, matches);
		for (int i=0; i<matches.size(); i++) {
			rm = (RegexMatch)matches.get(i);
			offset = rm.getEnd();
			offset++;
			
			// The match stops before ')'. One past getEnd() is where the closing '$' of $SYN_VAR(
			// ... )$ must be, so the first variable without it fails the file.
			if (code.length() >= offset && code.charAt(offset) != '$') {
				errMsg.append(rm.getText() + ") does not appear to end in a Dollar sign."); 
				return false;
			}
		}
		//$SYN_VAR( xyz )
		return true;
	}

	private TemplateInfo parseVariable(String variable) {
		// At least 12 characters are needed so that something remains between "$SYN_VAR(" and the
		// last character.
		if (variable == null || variable.length() <= 11) {
			return null;
		}
		TemplateInfo var;

		// $SYN_VAR( abc-xyz )
		variable = variable.substring(9, variable.length() - 1);
		var = new TemplateInfo();
		if (var.parse(variable)) {
			return var;
		}
		LoggingFW.log(40000, this, "Error occurred reading a variable in "
				+ templateFolder.getName() + ". Variable = " + variable); 
		return null;
	}
	
	private void extractResources() {
		if ( resourcesExtracted ) {
			return;
		}
		// The folder is rebound to a temp copy under java.io.tmpdir/localtmp.tmp/<name>. From here
		// on every getter points there, and the URL below reuses the same name.
		templateFolder = new File(System.getProperty("java.io.tmpdir", "") + GenericUtils.FILE_SEPARATOR + "localtmp.tmp" + GenericUtils.FILE_SEPARATOR + templateFolder.getName() );
		if ( templateFolder.exists() == false ) {
			templateFolder.mkdirs();
		}
		
		String urlStr = TemplateSync.getSyncServerUrl() + StaticConfig.getInstance().getControllerPath() + "?operation=wsSiteSync&st=onetempl&tn=" + templateFolder.getName(); 
		String xml;
		String path, fileName;
		
		
		try {
			xml = GenericUtils.fetchUrlContent(urlStr);
		
			List resourcePaths = new ArrayList(20); 
			StringBuffer header = new StringBuffer();
			StringBuffer footer = new StringBuffer(); 
			StringBuffer centerBody = new StringBuffer(); 
			StringBuffer meta = new StringBuffer(); 
		
		
			TemplateSync ts = new TemplateSync();
			ts.loadRemoteLayout(xml, header, footer, centerBody, meta, resourcePaths);

			GenericUtils.writeString(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Header.jsp"), header.toString());  
			GenericUtils.writeString(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Footer.jsp"), footer.toString());  
			GenericUtils.writeString(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "CenterBody.jsp"), centerBody.toString());  
			GenericUtils.writeString(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Template.meta"), meta.toString());  
			
			File resDir = new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "resources/"); 
			if ( resDir.exists() == false ) {
				resDir.mkdirs();
			}
			
			for( int i=0; i<resourcePaths.size(); i++ ) {
				path = (String) resourcePaths.get(i);
				urlStr = TemplateSync.getSyncServerUrl() + path;
				// The file name is whatever follows the last '=' in the resource URL.
				fileName = urlStr.substring( urlStr.lastIndexOf( '=' ) + 1 );
				String targetPath = templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "resources/" + fileName;
				// The canonical-path check keeps a file name taken from the remote response from
				// writing outside resources/, for example "../Header.jsp".
				if ( isInsideFolder(resDir, new File(targetPath)) == false ) {
					LoggingFW.log(30000, this, "Skipping resource outside of the resources folder: " + fileName);
					continue;
				}
				HttpDownloader.download(targetPath, urlStr);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// Set even when the fetch fails, so extraction is attempted only once per instance.
		resourcesExtracted = true;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling such as "resources2" from passing the prefix
			// test against "resources".
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the File object that points towards CenterBody.jsp of this Default Templates.
	 */
	public final File getCenterBodyFile() {
		if ( upToDate == false ) {
			extractResources();
		}
		if (backupMode) {
			return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "CenterBody.bak");
		}
		return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "CenterBody.jsp");
	}

	/**
	 * Returns Error Message, if any
	 * 
	 * @return String
	 */
	public final String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the File object that points towards Footer.jsp of this template.
	 */
	public final File getFooterFile() {
		if ( upToDate == false ) {
			extractResources();
		}
		if (backupMode) {
			return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Footer.bak");
		}
		return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Footer.jsp");
	}

	/**
	 * Returns the File object that points towards Header.jsp of this Default Templates.
	 */
	public final File getHeaderFile() {
		if ( upToDate == false ) {
			extractResources();
		}
		if (backupMode) {
			return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Header.bak");
		}
		return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Header.jsp");
	}

	/**
	 * Returns the File object that points towards the resources folder of this template.
	 */
	public final File getResourcesDir() {
		if ( upToDate == false ) {
			extractResources();
		}
		return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "resources/"); 
	}

	/**
	 * Main Category of this template
	 * 
	 * @return String
	 */
	public final String getMainCategory() {
		return mainCategory;
	}

	/**
	 * Returns the Meta file associated with this Template
	 * 
	 * @return File
	 */
	public final File getMetaFile() {
		if ( upToDate == false ) {
			extractResources();
		}
		return new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Template.meta");
	}

	/**
	 * Sub Category of this template
	 * 
	 * @return String
	 */
	public final String getSubCategory() {
		return subCategory;
	}

	/**
	 * This method simply returns the File Object representing the "folder" where this template files/folders
	 * exists.
	 */
	public final File getTemplateFolder() {
		return templateFolder;
	}

	/**
	 * Tells the name of this template
	 */
	public final String getTemplateName() {
		return templateName;
	}

	/**
	 * Checks to see if this template is loaded correctly or not
	 * 
	 * @return boolean
	 */
	public final boolean isLoaded() {
		return loaded;
	}	

	/**
	 * Returns list of variables available in this template. JSP files that comprise this template are read
	 * through and variables are placed in a list. Upon exiting of this method, this list is returned.
	 * 
	 */
	public final List getVariables() {
		StringBuffer code;
		String pattern;
		List matches;
		List variables;

		// Returns null until the template is loaded or marked for extraction. Each getter below
		// may trigger extraction first.
		if (loaded == false) {
			return null;
		}
		try {
			code = new StringBuffer();
			code.append(GenericUtils.readFileUtf8(getHeaderFile())).append(" ");
			code.append(GenericUtils.readFileUtf8(getCenterBodyFile())).append(" ");
			code.append(GenericUtils.readFileUtf8(getFooterFile()));

			// The match runs up to but not including the closing '$'.
			pattern = "\\$SYN_VAR\\([^\\)][^\\$]*";
			matches = new ArrayList(10);
			variables = new ArrayList(10);

			RegexUtil.findMatches(code.toString(), pattern, matches);

			TemplateInfo ti;
			for (int i = 0; i < matches.size(); i++) {
				ti = parseVariable(((RegexMatch) matches.get(i)).getText());
				// Duplicates are dropped according to TemplateInfo.equals, so a variable used in
				// several files is listed once.
				if (ti != null && variables.contains(ti) == false) {
					variables.add(ti);
				}
			}
			return variables;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return null;
		}
	}

	public final String render(File file, List variables, String mainCategory) {
		String code;
		StringBuffer output = new StringBuffer(4096);

		try {
			code = GenericUtils.readFileUtf8(file);
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Input file " + file.getAbsolutePath() + " was not found. "
					+ e.getMessage(), e);
			return ""; 
		}
		List matches = new ArrayList(10);
		RegexUtil.findMatches(code, "\\$SYN_VAR\\([^\\)][^\\$]*", matches); 

		TemplateInfo ti;
		RegexMatch rm;
		int startIndex = 0;
		String url;
		String text;
		String variable;
		String mimicUrl = StaticConfig.getInstance().getControllerPath();

		// Defaulting here keeps the Restaurant comparison below from seeing null.
		if (mainCategory == null || mainCategory.trim().length() == 0) {
			mainCategory = "Other";
		}

		for (int i = 0; i < matches.size(); i++) {
			rm = (RegexMatch) matches.get(i);
			// We have a match. Modify it ...
			output.append(code.substring(startIndex, rm.getStart()));

			// Find out informatio relevant to this match. If we have a variable, parse it and find corresponding
			// information.
			ti = parseVariable(((RegexMatch) matches.get(i)).getText());
			if (ti != null) {
				// Only variables present in the supplied list are rendered. A placeholder with no
				// entry is removed from the output and nothing replaces it.
				ti = findVariable(ti, variables); 
			}

			// If our parsing succeeded and we have information related to variable ...
			if (ti != null) {
				// URL/Text
				if (ti.getRemoteUrl() != null && ti.getRemoteUrl().trim().length() != 0) {
					url = ti.getRemoteUrl();
				} else {
					url = ti.getDescription();
				}
				variable = ti.getName();

				if( url == null || url.trim().length() == 0 ) {
					url = variable; 
				}
				if (ti.getUrl().equals("Anchor") && url.length() > 0 && variable.length() > 0) { 
					String path = ti.getPath();
					String pathStr; 

					if( path == null ) {
						pathStr = "";
					} else {
						pathStr = " " + path + " ";
					}
					
					if( url.toLowerCase().startsWith("http://") ) {
						output.append("<a href='").append(url).append("'").append(pathStr)
							.append(">").append(url).append("</a>");
					 
					} else if (ti.getGroup().equalsIgnoreCase("knowledgebase")) {
						text = url;
						url = "KnowledgeBase.htm"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (ti.getGroup().equalsIgnoreCase("forums") || ti.getGroup().equalsIgnoreCase("forum") ) { 
						text = url;
						url = "forum"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (ti.getGroup().equalsIgnoreCase("photo") || ti.getGroup().equalsIgnoreCase("photos") 
							|| ti.getGroup().equalsIgnoreCase("photoalbum") ) {
						text = url;
						url = "photoalbum"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (ti.getGroup().equalsIgnoreCase("sitemap") ) {
						text = url;
						url = "sitemap"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (ti.getGroup().equalsIgnoreCase("faq") || ti.getGroup().equalsIgnoreCase("faqs") ) {
						text = url;
						url = "FAQ.htm"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (ti.getGroup().equalsIgnoreCase("event") || ti.getGroup().equalsIgnoreCase("events") ) { 
						text = url;
						url = "events"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else if (
							(ti.getGroup().equalsIgnoreCase("Menu") || ti.getGroup().equalsIgnoreCase("ordernow")) && mainCategory.equals( "Restaurant" ) ) { 
						text = url;
						url = "menu"; 
						output.append("<a href=\"").append(url).append("\"") 
							.append(pathStr)
							.append(">").append(text).append("</a>"); 
					} else {
						text = url; 

						// Either a static <group>.htm page or the controller with ?id=<group>.
						if ( AppConfig.getInstance().getBooleanValue("mimicHtmlFiles") ) { // Use static HTML pages
							output.append("<a href='").append(ti.getGroup()).append(".htm'").append(pathStr) 
								.append(">").append(text).append("</a>");
						} else {
							output.append("<a href='").append(mimicUrl).append("?id=").append(ti.getGroup()).append("'").append(pathStr) 
								.append(">").append(text).append("</a>");
						}
					}
				} else if (ti.getUrl().equals("Image") && url.length() > 0) { 
					output.append("<img src='").append(url).append("' />"); 
				} else if (ti.getUrl().equals("Text") && url.length() > 0) { 
					output.append(url);
				}
			}

			// The +1 skips the closing '$' that the match excluded.
			startIndex = rm.getEnd() + 1;
		}
		// Appends the text after the last placeholder, or the whole file when there are none.
		output.append(code.substring(startIndex));

		return output.toString();
	}

	/*
	 * This function returns data from the passed list of matching object with the passed object.
	 * 
	 * Note: What if there are two entries that match. We may want to mark this file for verification.
	 */
	private static TemplateInfo findVariable(TemplateInfo obj, List list) {
		TemplateInfo rc; 

		if (list == null || list.size() == 0) {
			return null;
		}
		rc = null;
		for (int i = 0; i < list.size(); i++) {
			// The first equal entry wins; later duplicates in the list are ignored.
			if (((TemplateInfo) list.get(i)).equals(obj) == true) {
				rc = (TemplateInfo) list.get(i);
				break;
			}
		}
		return rc;
	}

	/**
	 * This method enables backup of this template. When ever asked for standard header, footer or header file,
	 * this object will return those corresponding backup files.
	 */
	public final void enableBackup() {
		// From now on the Header, Footer and CenterBody getters return the .bak files.
		backupMode = true;
	}
	 
	public final void markForExtraction(boolean upToDate ) {
		// The argument is not used; the template is always marked out of date.
		this.upToDate = false;
		if ( this.upToDate == false ) {
			// If not upToDate, extraction will happen on demand
			loaded = true;
		}
	}
	
	public final void setMainCategory(String mainCategory) {
		this.mainCategory = mainCategory;
	}

	public final void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public final void setTemplateFolder(File templateFolder) {
		this.templateFolder = templateFolder;
	}

	public final void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * This method loads backup information. Meaning, it looks for backup file and makes it the live file provided
	 * its available. Otherwise it fails.
	 * 
	 * @param path
	 */
	public final boolean loadBackup(String path) {

		File templateFolder = new File(path);
		File headerPath = new File(path + GenericUtils.FILE_SEPARATOR + "Header.bak"); 
		File footerPath = new File(path + GenericUtils.FILE_SEPARATOR + "Footer.bak"); 
		File centerBody = new File(path + GenericUtils.FILE_SEPARATOR + "CenterBody.bak"); 

		// All three .bak files must exist before any live file is overwritten.
		if (headerPath.exists() == false || footerPath.exists() == false || centerBody.exists() == false) {
			errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists."; 
			return false;
		}

		this.templateFolder = templateFolder;
		try {
			GenericUtils.copyFile(headerPath, new File(path + GenericUtils.FILE_SEPARATOR + "Header.jsp")); 
			GenericUtils.copyFile(footerPath, new File(path + GenericUtils.FILE_SEPARATOR + "Footer.jsp")); 
			GenericUtils.copyFile(centerBody, new File(path + GenericUtils.FILE_SEPARATOR + "CenterBody.jsp")); 
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		loaded = true;
		return true;
	}

	/**
	 * This method loads this template from specified folder. What it looks for Template.meta , Header.jsp,
	 * Footer.jsp and CenterBody.jsp. If either of these files are missing, no processing will happen.
	 * 
	 * Template.meta is a property file that tells template name, category and sub category of this
	 * template
	 * 
	 * Header.jsp is header of template CenterBody.jsp is body between header and footer and contains editable
	 * content footer as name tells, the footer
	 * 
	 * Note the deleteOnFailure. In some cases we want to deleteOnFailure the folder and in some not.
	 */
	public final boolean loadFromDirectory(File templateFolder, boolean deleteOnFailure ) {
		Properties props;
		FileReader fr;
		File metaFile;
		StringBuffer errors; 

		// This template now appears inactive. Meaning it either does not have META file or it
		// has. If
		// it does not, the template should be removed
		metaFile = new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Template.meta"); 
		// Each failure below is logged and stops the load. The folder is deleted only when
		// deleteOnFailure is set.
		if (metaFile.exists() == false) {
			LoggingFW.log(30000, this, "The meta data file for template " + templateFolder.getName()
					+ " is missing. Will remove it" ); 
			if ( deleteOnFailure ) {
				GenericUtils.deleteRecursively(templateFolder);
			}
			return false;
		}

		// so lets get the mata file
		props = new Properties();

		try {
			fr = new FileReader(metaFile);
			props.load(fr);
			fr.close();

			templateName = props.getProperty("TemplateName"); 
			mainCategory = props.getProperty("MainCategory"); 
			subCategory = props.getProperty("SubCategory"); 
			description = props.getProperty("Description"); 
			this.templateFolder = templateFolder;

			if (templateName == null || mainCategory == null || subCategory == null || description == null
					|| templateName.length() == 0 || mainCategory.length() == 0 || subCategory.length() == 0
					|| description.length() == 0) {
				LoggingFW.log(30000, this, "The meta data file for template " + templateFolder.getName()
						+ " is invalid" ); 
				errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty."; 
				if ( deleteOnFailure ) {
					GenericUtils.deleteRecursively(templateFolder);
				}
				return false;
			}

			// Verify the correctness of the template. If there are anu
			// variables that does not use the
			// $SYN_VAR( ... )$ format then this template will not pass.
			//
			errors = new StringBuffer();

			// A missing Header.jsp or Footer.jsp already fails here, because the read error is
			// added to errors. This path returns without deleting the folder.
			validateVariables(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Header.jsp"), errors);
			validateVariables(new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Footer.jsp"), errors);

			// Variable errors never delete the folder, whatever deleteOnFailure says.
			if (errors.length() != 0) {
				LoggingFW.log(40000, this, "Variable in template "
						+ templateFolder.getPath() + " are not correct. " + errors.toString()); 
				errorMessage = "An error occurred in selecting this template. " + errors.toString(); 
				return false;
			}

			// This template has correct meta data , now lets make sure that
			// Header.jsp, Footer.jsp and
			// CenterBody.jsp exist
			File headerFile = new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Header.jsp"); 
			// CenterBody.jsp is only checked for existence. Its variables are not validated.
			if (headerFile.exists() == false
					|| new File(templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "Footer.jsp").exists() == false 
							|| new File(
									templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "CenterBody.jsp").exists() == false 
									) {
				LoggingFW.log(30000, this, "Either Header, Footer or CenterBody file is missing for "
						+ templateFolder.getName() + " is invalid" ); 
				errorMessage = "Either Header, Footer or CenterBody file is missing for "
						+ templateFolder.getName() + " is invalid" ; 
				if ( deleteOnFailure ) {
					GenericUtils.deleteRecursively(templateFolder);
				}
				return false;
			}

			StringBuffer errMsg = new StringBuffer();
			if (validateHeader( headerFile, errMsg ) == false) {
				LoggingFW.log(30000, this, "Error in template: " +
						templateFolder.getPath() + ". File: " + headerFile.getName() + ". " + errMsg.toString() );
				errorMessage = "Error in "+headerFile.getName() + ". " + errMsg.toString(); 
				if ( deleteOnFailure ) {
					GenericUtils.deleteRecursively(templateFolder);
				}
				return false;
			}
			
			/*
			 * Note: Here we are adding something which is not part of the template.
			 */
			File theStlyeSheet = new File(this.templateFolder.getPath() + GenericUtils.FILE_SEPARATOR + "resources/extendedStyles.css"); 
			// A missing extendedStyles.css is copied from templatePatch in the data folder. A
			// missing patch is only logged and does not fail the load.
			if (theStlyeSheet.exists() == false) {
				File patchFile = new File(StaticConfig.getInstance().getDataFolder() + "templatePatch" + GenericUtils.FILE_SEPARATOR
						+ "extendedStyles.css"); 
				if (patchFile.exists()) {
					try {
						GenericUtils.copyFile(patchFile, theStlyeSheet);
						LoggingFW.log(20000, this, "Patching template: " + this.templateFolder.getPath() );
					} catch (IOException e) {
						LoggingFW.log(40000, this, e.getMessage(), e);
					}
				} else {
					LoggingFW.log(40000, this, "extendedStyles.css was not found in the templatePatch folder." ); 
				}
			}
			loaded = true;
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Could not load Template for " + templateFolder.getName()
					+ ". " + e.getMessage(), e);
			return false;
		}
	}

	// =========================================================================
	// Interface: Comparable
	// =========================================================================

	public final int compareTo(Object arg0) {
		// Orders templates by version through compareByVersion. A non-Template argument throws
		// ClassCastException.
		return compareByVersion((Template) arg0);
	}
}
