/*
 * Runnable that makes the encrypt dialog redo its folder selection handling.
 */
package com.velronia.syncrify.client;

final class DialogRefreshTask implements Runnable {
	private EncryptDialog owner;	
	DialogRefreshTask(EncryptDialog owner) {
		this.owner = owner;
	}
	public void run() {
		owner.doFolderSelect();
	}
}
