/*
 * On a Browse click, builds a modal dialog with a new folder tree in a scroll panel above Ok and
 * Cancel buttons, shows the loading popup and asks the server for root names. The tree is stored
 * on the shared dialog object, so the selection handler and the root, folder and file callbacks
 * all add to the same tree. Each click replaces it with a new, empty tree. Results arrive after
 * the dialog is on screen, and RootNamesCallback fills the tree and hides the popup.
 */
package com.velronia.ajaxofd.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Tree;

/**
 * Responds to button click
 *
 */
final class BrowseClickHandler implements ClickHandler {
    
    private AjaxOpenFileDlg dialog;     // Referring to outer this
    
    BrowseClickHandler(AjaxOpenFileDlg dialog) {
        this.dialog = dialog;
    }
    
    public final void onClick(ClickEvent event) {

        // Stops the browser's default action for this click event.
        event.preventDefault();

        // Create a dialog box; auto-hide = false, modal = true
        DialogBox dialogBox = new DialogBox(false, true);
        DockPanel panel = new DockPanel();

        ScrollPanel contents = new ScrollPanel();
        FlowPanel buttonLayout = new FlowPanel();
        Button ok = new Button("Ok");
        Button cancel = new Button("Cancel");
        
        // Create the folder tree
        dialog.folderTree = new Tree();
        dialog.folderTree.addStyleName("ofdFolders");
        // The handler is attached before any items exist, so selecting a root later fetches its
        // subfolders.
        dialog.folderTree.addSelectionHandler(new TreeSelectionHandler(dialog));

        // The popup must be shown before the request is sent, because the callback hides it on
        // both success and failure.
        dialog.showLoading("Fetch folders. Please wait...");
        // Returns at once, so the dialog below is built and shown while the roots are still
        // loading.
        dialog.serviceAsync.getRootNames(new RootNamesCallback(dialog));

        dialog.folderTree = dialog.folderTree;
 
        dialogBox.setStyleName("ofdMainDialog");
        
        contents.setStyleName("ofdFolderScroll");
        ok.setStyleName("dialogButton");
        cancel.setStyleName("dialogButton");
        buttonLayout.setStyleName("ofdButtonHolder");

        contents.add(dialog.folderTree);
        buttonLayout.add(ok);
        buttonLayout.add(cancel);
        panel.add(contents, DockPanel.NORTH);
        panel.add(buttonLayout, DockPanel.SOUTH);
 
        // Set the dialog box's caption.
        dialogBox.setText("Remote Browser");

        dialogBox.setWidget(panel); 
        
        // Both handlers get the dialog box so that they can hide it.
        ok.addClickHandler(new OkClickHandler(dialog, dialogBox));
        cancel.addClickHandler(new CancelClickHandler(dialog, dialogBox));
        
        // Show the dialog relative to the button.
        dialogBox.showRelativeTo(dialog.browseButton);
    }
}
