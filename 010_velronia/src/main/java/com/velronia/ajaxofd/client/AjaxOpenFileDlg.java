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
 * Entry point classes define <code>onModuleLoad()</code>.
 */
public class AjaxOpenFileDlg implements EntryPoint {
    
    Button browseButton;
    TextBox pathBox;
    Tree folderTree;

    TreeItem selectedItem = null;
    
    PopupPanel loadingPopup = null;
    private Label loadingLabel = new Label("Loading. Please wait...");
    
    String pathSeparator = "/";
    boolean showFiles = false;
    
    String currentPath = "";
    
    /**
     * Create a remote service proxy to talk to the server-side open file dialog service.
     */
    final OpenFileDlgServiceAsync rpcService = (OpenFileDlgServiceAsync) GWT.create(OpenFileDlgService.class);        

    /**
     * Navigates the tree item tree to generate its path
     */
    String getItemPath(TreeItem item) {
        // A root item's text is used as is, so roots carry their own leading prefix; children join
        // with pathSeparator unless the parent already ends with it, e.g. "C:\" + "Temp" gives
        // "C:\Temp", not "C:\\Temp".
        if (item.getParentItem() == null)
            return item.getText();
        String parentText = getItemPath(item.getParentItem());
        if (parentText.endsWith(pathSeparator))     // Parent already ends with the separator
            return parentText + item.getText();
        return parentText + pathSeparator + item.getText();    
    }
    
    /**
     * This is the entry point method.
     */
    public void onModuleLoad() {
        browseButton = new Button("Browse");
        pathBox = new TextBox();
        pathBox.setText("");                                // NOT currentPath
        pathBox.setStyleName("ofdPathText");
        pathBox.setName("selectedPath");
        
        browseButton.setStyleName("dialogButton");
        browseButton.setTitle("Click here to browse the for remote folders");
        
        // The separator arrives asynchronously; until the reply lands, getItemPath joins with the
        // default "/".
        rpcService.getFileSeparator(new FileSeparatorCallback(this));

        RootPanel.get("path").add(pathBox);
        RootPanel.get("browse").add(browseButton);

        // Focus the cursor on the path box when the app loads
        pathBox.setFocus(true);

        Element showFilesepdElement;
        ExistingHidden showfilesHidden;
        // showFiles turns on whenever an element with id "showFiles" exists and its hidden value
        // is non-null, whatever that value is.
        if ((showFilesepdElement = DOM.getElementById("showFiles")) != null)
            if ((showfilesHidden = new ExistingHidden(showFilesepdElement)).getValue() != null)
                showFiles = true;
        
        browseButton.setTitle("Click here to select a folder");
        browseButton.addClickHandler(new BrowseClickHandler(this));
        
    }

    
    /**
     * Shows the loading popup with the given message, or hides it when the message is empty.
     * @param msg message to show
     */
    void showLoading(String msg){
        // The popup is built once and reused; loadingLabel is shared, so each call only swaps its
        // text.
        if (loadingPopup == null) {
            loadingPopup  = new PopupPanel(false, true);            // No auto-hide, modal popup
            Grid grid = new Grid(1, 2);
            grid.setWidget(0, 0, new Image("images/loading.gif"));
            grid.setWidget(0, 1, loadingLabel);
            loadingPopup.setWidget(grid);
        }
        // An empty message hides the popup; msg must not be null or this throws.
        if(msg.isEmpty()){
            loadingPopup.hide();
        }else{
            loadingLabel.setText(msg);
            loadingPopup.setPopupPositionAndShow(new PopupPositionCallback(this));
        }
    }
}
