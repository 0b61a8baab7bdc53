package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * Represents an item in the tree browser. The reason behind this class
 * is so that we can identify a node as being a file or a folder. 
 */
public class BrowserTreeItem extends TreeItem {
	
	/**
	 * Defaults to folder; addTreeItem sets it explicitly for every node it creates.
	 */
	private boolean file = false;
	
	public BrowserTreeItem () {
		super();
	}

	public BrowserTreeItem(SafeHtml safeHtml) {
		super(safeHtml);
	}

	public BrowserTreeItem(Widget widget) {
		super(widget);
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}
	
}
