/*
 * Holds the name, path and file-or-folder flag of one listed entry, and picks an icon path from
 * them.
 */
package com.velronia.syncrify.bean;

import com.velronia.syncrify.filemanager.SyncrifyFileManager;

import java.io.File;

public class FileFolderHolder4MobileDevices {
	private String name;
	private String path;
	private boolean file;
		
	/**
	 * Files get the icon that SyncrifyFileManager picks from the name alone; folders always get
	 * the fixed folder GIF.
	 */
	public String getImageSrc() {
		if ( this.file) 
			return new SyncrifyFileManager().getImagePath( new File( this.name));
		
		return "images/folder.gif";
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
