package com.velronia.ajaxfe.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;

/**
 * Validates the link form, sends its values to the handler and remembers some of them for the next
 * dialog.
 */
final class PublicLinkOkHandler implements ClickHandler {

	private PublicLinkDialog x;

	private final boolean isUpload;

	PublicLinkOkHandler(PublicLinkDialog c, boolean isUpload) {
		this.x = c;
		this.isUpload = isUpload;
	}

	/**
	 * Email and name must not be empty; the other fields may be blank.
	 */
	public final void onClick(ClickEvent event) {
		if (x.endUserEmailBox.getText() == null
				|| x.endUserEmailBox.getText().length() == 0) {
			Window.alert("You must specify a valid email address for the end-user");
			return;
		}
		if (x.endUserNameBox.getText() == null
				|| x.endUserNameBox.getText().length() == 0) {
			Window.alert("You must specify a valid name for the end-user");
			return;
		}

		// Expiry is the selected item's day count, -1 for Never; row 0, Internet, sends true for
		// the link type.
		x.handler
				.publicLinkDialogClosed(this.isUpload, Integer
						.parseInt(x.expiryList.getValue(x.expiryList
								.getSelectedIndex())), x.linkTypeList
						.getSelectedIndex() == 0, x.endUserNameBox.getText(),
						x.endUserEmailBox.getText(), x.ccEmailBox.getText(),
						x.subjectBox.getText(), x.commentsArea.getText(),
						x.passwordBox.getText(), x.notifyCheckBox.getValue());
		// Saved only after a successful submit, so cancelling leaves the earlier remembered
		// values.
		PublicLinkDialog.vEndUserEmail = x.endUserEmailBox.getText();
		PublicLinkDialog.vEndUserName = x.endUserNameBox.getText();
		PublicLinkDialog.vCCEmail = x.ccEmailBox.getText();
		PublicLinkDialog.vSubject = x.subjectBox.getText();
		x.hide();
	}

}
