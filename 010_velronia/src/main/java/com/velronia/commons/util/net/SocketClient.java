package com.velronia.commons.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 
 *  <code>SocketClient</code> is a base class that provides
 *  functionality to connect to a server. It is to be 
 *  extended for server specific communication. 
 * 
 */
public abstract class SocketClient {

	// A default factory is used in case a factory is not specified
	private final static SocketFactory defaultFactory = new SocketFactory() ;   

	/**
	 * A socket will be used for communication with the server
	 */
	private Socket socket = null ;

	/**
	 * Max number of attempts to retry
	 */
	private int    retryCount = 0 ;

	/**
	 * The value passed to the socket factory as the port number
	 * when the socket is created
	 */
	private int    timeout = 0 ;

	/**
	 * Socket input stream to read from
	 */
	protected InputStream      input = null ;

	/**
	 * Socket output stream to write to
	 */
	protected OutputStream      output = null ;

	/**
	 * Socket factory to be used for creating sockets 
	 */
	private SocketFactory factory = defaultFactory ;

	// *************************************************************
	// Definition of Constructors
	// *************************************************************
	
	/** 
	 * Constructor
	 */
	public SocketClient() {

		timeout = 0 ;
		retryCount = 0 ;

	}

	// *************************************************************
	// Definition of public methods
	// *************************************************************
	

	/**
	 * connect function is used to establish socket connection
	 * with a server. It uses a socket factory to create a socket
	 * object. The value set via <code>setDefaultPort</code> is used as
	 * the port to connect to.
	 * 
	 * @param stServer The server to connect to
	 * @throws IOException
	 */	
	public final void connect(String stServer) throws IOException {

			// The timeout field is passed as the port argument, so setDefaultPort in effect chooses
			// the port.
			socket = factory.createSocket( stServer, timeout) ;
			// A read timeout of zero means reads block with no limit.
			socket.setSoTimeout( 0 ) ;
			input  = socket.getInputStream() ;
			output = socket.getOutputStream() ;

		// This value is computed but never read.
		long lEndTime = System.currentTimeMillis();		

	}

	// *************************************************************
	// Getters and setters follow
	// *************************************************************

	/**
	 *  Sets the value that is passed to the socket factory as
	 *  the port number in <code>connect</code>
	 *   
	 * @param port
	 */
	public final void setDefaultPort(int port) {

		// Takes effect on the next connect; an already open socket keeps its port.
		this.timeout = port ;

	}
	
	
}
