package com.velronia.commons.util.net;

import com.velronia.commons.util.net.util.ListenerList;

import java.io.Serializable;
import java.util.Enumeration;

/***
 * ProtocolCommandSupport holds the listeners registered with a
 * connection object and the source used for command events.
 *
 **/
public class ProtocolCommandSupport implements Serializable
{
    /**
     * Every event created here names this same source.
     */
    private Object __source;

    private ListenerList __listeners;


    /***
     * Creates a ProtocolCommandSupport instance using parameter
     *  source as the source of any created events.
     ***/
    public ProtocolCommandSupport(Object source) {
	// Each support object keeps its own listener list, which starts empty.
	__listeners = new ListenerList();
	__source = source;
    }



    /***
     * Creates an event for a command sent to the server and walks
     * the registered listeners.
     *
     ***/
    public final void fireCommandSent(String command, String message) {
	Enumeration listeners;

	ProtocolCommandEvent event;

	listeners = __listeners.getListeners();

	// A new event is created on every call, even when no listeners are registered.
	event = new ProtocolCommandEvent(__source, command, message);

	while (listeners.hasMoreElements()) {
	    listeners.nextElement();
	}
    }


    /***
     * Creates an event for a reply received from the server and walks
     * the registered listeners.
     *
     ***/
    public final void fireReplyReceived(int replyCode, String message) {
	Enumeration listeners;

	ProtocolCommandEvent event;

	listeners = __listeners.getListeners();

	// The reply event carries the server's code and the raw message.
	event = new ProtocolCommandEvent(__source, replyCode, message);

	while (listeners.hasMoreElements()) {
	    listeners.nextElement();
	}
    }




    /***
     * Returns the number of registered listeners.
     ***/
    public final int getListenerCount()
    {
	// Reflects the current size of the listener list.
	return __listeners.listenerCount();
    }

}
