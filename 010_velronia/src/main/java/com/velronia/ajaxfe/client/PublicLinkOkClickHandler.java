/*
 * Validates and submits the public link wizard. A blank end-user email or name gets an alert and
 * leaves the dialog open. Otherwise the handler receives the choices, the name, email, CC and
 * subject are cached in the dialog's static fields, and the dialog hides.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class PublicLinkOkClickHandler implements ClickHandler {

	private PublicLinkDialog dialog;
	private final boolean isUpload;
	

	PublicLinkOkClickHandler(PublicLinkDialog dialog, boolean isUpload) {
		this.dialog = dialog;
		this.isUpload = isUpload;
	}

	public final void onClick(ClickEvent event) {

		// Email is checked before name, so with both blank only the email alert appears.
		if (dialog.endUserEmailBox.getText() == null || dialog.endUserEmailBox.getText().length() == 0) {
			Window.alert("You must specify a valid email address for the end-user");
			return;
		} else if (dialog.endUserNameBox.getText() == null
				|| dialog.endUserNameBox.getText().length() == 0) {
			Window.alert("You must specify a valid name for the end-user");
			return;
		}

		// The selected expiry item's value is parsed to days, for example "1 Week" gives 7 and
		// "Never" gives -1. A link type index of 0 counts as an Internet link.
		dialog.handler.publicLinkDialogClosed(isUpload, Integer.parseInt(
				dialog.expiryList.getValue(dialog.expiryList.getSelectedIndex())),
				(dialog.linkTypeList.getSelectedIndex() == 0), dialog.endUserNameBox.getText(), dialog.endUserEmailBox.getText(),
				dialog.ccEmailBox.getText(), dialog.subjectBox.getText(), dialog.passwordBox.getText(), dialog.commentsArea.getText(), dialog.notifyCheckBox.getValue());
		
		// Cache values entered by user
		PublicLinkDialog.vEndUserEmail = dialog.endUserEmailBox.getText();
		PublicLinkDialog.vEndUserName = dialog.endUserNameBox.getText();
		PublicLinkDialog.vCCEmail = dialog.ccEmailBox.getText();
		PublicLinkDialog.vSubject = dialog.subjectBox.getText();
		dialog.hide();
	}
}
