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
 * This is a class that takes a root directory and number of threads as
 * parameters, and creates specified number of threads. Each thread then
 * creates a temp file in the given root directory and writes data to it. Once
 * finished, it reads the file and deletes it.
 */
public final class DiskSpeedTester {
	int maxFileMb = 8;
	public int iterations = 5;

	private String lineSeparator = "\r\n";
	private byte buffer[];
	List results = new Vector();
	private List threads = new Vector();
	private StringBuffer logBuffer;

	/**
	 * Constructor
	 * 
	 * @param maxMBPerFile
	 *            Maximum file size, in megabytes to write
	 * @param duration
	 *            Not used
	 */
	public DiskSpeedTester(int maxMBPerFile, int duration) {
		this.maxFileMb = maxMBPerFile;
		this.iterations = 3;
	}

	private synchronized void log(String What) {
		if (null != logBuffer)
			logBuffer.append(What).append(lineSeparator);

		LoggingFW.log(LoggingFW.DEBUG, "DiskIOTester", What);
	}

	public final void setLineSeparator(String ls) {
		lineSeparator = ls;
	}

	private TestSummary buildSummary(int threadCount) {
		TestSummary tr = new TestSummary(this);
		tr.threadCount = threadCount;
		tr.fileCount = results.size();
		tr.failedCount = 0;
		long avg = 0;
		long best = 0;
		long worst = Long.MAX_VALUE;
		long current;

		for (int i = 0; i < results.size(); i++) {
			if (!((FileTestResult) results.get(i)).complete)
				tr.failedCount++;

			current = ((FileTestResult) results.get(i)).elapsedMillis == 0 ? ((FileTestResult) results.get(i)).bytes
					: ((FileTestResult) results.get(i)).bytes / ((FileTestResult) results.get(i)).elapsedMillis;

			avg += current;

			if (best < current)
				best = current;

			if (worst > current)
				worst = current;

			tr.totalBytes += ((FileTestResult) results.get(i)).bytes;
		}
		tr.bestSpeed = best;
		tr.worstSpeed = worst;
		if (results.size() > 0)
			tr.avgSpeed = avg / results.size();

		return tr;

	}

	public final TestSummary runTest(File f, int threadCount, StringBuffer out) {
		logBuffer = out; // log lines are also collected here
		// One shared 1 MB buffer of random bytes is used by all threads
		buffer = new byte[1024 * 1024];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) GenericUtils.randomInt(1, 254);
		}

		for (int i = 0; i < threadCount; i++) {
			SpeedTestWorker jw = new SpeedTestWorker(this, f, i + 1);
			Thread t = new Thread(jw);
			threads.add(t);
			t.start();
		}

		waitForThreads();

		return buildSummary(threadCount);
	}

	/**
	 * Writes a temp file of the given length, reads it back and deletes it
	 * 
	 * @param f
	 *            Directory where file is to be written
	 * @param length
	 *            Number of bytes to write
	 * @param threadNum
	 *            Identity of the current thread
	 * @return number of bytes read, -1 for write error, -2 if the file is not
	 *         found for reading, -3 for read error
	 */
	long writeReadFile(File f, long length, int threadNum) {
		String tn = GenericUtils.randomAlphanumeric(20) + "_" + threadNum + ".tmp";
		long bytesWritten = 0;

		OutputStream out = null;

		InputStream in = null;
		long bytesRead = 0;

		// Random start offset in the shared buffer
		int start = GenericUtils.randomInt(0, buffer.length - 1);
		File testFile = new File(f, tn);

		try {
			out = new BufferedOutputStream(new FileOutputStream(testFile));
			int pos = start;
			for (int i = 0; i < length; i++) {
				if (pos >= buffer.length)
					pos = 0; // wrap around
				out.write(buffer[pos]);
				pos++;
				bytesWritten++;
			}

		} catch (FileNotFoundException e) {
			log(e.getMessage());
			return -1;
		} catch (IOException e) {
			log("Unable to write to " + tn + ". Error occurred after writing " + bytesWritten + " bytes. "
					+ e.getMessage());
			return -1;
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					log("Unable to close test file: " + tn + ". Error: " + e.getMessage());
				}
			}
		}

		// Read
		try {

			in = new BufferedInputStream(new FileInputStream(testFile));

			int c;
			while ((c = in.read()) != -1) {
				bytesRead++;
			}
		} catch (FileNotFoundException e) {
			log("Unable to read file. It is not found: " + e.getMessage());
			return -2;
		} catch (IOException e) {
			log("Unable to read file due to IO exception: " + e.getMessage());
			return -3;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					log("Unable to close test file after reading: " + tn + ". Error: " + e.getMessage());
				}
			}
		}

		// Clean the temp file
		if (!testFile.delete())
			log("Unable to delete " + testFile.getAbsolutePath());

		return bytesRead;
	}

	/**
	 * Wait for all threads to be done before returning the control
	 */
	private void waitForThreads() {
		Thread t;
		// Wait for the threads to be done before calling back
		while (true) {
			int alive = 0;
			for (int i = 0; i < threads.size(); i++) {
				t = (Thread) threads.get(i);
				if (t.isAlive())
					alive++;
			}

			if (alive == 0)
				break;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}
}
