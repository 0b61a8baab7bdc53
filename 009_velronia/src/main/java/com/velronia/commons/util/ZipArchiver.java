package com.velronia.commons.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP archive helpers of the server.
 */
public final class ZipArchiver {

	private ZipArchiver() {
	}

	/**
	 * Extracts every entry of the archive below the target folder.
	 */
	public static void extractAll(String zipFileName, String targetDir) throws IOException {
		File target = new File(targetDir);
		try (ZipFile zip = new ZipFile(zipFileName)) {
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						os.write(buf, 0, n);
				}
			}
		}
	}
}
