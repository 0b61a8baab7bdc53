/*
 * Takes a zipped web template upload, checks it and registers it. handle() shows the upload form
 * when there is no action parameter and runs uploadTemplate() when the action is "save".
 * uploadTemplate() parses the multipart request into a tmpWork folder under the data folder and
 * writes each non-empty file there. It then calls extractZippedFile() to unzip, check the required
 * files, load the Template and send the notification mail. From the ValidationResult list it
 * builds an HTML report, copies the files to templates/<user>_<sequence> when nothing failed,
 * deletes tmp and registers the template. One Template, results list and errorCount are shared by
 * all file items of a request.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import com.velronia.commons.net.mail.EmailValidator;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.archive.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.ItemRecord;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.upload.ImageDimensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UploadWebTemplate extends FileUpload {

	/**
	 * Resolves each entry name against the canonical target folder and returns false at the first
	 * canonical path that is neither the folder nor inside it. For example, the entry "../x.jsp"
	 * under /data/tmpWork resolves to /data/x.jsp, which lacks the "/data/tmpWork/" prefix. The
	 * zip is closed in finally, also on that early return.
	 */
	private static boolean entriesStayInside( String zipName, String folder ) throws IOException {
		File base = new File(folder).getCanonicalFile();
		// The trailing separator keeps a sibling such as /data/tmpWorkX from passing the prefix
		// check.
		String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
		ZipFile zf = new ZipFile(zipName);
		try {
			Enumeration en = zf.entries();
			while( en.hasMoreElements() ){
				ZipEntry ze = (ZipEntry) en.nextElement();
				String p = new File(base, ze.getName()).getCanonicalPath();
				// The equality case admits entries that resolve to the folder itself, such as
				// "./".
				if( !p.startsWith(basePath) && !p.equals(base.getPath()) ){
					return false;
				}
			}
		} finally {
			zf.close();
		}
		return true;
	}
	
	/**
	 * This method is called after the zipped file is uploaded.
	 * It extracts all contents and validates if all the 
	 * required files are present. 
	 * It also lists the variables found in the template.
	 * When the template loads, it sends an email notification.
	 * After completing all these operations, it deletes
	 * the uploaded zipped file.
	 * 
	 * @param results	The list of result strings that should 
	 * 					be shown to the admin.
	 * */
	protected boolean extractZippedFile( String fullName, String folder, List results, Template t ){
		
		// Stays null unless an extracted jpg is named TemplateImageTB.jpg; null later counts as a
		// missing thumbnail.
		ImageDimensions tbDims = null;
		
		try {			
			
			// Runs before unzipping, so nothing is extracted when any entry would land outside the
			// folder.
			if( !entriesStayInside(fullName, folder) ){
				LoggingFW.log( LoggingFW.ERROR,  this, "Zipped file contains entries outside the target folder." );
				return false;
			}

			List entries = new ArrayList(10);
			// The checks below look for folder + relative name strings in this list, so they pass
			// only when the extracted paths come back in exactly that form.
			ZipArchiver.unzip(fullName, folder, null, entries);

			for (int i = 0; i < entries.size(); i++) {
				
				// The extension test ignores case, and dimensions are read for every jpg, but only
				// the thumbnail's are kept.
				if( ((String)entries.get(i)).toLowerCase().endsWith(".jpg")){

					File f = new File ( (String)entries.get(i) );
					ImageDimensions id = new ImageDimensions( f.getAbsolutePath() );

					new StringBuilder(String.valueOf(folder)).append( f.getName());
					// This is a case-sensitive match on the bare file name, so a
					// TemplateImageTB.jpg in any subfolder matches, and the last one found wins.
					if( f.getName().equals("TemplateImageTB.jpg") ){
						tbDims = id;
					}

				}
				
			}

			// Footer.jsp
			if( entries.contains( new StringBuilder(String.valueOf(folder)).append("Footer.jsp").toString())){
				// Each required file adds exactly one result, passed or failed, so the report
				// always lists the same checks in this order.
				results.add( new ValidationResult("Footer.jsp file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("Footer.jsp file is missing.", "", false));
			}

			// Header.jsp
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("Header.jsp").toString() )){
				results.add( new ValidationResult("Header.jsp file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("Header.jsp file is missing.", "", false));
			}

			// CenterBody.jsp
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("CenterBody.jsp").toString() )){
				results.add( new ValidationResult("CenterBody.jsp file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("CenterBody.jsp file is missing.", "", false));
			}

			// Sample.htm
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("Sample.htm").toString())){
				results.add( new ValidationResult("Sample.htm file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("Sample.htm file is missing.", "", false));
			}

			// Usage.htm
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("Usage.htm").toString())){
				results.add( new ValidationResult("Usage.htm file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("Usage.htm file is missing.", "", false));
			}

			// resources/styles.css
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("resources/styles.css").toString())){
				results.add( new ValidationResult("resources/styles.css was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("resources/styles.css is missing.", "", false));
			}

			// TemplateImage
			if( entries.contains(new StringBuilder(String.valueOf(folder)).append("TemplateImage.jpg").toString())){
				results.add( new ValidationResult("TemplateImage.jpg file was uploaded.", "", true));
			} else {
				results.add( new ValidationResult("TemplateImage.jpg file is missing.", "", false));
			}

			// TemplateImageTB
			if( tbDims != null ){
				// Only exactly 160 x 120 gets the plain success line.
				if( tbDims.getWidth() == 160 && tbDims.getHeight() == 120 ){
					results.add( new ValidationResult("TemplateImageTB.jpg file was uploaded.", "", true));
				} else {
					// Wrong dimensions still pass as a warning; a 200 x 150 image reports its size
					// but does not raise errorCount.
					results.add( new ValidationResult("TemplateImageTB.jpg file was uploaded but dimensions are "
							+ tbDims.getWidth() + " x " + tbDims.getHeight() + ". They should be 160 x 120.", "", true));
				}
			} else {
				// A missing thumbnail counts as a failure.
				results.add( new ValidationResult("TemplateImageTB.jpg file is missing.", "", false));
			}

			// The template is loaded even when some checks above failed.
			t.load(new File(folder), false );
			if( t.isLoaded()){
				List variables = t.getVariables();
				StringBuffer sb = new StringBuffer();
				// Lists each variable as "type - name: text" followed by its label in underlined
				// italics.
				sb.append("\r\n\r\nAll together " + variables.size() + " variables were found in Header, Footer and CenterBody files. They are:<p><code>");
				for (int i = 0; i < variables.size(); i++) {
					sb.append("<br>");
					sb.append( ((ItemRecord)variables.get(i)).getType() ).append(" - " );
					sb.append( ((ItemRecord)variables.get(i)).getName());
					sb.append(": ").append( ((ItemRecord)variables.get(i)).getText());
					sb.append(" <u><i>").append( ((ItemRecord)variables.get(i)).getLabel() ).append("</i></u>");
				}
				sb.append("</code><p>");
				// The load error message goes in as detail, but the report prints detail only for
				// failed results.
				results.add(new ValidationResult(sb.toString(), t.getErrorMessage() , true));				

				// Mail is sent only after a successful load.
				sendNotificationEmail(fullName, t);
			} else {
				results.add(new ValidationResult("Error occurred ", t.getErrorMessage() , false));				
			}
			

			File zipped = new File( fullName );
			// The delete result is ignored; on the exception paths the zip stays in tmp until
			// uploadTemplate deletes that folder.
			zipped.delete(); // delete the original zipped file - it isn't needed anymore.
			
			// True means extraction and checks ran, not that they passed; failures are in results.
			return true;
			
		} catch( VelroniaException se ){
			
			// A false return makes uploadTemplate add an "Unable to unzip" result and count an
			// error.
			LoggingFW.log( LoggingFW.ERROR,  this, se.getMessage(), se);
			return false;
			
		} catch( IOException ioe ){
			
			LoggingFW.log( LoggingFW.ERROR,  this, ioe.getMessage(), ioe);
			return false;
			
		}
		
	}

	
	@Override
	public boolean handle() {
				
		// Any action other than "save" does nothing and returns false.
		String action = request.getParameter("action");
		if (action == null ){
			
			request.setAttribute("ft", "wtmpl" );
			request.setAttribute("opp", "uploadTmpl" );
			dispatchToJsp("TemplateUpload.jsp");
			return true;
			
		} else if( action.equals("save")){
			// uploadTemplate renders its own page through displayError.
			uploadTemplate();
		}
		
		return false;
		
	}

	/**
	 * Skips sending when the template is not loaded. It builds the subject and body from the
	 * uploader's name and the template name and categories, and attaches the zip and
	 * TemplateImage.jpg. A mail failure is only logged, so the upload still reports success.
	 */
	protected void sendNotificationEmail( String zipfile, Template t ){
		
		if( !t.isLoaded())
			return; // the template could not be loaded
		
		String subject = new StringBuilder("A new template uploaded by " ).append( worker.getUserName()).toString();
		String body = new StringBuilder("A new template has been submitted by " ).append( worker.getUserName()).
			append(" with the following details:\r\n\r\nTemplate name: ").append( t.getTemplateName()).
			append( "\r\ncategory     : ").append(t.getMainCategory()).
			append( "\r\nsub category : ").append(t.getSubCategory()).
			append("\r\n").toString();
	
		EmailValidator ev = getMailer();		
		
		List attachedFiles = new ArrayList(10);
		
		attachedFiles.add(zipfile );
		
		// Only the directory's last name is used, so this path is relative to the working
		// directory.
		attachedFiles.add( new StringBuilder(t.getDirectory().getName()).append(GenericUtils.FILE_SEPARATOR).append("TemplateImage.jpg").toString() );
		
		try {
			ev.setPersonalName("QuickSite Template Writer" );
			ev.setFromAddress("support@quicksite.example");
			ev.sendMailWithAttachments("reviewer@quicksite.example", "", "", subject, body, false, attachedFiles);
		} catch (VelroniaException e) {
			LoggingFW.log( LoggingFW.ERROR,  this, e.getMessage(), e);
		}
		
	}
	
	protected void uploadTemplate(){
		
		List results = new ArrayList(20);
		String msg = "";
		
		// The trailing slash is needed because file names are appended to this string directly;
		// mkdir creates only the last level.
		String tmp = new StringBuilder( String.valueOf(StaticConfig.getInstance().getDataFolder())).append("tmpWork/").toString(); 
		File tmpF = new File(tmp);
		if( !tmpF.exists() ) tmpF.mkdir();
		
		// no practical size limit; items above the threshold are buffered in tmp
		DiskFileUpload upload = new DiskFileUpload();
		// The limit sits just under Integer.MAX_VALUE bytes; items over 500000 bytes are buffered
		// on disk in tmp.
		upload.setSizeMax( 2147483646L );
		upload.setSizeThreshold(500000);
		upload.setRepositoryPath( tmp );
		
		Template t = new Template();
		// The folder name is user name, underscore and next sequence value, for example
		// "<user>_42"; the sequence is drawn before the upload is parsed.
		String tFolderName = new StringBuilder(String.valueOf(worker.getUserName())).append("_").append( SequenceGenerator.getInstance().nextSequence("WebTemplates")).toString();
		
		// Accumulates across all file items of the request and decides both copying and
		// registration.
		int errorCount = 0;
		try {
			List files = upload.parseRequest( request );
			
			for( int i=0; i < files.size(); i++ ){
				
				FileItem fi = null;
				if( (fi = (FileItem) files.get(i)) != null ){

					try {
						
						if( !fi.isFormField() && 
								fi.getSize() > 0){										

							File f = new File( fi.getName());
							String zipFile = new StringBuilder(String.valueOf(tmp)).append(f.getName()).toString();
							fi.write( new File( zipFile )); // keep only the file name part of the uploaded path
							results.add( new ValidationResult(new StringBuilder(String.valueOf(zipFile)).append(" uploaded successfully" ).toString(), "", true));

							// tmp serves as both the zip location and the extraction folder, so
							// extracted files sit beside the zip.
							if( !extractZippedFile( zipFile, tmp, results, t ) ){
								LoggingFW.log( LoggingFW.ERROR,  this, "Unable to extract zipped file"  );
								results.add( new ValidationResult(new StringBuilder("Unable to unzip " ).append(zipFile).toString(), "Ensure you have uploaded a valid zip file.", false));
								errorCount++;
							} 

							StringBuffer message = new StringBuffer();
							message.append("<h3>Results for " + fi.getName()
										+ "</h3>");
							
							// Each failed result adds to errorCount, and each result becomes one
							// line with a check or cross image; detail is shown only on failures.
							for( int r=0; r < results.size(); r++ ){
								if( !((ValidationResult)results.get(r)).passed ){
									errorCount++;
								}
								
								ValidationResult vr = (ValidationResult) results.get(r);
							 
								StringBuffer sb = new StringBuffer();
								if( vr.passed ){ 
									sb.append("<img src='images/check.gif' alt='Passed' /> ");
								} else { 
									sb.append("<img src='images/cross.gif' alt='Failed' /> ");
								} 
								sb.append(vr.message);
								if( !vr.passed ){
									sb.append(" - <u>").append(vr.detail).append("</u>");
								}
								sb.append("<br>");
								message.append( sb.toString()).append("\r\n");
							}
								
							// The whole tmp folder is copied, including anything left there by
							// earlier steps.
							if( errorCount == 0 ){ // no validation errors; copy temp files to permanent location
								String tdir = new StringBuilder("templates").append(GenericUtils.FILE_SEPARATOR).append(tFolderName).toString();
								GenericUtils.copyFiles( new File(tmp), new File(tdir), null, true);		
							}
							
							// tmp is removed after each file item, whether or not it was copied.
							if( !GenericUtils.deleteRecursively( new File(tmp) )){
								LoggingFW.log( LoggingFW.ERROR,  this, "Unable to delete temporary directory for template upload."  );
							}
							
							// The summary is appended after the result lines, for example "Ran 9
							// tests, 0 failed."
							message.append("<p>Ran " + results.size()
									+ " tests, " + errorCount
									+ " failed.");
							msg = new StringBuilder(String.valueOf(msg)).append(message.toString()).toString();
						}
					} catch ( Exception e ){
						// Caught per item, so later file items are still processed.
						LoggingFW.log( LoggingFW.ERROR,  this, new StringBuilder("Unable to save uploaded file to temp directory. " ).append(e.getMessage()).toString() );
						results.add( new ValidationResult("Unable to save uploaded file to temp directory. ", e.getMessage(), false));
					}

				}
			}
						
		} catch ( FileUploadException e ){
			
			// A parse failure shows an error page and returns before anything is registered.
			displayError("Error", new StringBuilder("Unable to upload file. " ).append(e.getMessage()).toString() );
			return;
			
		}

		if( errorCount == 0 ){
			// Points the template at the same templates/<folder> path the files were copied to.
			t.setDirectory( new File( new StringBuilder("templates").append(GenericUtils.FILE_SEPARATOR).append(tFolderName).toString()) );
			TemplateRegistry.getInstance().addTemplate(t);
			msg = new StringBuilder(String.valueOf(msg)).append( "\r\n\r\n<p align='center'><a href='" + StaticConfig.getInstance().getControllerPath() + "?operation=testt&tname=" + tFolderName + "'>"
					+ "<font size='+3'>CLICK HERE to test this template</font></a><br /> <br /><br /><br /><br /><br /> </p>").toString();
		}
		// displayError is used to show the final report, with the test link when the template was
		// registered.
		displayError("Upload Status", msg );

	}
	

	/**
	 * One line of the upload report: what was checked, why it failed, and whether it passed.
	 */
	private static final class ValidationResult {
		private final String message;
		/**
		 * Printed only when passed is false.
		 */
		private final String detail;
		private final boolean passed;

		ValidationResult(String message, String detail, boolean passed) {
			this.message = message;
			this.detail = detail;
			this.passed = passed;
		}
	}
}
