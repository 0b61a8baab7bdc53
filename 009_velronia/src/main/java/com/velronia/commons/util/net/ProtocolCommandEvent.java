package com.velronia.commons.util.net;

import java.util.EventObject;

/***
 * ProtocolCommandEvent describes either a command sent to a
 * server or a reply received from a server.
 * <p>
 ***/

public class ProtocolCommandEvent extends EventObject
{
    /**
     * __isCommand records which constructor built the event. Only a reply event carries a reply
     * code, and only a command event a command.
     */
    private boolean __isCommand;
    private String  __message, __command;
    private int     __replyCode;

    /***
     * Creates a ProtocolCommandEvent signalling a command was sent to
     * a server.
     * <p>
     * @param source The source of the event.
     * @param command The string representation of the command
     *                that was sent.  Note that the entire string
     *                is stored as the "command".  For example,
     *                for the command "CWD foobar" the string should be
     *                "CWD foobar".  It is not just intended for the
     *                command name.
     * @param message The entire unparsed command string sent to the server,
     *                including all arguments.
     ***/
    public ProtocolCommandEvent(Object source, String command, String message)
    {
	super(source);
	// Commands have no reply code, so it stays 0.
	__replyCode = 0;
	__message = message;
	__isCommand = true;
	__command = command;
    }


    /***
     * Creates a ProtocolCommandEvent signalling a reply was received
     * from the server after a command was sent.
     * <p>
     * @param source The source of the event.
     * @param replyCode The integer value of the reply code of the reply
     *                  received from the server.
     * @param message The entire unparsed reply received from the server,
     *                including all newlines.
     ***/
    public ProtocolCommandEvent(Object source, int replyCode, String message)
    {
	super(source);
	__replyCode = replyCode;
	__message  = message;
	__isCommand = false;
	// Replies have no command, so it is null.
	__command = null;
    }


}
