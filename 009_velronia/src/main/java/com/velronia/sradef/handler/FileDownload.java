package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.File;
import java.io.IOException;

public class FileDownload extends AbstractPageHandler {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.base.AbstractPageHandler#handle()
	 */
	@Override
	public boolean handle() {
		String fileName = request.getParameter ("fn");
		boolean absPath = request.getParameter ("absPath") != null;

		if (fileName == null) {
			displayError ("Error", "A required parameter is missing");
			return true;
		}
		
		File fileObject = new File (fileName);
		if (absPath == false) {
			if (fileObject.getAbsolutePath().equalsIgnoreCase(fileName)) {
				LoggingFW.log(LoggingFW.WARN, this, "An absolute file was requested but the required param is missing.");
				displayError ("Error", "Requested file not found");
				return false;
			} else {
				// Everything OK, this is a relative file name
			}
		} else {
			// Everything OK, Caller has specified absPath to be true
		}
		// Relative or absolute, the file served must lie inside the working folder
		if (!isInside(new File(System.getProperty("user.dir")), fileObject)) {
			displayError ("Error", "Requested file not found");
			return false;
		}
		serveFile (fileObject, true);
		return true;
	}

	private static boolean isInside(File base, File file){
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

}
