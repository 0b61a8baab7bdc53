package com.velronia.ajaxfe.client;

/**
 * Interface that a function must implement to supply values from PublicLinkDialog and send request to the server
 */
public interface PublicLinkDialogHandler {

	 /**
	  * Method that is implemented to retrieve values from PublicLinkDialog and send the request to the server
	  */
	 public void publicLinkDialogClosed(boolean isUploadType,
			  int expiryIndex, 
			  boolean isLocalNetwork,
			  String endUserName,	// end-user's name
			  String endUserEmail, // end-user's email
			  String ccEmail, // CC to 
			  String subject,
			  String password,
			  String comments, // comments to put in the email message
			  boolean notifyUploadCompletion); 

}
