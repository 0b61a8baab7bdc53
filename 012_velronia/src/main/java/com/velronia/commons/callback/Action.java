package com.velronia.commons.callback;

/**
 * Generic interface to perform an action, e.g. handling a TCP/IP connection
 *
 */
public interface Action {
	
	/**
	 * Executes the action 
	 */
	public void execute();
}
