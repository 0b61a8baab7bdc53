package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/***
 * The SocketClient provides the basic operations that are required of
 * client objects accessing sockets with java.net.Socket.
 * <p>
 **/
public abstract class SocketClient
{
    private int  __timeout;
    private Socket __socket;
    private int   __port;
    protected InputStream input;
    protected OutputStream output;
    private SocketFactory __socketFactory;
    protected String hostname;
    protected long connectTime;

    private static final SocketFactory __defaultSocketFactory =
        new SocketFactory();

    public SocketClient()
    {
	input = null;
	output = null;
	__timeout = 0;
	__socket = null;
	__port = 0;
	// All clients share one default factory that creates plain sockets.
	__socketFactory = __defaultSocketFactory;
    }


    /***
     * Disables the read timeout of the connected socket, opens its
     * input and output streams and records the connect time.
     ***/
    protected void openStreams()
	throws IOException
    {
	// A timeout of 0 makes reads block until data arrives or the peer closes.
	__socket.setSoTimeout(0);

	input = __socket.getInputStream();
	output = __socket.getOutputStream();
	
	// Set only after both streams are open, so a failed connect leaves the previous value.
	connectTime = System.currentTimeMillis();
    }


    /***
     * Opens a Socket connected to a remote host at the specified port
     * and originating from the current host at a system assigned
     * port.  Before returning, openStreams() is called to open the
     * streams of the connection.
     * <p>
     * @param hostname  The hostname of the remote host.
     * @param port The port to connect to on the remote host.
     ***/
    public final void connect(String hostname, int port)
	throws IOException
    {
	// Recorded before connecting, so it holds the new host even if the connect fails.
	this.hostname = hostname;
	__socket = __socketFactory.createSocket(hostname, port);
	openStreams();
    }


    /***
     * Opens a Socket connected to a remote host on the current default
     * port and originating from the current host at a system assigned
     * port.  Before returning, openStreams() is called to open the
     * streams of the connection.
     * <p>
     * @param hostname  The hostname of the remote host.
     ***/
    public final void connect(String hostname) throws IOException
    {
	// Uses the port from setDefaultPort; it is 0 if that was never called.
	connect(hostname, this.__port);
    }


    /***
     * Disconnects the socket connection.
     * Closes the socket and then its input and output streams.
     * <p>
     * @exception IOException If there is an error closing the socket.
     ***/
    public void disconnect() throws IOException
    {

	// Must follow a successful connect, since the socket and streams are null otherwise. Closing a
	// java.net.Socket also closes its streams.
	__socket.close();
	input.close();
	output.close();

	// Nulled so that a second disconnect or any later stream use fails rather than touching a
	// closed socket.
	__socket = null;
	input = null;
	output = null;

    }



    /***
     * Sets the default port used by connect(String).
     * <p>
     * @param port The default port for connections to remote hosts.
     ***/
    public final void setDefaultPort(int port) {
	__port = port;
    }


    /***
     * Returns the local address the socket is bound to.
     * <p>
     * @return The local address of the socket.
     */
    public final InetAddress getLocalAddress()
    {
	// Requires a connected socket.
	return __socket.getLocalAddress();
    }
}
