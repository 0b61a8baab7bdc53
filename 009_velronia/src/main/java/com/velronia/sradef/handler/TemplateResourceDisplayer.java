/*
 * Serves a template's image or resource file through serveFile, with the path built under the
 * relative templates folder. rtype tn or tf picks a fixed thumbnail or full image in folder rname;
 * rsc picks file rname in the resources folder of fn. Missing or unknown input, or a path that
 * resolves outside its folder, shows an error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.GenericUtils;

import java.io.File;
import java.io.IOException;

public class TemplateResourceDisplayer extends FileDownload {

	/**
	 * Downloads the images and resources of a template 
	 *  
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	public boolean handle(){
		
		String rtype = request.getParameter("rtype");
		String rname = request.getParameter("rname");
		File file = null;
		
		
		if (rtype == null || rtype.trim().length() == 0){
			displayError("Incomplete request", "Input request is incomplete");
			return true;
		}

		if (rname == null || rname.trim().length() == 0){
			displayError("Incomplete request", "Input request is incomplete");
			return true;
		}
		
		
		// rtype: [tn] = Thumbnail Image, [tf] = Template Image, [rsc] = Resource
		if (rtype.equals("tn"))
			file = new File("templates" + GenericUtils.FILE_SEPARATOR + rname + GenericUtils.FILE_SEPARATOR + "TemplateImageTB.jpg");
		else if (rtype.equals("tf"))
			file = new File("templates" + GenericUtils.FILE_SEPARATOR + rname + GenericUtils.FILE_SEPARATOR + "TemplateImage.jpg");
		else if (rtype.equals("rsc")){
			// [rsc] has a different URL structure
			String folderName = request.getParameter("fn");
			
			if (folderName == null || folderName.trim().length() == 0){
				displayError("Incorrect request", "Input request is incorrect");
				return true;
			}
			
			
			file = new File("templates" + GenericUtils.FILE_SEPARATOR + folderName + GenericUtils.FILE_SEPARATOR + "resources/" + rname);
			
			// Canonical paths resolve ".." parts, so an rname such as "../x" that leaves the
			// resources folder is rejected.
			if (!isInside(new File("templates" + GenericUtils.FILE_SEPARATOR + folderName + GenericUtils.FILE_SEPARATOR + "resources"), file)){
				displayError("Incorrect request", "Input request is incorrect");
				return true;
			}
				
		}
		else{
			displayError("Incorrect request", "Input request is incorrect");
			return true;
		}
		
		// Runs the same check for every type against the templates root, which catches a tn or tf
		// rname containing "..".
		if (!isInside(new File("templates"), file)){
			displayError("Incorrect request", "Input request is incorrect");
			return true;
		}
		
		this.serveFile(file, false);
		return true;

	} // handle()
	
	/**
	 * The appended separator stops a sibling such as templatesX from passing as a prefix match; an
	 * I/O failure counts as outside.
	 */
	private static boolean isInside(File base, File file){
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
}
