package com.velronia.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * This class simply extends the <code>org.apache.log4j.Logger</code> class,
 * providing a separate logger named "RemoteLogger" instead of a 
 * default instance of <code>org.apache.log4j.Logger</code>.
 */
public class RemoteLogger extends Logger {

	public RemoteLogger(){
		// All instances share the logger name "RemoteLogger".
		super("RemoteLogger");
	}
}
