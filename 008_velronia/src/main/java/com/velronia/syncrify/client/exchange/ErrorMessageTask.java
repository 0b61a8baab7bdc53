/*
 * Carries a parent component and message so that CommonUtils.showError can be queued on the Swing
 * event thread; the dialog argument is ignored.
 */
package com.velronia.syncrify.client.exchange;

import com.velronia.archive.CommonUtils;

import java.awt.Component;

final class ErrorMessageTask implements Runnable {

	private final Component component;
	private final String msg;
	
	public ErrorMessageTask(ExchangeSettingsDialog exchangeSettingsDialog, Component component, String msg) {
		this.component = component;
		this.msg = msg;
	}

	public final void run() {
		CommonUtils.showError( component, msg);
	}
}
