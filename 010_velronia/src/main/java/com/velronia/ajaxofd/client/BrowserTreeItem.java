/*
 * A tree item with a flag that tells files from folders. The name callbacks set the flag, and the
 * selection handler reads it so that it fetches no children for files.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

/**
 * Let's you store whether the file tree item is a folder or file
 *
 */
public class BrowserTreeItem extends TreeItem {
    
    /**
     * Defaults to false, so an item built without a call to setFile counts as a folder.
     */
    private boolean file = false; 

    public BrowserTreeItem() {
        super();
    }

    public BrowserTreeItem(String html) {
        super();
        // The text is used as raw HTML, so callers escape the names they wrap in spans.
        setHTML(html);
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
