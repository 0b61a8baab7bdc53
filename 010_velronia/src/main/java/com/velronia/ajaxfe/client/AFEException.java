/*
 * Checked exception carrying a message and a flag saying whether the client must reconnect; the
 * no-argument constructor leaves the flag false.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AFEException extends Exception implements Serializable
{
	boolean reconnectRequired;
	
	public AFEException(){}
	
	public AFEException(String errorMessage, boolean reconnect)
	{
		super(errorMessage);
		this.reconnectRequired = reconnect;
	}

	public boolean isReconnectRequired()
	{
		return reconnectRequired;
	}
}
