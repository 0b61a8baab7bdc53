package com.velronia.syncrify.client;

import java.io.IOException;
import java.io.InputStream;

import com.velronia.crypto.FileUtils;

import logging.Logger;

/**
 * Reads a bundled text resource (a page or template), in the client's language where a
 * translated variant ships.
 */
public final class ResourceLoader {

	/**
	 * @return the text of the resource, or an empty string when it cannot be read
	 */
	public final String readText(String path) {
		InputStream in = getClass().getResourceAsStream(new ResourceResolver().resolve(path));
		if (in == null) {
			Logger.log(Logger.WARN, this, "Unable to locate " + path);
			return "";
		}
		try {
			return FileUtils.readStream(in);
		} catch (IOException e) {
			Logger.log(Logger.ERROR, this, "Unable to read " + path + ". " + e.getMessage());
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}
}
