/*
 * Callback for aborting uploads; AbortUploadsClickHandler passes it the window's file name label
 * text.
 */
package com.velronia.ajaxfe.client;

public interface UploadAbortHandler {

	void abortUploads(String seventhLevelMessageCode);
}
