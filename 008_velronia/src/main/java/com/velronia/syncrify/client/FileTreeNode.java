package com.velronia.syncrify.client;

import javax.swing.tree.DefaultMutableTreeNode;

import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.client.plugin.RestorePlugin;

/**
 * A tree node
 * 
 */
public final class FileTreeNode extends DefaultMutableTreeNode {
	// The kind of node it is
	private int kind;

	// The state of a check-box
	private int checkState = 0;

	// Status of the file
	private int status = 0;

	// The indent for the node
	private int indent;

	// Size of the node
	private long size = -2;

	// The date of the file
	private long date = -2;

	// Number of tasks that are still pending
	private int pendingCount;

	public FileTreeNode() {
		super();
	}

	public FileTreeNode(Object userObject) {
		super(userObject);
	}

	public final String describe() {
		// Debug text: the node text, then the pending count, then the check state.
		String s = toString();
		s += " " + pendingCount;
		s += " " + checkState;
		return s;
	}

	/**
	 * Indicate this tree node has been processed
	 */
	public final void decrementPending(int n) {
		pendingCount -= n;
	}

	/**
	 * @return the date
	 */
	public final long getDate() {
		return date;
	}

	/**
	 * @return the status
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * @return 2 while updates are pending, otherwise the checkState
	 */
	public final int getDisplayState() {
		// Returns 2 while tasks are pending, whatever the check state is.
		if (pendingCount > 0) {
			return 2;
		}

		if (pendingCount < 0) {
			ActivityLog.log(30000, this, "Partial count went negative.");
		}

		return checkState;
	}

	/**
	 * @return the kind of the node
	 */
	public final int getKind() {
		return kind;
	}

	/**
	 * Get the pending count
	 */
	public final int getPendingCount() {
		return pendingCount;
	}

	/**
	 * @return the indent
	 */
	public final int getIndent() {
		return indent;
	}

	/**
	 * @return the size
	 */
	public final long getSize() {
		return size;
	}

	/**
	 * Indicate there are pending task(s) for this particular node
	 */
	public final void incrementPending(int n) {
		// Adds exactly one no matter what n is, unlike decrementPending, which subtracts n.
		pendingCount++;
	}

	/**
	 * Reset the "partial count"
	 */
	public final void resetPending() {
		pendingCount = 0;
	}

	/**
	 * Set the date for the node
	 * 
	 * @param date
	 *            the date to set
	 */
	public final void setDate(long date) {
		this.date = date;
	}

	/**
	 * Set the status
	 * 
	 * @param status
	 *            the status to set
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @param checkState
	 *            the checkState to set
	 */
	public final void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	/**
	 * Set the kind of file (same as {@link #kind})
	 * 
	 * @param kind
	 *            the kind to set
	 */
	public final void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * @param indent
	 *            the indent to set
	 */
	public final void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * @param size
	 *            the size to set
	 */
	public final void setSize(long size) {
		this.size = size;
	}

	/**
	 * Toggles the check state unless updates are pending
	 */
	public final void toggleCheck() {
		// Ignored while tasks are pending, so the state cannot change under an update.
		if (pendingCount > 0) {
			return;
		}

		// Only states 0 and 1 toggle; any other value is left unchanged.
		if (checkState == 0) {
			checkState = 1;
		} else if (checkState == 1) {
			checkState = 0;
		}

		// Enable or disable the job depending on the toggle state
		if (kind == 2 && getUserObject() instanceof RestorePlugin) {
			((RestorePlugin) getUserObject()).setActive(checkState == 0);
		}
	}
}
