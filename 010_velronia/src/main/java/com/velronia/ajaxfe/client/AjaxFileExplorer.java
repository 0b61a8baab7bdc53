package com.velronia.ajaxfe.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * This is the entry point to the web file manager of the Explore page. The mounting points of
 * the logged in user (the profile folders) and the folders under them make a tree; the files of
 * the selected folder are listed, and a double click on a file downloads it through the
 * download URL of the server's configuration, a double click on a folder opens it.
 */
public class AjaxFileExplorer implements EntryPoint, ListControlMouseListener {

	final FileManServiceAsync service = (FileManServiceAsync) GWT.create(FileManService.class);

	Tree folderTree = new Tree();
	ListControl fileList = new ListControl();
	FileHolder[] files = new FileHolder[0];
	String downloadUrl = "";

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		fileList.setMouseClickListener(this);
		fileList.setStyleName("feFileList");
		folderTree.addStyleName("feFolders");
		folderTree.addSelectionHandler(new SelectionHandler() {
			public void onSelection(SelectionEvent event) {
				openFolder((TreeItem) event.getSelectedItem());
			}
		});
		HorizontalPanel panel = new HorizontalPanel();
		panel.add(folderTree);
		panel.add(fileList);
		RootPanel.get("fileExplorer").add(panel);

		service.getConfigParameters(new ExplorerCallback() {
			public void onSuccess(Object result) {
				downloadUrl = ((ConfigParamHolder) result).getDownloadUrl();
			}
		});
		service.getMountingPoints(new ExplorerCallback() {
			public void onSuccess(Object result) {
				MountingPoint[] points = (MountingPoint[]) result;
				for (int i = 0; points != null && i < points.length; i++) {
					TreeItem item = new TreeItem();
					item.setText(points[i].getFriendlyName());
					item.setUserObject(new String[] {points[i].getPath(), ""});
					folderTree.addItem(item);
				}
			}
		});
	}

	/**
	 * Lists the files of the folder of the given tree item, and its sub folders under it the first time.
	 */
	void openFolder(final TreeItem item) {
		final String[] place = (String[]) item.getUserObject();
		if (item.getChildCount() == 0) {
			service.getFolders(place[0], place[1], new ExplorerCallback() {
				public void onSuccess(Object result) {
					FolderHolder[] folders = (FolderHolder[]) result;
					for (int i = 0; folders != null && i < folders.length; i++) {
						TreeItem child = new TreeItem();
						child.setText(folders[i].getName());
						child.setUserObject(new String[] {place[0], place[1] + "/" + folders[i].getName()});
						item.addItem(child);
					}
					item.setState(true);
				}
			});
		}
		service.getFiles(place[0], place[1], "", new ExplorerCallback() {
			public void onSuccess(Object result) {
				files = result == null ? new FileHolder[0] : (FileHolder[]) result;
				fileList.removeAllRows();
				fileList.setText(0, 0, "Name");
				fileList.setText(0, 1, "Size");
				fileList.setText(0, 2, "Modified");
				fileList.setText(0, 3, "Type");
				for (int i = 0; i < files.length; i++) {
					fileList.setText(i + 1, 0, files[i].getName());
					fileList.setText(i + 1, 1, files[i].getSize());
					fileList.setText(i + 1, 2, files[i].getModifiedDate());
					fileList.setText(i + 1, 3, files[i].getFileType());
				}
			}
		});
	}

	public void onClick(Widget sender, Event event) {
	}

	/**
	 * Opens the folder or downloads the file of the row that was double clicked.
	 */
	public void onDoubleClick(Widget sender, Event event) {
		int row = fileList.getSelectedRowFrom(event);
		if (row < 1 || row > files.length) return;
		FileHolder file = files[row - 1];
		TreeItem folder = folderTree.getSelectedItem();
		if (file.isDirectory()) {
			for (int i = 0; i < folder.getChildCount(); i++) {
				if (folder.getChild(i).getText().equals(file.getName())) {
					folderTree.setSelectedItem(folder.getChild(i));
				}
			}
			return;
		}
		String[] place = (String[]) folder.getUserObject();
		Window.Location.assign(downloadUrl + URL.encodeQueryString(place[0] + place[1] + "/" + file.getName()));
	}

	public void onRightClick(Widget sender, Event event) {
	}

	/**
	 * Shows a failed call in a message box.
	 */
	abstract static class ExplorerCallback implements AsyncCallback {
		public void onFailure(Throwable caught) {
			new MessageBox("Error", SafeHtmlUtils.htmlEscape(String.valueOf(caught.getMessage())), "Ok").center();
		}
	}
}
