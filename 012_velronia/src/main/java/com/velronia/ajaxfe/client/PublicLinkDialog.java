/*
 * Builds the wizard dialog that collects settings for a public upload or download link: link type,
 * expiry, notify flag, end-user name and email, CC address, password, subject and comments. The
 * withUpload flag changes only the title, icon and explanatory text, and it is handed to the Ok
 * handler; the fields are the same in both modes. Widgets are package-private fields so that
 * PublicLinkOkHandler can read them on Ok. The static v fields carry the last submitted name,
 * emails and subject into the next dialog instance.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

public class PublicLinkDialog extends DialogBox {

	/**
	 * These are static, so they outlive any one dialog. PublicLinkOkHandler writes them after a
	 * successful Ok, and the constructor reads them to prefill the boxes. They are null until the
	 * first submit.
	 */
	public static String vEndUserName, vEndUserEmail, vCCEmail, vSubject;

	PublicLinkDialogHandler handler;

	/**
	 * Single-selection list. Index 0 is Internet and 1 is Local network, and the Ok handler sends
	 * the boolean test index == 0.
	 */
	ListBox linkTypeList = new ListBox(false);

	/**
	 * Each item's value is a day count stored as text, which the Ok handler parses to an int.
	 */
	ListBox expiryList = new ListBox(false);

	TextBox endUserNameBox = new TextBox();

	TextBox endUserEmailBox = new TextBox();

	TextBox ccEmailBox = new TextBox();

	TextBox subjectBox = new TextBox();

	CheckBox notifyCheckBox = new CheckBox("  Notify");

	TextArea commentsArea = new TextArea();

	private Button okButton = new Button("Ok");

	private Button cancelButton = new Button("Cancel");

	PasswordTextBox passwordBox = new PasswordTextBox();

	private Grid layoutGrid;

	public PublicLinkDialog(PublicLinkDialogHandler h, boolean withUpload,
			String pathWithArgument, int defaultExpiryIndex) {
		this.handler = h;

		if (withUpload)
			setText("Global upload link wizard");
		else
			setText("Global download link wizard");

		// Eleven rows of label and field pairs, with the icon and message in row 0 and the buttons
		// in row 10. Adding a row means raising this count.
		layoutGrid = new Grid(11, 2);

		layoutGrid.setStyleName("pdMainPanel");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");

		okButton.addClickHandler(new PublicLinkOkHandler(this, withUpload));
		cancelButton.addClickHandler(new PublicLinkCancelHandler(this));

		commentsArea.setVisibleLines(3);
		commentsArea.setWidth("95%");

		subjectBox.setWidth("95%");

		HTML message = new HTML();
		String alpha = "Using this wizard you can invite a user on the Internet or "
				+ "your local network to ";
		String bravo = "<br><br>When you click Ok, an email will be sent to the user "
				+ "with necessary hyper link.<br><br>";
		if (withUpload)
			message.setHTML(alpha + "upload a file to this folder without authentication."
					+ bravo);
		else
			message.setHTML(alpha + "download the selected file(s) in this folder without authentication."
					+ bravo);
		Image icon = new Image();
		if (withUpload) {
			icon.setUrl("images/linkUp.gif");
			icon.setTitle("Upload link wizard");
		} else {
			icon.setUrl("images/linkDown.gif");
			icon.setTitle("Download link wizard");
		}
		icon.addStyleName("pdIcon");

		layoutGrid.setWidget(0, 0, icon);
		layoutGrid.setWidget(0, 1, message);

		layoutGrid.setWidget(1, 0, new Label("Link type:"));
		linkTypeList.addItem("Internet");
		linkTypeList.addItem("Local network");

		// Thirteen items at indices 0 to 12, and Never stores -1 in place of a day count.
		expiryList.addItem("1 Day", "1");
		expiryList.addItem("2 Days", "2");
		expiryList.addItem("3 Days", "3");
		expiryList.addItem("4 Days", "4");
		expiryList.addItem("5 Days", "5");
		expiryList.addItem("6 Days", "6");
		
		expiryList.addItem("1 Week", "7");
		expiryList.addItem("2 Weeks", "14");
		
		expiryList.addItem("1 Month", "30");
		expiryList.addItem("2 Months", "60");

		expiryList.addItem("6 Months", "180");
		expiryList.addItem("1 Year", "365");
		expiryList.addItem("Never", "-1");
		// Selects by position. For example, 7 selects 2 Weeks, whose value is 14. The valid
		// positions are 0 to 12.
		expiryList.setSelectedIndex(defaultExpiryIndex);
		

		layoutGrid.setWidget(1, 1, linkTypeList);

		layoutGrid.setWidget(2, 0, new Label("Expires after:"));
		layoutGrid.setWidget(2, 1, expiryList);

		layoutGrid.setWidget(3, 0, new Label(" "));
		layoutGrid.setWidget(3, 1, notifyCheckBox);

		layoutGrid.setWidget(4, 0, new Label("End-user name:"));
		layoutGrid.setWidget(4, 1, endUserNameBox);

		layoutGrid.setWidget(5, 0, new Label("End-user email:"));
		layoutGrid.setWidget(5, 1, endUserEmailBox);

		layoutGrid.setWidget(6, 0, new Label("CC email to:"));
		layoutGrid.setWidget(6, 1, ccEmailBox);

		layoutGrid.setWidget(7, 0, new Label("Password:"));
		layoutGrid.setWidget(7, 1, passwordBox);

		layoutGrid.setWidget(8, 0, new Label("Subject:"));
		layoutGrid.setWidget(8, 1, subjectBox);

		layoutGrid.setWidget(9, 0, new Label("Comments:"));
		layoutGrid.setWidget(9, 1, commentsArea);

		layoutGrid.setWidget(10, 0, okButton);
		layoutGrid.setWidget(10, 1, cancelButton);

		linkTypeList.setTitle("Select if the user will be connecting "
				+ "from the Internet or from your local network.");
		expiryList.setTitle("Number of days until this link stays valid");
		endUserNameBox.setTitle("End-user's name. This value appears in the"
				+ " generated email message");
		endUserEmailBox.setTitle("Email address of the end-user");
		ccEmailBox
				.setTitle("Optionally, you can CC this message to yourself as well. "
						+ "Leave it blank otherwise.");
		subjectBox.setTitle("Subject line for the email.");
		commentsArea
				.setTitle("Optional comment that appears in the email message.");
		notifyCheckBox
				.setTitle("If checked, you will get an email when someone "
						+ "uses this public link to upload/download files(s)");
		passwordBox
				.setTitle("Specify a password for this public link. "
						+ "Leave blank for no password");

		// Prefills from the last Ok, skipping each value that is still null.
		if (vEndUserEmail != null)
			endUserEmailBox.setText(vEndUserEmail);
		if (vEndUserName != null)
			endUserNameBox.setText(vEndUserName);
		if (vCCEmail != null)
			ccEmailBox.setText(vCCEmail);
		if (vSubject != null)
			subjectBox.setText(vSubject);
		// Notify starts checked in every new dialog. The false argument fires no value-change
		// event.
		notifyCheckBox.setValue(true, false);

		// This runs after the remembered subject is written, so pathWithArgument is what the
		// subject box shows.
		subjectBox.setText(pathWithArgument);
		this.setWidget(layoutGrid);
	}

}
