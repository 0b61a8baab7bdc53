package delta;

import java.io.File;

/**
 * Receives the progress of a block comparison (delta) of one file.
 */
public interface ProgressSink {

	public void setBlockSize(int blockSize);

	public void setDanglingBytes(long danglingBytes);

	public void setInputFile(File inputFile);

	public void setMatchedBlocks(int matchedBlocks);

	public void setProcessedBytes(long processedBytesSoFar);

	public void setStartTime(long startTime);

	public void setTotalBlocks(int totalBlocks);
}
