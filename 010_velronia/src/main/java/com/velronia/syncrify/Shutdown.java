/*
 * Only logs a shutdown message at level 20000 when run.
 */
package com.velronia.syncrify;

import com.velronia.commons.util.logging.LoggingFW;

public class Shutdown implements Runnable {

	@Override
	public void run() { LoggingFW.log( 20000, this, "Shutting down..."); }
}
