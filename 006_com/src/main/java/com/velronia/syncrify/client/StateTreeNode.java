package com.velronia.syncrify.client;

import com.velronia.common.util.logging.LogWriter;
import com.velronia.syncrify.client.plugin.RestorePlugin;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with a stored state of 0 or 1, a kind, and a count of pending work kept only in
 * memory.
 */
public final class StateTreeNode extends DefaultMutableTreeNode {

	public StateTreeNode() {
	}

	public StateTreeNode(Object userObject) {
		super(userObject);
	}

	private int state = 0;

	private int kind;
	private int count = 0;

	public void setCount(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return this.count;
	}
	
	/**
	 * Kept in memory only. While it is positive the node reports state 2 (in progress)
	 * instead of its stored state.
	 */
	private int pending;

	/** 
	 * Returns the state of the node:
	 * <PRE>
	 * 		2 (in progress) if the pending count is positive
	 * 		otherwise the stored state
	 * </PRE>
	 */
	public int getState() {

		/*
		 * Pending count gets precedence over the stored state
		 */		
		if (pending > 0) {
			// The pending count takes precedence over the stored state.
			return 2;
		} else if (pending < 0) {
			// A negative count is only logged; the stored state is still returned.
			LogWriter.log(LogWriter.WARN, this,
				"Partial count went negative.");
		}
		return state;
	}

	public int getKind() {
		return kind;
	}
	
	public int getPending() {
		return pending;
	}
	
	/**
	 * Subtracts partialCount, the same amount incrementPending adds. Unequal amounts can
	 * drive pending negative.
	 */
	public void decrementPending(int partialCount) {
		this.pending = this.pending - partialCount;
	}
	
	public void incrementPending(int partialCount) {
		this.pending = this.pending + partialCount;
	}
	
	public void resetPending() {
		this.pending = 0;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * Switches the stored state between 0 and 1
	 */
	public void toggle() {
				
		/*
		 * Nothing changes while items are still pending
		 */
		if (this.pending > 0) {
			// A node with pending work ignores toggling.
			return;
		}
		
		// Only 0 and 1 swap; any other state is left unchanged.
		if (this.state == 0) {
			this.state = 1;
		} else if (this.state == 1) {
			this.state = 0;
		}		

		/*
		 * For a plugin node pass the new state on to the plugin as well
		 */
		if (this.kind == 2 && this.getUserObject() instanceof RestorePlugin) {
			((RestorePlugin)this.getUserObject()).setActive(this.state == 0);
		}
	}
}
