package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public abstract class SocketClient {
	private static final SocketFactory defaultSocketFactory = new SocketFactory();
	
	protected InputStream input;
	protected OutputStream output;
	
	private Socket socket;
	private int port;
	private SocketFactory socketFactory;
	protected String host;
	private int timeout;
	protected long connectTime;

	/**
	 * Constructor
	 */
	public SocketClient() {
		socket = null;
		input = null;
		output = null;
		port = 0;
		timeout = 0;
		socketFactory = defaultSocketFactory;
	}

	/**
	 * Creates streams for read/Write
	 * 
	 * @throws IOException
	 */
	protected void openStreams() throws IOException {

		// A value of 0 disables read timeouts, so reads block until data arrives or the stream
		// closes.
		socket.setSoTimeout(0);
		input = socket.getInputStream();
		output = socket.getOutputStream();
		connectTime = System.currentTimeMillis();
	}

	/**
	 * Connects to the given host on the given port
	 * 
	 * @param host
	 * @param port
	 * 
	 * @throws IOException
	 */
	public final void connect(String host, int port) throws IOException {
		this.host = host;
		socket = socketFactory.createSocket(host, port);
		openStreams();
	}

	/**
	 * Connects to the given host on the default port
	 * 
	 * @param host
	 * 
	 * @throws IOException
	 */
	public final void connectDefaultPort(String host) throws IOException {
		// The value stored by setTimeout is used here as the port number.
		connect(host, timeout);
	}

	/**
	 * Closes the connection
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Throws NullPointerException if the client was never connected or is already closed.
		socket.close();
		input.close();
		output.close();
		socket = null;
		input = null;
		output = null;
	}

	/**
	 * Sets the default port used by connectDefaultPort
	 * 
	 * @param timeout the default port
	 */
	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Gets the local address to which this client is connected
	 * 
	 * @return InetAddress
	 */
	public final InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}


}
