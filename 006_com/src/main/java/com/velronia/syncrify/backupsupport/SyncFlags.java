/*
 * Carries two independent boolean flags with plain getters and setters, both false until set.
 */
package com.velronia.syncrify.backupsupport;

public final class SyncFlags {

	private boolean firstFlag;
	private boolean secondFlag;

	public final boolean getFirstFlag() {
		return firstFlag;
	}

	public final boolean getSecondFlag() {
		return secondFlag;
	}

	public final void setFirstFlag(boolean firstFlag) {
		this.firstFlag = firstFlag;
	}

	public final void setSecondFlag(boolean diffFlag) {
		this.secondFlag = diffFlag;
	}
}
