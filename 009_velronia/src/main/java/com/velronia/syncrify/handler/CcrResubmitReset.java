package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

/**
 * This class resets the reSubmitCCR value in Configuration to False.
 */
final class CcrResubmitReset implements Runnable {

	private CBrand m_oSCBrand;
	private final String m_sCcrId;
	private final String m_sCcrRef;

	CcrResubmitReset(final CBrand i_oSCBrand, final String i_sCcrId,
			final String i_sCcrRef) {
		m_oSCBrand = i_oSCBrand;
		m_sCcrId = i_sCcrId;
		m_sCcrRef = i_sCcrRef;
	}

	@Override
	public final void run() {
		// Build the custom client first
		if (m_oSCBrand.buildCustomClient(m_sCcrId, m_sCcrRef, 1)) {

			// Custom client is built successfully, now set the reSubmitCCR
			// value to False
			try {
				// The flag is cleared only after buildCustomClient succeeds. A failed build leaves
				// resubmitCCR as it was, so a later run can try again.
				if (AppConfig.getInstance().setConfigValue(
						"resubmitCCR", "false")) {
					// Saved only when setConfigValue returns true. Otherwise the stored
					// configuration is not rewritten.
					AppConfig.getInstance().saveConfig();
				}

			} catch (InvalidInputException _iex) {
				// Only the message is logged. The build has already happened, so the flag stays
				// set.
				LoggingFW.log(LoggingFW.ERROR, this, _iex.getMessage());
			}
		}
	}
}
