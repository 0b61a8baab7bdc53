/*
 * Callback that receives the wizard's choices: upload or download, expiry in days, Internet or
 * local link, recipient details, subject, comment and whether to notify.
 */
package com.velronia.ajaxfe.client;

public interface PublicLinkDialogHandler {

	
	void publicLinkDialogClosed(boolean usingUploadLink, int expiryDays, boolean internetLink,
			String endUserName, String endUserEmail, String ccEmail, 
			String subjectLine, String comment, boolean notify); 
}
