package progress;

import java.io.File;

/**
 * Told how much of a file has been sent so far.
 */
public interface FileStatusViewer {

	/**
	 * @return false to stop sending the file
	 */
	public boolean onFileProgress(File file, long bytesRead);
}
