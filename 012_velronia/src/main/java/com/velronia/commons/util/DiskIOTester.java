package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * A utility to measure your disk write and read speeds. Each thread repeatedly writes a temporary file of random size,
 * reads it back and deletes it. Note that the values returned do not represent disk rates exactly because temporary
 * files you write to the disk can be cached, so the measured rates may be higher than what your disk can handle.
 */
public final class DiskIOTester {
	/**
	 * Overwritten to 3 by the constructor, so the initial value of 5 is never used by instances
	 * built through it.
	 */
	public int runCount = 5;
	int maxSizeMb = 8;
	private byte [] testData;
	/**
	 * A Vector, so that every tester thread can append its results without extra locking.
	 */
	List results = new Vector();;
	private List threads = new Vector();
	private StringBuffer log;
	private String lineSeparator = "\r\n";

	/**
	 * Each file written is between 1 and maxSizeMb MB.
	 * @param maxSizeMb the maximum amount of data to write and read at a time
	 * @param threadCount not used
	 */
	public DiskIOTester (int maxSizeMb, int threadCount) {
		this.maxSizeMb = maxSizeMb;
		this.runCount = 3;
	}

	// Append to the log buffer if one is provided, and always log the message
	private synchronized void writeLog(String message) {
		if (log != null) {
			log.append(message).append(lineSeparator);
		}

		LoggingFW.log(10000, "DiskIOTester", message);
	}

	public final void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	private TestSummary summarize(int threadCount) {
		TestSummary result = new TestSummary(this);
		result.threadCount = threadCount;
		result.fileCount = results.size();
		result.failedCount = 0;
		long totalIterationSpeed, bestSpeed, worstSpeed;
		totalIterationSpeed = bestSpeed = 0;
		worstSpeed = Long.MAX_VALUE;

		for (int i = 0; i < results.size(); i++) {

			// Failed?
			if (((RunResult)results.get(i)).completed == false) {
				result.failedCount ++;
			}

			// Speed?
			long speed = (((RunResult)results.get(i)).elapsedMillis == 0) ? ((RunResult)results.get(i)).expectedBytes :
				(((RunResult)results.get(i)).expectedBytes / ((RunResult)results.get(i)).elapsedMillis);

			totalIterationSpeed += speed;	// in kb/sec
			if (bestSpeed < speed) {
				bestSpeed = speed;
			}
			if (worstSpeed > speed) {
				worstSpeed = speed;
			}

			result.totalBytes += ((RunResult)results.get(i)).expectedBytes;
		}

		result.bestSpeed = bestSpeed;	// in kb/sec
		result.worstSpeed = worstSpeed;	// in kb/sec
		// With no results the average stays 0 and the worst speed stays Long.MAX_VALUE.
		if (results.size() > 0) {
			result.averageSpeed = totalIterationSpeed / results  .size();	// in kb/sec
		}

		return result;
	}

	/**
	 * Write a test file repeatedly.
	 * @param testDirectory test directory writes
	 * @param threadCount Total threads to be spawn
	 * @param log - A buffer to which all the logs are written
	 * @return results
	 */
	public final TestSummary runTest (File testDirectory, int threadCount, StringBuffer log) {

		this.log = log;

		// Create 1MB of random data used as the write pattern
		testData = new byte [1 * 1024*1024];
		// Values run from 1 to 254, so the pattern never holds a zero byte.
		for (int i = 0; i < testData.length; i++) {
			testData [i] = (byte)FormatUtil.randomInt(1, 254);
		}

		for (int i = 0; i < threadCount; i++) {
			TesterThread tt = new TesterThread (this, testDirectory, i+1);
			Thread th = new Thread(tt);
			threads.add(th);
			th.start();
		}

		// Polls until every thread ends; results are only complete after this returns.
		waitForThreads();
		TestSummary summary = summarize(threadCount);
		return summary;
	}

	/**
	 * Writes a test file of the given size, reads it back and deletes it.
	 * @return bytes read, -1 if writing failed, -2 if the file was not found for reading, -3 if reading failed
	 */
	long writeAndReadTestFile(File topDir, long mb, int threadId) {
		// The random prefix keeps names from colliding between threads and runs in the same
		// directory.
		String prefix = FormatUtil.randomString(20) + "_" + threadId;
		String filename = prefix + ".tmp";
		long totalBytesWritten = 0;
    	OutputStream os = null;
    	// Starting at a random offset and wrapping round lets each file hold a different rotation
    	// of the pattern; mb is a byte count, not megabytes.
    	int seed = FormatUtil.randomInt(0, testData.length-1), i;
		File file = new File(topDir, filename);
		try {
			os = new BufferedOutputStream(new FileOutputStream(file));
			for (i = seed, totalBytesWritten = 0; totalBytesWritten < mb; totalBytesWritten ++) {
				if (i >= testData.length) {
					i = 0;	// Reset to 0
				}
				os.write(testData[i++]);
			}
		}
		catch (FileNotFoundException e) {
			writeLog (e.getMessage());
			return -1;
		}
		catch (IOException e) {
			writeLog ("Unable to write to " + filename + ". Error occurred after writing " + totalBytesWritten + " bytes. " + e.getMessage());
			return -1;
		}
		finally {
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					writeLog ("Unable to close test file: " + filename + ". Error: " + e.getMessage());
				}
			}
		}

		// Read?
		InputStream is = null;
		long totalBytesRead = 0;
		int data;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			// The data is counted, not compared, so only the length is checked.
			while ((data = is.read()) != -1) {
				totalBytesRead ++;
			}
		}
		catch (FileNotFoundException e) {
			writeLog ("Unable to read file. It is not found: " + e.getMessage());
			return -2;
		}
		catch (IOException e) {
			writeLog ("Unable to read file due to IO exception: " + e.getMessage());
			return -3;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException e) {
					writeLog ("Unable to close test file after reading: " + filename + ". Error: " + e.getMessage());
				}
			}
		}

		// Delete file
		if (file.delete() == false) {
			writeLog ("Unable to delete " + file.getAbsolutePath());
		}

		return totalBytesRead;
	}

	private void waitForThreads() {
		int threadAliveCount;
		do {
			// Count live threads
			threadAliveCount = 0;
			for (int i = 0; i < threads.size(); i++) {
				Thread thread = (Thread) threads.get(i);
				if (thread.isAlive()) {
					threadAliveCount++;
				}
			}
			
			// If none alive, we are done
			if (threadAliveCount == 0) {
				break;
			}
			
			// Sleep a sec before trying again
			try {
				Thread.sleep(1000);
			} 
			catch (InterruptedException e) {
				// no harm
			}
		} while (true);
	}
}
