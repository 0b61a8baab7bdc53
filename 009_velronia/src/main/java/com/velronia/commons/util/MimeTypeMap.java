package com.velronia.commons.util;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Content types by file extension: the added mappings first, then the platform's own map.
 */
public final class MimeTypeMap implements FileNameMap {
	private final Map mappings = new HashMap();

	/**
	 * @param extension extension without the dot, e.g. "pdf"
	 * @param contentType content type, e.g. "application/pdf"
	 */
	public void addMapping(String extension, String contentType) {
		mappings.put(extension.toLowerCase(), contentType);
	}

	public String getContentTypeFor(String fileName) {
		int i = fileName.lastIndexOf('.');
		if (i >= 0) {
			String type = (String) mappings.get(fileName.substring(i + 1).toLowerCase());
			if (type != null)
				return type;
		}
		return URLConnection.getFileNameMap().getContentTypeFor(fileName);
	}
}
