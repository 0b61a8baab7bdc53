/*
 * Holds one file or folder entry, with a name, a path and a file flag, for the mobile listing.
 */
package com.velronia.syncrify.bean;

import com.velronia.syncrify.filemanager.SyncrifyFileManagerServer;

import java.io.File;

public class FileFolderHolder4MobileDevices {
	
	private boolean file;  // else directory
	private String name;
	private String path;

	/**
	 * Files get an icon chosen by SyncrifyFileManagerServer from the name; folders always get
	 * images/folder.gif.
	 */
	public String getImageSrc() {

		if (file) {
			return new SyncrifyFileManagerServer().getImagePath(new File(name)); 
		} else {
			return  "images/folder.gif";
		}
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}
	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
