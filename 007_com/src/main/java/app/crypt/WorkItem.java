package app.crypt;

/**
 *  Work handed to CustomThreader; remembers the name of the thread that created it
 */
public class WorkItem {
	private String threadName;
	/**
	 * Set by CustomThreader only on the threaded path; it stays 0 otherwise.
	 */
	protected int iterationNumber;
	
	public WorkItem() {
		// Records the creating thread, not the worker that later runs the item.
		this.threadName = Thread.currentThread().getName();
	}

	public final String getThreadName() {
		return threadName;
	}

	public final void setIterationNumber(int interationNumber) {
		this.iterationNumber = interationNumber;
	}
}
