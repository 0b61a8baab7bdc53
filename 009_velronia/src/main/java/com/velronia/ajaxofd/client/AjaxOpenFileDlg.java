package com.velronia.ajaxofd.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * Entry point. Its fields are the shared state that the handlers and callbacks read and write: the
 * tree, the selected item, the separator and the showFiles flag.
 */
public class AjaxOpenFileDlg implements EntryPoint {

	Button browseButton;
	TextBox pathBox;
	Tree folderTree;
	TreeItem selectedItem = null;
	PopupPanel loadingPopup = null;
	private Label loadingLabel = new Label("Loading. Please wait...");
	
	/**
	 * Default separator until FileSeparatorCallback replaces it. Any path built before that reply
	 * arrives uses "/".
	 */
	String fileSeparator = "/";
	boolean showFiles = false;
	/**
	 * Passed unchanged to getFileNames. The server treats an empty pattern as "list all files".
	 */
	String fileFilter = "";
	
	final OpenFileDlgServiceAsync service = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);
	
	/**
	 * Obtains the full path for the specified item and returns it
	 * 
	 * @param itemPath				The item for which to obtain the full path
	 * @return						The full path of the specified item including file separators
	 */
	String getItemPath(TreeItem itemPath) {
		// Recurses up to the root item, then appends each child's text on the way back down. For
		// example, items "/", "usr" and "lib" give "/usr/lib", and root "C:\" with child "Windows"
		// and separator "\" gives "C:\Windows".
		TreeItem currentPath = itemPath;
		if (currentPath.getParentItem() == null) {
			return currentPath.getText();
		} else {
			String parentItemPath = getItemPath(currentPath.getParentItem());

			/**
			 * Avoid duplicate file separators
			 */
			if (parentItemPath.endsWith(fileSeparator)) {
				parentItemPath += currentPath.getText();
			} else {
				parentItemPath	= parentItemPath + fileSeparator + currentPath.getText();
			}
			
			return parentItemPath;
		}
	}

	public void onModuleLoad() {
		browseButton = new Button("Browse");
		pathBox 	 = new TextBox();

		/**
		 * Set default values for text box and button
		 */
		pathBox.setText("");											// Empty value if none specified by developer
		pathBox.setStyleName("ofdPathText");
		pathBox.setName("selectedPath");

		browseButton.setStyleName("dialogButton");						
		browseButton.setTitle("Click here to browse the for remote folders");
		
		/* 
		 * Find out from the service what path separator to be used.
		 * We need to know so we can correctly build full paths when tree items are expanded.
		 */
		service.getFileSeparator(new FileSeparatorCallback(this));

		//-----------------------------------------------------------------------------------------------		
		// Add the path box and the browse button to the page
		//-----------------------------------------------------------------------------------------------
		RootPanel.get("path").add(pathBox);
		RootPanel.get("browse").add(browseButton);

		pathBox.setFocus(true);

		//-----------------------------------------------------------------------------------------------
		// If the page has a "showFiles" element with a value, file names are listed along with
		// the folders
		//-----------------------------------------------------------------------------------------------
		Element e;
		// Only the presence of the element and a non-null value matter. The content is not
		// examined, so any value turns file listing on.
		e = DOM.getElementById("showFiles");
		if (e != null) {
			ExistingHidden sf = new ExistingHidden(e);
			if (sf.getValue() != null) {
				showFiles = true;
			}
		}
		
		/* 
		 * Attach a handler to the browse button
		 */
		browseButton.setTitle("Click here to select a folder");

		// The handler builds a new tree and dialog on every click.
		browseButton.addClickHandler(new BrowseClickHandler(this));
	}
	
	/**
	 * Shows the loading panel with the specified text, or hides it when the text is empty
	 * 
	 * @param text				The message to show
	 */
	void showLoadingMessage(String text) {
		// Built lazily once and reused. Later calls only change the label text.
		if (loadingPopup == null) {
			// Not auto-hidden and modal, so it stays up until a call with empty text hides it.
			loadingPopup = new PopupPanel(false, true);
			Grid g = new Grid(1, 2);
			g.setWidget(0, 0, new Image("images/loading.gif"));
			g.setWidget(0, 1, loadingLabel);
			loadingPopup.setWidget(g);
		}
		
		/* 
		 * Hide if empty text is sent
		 */
		if (text.isEmpty()) {
			// Every callback path sends "" to close the popup. The text must not be null, because
			// isEmpty is called on it.
			loadingPopup.hide();
		} else {	
			loadingLabel.setText(text);
			loadingPopup.setPopupPositionAndShow(new PopupPositionCallback(this));			
		  }
	}
}
