package processing;

import app.crypt.WorkItem;

/**
 * Does the work of one item handed to a CustomThreader, on whichever thread runs it.
 */
public interface WorkProcessor {

	public void onThreadResult(WorkItem item);
}
