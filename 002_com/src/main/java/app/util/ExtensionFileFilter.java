package app.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts files by their extension and, optionally, by their last-modified time. The file type
 * picks what is matched: 1 files only, 2 folders only, 3 files matched by extension and every folder.
 */
public final class ExtensionFileFilter implements FileFilter {

	private final List<String> extensions = new ArrayList<String>();
	private long modifiedAfter = 0L;
	private boolean ignoreCase = false;
	private int fileType = 1;

	public final void addExtension(String extension) {
		extensions.add(extension);
	}

	public final void setExtension(String extension) {
		extensions.clear();
		extensions.add(extension);
	}

	public final void setModifiedAfter(long time) {
		modifiedAfter = time;
	}

	public final void setIgnoreCase(boolean ignore) {
		ignoreCase = ignore;
	}

	public final void setFileType(int type) {
		fileType = type;
	}

	@Override
	public final boolean accept(File file) {
		if (file.isDirectory()) return fileType == 2 || fileType == 3;
		if (fileType == 2) return false;
		if (modifiedAfter > 0 && file.lastModified() < modifiedAfter) return false;
		String name = ignoreCase ? file.getName().toLowerCase() : file.getName();
		for (String ext : extensions) {
			if (name.endsWith(ignoreCase ? ext.toLowerCase() : ext)) return true;
		}
		return false;
	}
}
