package b;

import java.io.File;

/**
 * Lets a caller decide, file by file, using the server's time as well as the local file.
 */
public interface FileAcceptor 
{
	/**
	 * Checks whether a file is accepted.
	 * <p>
	 * @param f File to check
	 * @param serverLMT At server, the last modification time of the file
	 * @return <code>true</code> if accepted; <code>false</code>
	 *         otherwise.
	 */
	public boolean accept( File f, long serverLMT );

}
