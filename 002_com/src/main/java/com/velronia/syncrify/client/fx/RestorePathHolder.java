package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.BackupJob;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Holds a file or folder entry offered for restore, along with its icon.
 */
public class RestorePathHolder {
	boolean folder;
	String folderName;
	String folderPath;
	private ImageView image;
	
	// The backup job this entry belongs to.
	BackupJob details;

	public void setFolder (boolean folder) {
		this.folder = folder;
	}
		
	/**
	 * The icon is created on first call and cached, so changing the folder flag afterwards does
	 * not change an icon already returned.
	 */
	public ImageView getImage() {
		if (image==null) {
			if (folder) {
				image = new ImageView (new Image("/images/folder_open_16.gif")) ;		
			} else {
				image = new ImageView (new Image("/images/file_16.gif")) ;
			}
		}
		return image;
	}

	public String getFolderName () {
		return folderName;
	}

	public String getFolderPath () {
		return folderPath;
	}
}
