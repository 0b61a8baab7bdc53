/*
 * Modal dialog that lists the versions held in a FileVersionHolder in a three-column table and
 * downloads the one the user double-clicks. The constructor builds the whole layout once, adding a
 * password box only for encrypted files. A FileVersionListMouseHandler calls
 * versionRowDoubleClicked on a double click. Unencrypted files go straight to downloadVersion;
 * encrypted ones are first checked through verifyEncryptionPassword with a
 * FileVersionPasswordCallback. downloadVersion reads the number back from the row's label, passes
 * it to the VersionDialogHandler and hides the dialog.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Dialog showing the versions of a particular file.
 * The user double click on the row to select it and then the dialog closes
 * 
 *
 */
public class FileVersionDialog extends DialogBox {

	/**
	 * Columns are version 0, date 1 and size 2; row 0 holds the headers, so version i sits in row
	 * i+1.
	 */
	private int dateColumn = 1;
	private int sizeColumn = 2;

	private int versionColumn = 0;
	
	private DockPanel dialogPanel;

	String authToken;
	String userName;


	/**
	 * Password of an encrypted file; only created when the file is encrypted.
	 */
	PasswordTextBox passwordBox;

	
	VersionDialogHandler downloadHandler;	
	ListControl versionTable;
	FileManServiceAsync fileManService;
	FileVersionHolder fileVersions;


	/**
	 * Creates a dialog box listing the versions of a file
	 * 
	 * @param authToken
	 * @param userName
	 */
	public FileVersionDialog(FileVersionHolder pfileVersions, VersionDialogHandler pdownloadHandler, FileManServiceAsync fileManService, String authToken, String userName) {
		// DialogBox(autoHide false, modal true): clicking outside neither closes it nor reaches
		// other widgets.
		super(false, true);
		downloadHandler=pdownloadHandler;
		fileVersions = pfileVersions;
		this.authToken = authToken;
		this.userName = userName;
		this.fileManService = fileManService;

		// pfileVersions must be non-null; it is dereferenced here before any check.
		setText("Versions for " + fileVersions.getFileName());

		dialogPanel = new DockPanel();
		dialogPanel.setStyleName("pdMainPanel");
		
		HTML totalVersions = new HTML("<b>Total versions: </b>" +  fileVersions.getTotalFiles());
		totalVersions.setStyleName("versionDlgPwdPanel");
		
		Button closeButton = new Button("Close");
		closeButton.setStyleName("dialogButton");
		
		VerticalPanel topPanel = new VerticalPanel();
		closeButton.addClickHandler(new FileVersionDialogCloseHandler(this));
		topPanel.setStyleName("versionDlgTopPanel");
		topPanel.add(totalVersions);
		
		if ( fileVersions.isEncrypted() ) {
			HorizontalPanel pwdPanel = new HorizontalPanel();
			pwdPanel.setStyleName("versionDlgPwdPanel");
			
			HTML password = new HTML("<b>Encryption Password: </b>");
			pwdPanel.add(password);
			passwordBox = new PasswordTextBox();
			pwdPanel.add(passwordBox);
			topPanel.add(pwdPanel);
		}

		
		HorizontalPanel bottomPanel = new HorizontalPanel();
		bottomPanel.setStyleName("versionDlgBottomPanel");
		bottomPanel.add(closeButton);
		
		Label sp = new Label(" ");
		bottomPanel.add(sp);
		
		HTML clickBox = new HTML("<b>Note:</b> Double click a file to download");
		bottomPanel.add(clickBox);
		
		closeButton.setTitle("Close");


		// Version list
		Widget perspectiveList = buildVersionTable();
		
		ScrollPanel listScroller = new ScrollPanel();
		listScroller.setStyleName("drFileScroller");
		listScroller.add(perspectiveList);
		
		// Finally! Assemble them in the main box
		dialogPanel.add(topPanel, DockPanel.NORTH);
		dialogPanel.add(listScroller, DockPanel.CENTER);
		dialogPanel.add(bottomPanel, DockPanel.SOUTH);
		setWidget(dialogPanel);
	}

	/**
	 * Construct the list
	 * @return
	 */
	private Widget buildVersionTable() {

		versionTable = new ListControl();
		versionTable.getCellFormatter().setWidth(0, versionColumn, "15%");
		versionTable.getCellFormatter().setWidth(0, dateColumn, "55px");
		versionTable.getCellFormatter().setWidth(0, sizeColumn, "30%");

		Label versionHeader, dateHeader, sizeHeader;
		versionHeader = new Label("Version");
		versionHeader.setStyleName("listTableHeader");
		dateHeader = new Label("Date");
		dateHeader.setStyleName("listTableHeader");
		sizeHeader = new Label("Size");
		sizeHeader.setStyleName("listTableHeader");
		versionTable.setWidget(0, versionColumn, versionHeader); 
		versionTable.setWidget(0, dateColumn, dateHeader); 
		versionTable.setWidget(0, sizeColumn, sizeHeader);

		versionTable.setCellPadding(0);
		versionTable.setStyleName("listTable");
		versionTable.setHeight("200px"); 
		versionTable.setMouseClickListener(new FileVersionListMouseHandler(this));

		
		// Loops to getTotalFiles rather than the array length, so totalFiles larger than the array
		// throws ArrayIndexOutOfBoundsException.
		for (int i=0; i < fileVersions.getTotalFiles(); i++) {
			VersionedFile file = fileVersions.getFiles()[i];
			String ver;
			// Integer.MAX_VALUE is shown as "Current"; downloadVersion maps that label back to the
			// same value.
			if ( file.getVersionNumber() == Integer.MAX_VALUE ) {
				ver = "Current";
			} else {
				ver = file.getVersionNumber() + "";
			}
			versionTable.setWidget(i+1, versionColumn, new Label(ver));
			versionTable.setWidget(i+1, dateColumn, new Label(file.getLastModified()));			
			versionTable.setWidget(i+1, sizeColumn, new Label(file.getSize()));
		}

		// If we have fewer rows, display empty rows so that the list shows images of full rows.
		int diff = 16 - fileVersions.getTotalFiles();
		// With 3 versions, diff is 13, so i runs from 3 to 12 and blank rows 4 to 13 are added;
		// with 8 or more versions the loop adds nothing.
		for (int i = fileVersions.getTotalFiles(); i < diff; i++) {
			versionTable.setWidget(1+i, versionColumn, new Label(" "));
			versionTable.setWidget(1+i, dateColumn, new Label(" "));
			versionTable.setWidget(1+i, sizeColumn, new Label(" "));
		}

		return versionTable;
	}

	/**
	 * Starts the download of the version in the given row and closes the dialog.
	 * 
	 * @param row
	 */
	final void downloadVersion(int row, String downloadPassword) {

		// The version number travels only through the label text; "Current" or any other text that
		// does not parse falls back to Integer.MAX_VALUE.
		Label verCell = (Label) versionTable.getWidget(row, versionColumn);
		String cellText = verCell.getText();
		int versionNo = 0;
		try {
			versionNo = Integer.parseInt(cellText);
		} catch (Exception e) {
			versionNo = Integer.MAX_VALUE;
		}
		downloadHandler.downloadVersionedFile(fileVersions.getFileName(), versionNo, downloadPassword);
		// Hides only after handing off, so the handler runs while the dialog is still shown.
		hide();
	}
	
	
	public void setAppropriateFocus() {
		if ( passwordBox != null  ) passwordBox.setFocus(true);
	}

	/**
	 * Downloads the clicked version; for an encrypted file the password is verified first.
	 */
	void versionRowDoubleClicked(Event event) {
		int row = versionTable.getSelectedRowFrom(event);
		if ( fileVersions.isEncrypted() ) {
			// The check is asynchronous: this method returns at once, and the row is carried in
			// the callback so the download can continue later.
			fileManService.verifyEncryptionPassword(authToken, userName, fileVersions.getFileName(), passwordBox.getText(),
					new FileVersionPasswordCallback(this, row));
			return;
		}
		// Unencrypted files pass a fixed marker string in place of a password.
		downloadVersion(row, "NO_PWD_REQUIRED_FILE_NOT_ENCRYPTED");
	}
}
