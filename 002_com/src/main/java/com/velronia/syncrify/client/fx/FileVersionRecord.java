package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.ClientConstants;

import javafx.beans.property.SimpleStringProperty;

import app.util.FileUtils2;

/**
 * Table row model. All values are formatted into strings once in the constructor and are not
 * updated afterwards.
 */
public class FileVersionRecord {

	private SimpleStringProperty lastModifiedDate;
	private SimpleStringProperty versionNum;
	private SimpleStringProperty fileSize;

	public FileVersionRecord(int versionNum, long lastModifiedDate, long fileSize) {
		// A negative version number means there is no version, and the NO_VERSION text is shown
		// instead.
		this.versionNum 			= new SimpleStringProperty( versionNum < 0 ? ClientConstants.NO_VERSION : String.valueOf(versionNum));
		this.lastModifiedDate 		= new SimpleStringProperty( FileUtils2.formatDate(lastModifiedDate));
		this.fileSize 				= new SimpleStringProperty( FileUtils2.formatSize(fileSize));
	}

	/**
	 * Returns the formatted last modified date of the file.
	 */
	public String getLastModifiedDate() {

		return lastModifiedDate.get();
	}

	public String getVersionNum() {
		return versionNum.get();
	}

	public String getFileSize() {
		return fileSize.get();
	}
}
