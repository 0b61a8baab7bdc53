/*
 * Handles a request by blocking the handling thread for the number of minutes given in "slt", then
 * replies with a message. A missing or non-numeric value replies "okay" at once.
 */
package com.velronia.syncrify.delay;

import com.velronia.commons.util.GenericUtils;
import com.velronia.syncrify.handler.SyncrifyHandler;

public final class SleepHandler extends SyncrifyHandler {
	/**
	 * Sleeps for the number of minutes given in the "slt" parameter
	 */
	@Override
	protected final void dealWithIt() {
		String sleepTime = request.getParameter("slt");
		if (sleepTime != null && GenericUtils.isNumber(sleepTime)) {
			try {
				// Multiplying by a long literal keeps the product from overflowing int. For
				// example, slt=2 sleeps 120000 ms.
				Thread.sleep(Integer.parseInt(sleepTime) * 60000L);
				displayText("Slept for " + sleepTime + " minutes.");
			} catch (NumberFormatException nfe) {
				displayText(nfe.getMessage());
			} catch (InterruptedException ie) {
				displayText(ie.getMessage());
			}
		} else {
			displayText("okay");
		}
	}
}
