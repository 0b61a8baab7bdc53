package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.AbstractPageHandler;

import java.io.File;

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
		// Without absPath, a name that is already absolute (its absolute path equals the name,
		// ignoring case) is refused, and handle() returns false. Relative names resolve against
		// the working directory of the process.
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
		serveFile (fileObject, true);
		return true;
	}

}
