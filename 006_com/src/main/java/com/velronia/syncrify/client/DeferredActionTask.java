/*
 * Runnable that rebuilds the restore tree from the options captured at construction, then turns
 * off the wait cursor on the component that started the action.
 */
package com.velronia.syncrify.client;

import com.velronia.archive.CommonUtils;

import java.awt.Component;

/**
 * Populates the tree and then restores the cursor of the given component
 */
final class DeferredActionTask implements Runnable {
	private RestoreRunner owner;
	private final String option;
	private final String displayOption;
	private final String sizeText;

	private final String reverseOrder;
	private final Component activator;

	DeferredActionTask(RestoreRunner rr, final String option, final String displayOption, final String rev, final String bytesUsed, final Component activator) {
		this.owner=rr;
		this.option = option;
		this.displayOption = displayOption;
		this.reverseOrder = rev;
		this.sizeText = bytesUsed;
		this.activator = activator;
	}

	/**
	 * populateTree runs first, so the wait cursor stays on until the tree is built; an exception
	 * from it skips the cursor reset.
	 */
	public final void run() {
		owner.populateTree( option, displayOption, reverseOrder, sizeText);
		CommonUtils.setWaitCursor( activator, false); 
	}
}
