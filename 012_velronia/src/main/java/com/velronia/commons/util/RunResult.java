package com.velronia.commons.util;

/** The result of a single write and read run */
public final class RunResult {
	/** How long did this iteration take. */
	public long elapsedMillis;
	
	/** Number of bytes written */
	public long expectedBytes;
	
	/** True if completed successfully */
	public boolean completed;
	
	/**
	 * The tester argument is not used.
	 */
	public RunResult (DiskIOTester t) { /* Empty constructor */ }
}
