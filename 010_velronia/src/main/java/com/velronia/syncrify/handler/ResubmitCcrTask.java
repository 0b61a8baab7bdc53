/*
 * Submits a custom client request for the brand with the stored tag and label; on success it sets
 * the "resubmitCCR" setting to false and saves the configuration.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

final class ResubmitCcrTask implements Runnable {

	private CBrand brand;
	private final String tag;
	private final String label;
	
	ResubmitCcrTask(CBrand ccb, String st, String st1) {
		brand = ccb;
		tag = st;
		label = st1;
	}
 
	@Override
	public final void run() {
		boolean isCCOk = CBrand.submitCustomClientRequest(brand, tag, label, 1);
		if (isCCOk) {
			// Clear the resubmit flag once the request went through
			try {
				// If setting the value reports false, the configuration is not saved.
				if(AppConfig.getInstance().setConfigValue("resubmitCCR", "false") == false) {
					return;
				}
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException mvu) {
				LoggingFW.log(40000, this, mvu.getMessage());
			}
		}
	}
}
