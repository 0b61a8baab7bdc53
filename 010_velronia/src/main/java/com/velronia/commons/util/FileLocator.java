package com.velronia.commons.util;

import java.io.File;
import java.io.IOException;

/**
 * Hands out the server's temporary files. They live in one folder per server start, named after
 * the instance number, under the system's temp folder; folders of earlier starts are removed once
 * they are older than the cleanup period.
 */
public final class FileLocator {

	private static final FileLocator instance = new FileLocator();

	private File tempFolder = new File(System.getProperty("java.io.tmpdir"));

	private long cleanupPeriod = 4 * 86400000L;

	private FileLocator() {
	}

	public static FileLocator getInstance() {
		return instance;
	}

	/**
	 * Uses name + "_" + instanceNumber under the system's temp folder for the files of this run,
	 * and removes the folders of earlier runs that are older than the cleanup period.
	 */
	public void setTempFolder(String name, int instanceNumber) {
		File base = new File(System.getProperty("java.io.tmpdir"));
		File folder = new File(base, name + "_" + instanceNumber);
		folder.mkdirs();
		tempFolder = folder;
		removeOldFolders(base, name + "_");
	}

	public void setCleanupPeriod(long millis) {
		cleanupPeriod = millis;
		File base = tempFolder.getParentFile();
		String name = tempFolder.getName();
		int i = name.lastIndexOf('_');
		if (base != null && i > 0) {
			removeOldFolders(base, name.substring(0, i + 1));
		}
	}

	public File getTempFolder() {
		return tempFolder;
	}

	/** A new, empty, uniquely named file in the temp folder. */
	public File createTempFile(String prefix) throws IOException {
		return createTempFile(prefix, true, null);
	}

	public File createTempFile(String prefix, boolean deleteOnExit, String suffix) throws IOException {
		tempFolder.mkdirs();
		File f = File.createTempFile(prefix, suffix, tempFolder);
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}

	/** A new, uniquely named file in the temp folder. */
	public File getTempFile(String prefix) throws IOException {
		return createTempFile(prefix);
	}

	/** The file of that exact name in the temp folder; it need not exist yet. */
	public File getTempFile(String name, boolean deleteOnExit) {
		tempFolder.mkdirs();
		File f = new File(tempFolder, name);
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f;
	}

	/**
	 * The file of that name in a folder of its own within the temp folder, so that the name is
	 * kept; a null name gives a uniquely named one.
	 */
	public File getFile(String name, boolean deleteOnExit) {
		File folder = new File(tempFolder, "f" + System.nanoTime());
		folder.mkdirs();
		File f = new File(folder, name == null || name.length() == 0 ? "file.tmp" : name);
		if (deleteOnExit) {
			f.deleteOnExit();
			folder.deleteOnExit();
		}
		return f;
	}

	private void removeOldFolders(File base, String prefix) {
		File[] old = base.listFiles();
		if (old == null) {
			return;
		}
		long limit = System.currentTimeMillis() - cleanupPeriod;
		for (File f : old) {
			if (f.isDirectory() && f.getName().startsWith(prefix) && !f.equals(tempFolder)
					&& f.lastModified() < limit) {
				delete(f);
			}
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
