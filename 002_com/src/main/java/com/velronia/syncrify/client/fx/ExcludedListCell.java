/*
 * Shows each exclusion-list entry as its excluded file name, with an icon chosen from whether that
 * path exists on this machine now and whether it is a folder.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ServerFileKey;

import java.io.File;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * List Cell class so that we could display different icon next
 * to the name of the file/folder in the exclusion list.
 */
public class ExcludedListCell<T> extends ListCell<ServerFileKey> {
	
	 /**
	  * These images are shared by all cells and loaded once; each cell wraps them in its own
	  * ImageView.
	  */
	 public static final Image imgIgnoredFileNotFound = new Image("/images/btnExitD.gif");
	 public static final Image imgIgnoredFile 			= new Image("/images/ignoredFile.png");
	 public static final Image imgIgnoredFolder 			= new Image("/images/ignoredFolder.png");

	public ExcludedListCell() {
		super();
	}

	@Override
	public void updateItem(ServerFileKey item, boolean empty) {
		super.updateItem( item, empty );
		// Cells are reused, so an empty or null row must clear both the text and the icon left
		// from an earlier item.
		if ( empty || item == null) {
			setText( null );
			setGraphic( null );
		} else {
			setText( item.getExcludedFileName());
            // Setup up the icon
            File theFile = new File(item.getExcludedFileName());
            // The disk is checked on every update. A missing path gets the not-found icon whether
            // it was a file or a folder.
            if ( !theFile.exists() ) {
            	setGraphic( new ImageView(imgIgnoredFileNotFound));
            } else {
            	if ( theFile.isDirectory() ) {
            		setGraphic( new ImageView(imgIgnoredFolder));
            	} else {
            		setGraphic( new ImageView(imgIgnoredFile));
            	}
            }
		}
	}
}
