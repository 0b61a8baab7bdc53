package com.velronia.syncrify.handler;

/**
 * Resubmits the customization request five minutes after being started
 */
final class DelayedBrandCheck implements Runnable {

	private CBrand m_oSCBrand;

	DelayedBrandCheck(final CBrand i_oSCBrand) {
		m_oSCBrand = i_oSCBrand;
	}

	@Override
	public final void run() {
		try {
			// 300000 ms is five minutes, and the running thread stays blocked for all of it.
			Thread.sleep(300000);
		} catch (InterruptedException _iex) {
			// An interrupted wait still resubmits
		}
		m_oSCBrand.resubmitCustomizationRequest();
	}
}
