/*
 * Adds file display data to FolderHolder: a preformatted size string next to the raw byte count,
 * the modification date, the type and an icon path, all stored as given.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileHolder extends FolderHolder implements Serializable
{
	protected String size;
	protected long sizeInBytes;
	protected String modifiedDate;
	protected String fileType;
	protected String imagePath;
	
	public String getFileType()
	{
		return fileType;
	}
	/**
	 * Never returns null: an unset or null image path yields the generic unknown-file icon.
	 */
	public String getImagePath()
	{
		if (imagePath == null)
			return "images/icons/unknown.png";
		else
			return imagePath;
	}
	
	public String getModifiedDate()
	{
		return modifiedDate;
	}
	
	public String getSize()
	{
		return size;
	}
	
	public void setFileType(String fileType)
	{
		this.fileType = fileType;
	}
	
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public void setModifiedDate(String modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}
	
	public void setSize(String size)
	{
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}
}
