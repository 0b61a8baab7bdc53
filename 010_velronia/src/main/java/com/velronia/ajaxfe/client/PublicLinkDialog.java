/*
 * Builds the wizard dialog for a public upload or download link. The upload flag picks the
 * caption, the intro text and the icon. A grid holds link type, expiry, notify option, end-user
 * name and email, CC, subject, comments, and the Ok and Cancel buttons. The input widgets are
 * package-visible so PublicLinkOkClickHandler can read them, call handler and copy name, email, CC
 * and subject into the static fields. PublicLinkCancelClickHandler only hides the dialog. The
 * static fields outlive each dialog, so the next wizard opens prefilled with the last confirmed
 * values.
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
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;

public class PublicLinkDialog extends DialogBox {

	PublicLinkDialogHandler handler;
	/**
	 * Index 0 is Internet and 1 is local network, and the Ok handler reports index 0 as an
	 * Internet link.
	 */
	ListBox linkTypeList = new ListBox(false);
	ListBox expiryList = new ListBox(false);
	TextBox endUserNameBox = new TextBox();
	TextBox endUserEmailBox = new TextBox();
	TextBox ccEmailBox = new TextBox();
	TextBox subjectBox = new TextBox();
	CheckBox notifyBox = new CheckBox("  Notify");
	TextArea commentsBox = new TextArea();
	private Button okButton = new Button("Ok");
	private Button cancelButton = new Button("Cancel");
	private Grid grid;

	// Static vars to cache values entered by user
	public static String vEndUserName;
	/**
	 * These are static, so every dialog in the page shares them. The Ok handler assigns them and
	 * the constructor reads them.
	 */
	public static String vEndUserEmail;
	public static String vCCEmail;
	public static String vSubject;
	
	
	/**
	 * Builds the global public link wizard
	 * @param plh Handler
	 * @param upload If true, creates a link for upload otherwise download
	 * @param desc Subject line for the email
	 */
	public PublicLinkDialog(PublicLinkDialogHandler plh, boolean upload, String desc) {

		handler = plh;

		if (upload) {
			setText("Global upload link wizard");
		} else {
			setText("Global download link wizard");
		}

		final boolean usingUploadLink = upload;
		final PublicLinkDialog pld = this;

		// The grid has 10 rows and 2 columns: row 0 holds the icon and intro, rows 1 to 8 each
		// hold a label and a field, and row 9 holds the two buttons.
		grid = new Grid(10, 2);
		grid.setStyleName("pdMainPanel");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");
		okButton.addClickHandler(new PublicLinkOkClickHandler(pld, usingUploadLink));
		cancelButton.addClickHandler(new PublicLinkCancelClickHandler(pld));
		commentsBox.setVisibleLines(3);
		commentsBox.setWidth("95%");
		subjectBox.setWidth("95%");
		
		HTML message = new HTML();
		// str1 ends mid-sentence. The upload or download clause chosen below completes it before
		// str2 is appended.
		String str1 = "Using this wizard you can invite a user on the Internet or your local network to ";
		String str2 = "<br><br>When you click Ok, an email will be sent to the user with necessary hyper link.<br><br>";
		if (usingUploadLink) {
			message.setHTML(str1 + "upload a file to this folder without authentication." + str2);
		} else {
			message.setHTML(str1 + "download the selected file(s) in this folder without authentication." + str2);
		}

		Image img = new Image();
		if (usingUploadLink) {
			img.setUrl("images/linkUp.gif");
			img.setTitle("Upload link wizard");
		} else {
			img.setUrl("images/linkDown.gif");
			img.setTitle("Download link wizard");
		}
		img.addStyleName("pdIcon");
		grid.setWidget(0, 0, img);
		grid.setWidget(0, 1, message);
		grid.setWidget(1, 0, new Label("Link type:"));

		linkTypeList.addItem("Internet");
		linkTypeList.addItem("Local network");

		// Each item value is a day count as a string, which the Ok handler parses. Months count as
		// 30 days, a year as 365, and "Never" is -1.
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

		// Index 6 is the seventh item, "1 Week" with value 7, so new links default to seven days.
		expiryList.setSelectedIndex(6);
		grid.setWidget(1, 1, linkTypeList);
		grid.setWidget(2, 0, new Label("Expires after:"));
		grid.setWidget(2, 1, expiryList);
		grid.setWidget(3, 0, new Label(" "));
		grid.setWidget(3, 1, notifyBox);
		grid.setWidget(4, 0, new Label("End-user name:"));
		grid.setWidget(4, 1, endUserNameBox);
		grid.setWidget(5, 0, new Label("End-user email:"));
		grid.setWidget(5, 1, endUserEmailBox);
		grid.setWidget(6, 0, new Label("CC email to:"));
		grid.setWidget(6, 1, ccEmailBox);
		grid.setWidget(7, 0, new Label("Subject:"));
		grid.setWidget(7, 1, subjectBox);
		grid.setWidget(8, 0, new Label("Comments:"));
		grid.setWidget(8, 1, commentsBox);
		grid.setWidget(9, 0, okButton);
		grid.setWidget(9, 1, cancelButton);
		
		linkTypeList.setTitle("Select if the user will be connecting from the Internet or from your local network.");
		expiryList.setTitle("Number of days until this link stays valid");
		endUserNameBox.setTitle("End-user's name. This value appears in the generated email message");
		endUserEmailBox.setTitle("Email address of the end-user");
		ccEmailBox.setTitle("Optionally, you can CC this message to yourself as well. Leave it blank otherwise.");
		subjectBox.setTitle("Subject line for the email.");
		commentsBox.setTitle("Optional comment that appears in the email message.");
		notifyBox.setTitle("If checked, you will get an email when someone uses this public link to upload/download files(s)");

		// Fill-in cached values
		if (vEndUserEmail != null) endUserEmailBox.setText(vEndUserEmail);
		// Each cached value is used only after an earlier Ok stored one; otherwise the box stays
		// empty.
		if (vEndUserName != null) endUserNameBox.setText(vEndUserName);
		if (vCCEmail != null) ccEmailBox.setText(vCCEmail);
		// The cached subject set here is overwritten just below by desc.
		if (vSubject != null) subjectBox.setText(vSubject);
		
		// Notify starts checked on every opening, and passing false means no value-change event
		// fires for this change.
		notifyBox.setValue(true, false);
		
		// Subject should always be fetched from caller
		subjectBox.setText(desc);
		
		setWidget(grid);
	}

}
