package com.velronia.ajaxfe.client;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Modal dialog that lists the files to be pasted that already exist and lets the user replace or
 * skip all of them.
 */
public class FileReplaceDialog extends DialogBox{

	private DockPanel mainPanel;
	private Label messageLabel;
	private HTML fileListHtml;
	
	FileReplaceDialogHandler handler;

	public FileReplaceDialog(FileReplaceDialogHandler fileReplaceHandler, String msgForUser, PasteOptions options) {
		// Not auto-hiding and modal, so the user must pick one of the two buttons.
		super(false, true);
		
		this.handler = fileReplaceHandler;

		setText("File replace confirmation");

		mainPanel = new DockPanel();

		//Labels for the dialog.
		messageLabel = new Label(msgForUser);

		//Buttons
		Button replaceButton = new Button("Replace");
		Button abortButton = new Button("Abort");
		
		replaceButton.setStyleName("dialogButton");
		abortButton.setStyleName("dialogButton");

		//Centered content panel
		VerticalPanel centerLayout = new VerticalPanel();
		
 		addStyleName("fileReplaceDialog");
		mainPanel.setStyleName("drMainPanel");
		
		// Both handlers get the same options object and act on it in place.
		replaceButton.addClickHandler (new ReplaceAllClickHandler(this, options));
		abortButton.addClickHandler   (new AbortExistingClickHandler(this, options));

		//Build the HTML with the file names to replace.
		buildFileList(options);

		ScrollPanel scrollPanel = new ScrollPanel();
		scrollPanel.setStyleName("drFileScroller");

		centerLayout.setStyleName("drCenterGrid");
		
		messageLabel.setStyleName("drTopLabel");
		fileListHtml.setStyleName("drReplaceFileNames");

		//Add widgets to the panels
		scrollPanel.add(fileListHtml);

		centerLayout.add(messageLabel);
		centerLayout.add(scrollPanel);

		//Create a buttons panel.
		FlowPanel buttonsPanel = new FlowPanel();
		buttonsPanel.add(replaceButton);
		buttonsPanel.add(abortButton);

		replaceButton.setTitle("Replace existing files");
		abortButton.setTitle("Do not copy files that already exist");

		//Add panels to the main one
		mainPanel.add(centerLayout, DockPanel.NORTH);
		mainPanel.add(buttonsPanel, DockPanel.SOUTH);

		//Add main to the page.
		setWidget(mainPanel);
	}

	private void buildFileList(PasteOptions options) {
		fileListHtml = new HTML();	//Css style of the HTML is defined in the constructor.
		StringBuffer fileList = new StringBuffer();

		//Iterate through the files to paste.
		fileList.append("<ul>");
		for (int i=0; i< options.getFiles().length; i++){
			//If the user has to decide about the file then add it to the list.
			if(options.getFiles()[i].getAction()==PasteOptionsForOneFile.ACTION_INITIAL_STATE)
			{
				String fileName = options.getFiles()[i].getFileName();
				// Names are HTML-escaped before insertion; a null name appears as the literal text
				// "null".
				fileList.append("<li>" + (fileName == null ? null : SafeHtmlUtils.htmlEscape(fileName)) + "</li>");
			}
		}

		fileList.append("</ul>");

		//Set the HTML
		fileListHtml.setHTML(fileList.toString());
	}

	/**
	 * Sets all the remaining files to be replaced. This function
	 * will set the action of all the files that have an action of 0 to 2.
	 */
	protected void markAllToReplace(PasteOptions options)
	{
		//Get the files to paste with their status.
		PasteOptionsForOneFile[] files = options.getFiles();

		//Looks for all the files that have an action of 0
		//and mark them with action 2
		for(int i=0; i< files.length; i++)
		{
			// Changes only undecided entries, in place; files already given another action keep
			// it.
			if(files[i].getAction() == PasteOptionsForOneFile.ACTION_INITIAL_STATE)
				files[i].setAction(PasteOptionsForOneFile.ACTION_REPLACE);
		}
	}
}
