package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * <code>TextProtocolClient</code> is a socket client that communicates with the
 * server using plain text based protocol.  
 * 
 */
public class TextProtocolClient extends SocketClient {
	
	/** 
	 * StringBuffer to construct a command before it is sent to
	 * the server 
	 */
	private transient StringBuffer line = new StringBuffer(64) ;
	
	/**
	 * <code>buffer</code> is used by the <code>sendCommand</code>
	 * method to read a response from the server. It is defined as
	 * a class level instance variable to avoid re-creating the buffer
	 * each time a command is sent to the server.  
	 */
	private transient char [ ] buffer = new char [ 1024 ] ;	

	
   /** 
    * The public constructor sets the value passed to
    * <code>setDefaultPort</code> to <code>79</code>.
    */
   public TextProtocolClient() {
   	
   	// connect uses this default port, 79.
   	setDefaultPort( 79 ) ;
   	   	
   }
	
	/**
	 * Sends a command to the server. 
	 * 
	 * @param bAppend currently not applied; the command is always sent
	 * without the append prefix
	 * @param stCommand a command to be sent to the server
	 * @return the response returned by the server
	 * @throws IOException <ul><li>If unable to read or write from
	 * or to the socket input or output stream
	 * <li>If an I/O error occurs in reading from at
	 * the socket's input stream
	 * </ul>  
	 */
	public final String sendCommand(boolean bAppend, String stCommand) throws IOException {
		 
				
		StringBuffer sbTemp = new StringBuffer( buffer.length ) ;			

		// clear and append the new command
		line.setLength(0) ;
		// Always false, so the "/W " prefix is never written and bAppend has no effect on the
		// command.
		boolean bAppendMode = false ;
		if ( bAppendMode ) {
			line.append("/W ") ;
		}
		// Commands end with CR LF, as line-based text protocols such as WHOIS expect.
		line.append(stCommand).append("\r\n") ;
		
		
		// Now write the command to the socket's output stream
		DataOutputStream os = new DataOutputStream (new BufferedOutputStream(output, buffer.length ));
		// writeBytes keeps only the low byte of each char, so the command reaches the wire as
		// single-byte text.
		os.writeBytes( line.toString() ) ;
		os.flush() ;
		
		BufferedReader inputReader = new BufferedReader( new InputStreamReader(input)  ) ;
		int iCount = 0 ;
		// Reads until the server closes the stream (read returns -1), so the whole response is
		// gathered; a server that keeps the connection open blocks this call.
		while ( (iCount = inputReader.read( buffer,0, buffer.length)) > 0) {
			sbTemp.append( buffer, 0, iCount );
		}

		// Closing the reader also closes the socket input stream, so each connection serves a
		// single command.
		inputReader.close() ;
		
		String stResponse = sbTemp.toString() ;
				
		return stResponse ;
		
	}
	
}
