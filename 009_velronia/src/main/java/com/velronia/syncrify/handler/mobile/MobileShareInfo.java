package com.velronia.syncrify.handler.mobile;

import java.io.File;

/**
 * Holds a share's label, share name and path, plus the on-disk file. The handler passed to the
 * constructor is not kept.
 */
final class MobileShareInfo {
	String label;
	String shareName;
	String filePath;
	
	File file; // The file object on disk

	MobileShareInfo(MDHandler handler) {
		
	}

	/**
	 * Returns the folder containing the file, or null if no file is set.
	 */
	File getParentFolder() {
		if (file == null) {
			return null;
		}
		return file.getParentFile();
	}

	/**
	 * Returns the parent path of the label, or an empty string if it has none.
	 */
	String getLabelParentPath() {
		File labelFile;
		// The label is treated as a path. A label without a separator, such as "docs", has no
		// parent and yields "".
		if (label != null && (labelFile = new File(label)).getParentFile() != null) {
			return labelFile.getParentFile().getPath();
		}
		return "";
	}

	/**
	 * Returns the file path without a trailing '$', or an empty string if it is not set.
	 */
	String getFilePathWithoutDollar() {
		if (filePath == null) {
			return "";
		}
		// Only one trailing '$' is removed: "share$$" becomes "share$".
		if (filePath.endsWith("$")) {
			return filePath.substring(0, filePath.length() - 1);
		}
		return filePath;
	}
}
