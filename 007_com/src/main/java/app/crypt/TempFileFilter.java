package app.crypt;

import java.io.File;
import java.io.FilenameFilter;

final class TempFileFilter implements FilenameFilter {
	private TempFileManager owner;
	
	TempFileFilter(TempFileManager owner) {
		this.owner = owner;
	}
	
	/**
	 * Accepts names with the shared prefix but not this instance's prefix, so cleanup leaves the
	 * running instance's files alone.
	 */
	public final boolean accept(File dir, String fileName) {
		if (fileName == null) return false;
		if (fileName.startsWith(owner.prefix) && (!fileName.startsWith(owner.getTempPrefix())) ) {
			// matches because this is a temporary file prefixed using the instance's static prefix
			// but not the instance specific prefix
			return true;
		} else {
			return false;
		}
	}
}
