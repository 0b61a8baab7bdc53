package com.velronia.ajaxofd.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * This is the entry point to the remote folder browser. 
 */
public class AjaxOpenFileDlg implements EntryPoint {

	/**
	 * Filled by onModuleLoad before anything else touches them.
	 */
	Button  browseButton;
	TextBox pathBox;
	Tree    folderTree;
	TreeItem selectedItem = null;

	PopupPanel loadingPopup = null;
	private Label loadingLabel = new Label("Loading. Please wait...");

	/**
	 * Joins names in getItemPath, so it must match the server file system's separator for the
	 * built paths to resolve there.
	 */
	String separator = "/";
	boolean showFiles = false;
		
	
	String lastPath = "";
		
	
	/**
	 * Asynchronous RPC proxy: every call returns at once and its result arrives later through the
	 * callback passed in.
	 */
	final OpenFileDlgServiceAsync serviceAsync = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);
	

	
	/**
	 * This returns the full path of a tree item on the client side
	 */
	String getItemPath (TreeItem item) {
		// A top-level item carries the whole root text, so recursion stops there and the path is
		// built from the root down.
		if (item.getParentItem() == null) return item.getText();
		String seed = getItemPath (item.getParentItem());
		// Roots already ending in the separator are not doubled: "/" plus "usr" gives "/usr",
		// while "/usr" plus "lib" gives "/usr/lib".
		if (seed.endsWith(separator)) seed = seed + item.getText();
		else                          seed = seed + separator + item.getText();
		return seed;
	}
	
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		
		// Create the path box and the browse button
	    browseButton = new Button("Browse");
	    pathBox      = new TextBox();
	    
	    pathBox.setText("");
	    pathBox.setStyleName("ofdPathText");   	    
	    pathBox.setName("selectedPath");
	    browseButton.setStyleName("dialogButton");
	    browseButton.setTitle("Click here to browse the for remote folders");
	    
		// The request is asynchronous, so the lines below run before its answer arrives.
		serviceAsync.getFileSeparator ( new FileSeparatorCallback (this) );

		RootPanel.get("path").add(pathBox);
	    RootPanel.get("browse").add(browseButton);
	    pathBox.setFocus(true);
	    
		// Check to see if the caller wants us to display files. If she wants to display
		// a list of files the hidden "showFiles" element will carry a value
		Element e;
		// The hidden element is optional. Any non-null value, whatever its content, turns file
		// listing on.
		if ( (e = DOM.getElementById("showFiles")) != null) {
			ExistingHidden hidden = new ExistingHidden (e);
			if (hidden.getValue() != null) showFiles = true;
		}
	    
		browseButton.setTitle("Click here to select a folder");
		browseButton.addClickHandler(new BrowseClickHandler(this));
		
	}
	
	/**
	 * Shows the loading popup with the given message, or hides it when the message is empty.
	 */
	void showLoading (String message) {
		// Built once on first use and reused; later calls only change the label text.
		if (loadingPopup == null) {
			// Not auto-hiding and modal, so it stays up until hidden explicitly.
			loadingPopup = new PopupPanel(false, true);
			Grid grid = new Grid(1,2);
			Image image = new Image("images/loading.gif");
			grid.setWidget(0, 0, image);
			grid.setWidget(0, 1, loadingLabel);
			loadingPopup.setWidget(grid);
		}
		
		// An empty message is the signal to hide; a null message would throw here.
		if (message.isEmpty()) {
			loadingPopup.hide();
		} else {
			loadingLabel.setText(message);
			loadingPopup.setPopupPositionAndShow(new PopupPositionCallback (this));
		}
	}
	
	/**
	 * Requests the sub folders of the currently selected tree node.
	 */
	void fetchFolderNames () {
		if (selectedItem == null) {
			Window.alert("No tree node is selected.");
			return;
		}
		showLoading("Fetch folders. Please wait...");
		// The path is taken now and handed to the callback, so the result stays tied to this node
		// even if the selection changes meanwhile.
		String path = getItemPath(selectedItem);
		serviceAsync.getFolderNames(path, new FolderNamesCallback(this, path));
	}
	
	void showError (String message) {
		System.out.println(message);
		Window.alert(message);
	}
	
	/**
	 * Builds the dialog holding the folder tree and starts loading the root names.
	 */
	DialogBox createBrowseDialog (String path) {
		// Not auto-hiding and modal: it closes only through its own buttons.
		DialogBox dialog = new DialogBox(false, true);
		DockPanel dock = new DockPanel();
		ScrollPanel scroll = new ScrollPanel();
		FlowPanel buttonHolder = new FlowPanel();
		Button okButton = new Button("Ok");
		Button cancelButton = new Button("Cancel");
		
		folderTree = new Tree();
		folderTree.addStyleName("ofdFolders");
		folderTree.addSelectionHandler(new TreeSelectionHandler(this));
		// The loading popup and the root request start before the dialog is returned or shown.
		showLoading("Fetch folders. Please wait...");
		serviceAsync.getRootNames(new RootNamesCallback(this));
		
		dialog.setStyleName("ofdMainDialog");
		scroll.setStyleName("ofdFolderScroll");
		okButton.setStyleName("dialogButton");
		cancelButton.setStyleName("dialogButton");
		buttonHolder.setStyleName("ofdButtonHolder");
		
		scroll.add(folderTree);
		buttonHolder.add(okButton);
		buttonHolder.add(cancelButton);
		dock.add(scroll, DockPanel.NORTH);
		dock.add(buttonHolder, DockPanel.SOUTH);
		
		dialog.setText("Remote Browser");
		dialog.setWidget(dock);
		okButton.addClickHandler(new OkClickHandler(this, dialog));
		cancelButton.addClickHandler(new CancelClickHandler(this, dialog));
		return dialog;
	}
	
	/**
	 * Adds a file or folder node under the given parent, or at the top of the tree when parent is null.
	 */
	void addTreeItem (TreeItem parent, String name, boolean isFile) {
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		BrowserTreeItem item;
		if (isFile) {
			builder.appendHtmlConstant("<span class='fileNode'>");
			// Escaped so that markup in a name is shown as literal text, not parsed as HTML.
			builder.appendEscaped(name);
			builder.appendHtmlConstant("</span>");
			item = new BrowserTreeItem(builder.toSafeHtml());
			item.setFile(true);
		} else {
			builder.appendHtmlConstant("<span class='folderNode'>");
			builder.appendEscaped(name);
			builder.appendHtmlConstant("</span>");
			item = new BrowserTreeItem(builder.toSafeHtml());
			item.setFile(false);
		}
		// A null parent places the item at the top level of the tree.
		if (parent == null) {
			folderTree.addItem(item);
			return;
		}
		parent.addItem(item);
	}
	
	void fetchFileNames (String path, String extension) {
		// When files were not requested, no call is made and no callback runs.
		if (showFiles) {
			serviceAsync.getFileNames(path, extension, new FileNamesCallback(this));
		}
	}
	
}
