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

	// The type of the top-level folder the node stands for
	private int fileType;

	// 0 while the children are not loaded yet, 1 once loaded, 2 while loading
	private int loadState;

	// The mark the selection left on the node
	private int selectionMark;

	// Bit flags: 1 = the client reports a problem, 4 = inspected, 8 = a symbolic link
	private int flags;

	// Text of the problem the client reported for the node
	private String statusText;

	// The text shown for the node in place of its user object
	private String description;

	// Number of restore points the plugin of the node holds
	private int restorePoint;

	// Whether the folder is synchronized both ways
	private boolean twoWaySync;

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
			ActivityLog.log(ActivityLog.WARN, this, "Partial count went negative.");
		}

		return checkState;
	}

	/**
	 * @return the check state: 0 checked, 1 excluded, 2 partly excluded
	 */
	public final int getCheckState() {
		return checkState;
	}

	/**
	 * @return the kind of the node
	 */
	public final int getKind() {
		return kind;
	}

	/**
	 * @return 1 for a plugin node, 0 for a file or folder
	 */
	public final int getPluginLevel() {
		return kind == 2 && getUserObject() instanceof RestorePlugin ? 1 : 0;
	}

	public final int getFileType() {
		return fileType;
	}

	public final void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public final int getLoadState() {
		return loadState;
	}

	public final int getSelectionMark() {
		return selectionMark;
	}

	public final void setSelectionMark(int selectionMark) {
		this.selectionMark = selectionMark;
	}

	public final boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final int getRestorePoint() {
		return restorePoint;
	}

	public final boolean getTwoWaySyncFlag() {
		return twoWaySync;
	}

	/**
	 * The tags of a node are the user objects of its children, in the children's order
	 */
	public final int getTagCount() {
		return getChildCount();
	}

	public final Object getTag(int index) {
		return index < getChildCount() ? ((DefaultMutableTreeNode) getChildAt(index)).getUserObject() : null;
	}

	/**
	 * Marks every loaded node below this one excluded
	 */
	public final void markSubtreeExcluded() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof FileTreeNode) {
				((FileTreeNode) getChildAt(i)).setCheckState(1);
				((FileTreeNode) getChildAt(i)).markSubtreeExcluded();
			}
		}
	}

	@Override
	public String toString() {
		return description != null ? description : super.toString();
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
		// Adds n, matching decrementPending, which subtracts n.
		pendingCount += n;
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
