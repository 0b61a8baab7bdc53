package com.velronia.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries of a ZIP/JAR archive.
 */
public final class ClassBytesSource {
	private final String archiveName;

	public ClassBytesSource(String archiveName) {
		this.archiveName = archiveName;
	}

	/**
	 * Returns the bytes of the entry, or null when the archive has no such entry or cannot be read.
	 */
	public byte[] readEntry(String entryName) {
		try (ZipFile zip = new ZipFile(archiveName)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null)
				return null;
			try (InputStream in = zip.getInputStream(entry)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toByteArray();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
