/*
 * Lists the files in the upload folder for the file type given by the ft parameter and passes
 * them, wrapped as ImageDimensions, to UploadedFileStatus.jsp. A missing ft parameter or a missing
 * folder ends in an error page instead.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.base.AbstractPageHandler;
import com.velronia.sradef.upload.ImageDimensions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListDisplayer extends AbstractPageHandler {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String fileType = request.getParameter ("ft");
		if (fileType == null) {
			displayError ("Error", "A required parameter is missing from the request");
			return true;
		}
		// getUploadPath with true returns the absolute folder and calls mkdirs when it is absent.
		String folderName = new FileUpload().getUploadPath(fileType, true, request);
		List list = new ArrayList(10);
		File folderObject = new File (folderName);
		if (folderObject.exists() == false) {
			displayError ("No files found", "No files have been uploaded so far.");
			return true;
		}
		File [] arr = folderObject.listFiles ();
		
		File f;
		// Every entry, including any subfolder, becomes an ImageDimensions built from its absolute
		// path.
		for (int i = 0; i < arr.length; i++) {
			f = arr[i];
			ImageDimensions d = new ImageDimensions(f.getAbsolutePath());
			new StringBuilder(String.valueOf(new FileUpload().getUploadPath(fileType, false, request)))
				.append(f.getName());
			list.add (d);
		}
		
		request.setAttribute ("uploadedFiles", list);
		request.setAttribute ("ft", fileType);
		request.setAttribute ("infoMessage", "<h1>List of files</h1>");
		dispatchToJsp ("UploadedFileStatus.jsp");
		
		return true;
	}

}
