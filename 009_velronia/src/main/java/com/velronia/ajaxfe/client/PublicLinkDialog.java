/*
 * Dialog that collects options for a public upload or download link: link type, expiry, end-user
 * name and email, CC address, password, subject, comments and a notify flag. The constructor
 * builds an 11-by-2 grid of label and widget pairs, picks the title, icon and text from isUpload,
 * and fills some text fields from static values remembered across instances. The Ok and Cancel
 * listeners receive this dialog and read its package-private widgets, and on Ok the values are
 * meant to reach the PublicLinkDialogHandler.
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

/**
 * Dialog for the user to specify options in a public link
 */
public class PublicLinkDialog extends DialogBox {

	/**
	 * Package-private so that PublicLinkSubmitHandler and PublicLinkCancelHandler in this package
	 * can read the widgets.
	 */
	ListBox linkTypeList;
	ListBox expiryList;
	TextBox endUserNameBox;
	TextBox endUserEmailBox;
	TextBox ccEmailBox;
	TextBox subjectBox;
	CheckBox notifyCheckBox;
	TextArea commentsArea;
	private Button okButton;
	private Button cancelButton;
	PublicLinkDialogHandler handler;
	PasswordTextBox passwordBox; 
	
	
	// Values remembered from the previous use of this dialog, so the user
	// does not have to type them in again
	public static String vEndUserName; 
	/**
	 * Static fields are shared by every instance, so a value stored in one dialog shows up in the
	 * next dialog that is opened.
	 */
	public static String vEndUserEmail; 
	public static String vCCEmail;
	public static String vSubject;
	
	private Grid mainGrid;
	
	/**
	 * expiryIndex selects a row in the expiry list, counting from 0; subject replaces any
	 * remembered subject.
	 */
	public PublicLinkDialog(final PublicLinkDialogHandler hand, boolean isUpload, String subject, int expiryIndex) {
		handler = hand;
		linkTypeList = new ListBox(false);
		expiryList = new ListBox(false);
		endUserNameBox = new TextBox();
		endUserEmailBox = new TextBox();
		ccEmailBox = new TextBox();
		subjectBox = new TextBox();
		notifyCheckBox = new CheckBox("  Notify");
		commentsArea = new TextArea();
		okButton = new Button("Ok");
	    cancelButton = new Button("Cancel");
	    if (isUpload) {
	    	setText("Global upload link wizard");
	    } else {
	    	setText("Global download link wizard");
	    }
	    passwordBox = new PasswordTextBox();
	    
	    final int expIndex = expiryIndex;
	    // Eleven rows: the header, link type, expiry, notify, name, email, CC, password, subject,
	    // comments and the button row.
	    mainGrid = new Grid(11, 2); 	    
	    mainGrid.setStyleName("pdMainPanel");
	    
	    okButton.setStyleName("dialogButton");
	    cancelButton.setStyleName("dialogButton");
	    
	    // isUpload is passed on so that the submit listener knows which kind of link to ask for.
	    okButton.addClickHandler(new PublicLinkSubmitHandler(this, isUpload));
	    cancelButton.addClickHandler(new PublicLinkCancelHandler(this));
	    commentsArea.setVisibleLines(3);	
	    commentsArea.setWidth("95%");
	    subjectBox.setWidth("95%");
	    
	    HTML boxText = new HTML();
	    // The upload or download wording is inserted between these two shared fragments.
	    String abc = "Using this wizard you can invite a user on the Internet or your local network to ";
	    String xyz = "<br><br>When you click Ok, an email will be sent to the user with necessary hyper link." +
	    		"<br><br>";
	    if (isUpload) { 
	    	boxText.setHTML(abc + "upload a file to this folder without authentication." + xyz);
	    } else {
	    	boxText.setHTML(abc + "download the selected file(s) in this folder without authentication." + xyz);
	    }
	    
	    Image icon = new Image();
	    if (isUpload) { 
	    	icon.setUrl("images/linkUp.gif");
	    	icon.setTitle("Upload link wizard");
	    } else {
	    	icon.setUrl("images/linkDown.gif");
	    	icon.setTitle("Download link wizard");
	    }
	    
	    icon.addStyleName("pdIcon");
	    
		mainGrid.setWidget(0, 0, icon);
		mainGrid.setWidget(0, 1, boxText);	
		mainGrid.setWidget(1, 0, new Label("Link type:"));
		linkTypeList.addItem("Internet");
		linkTypeList.addItem("Local network");
		
		// The value stored with each item is the number of days as a string; "1 Week" stores "7".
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
		// "Never" is the thirteenth item, at index 12, and stores "-1" instead of a day count.
		expiryList.addItem("Never", "-1");
		
		// The index must be between 0 and 12; for example, 8 selects "1 Month", whose value is
		// "30".
		expiryList.setSelectedIndex(expIndex);
		mainGrid.setWidget(1, 1, linkTypeList);
		mainGrid.setWidget(2, 0, new Label("Expires after:"));
		mainGrid.setWidget(2, 1, expiryList);
		

		// A blank label fills the left cell so the notify checkbox lines up with the other input
		// widgets.
		mainGrid.setWidget(3, 0, new Label(" "));
		mainGrid.setWidget(3, 1, notifyCheckBox);
		mainGrid.setWidget(4, 0, new Label("End-user name:"));
		mainGrid.setWidget(4, 1, endUserNameBox);
		mainGrid.setWidget(5, 0, new Label("End-user email:"));
		mainGrid.setWidget(5, 1, endUserEmailBox);
		mainGrid.setWidget(6, 0, new Label("CC email to:"));
		mainGrid.setWidget(6, 1, ccEmailBox);
		mainGrid.setWidget(7, 0, new Label("Password:"));
		mainGrid.setWidget(7, 1, passwordBox);
		mainGrid.setWidget(8, 0, new Label("Subject:"));
		mainGrid.setWidget(8, 1, subjectBox);
		mainGrid.setWidget(9, 0, new Label("Comments:"));
		mainGrid.setWidget(9, 1, commentsArea);
		// Ok and Cancel take the last row in place of a label and a value.
		mainGrid.setWidget(10, 0, okButton);
		mainGrid.setWidget(10, 1, cancelButton);
		linkTypeList.setTitle("Select if the user will be connecting from the Internet or from your local network.");
		expiryList.setTitle("Number of days until this link stays valid");
		endUserNameBox.setTitle("End-user's name. This value appears in the generated email message");
		endUserEmailBox.setTitle("Email address of the end-user");
		ccEmailBox.setTitle("Optionally, you can CC this message to yourself as well. Leave it blank otherwise.");
		subjectBox.setTitle("Subject line for the email.");
		commentsArea.setTitle("Optional comment that appears in the email message.");
		notifyCheckBox.setTitle("If checked, you will get an email when someone uses this public link to upload/download files(s)");
		passwordBox.setTitle("Specify a password for this public link. Leave blank for no password");

		// Populate with values from last time
		if (vEndUserEmail != null)			
			endUserEmailBox.setText(vEndUserEmail);
		if (vEndUserName != null)
			endUserNameBox.setText(vEndUserName);
		if (vCCEmail != null)
			ccEmailBox.setText(vCCEmail);
		// The subject argument is written after this remembered subject, so it replaces it; notify
		// is then checked without firing change events.
		if (vSubject != null)
			subjectBox.setText(vSubject);
		
		// Notify is checked by default
		notifyCheckBox.setValue(true, false);
		
		// Set subject
		subjectBox.setText(subject);
		// The grid becomes the dialog's only content widget.
		setWidget(mainGrid);
	  }
}
