/*
 * Checks the public-link form when Ok is clicked and hands its values to the dialog's handler. It
 * then remembers the name, emails and subject for the next dialog and closes this one.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

final class PublicLinkOkHandler implements ClickHandler {

	private PublicLinkDialog dialog;

	private final boolean isUpload;

	PublicLinkOkHandler(PublicLinkDialog dialog, boolean isUpload) {
		this.dialog = dialog;
		this.isUpload = isUpload;
	}

	public final void onClick(ClickEvent event) {
		// The email and then the name must be non-empty. At the first missing one an alert is
		// shown, nothing is sent, and the dialog stays open.
		if (dialog.endUserEmailBox.getText() == null
				|| dialog.endUserEmailBox.getText().length() == 0) {
			Window.alert("You must specify a valid email address for the end-user");
			return;
		}
		if (dialog.endUserNameBox.getText() == null
				|| dialog.endUserNameBox.getText().length() == 0) {
			Window.alert("You must specify a valid name for the end-user");
			return;
		}

		// The selected expiry value is parsed to an int, for example 2 Weeks gives 14 and Never
		// gives -1. Link type index 0 becomes true.
		dialog.handler
				.publicLinkDialogClosed(this.isUpload, Integer
						.parseInt(dialog.expiryList.getValue(dialog.expiryList
								.getSelectedIndex())), dialog.linkTypeList
						.getSelectedIndex() == 0, dialog.endUserNameBox.getText(),
						dialog.endUserEmailBox.getText(), dialog.ccEmailBox.getText(),
						dialog.subjectBox.getText(), dialog.commentsArea.getText(),
						dialog.passwordBox.getText(), dialog.notifyCheckBox.getValue());
		// Saved only after the handler call, so a failed validation keeps the earlier remembered
		// values.
		PublicLinkDialog.vEndUserEmail = dialog.endUserEmailBox.getText();
		PublicLinkDialog.vEndUserName = dialog.endUserNameBox.getText();
		PublicLinkDialog.vCCEmail = dialog.ccEmailBox.getText();
		PublicLinkDialog.vSubject = dialog.subjectBox.getText();
		dialog.hide();
	}

}
