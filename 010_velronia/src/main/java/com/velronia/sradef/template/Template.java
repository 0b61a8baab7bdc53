package com.velronia.sradef.template;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.regex.RegexMatchResult;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.css.TemplateSync;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This object represents one template. The load() method reads the meta data file (Template.meta), which
 * provides the template name, main category, sub category and description of the template.
 */
public final class Template implements Comparable {

    private File directory;
    private String description;
    private String mainCategory;
    private String subCategory;
    private String templateName;
    
    private boolean loaded = false;
    
    // Contains information about the reason that led to load() method
    // to return false
    private String errorMessage; 

    /**
     * Set only by enableBackup and never reset; while true the Header, Footer and CenterBody
     * getters return the .bak files.
     */
    private boolean useBackup = false;

    
    /**
     * When false, the template files are fetched from the server before they are accessed.
     */
    private boolean needsSync = true; 
    
    // True once the template files have been fetched from the server
    private boolean synced = false;
    
    
    
    /**
     * This method compares the version of this theme with another theme. Each theme folder is suffixed with version number
     * after an underscore. For example: MyTheme_2. Of course, the latest version should have the highest number. 
     * Thus we compare the version (number) and the one with higher number is considered to be newer or more recent. If
     * the version numbers cannot be parsed, then the last modified date is used to compare them. 
     * @param other The other template with which to compare.
     * @return a negative integer, zero, or a positive integer as this object is more recent
	 * than, equal to, or less recent than the specified object. 
     */
    private int compareVersion(Template other) {
    
        // Sorting by this puts the newest first, e.g. MyTheme_3, MyTheme_2, then MyTheme, since a
        // directory without a suffix follows any suffixed one.
        int rc = 0;
        
        String file = directory.getName();
        String otherFile = other.directory.getName();
        
        // Only the first underscore counts: for My_Theme_2 the suffix is Theme_2, which fails to
        // parse and falls back to modification times.
        int dot = file.indexOf('_');
        int otherDot = otherFile.indexOf('_');
    	
        // Neither side has a suffix, so they compare as equal.
        if ( dot == -1 && otherDot == -1 ) {
        	rc = 0;
        } else if ( dot == -1 ) {
        	rc = 1;
        } else if ( otherDot == -1 ) {
        	rc = -1;
        } else {
            try {
				// A non-numeric or empty suffix, as in Theme_v2 or Theme_, throws here and sends
				// the comparison to the modification times.
				int fileVersion = Integer.parseInt(file.substring(dot + 1));
				int otherVersion = Integer.parseInt(otherFile.substring(otherDot + 1));            	
	            if ( fileVersion > otherVersion) {
	            	rc = -1;
	            } else if ( fileVersion < otherVersion) {
	            	rc = 1;
	            }
			} catch (Exception e) { // better be safe than sorry. catch all exceptions.
				
				// The later modified directory sorts first; equal times give 1.
				if ( directory != null && other.directory != null) {
		            // Just compare file last modified
		            if ( directory.lastModified() > other.directory.lastModified()) {
		                rc = -1;
		            } else {
		                rc = 1;
		            }					
				}
			}
        	
        	
        }
        
        return rc;

    }
    
    /**
     * Performs a syntactical check on the <i>Header.jsp</i> file to ensure it contains the right directives
     * @param headerJsp the Header.jsp file to inspect.
     * @param errInfo contains information about errors with this file. 
     * @return true or false
     */
    private boolean checkHeaderIncludes(File headerJsp, StringBuffer errInfo) {
    	
    	// All four directives are checked, so errInfo lists every missing one. The match is a
    	// plain substring search, so spacing and quoting must be exactly as written.
    	boolean status = true; 

    	String pageImport = "<%@page import=\"com.velronia.sradef.util.HostProfileManager, com.velronia.sradef.config.*\"%>";
    	String headerVariablesInclude = "<%@ include file=\"HeaderVariables.jsp\" %>";
    	String commonHeadInclude = "<%@ include file=\"CommonHead.jsp\" %>";
    	String editorBarInclude = "<%@ include file=\"EditorBar.jsp\" %>";
    	
    	try {
			String data = GenericUtils.readFile(headerJsp);
			if ( data.indexOf(pageImport) < 0 ) {
				errInfo.append("Header.jsp file MUST contain a line that reads<br><code>" + pageImport + "</code>");
				status = false; 
			}
			if ( data.indexOf(headerVariablesInclude) < 0 ) {
				errInfo.append("Header.jsp file MUST contain a line that reads<br><code>" + headerVariablesInclude + "</code>");
				status = false; 
			}
			if ( data.indexOf(commonHeadInclude) < 0 ) {
				errInfo.append("Header.jsp file MUST contain a line that reads<br><code>" + commonHeadInclude + "</code>");
				status = false; 
			}		
			if ( data.indexOf(editorBarInclude) < 0 ) {
				errInfo.append("Header.jsp file MUST contain a line that reads<br><code>" + editorBarInclude + "</code>");
				status = false; 
			}
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			errInfo.append(e.getMessage()); 
			// A read failure rejects the header and puts the exception message into errInfo.
			return false;
		}

    	return status;
    	
    }
    
    

    /**
     * Only errInfo matters to validateTemplateVariables, which ignores the returned flag. Scanning
     * stops at the first declaration not followed by '$', so at most one such error per file is
     * added.
     */
    private static boolean validateVariables(File jspFile, StringBuffer errInfo) {
    	
    	boolean status = true; 

    	try {
			String data = GenericUtils.readFile(jspFile);
			
    		// A regular expression that searches for all $SYN_VAR declaration
    		String lookup = "\\$SYN_VAR\\([^\\)]*";

    		List results = new ArrayList();
    		RegexUtil.findAllMatches(data, lookup, results);
    	    
    	    for ( int i = 0; i < results.size(); i++) {
    	    	RegexMatchResult res = (RegexMatchResult)results.get(i);
    	    	
    	    	// Some $VAR declaration may be like $SYN_VAR(Title:Image)$ (spaces removed)
    	    	// So, we should account for possibility that a declaration ends with $ at the end. 
    	    	int next = res.getEnd() + 1;
    	    	if ( data.length() >= next && data.charAt(next) != '$') {
    	    		errInfo.append( res.getText() + ") does not appear to end in a Dollar sign.");  //$NON-NLS-1$
    	    		status = false; 	
    	    		break;
    	    	}	    	
    	    }
    	    
		} catch (IOException e) {			
			// A missing or unreadable file adds its exception message, which makes the template
			// fail validation.
			errInfo.append(e.getMessage());
			return false;
		}    	

    	return status;
    	
    }

    /**
     * Checks the variable declarations of the Header and Footer JSP files in the given template directory.
     * @param tmplDirPath the template directory.
     * @param errInfo collects the errors found.
     * @return true if no errors were found; false otherwise.
     */
    private boolean validateTemplateVariables(String tmplDirPath, StringBuffer errInfo) {
    	File jspHeader = new File(tmplDirPath + GenericUtils.fileSeparator + "Header.jsp");
    	File jspFooter = new File(tmplDirPath + GenericUtils.fileSeparator + "Footer.jsp");
    	validateVariables(jspHeader, errInfo);
    	validateVariables(jspFooter, errInfo);
    	// Success means nothing was appended, so errInfo must be empty on entry. Both files are
    	// checked even if the header already failed.
    	return errInfo.length() == 0;
    }

    /**
     * This method accepts string representation of a variable (such as $SYN_VAR(Edit me:Anchor:Welcome to the site)$)
     * and returns a ItemRecord object. 
     * @param line the variable record. 
     * @return an instance of the ItemRecord containing detailed information about the variable.
     */
    private ItemRecord parseVariable(String line) {

        ItemRecord newItem = null;
        
        // The 9-character prefix $SYN_VAR( and the last character are cut off, e.g.
        // $SYN_VAR(Text:Hi) of length 17 gives substring(9, 16) = Text:Hi. Lines of 11 characters
        // or fewer would leave at most one character and are rejected.
        if ( line == null || line.length() <= 11 ) { // $SYN_VAR(.)$
        	return newItem; 
        }

        // get the variable info that is enclosed inside $SYN_VAR( and )$ 
        String varValue = line.substring(9, line.length() - 1 );
        
        newItem = new ItemRecord();
        // A value that ItemRecord cannot parse is logged and gives null, which callers skip.
        if ( newItem.parse(varValue)) {
        	return newItem; 
        } else {
        	LoggingFW.log(LoggingFW.ERROR, this, "Error occurred reading a variable in " + this.directory.getName() + ". Variable = " + varValue);
        	return null;
        }
    }

    /**
     * This method fetches the template from the server and stores it in a local folder. If it is previously loaded
     * then this method does nothing. 
     * TODO: Perform better error handling. 
     */
    private void syncFromServer() {
    	
    	// Runs once per instance. synced is set even when the fetch fails, so a failed fetch is
    	// not retried.
    	if ( this.synced ) {
    		return; 
    	}
    	
    	// Get the TEMP directory of the system
    	String tmpDir = System.getProperty("java.io.tmpdir", "");
    	
    	// The directory is repointed to a local copy under java.io.tmpdir, named after the last
    	// part of the current directory, so that directory must be set before the first sync.
    	// Templates with the same directory name share this folder.
    	this.directory = new File(tmpDir + GenericUtils.fileSeparator + "localtmp.tmp" + GenericUtils.fileSeparator + this.directory.getName());

    	if ( !this.directory.exists() ) {
    		this.directory.mkdirs();
    	}
    	

    	// The template name sent to the server is the directory name, which the repointing above
    	// leaves unchanged.
    	String url = TemplateSync.getSyncServerUrl() + StaticConfig.getInstance().getControllerPath() + "?operation=wsSiteSync&st=onetempl&tn=" + this.directory.getName();
    	try {
			String data = GenericUtils.fetchUrl(url);
			List resources = new ArrayList(20);

			StringBuffer header = new StringBuffer(); 
			StringBuffer footer = new StringBuffer();
			StringBuffer centerbody = new StringBuffer();
			StringBuffer meta = new StringBuffer();
			
			TemplateSync templateParser = new TemplateSync();
			// The four buffers and the resource list are handed in empty for loadRemoteLayout to
			// fill.
			templateParser.loadRemoteLayout(data, header, footer, centerbody, meta, resources);

			// Write the files into the directory
			GenericUtils.writeFile(new File(this.directory.getPath() + GenericUtils.fileSeparator + "Header.jsp"), header.toString());
			GenericUtils.writeFile(new File(this.directory.getPath() + GenericUtils.fileSeparator + "Footer.jsp"), footer.toString());
			GenericUtils.writeFile(new File(this.directory.getPath() + GenericUtils.fileSeparator + "CenterBody.jsp"), centerbody.toString());
			GenericUtils.writeFile(new File(this.directory.getPath() + GenericUtils.fileSeparator + "Template.meta"), meta.toString());

			File resourceFolder = new File(this.directory.getPath() + GenericUtils.fileSeparator + "resources/");
			if ( !resourceFolder.exists() ) {
				resourceFolder.mkdirs();
			}
			for ( int i = 0; i < resources.size(); i++ ) {
				String dataFile = TemplateSync.getSyncServerUrl() + (String)resources.get(i);
				// The file name is whatever follows the last '='; an entry with no '=' yields the
				// whole URL.
				String name = dataFile.substring(dataFile.lastIndexOf('=') + 1);
				// Names such as ../x that resolve outside the resources folder are logged and
				// skipped rather than downloaded.
				if ( !isInsideFolder(resourceFolder, new File(resourceFolder, name)) ) {
					LoggingFW.log(LoggingFW.WARN, this, "Skipping resource " + name + " of template " + this.directory.getName() + ". It does not resolve to a file inside the resources folder.");
					continue;
				}
				GenericUtils.downloadFile(this.directory.getPath() + GenericUtils.fileSeparator + "resources/" + name, dataFile);
			}
			
		} catch (VelroniaException e) {
			// Only VelroniaException is caught; files already written before the failure stay in
			// place.
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
		}				
    	
    	this.synced = true; 
    	
    }

    /**
     * Checks whether a file resolves to a location inside the given folder.
     * @param folder the base folder.
     * @param file the file to check.
     * @return true if the file lies inside the folder; false otherwise.
     */
    private static boolean isInsideFolder(File folder, File file) {
    	try {
    		String base = folder.getCanonicalPath();
    		String path = file.getCanonicalPath();
    		// The trailing separator keeps a sibling such as resources2 from passing as inside
    		// resources. A name that resolves to the folder itself is not inside it.
    		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	} catch (IOException e) {
    		// A path that cannot be resolved is treated as outside.
    		return false;
    	}
    }

    
    
    /**
     * Gets a File object to the CenterBody jsp file. 
     * @return the backup CenterBody file if the useBackup flag is enabled; the CenterBody.jsp file otherwise.  
     */
    public final File getCenterBodyFile() {
    	
    	// needsSync is false only after setRemoteMode. The first file request then fetches the
    	// template, and the other getters do the same.
    	if ( !this.needsSync ) { 
    		syncFromServer();
    	}
    	// After enableBackup the .bak file is returned instead, though a remote sync writes only
    	// the .jsp and .meta files.
    	if ( this.useBackup ) {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "CenterBody.bak");
    	} else {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "CenterBody.jsp");
    	}
    }
    
    
    
    /**
     * Describes the reason that led to load() method to return false.  
     * @return the reason that led to load() method to return false. 
     */
    public final String getErrorMessage() {
    	// Null until a failure sets it. A later successful load does not clear it, and a missing
    	// Template.meta does not set it.
    	return this.errorMessage; 
    }
    

    /**
     * Gets a File object to the Footer jsp file. 
     * @return the backup Footer file if the useBackup flag is enabled; the Footer.jsp file otherwise.
     */
    public final File getFooterFile() {
    	if ( !this.needsSync ) { 
    		syncFromServer();
    	}    	
    	if ( this.useBackup ) {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "Footer.bak");
    	} else {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "Footer.jsp");
    	}
    }    
    

    
    
    /**
     * Gets a handle to the Header jsp file. 
     * @return the backup Header file if the useBackup flag is enabled; the Header.jsp file otherwise.  
     */
    public final File getHeaderFile() {
    	
    	if ( !this.needsSync ) { 
    		syncFromServer();
    	}    	
    	
    	if ( this.useBackup ) {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "Header.bak");
    	} else {
    		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "Header.jsp");
    	}
    }    
    


    /**
     * All the resources (e.g. Graphics, CSS, etc.) for a template should be inside the <i>resources</i> folder. 
     * @return a directory path for the resources folder.
     */
    public final File getResourcesFolder() {
    	
    	if ( !this.needsSync ) { 
    		syncFromServer();
    	}    	
    	
		return new File(this.directory.getPath() + GenericUtils.fileSeparator + "resources/");
    }
    

    public final String getMainCategory() {
        return mainCategory;
    }
    
    
    
    public final File getTemplateMetaFile() {

    	if ( !this.needsSync ) { 
    		syncFromServer();
    	}
    	
        return new File(this.directory.getPath() + GenericUtils.fileSeparator + "Template.meta");
    }

    public final String getSubCategory() {
        return subCategory;
    }
    
    public final File getDirectory() {
        return directory;
    }
    
    public final String getTemplateName() {
        return templateName;
    }
    
    
    
    /**
     * Informs the caller if the template was loaded successfully or not.
     * @return true if the template was loaded successfully; false otherwise. 
     */
    public final boolean isLoaded() {
    	
    	return loaded; 
    }

    
    
    /**
     * If a template was previously processed and backup files exists then this method is invoked to restore from backup. 
     * Backup files (Header.bak, Footer.bak, CenterBody.bak) are copied into Header.jsp, Footer.jsp and CenterBody.jsp. 
     * @param tmplDirName the fully qualified name of the template directory
     * @return true if the backup files exist; false otherwise.  
     * TODO: Need better error handling 
     */
    public final boolean restoreBackup ( String tmplDirName ) {
    	
		File tmplDir = new File(tmplDirName);
    	
		File header = new File(tmplDirName + GenericUtils.fileSeparator + "Header.bak"); 
		File footer = new File(tmplDirName + GenericUtils.fileSeparator + "Footer.bak");
		File ctrbdy = new File(tmplDirName + GenericUtils.fileSeparator + "CenterBody.bak");
		
		boolean status; 
		// All three .bak files must exist; otherwise nothing is copied and the directory stays
		// unchanged.
		if ( header.exists() && footer.exists() && ctrbdy.exists() ) {

			// Template.meta is not read, so the name and categories keep their earlier values.
			this.directory = tmplDir; 

			try {			
				GenericUtils.copyFile(header, new File(tmplDirName + GenericUtils.fileSeparator + "Header.jsp"));
				GenericUtils.copyFile(footer, new File(tmplDirName + GenericUtils.fileSeparator + "Footer.jsp"));
				GenericUtils.copyFile(ctrbdy, new File(tmplDirName + GenericUtils.fileSeparator + "CenterBody.jsp"));
			} catch (IOException e) {
				// A failed copy is only logged; the method still returns true and marks the
				// template loaded.
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			}
			
			status = true; 
			this.loaded = true;
			
		} else {
			status = false;
			this.errorMessage = "Necessary backup files does not exist. Cannot load the backup template. Contact support if the problem persists.";  
		}
		
		return status; 
    }
    
    
    /**
     * Loads the template from the given directory and checks its meta data and JSP files.      
     * @param tmplDir The template directory
     * @param delIfError specifies whether or not the template should be deleted if it is invalid.
     * @return true if the template was loaded successfully; false otherwise. 
     */
    public final boolean load(File tmplDir, boolean delIfError) {
    	
        // Check for existence and integrity of the Template.meta file 
        File metaFile = new File(tmplDir.getPath() + GenericUtils.fileSeparator + "Template.meta");   
        // Every failure returns false. With delIfError the whole directory is deleted for a
        // missing or invalid meta file, missing JSPs or bad header directives, but not for
        // variable errors or I/O errors.
        if ( !metaFile.exists() ) {
            LoggingFW.log(LoggingFW.WARN, this, "The meta data file for template " + tmplDir.getName() + " is missing. Will remove it");
            if ( delIfError ) {
            	GenericUtils.deleteFile(tmplDir);
            }
            return false; 
        }
            
        // load the properties file and make sure it has all the necessary fields
        Properties props = new Properties(); 
        FileReader r;
		try {
			r = new FileReader(metaFile);
            // FileReader decodes the meta file with the platform default charset.
            props.load(r);
            r.close();
            
            this.templateName = props.getProperty("TemplateName");
            this.mainCategory = props.getProperty("MainCategory");
            this.subCategory = props.getProperty("SubCategory");
            this.description = props.getProperty("Description");  
            
            // Assigned before validation, so a failed load still leaves the directory and meta
            // fields taken from this folder.
            this.directory = tmplDir;
            
			// The TemplateName, MainCategory, SubCategory and Description must be 
			// present and should not be empty
			if ( this.templateName == null 
					|| this.mainCategory == null 
					|| this.subCategory == null 
					|| this.description == null 
					|| this.templateName.length() == 0
					|| this.mainCategory.length() == 0
					|| this.subCategory.length() == 0 
					|| this.description.length() == 0) {

            	LoggingFW.log(LoggingFW.WARN, this, "The meta data file for template " + tmplDir.getName() + " is invalid");
            	this.errorMessage = "Template.meta data file MUST contain TemplateName, MainCategory, SubCategory, Description fields and they should not be empty.";
            	if ( delIfError ) {
                	GenericUtils.deleteFile(tmplDir);            		
            	}
            	return false; 
			}					

			StringBuffer varsErrInfo = new StringBuffer();
			// Runs before the existence check below, so a missing Header.jsp or Footer.jsp is
			// reported here through the read error's message. In that case the directory is never
			// deleted.
			boolean vars = validateTemplateVariables(tmplDir.getPath(), varsErrInfo);
			if ( !vars ) {
            	LoggingFW.log(LoggingFW.ERROR, this, "Variable in template " + tmplDir.getPath() + " are not correct. " + varsErrInfo.toString());
            	this.errorMessage = "An error occurred in selecting this template. " + varsErrInfo.toString();
            	return false; 
			}
			
           // Make sure that the Header, Footer, and CenterBody JSPs are available
            File jspHeader = new File(tmplDir.getPath() + GenericUtils.fileSeparator + "Header.jsp");
            File jspFooter = new File(tmplDir.getPath() + GenericUtils.fileSeparator + "Footer.jsp");
            File jspCtrBdy = new File(tmplDir.getPath() + GenericUtils.fileSeparator + "CenterBody.jsp");
            if ( !jspHeader.exists() || !jspFooter.exists() || !jspCtrBdy.exists() ) {
            	LoggingFW.log(LoggingFW.WARN, this, "Either Header, Footer or CenterBody file is missing for " + tmplDir.getName() + " is invalid");
            	this.errorMessage = "Either Header, Footer or CenterBody file is missing for " + tmplDir.getName() + " is invalid";
            	if ( delIfError ) { 
                	GenericUtils.deleteFile(tmplDir);            		
            	}            	
            	return false; 
            }
            
            // Header.jsp include check
            StringBuffer headIncErrInfo = new StringBuffer();
            // Only Header.jsp is checked for directives; Footer.jsp and CenterBody.jsp need only
            // exist.
            boolean headIncsOK = checkHeaderIncludes(jspHeader, headIncErrInfo);
            if ( !headIncsOK ) {
            	LoggingFW.log(LoggingFW.WARN, this, "Error in template: " + tmplDir.getPath() + ". File: " + jspHeader.getName() + ". " + headIncErrInfo.toString() );
            	this.errorMessage = "Error in " + jspHeader.getName() + ". " + headIncErrInfo.toString();
            	if ( delIfError ) { 
                	GenericUtils.deleteFile(tmplDir);            		
            	}            	
            	return false; 
            }
                        
            
            // Check if extendedStyles.css exists; copy it from the templatePatch folder if not. 
            File extendedStyles = new File(directory.getPath() + GenericUtils.fileSeparator + "resources/extendedStyles.css");
            if ( !extendedStyles.exists() ) {
            	// getDataFolder() must end with a separator, since none is inserted before
            	// templatePatch.
            	File srcExtendedStyles = new File(StaticConfig.getInstance().getDataFolder() + "templatePatch" + GenericUtils.fileSeparator + "extendedStyles.css");
            	// A missing patch file or a failed copy is only logged, and the load still
            	// succeeds.
            	if ( srcExtendedStyles.exists() ) {
            		try {
						GenericUtils.copyFile(srcExtendedStyles, extendedStyles);
						LoggingFW.log(LoggingFW.INFO, this, "Patching template: " + directory.getPath());
						
			        } catch (IOException e) {
			            LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			        }
            	} else {
	            	LoggingFW.log(LoggingFW.ERROR, this, "extendedStyles.css was not found in the templatePatch folder.");
            	}
            }

            
        } catch (IOException e) {
            LoggingFW.log(LoggingFW.ERROR, this, "Could not load Template for " + tmplDir.getName() + ". " + e.getMessage(), e);
            return false; 
        }     	
    	
        // Reached only when every check above passed.
        this.loaded = true;
        
        return true;
    }    
    
    
    /**
     * Parses the header, footer, and center body jsp files of a theme and generates a list containing the
     * variables in this theme.
     * @return a List containing all the unique variables in this theme
     */
    public final List getVariables() {
    	
    	// Returns null if not loaded or if a file cannot be read, and an empty list if no
    	// declarations are found.
    	if ( !this.loaded ) { 
    		return null;
    	}
    	    	
        List themeItems = null; 
        
    	// Combine the contents of header, footer and center body JSPs so that we can extract the $SYN_VAR declarations
        // from them.
		try {
			// Reading goes through the getters, so remote mode triggers the sync and enableBackup
			// makes the .bak files the source.
			String data = GenericUtils.readFile(this.getHeaderFile()) + " " 
							+ GenericUtils.readFile(this.getCenterBodyFile()) + " " 
							+ GenericUtils.readFile(this.getFooterFile());

			
    		// A regular expression that searches for all $SYN_VAR declaration
    		String lookup = "\\$SYN_VAR\\([^\\)][^\\$]*";

    		// The pattern needs at least one character other than ')' after the parenthesis and
    		// runs up to the next '$', so $SYN_VAR()$ is not matched.
    		List results = new ArrayList(10);
    		RegexUtil.findAllMatches(data, lookup, results);

    		themeItems = new ArrayList(10);
    	    ItemRecord newItem;
    		for ( int i = 0; i < results.size(); i++) {
    	    	newItem = parseVariable(((RegexMatchResult)results.get(i)).getText());
    	    	if ( newItem != null ) {
    	    		// Duplicates are judged by ItemRecord.equals. The first occurrence is kept, in
    	    		// header, center body, footer order.
    	    		if ( !themeItems.contains(newItem)) {
    	    			themeItems.add(newItem);
    	    		}
    	    	}
    	    }
    	    
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			return null;
		}    	

        return themeItems;
    }
    
    
    
    /**
     * Accepts a JSP template and a list of variables and returns a string representation of the rendered 
     * template. 
     * @param inputFile the jsp file (header, footer or center body)
     * @param variables the list of available variables (e.g. $SYN_VAR(Edit Me:Anchor:Click here)$), etc.
     * @return the resultant HTML along with anchors rendered for all the variables inside the jsp file.  
     */
    public final String render ( File inputFile, List variables, String mainCategory ) {
    	    
        StringBuffer outputBuf = new StringBuffer(4096); 
        
        String data;
		try {
			data = GenericUtils.readFile(inputFile);
		} catch (IOException e) {
			LoggingFW.log(LoggingFW.ERROR, this, "Input file " + inputFile.getAbsolutePath() + " was not found. " + e.getMessage(), e);
			return "";
		}
			
		// A regular expression that searches for all $SYN_VAR declaration
		String lookup = "\\$SYN_VAR\\([^\\)][^\\$]*";

		List results = new ArrayList(10);
		RegexUtil.findAllMatches(data, lookup, results);

		String href;
		String value;
	
		ItemRecord line;
		RegexMatchResult res;
		int lastMatchedEndedAt = 0;
				
		String controllerPath = StaticConfig.getInstance().getControllerPath();
		
	    for ( int i = 0; i < results.size(); i++) {
	    	
	    	res = (RegexMatchResult)results.get(i);
	    	
			// First append all the information from the last matched region to 
			// *this* match region
			outputBuf.append(data.substring(lastMatchedEndedAt, res.getStart())); 

	    	line = parseVariable(((RegexMatchResult)results.get(i)).getText());
	    	
	        // Declarations that fail to parse or are not found in variables are replaced by
	        // nothing, while the text around them is copied unchanged.
	        if ( line != null ) {
	            // The record from the list replaces the parsed one, so its label, text and link
	            // are what gets rendered.
	            line = findVariable(line, variables);
	        }
	                 

	        if ( line != null ) {
	            
	            // The display value falls back from label to text to link.
	            value = line.getLabel(); 
	            if ( value == null || value.trim().length() == 0 ) {
	                value = line.getText();
	            }
	            
	            href = line.getLink();
	            
	            if ( value == null || value.trim().length() == 0  ) { 
	                value = href;
	            }
	            
	            // An anchor needs both a display value and a link; otherwise nothing is output for
	            // it.
	            if (    line.getType().equals("Anchor") 
	                        && value.length() > 0 && href.length() > 0 ) { // Anchor tag processing

	                String params = line.getAttributes();
	                // Attributes are padded with spaces so they sit apart from the href and the
	                // closing bracket.
	                if ( params == null ) params = "";
	                else params = " " + params + " ";
	            	
	            	// Absolute links point to an external Website, e.g. http://www.google.com. 
	            	if( value.toLowerCase().startsWith("http://")) {    
	            	    outputBuf.append("<a href='" + value + "'" + params + ">" + value + "</a>");
	            	} else {
	                	String url = line.getTarget();
	            	    appendPageLink(url, mainCategory, params, value, controllerPath, outputBuf);	            	    
	            	}
	         	
	            } else if ( line.getType().equals("Image") && value.length() > 0 ) {
	                
	            	outputBuf.append("<img src='" + value + "' />");
	            
	            } else if ( line.getType().equals("Text") && value.length() > 0 ) {
	                
					outputBuf.append(value);
	            
	            }
	            
	        } 
	        
	        // Resumes one character past the match, stepping over the '$' that the pattern stops
	        // before so it is not copied.
	        lastMatchedEndedAt = res.getEnd() + 1;

	    } // for
	    

		// There may be more content after the last match found. The lastMatchedEndedAt 
		// will represent where the last match ended. 
		outputBuf.append(data.substring(lastMatchedEndedAt));

	    return outputBuf.toString();    	
    	    	    	
    };
    

    /**
     * Appends an anchor that points to a page of the site. Well-known page names are mapped to their own URLs.
     * @param target the page the anchor points to.
     * @param mainCategory the main category of the site; "Other" is used if empty.
     * @param params additional attributes of the anchor tag.
     * @param value the text of the anchor.
     * @param controllerPath the path of the controller.
     * @param outputBuf the buffer the anchor is appended to.
     */
    private static void appendPageLink(String target, String mainCategory, String params, String value, String controllerPath, StringBuffer outputBuf) {

    	// The main category only affects the Restaurant check below.
    	if ( mainCategory == null || mainCategory.trim().length() == 0 ) {
    		mainCategory = "Other";
    	}

    	// Fixed page names are tested first and case-insensitively, and take precedence over
    	// mimicHtmlFiles.
    	if ( target.equalsIgnoreCase("knowledgebase") ) {
    		outputBuf.append("<a href=\"KnowledgeBase.htm\"" + params + ">" + value + "</a>");
    	} else if ( target.equalsIgnoreCase("forums") || target.equalsIgnoreCase("forum") ) {
    		outputBuf.append("<a href=\"forum\"" + params + ">" + value + "</a>");
    	} else if ( target.equalsIgnoreCase("photo") || target.equalsIgnoreCase("photos") || target.equalsIgnoreCase("photoalbum") ) {
    		outputBuf.append("<a href=\"photoalbum\"" + params + ">" + value + "</a>");
    	} else if ( target.equalsIgnoreCase("sitemap") ) {
    		outputBuf.append("<a href=\"sitemap\"" + params + ">" + value + "</a>");
    	} else if ( target.equalsIgnoreCase("faq") || target.equalsIgnoreCase("faqs") ) {
    		outputBuf.append("<a href=\"FAQ.htm\"" + params + ">" + value + "</a>");
    	} else if ( target.equalsIgnoreCase("event") || target.equalsIgnoreCase("events") ) {
    		outputBuf.append("<a href=\"events\"" + params + ">" + value + "</a>");
    	} else if ( (target.equalsIgnoreCase("menu") || target.equalsIgnoreCase("ordernow")) && mainCategory.equals("Restaurant") ) {
    		// menu and ordernow map here only for the exact, case-sensitive main category
    		// Restaurant; otherwise they fall through like any other page.
    		outputBuf.append("<a href=\"menu\"" + params + ">" + value + "</a>");
    	} else if ( AppConfig.getInstance().getBooleanValue("mimicHtmlFiles") ) {
    		outputBuf.append("<a href='" + target + ".htm'" + params + ">" + value + "</a>");
    	} else {
    		outputBuf.append("<a href='" + controllerPath + "?id=" + target + "'" + params + ">" + value + "</a>");
    	}
    }
    

    /**
     * Scans a list of ItemRecord objects to locate a desired ItemRecord. This method attempts to locate an exact match
     * based on the equals operation defined by the ItemRecord class. 
     * @param item ItemRecord object that is sought in the list
     * @param variables list of ItemRecord objects to scan
     * @return The matching ItemRecord from the list if it was found; null otherwise. 
     */
    private static ItemRecord findVariable ( ItemRecord item, List variables ) {

        // Do some error checking
        if ( variables == null || variables.size() == 0 ) return null;
        
        // Returns the list's own instance, not the item passed in; the first equal entry wins.
        for ( int i = 0; i < variables.size(); i++ ) {
            if ( ((ItemRecord)variables.get(i)).equals(item))
                return (ItemRecord)variables.get(i);
        }

        return null;
    }
    
    

    /**
     * Makes the file getters return the backup (.bak) files. 
     */
    public final void enableBackup( ) {
    	// Affects later getter calls only; nothing switches it back.
    	useBackup = true;
    }
    
    /**
     * Switches the template to remote mode, in which its files are fetched from the server when they are
     * first accessed. The template is then considered loaded. The argument is ignored. 
     */
    public final void setRemoteMode(boolean mode) {
    	
    	// Marks the template loaded without running load(), so no validation is done and the meta
    	// fields hold whatever the setters supplied.
    	this.needsSync = false; 
    	if ( this.needsSync == false ) {
    		loaded = true;
    	}
    }

    
    public final void setMainCategory(String param) {        
        mainCategory = param;
    }
    
    public final void setSubCategory(String param) {        
        subCategory = param;
    }
    
    public final void setDirectory(File param) {
        directory = param;
    }
    
    
    public final void setTemplateName(String param) {
        templateName = param;
    }
    

    
    // Implementation of the Comparable interface method. 
    @Override
    public final int compareTo(Object other) {
        // Throws ClassCastException if other is not a Template.
        return compareVersion((Template)other);
    }
     
}
