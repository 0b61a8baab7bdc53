/*
 * Waits five minutes on the running thread, then resubmits the brand's customization request, even
 * if interrupted early.
 */
package com.velronia.syncrify.handler;

final class DelayedBrandRefresh implements Runnable {

	private CBrand brand;
	
	DelayedBrandRefresh(CBrand brand) {
		this.brand = brand;
	}
	
	@Override
	public final void run() {
		try {
			Thread.sleep(300000);
		} catch (InterruptedException th) {
		}
		brand.resubmitCustomizationRequest();
	}
}
