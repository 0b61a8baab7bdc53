package com.velronia.commons.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/***
 * Sends a one-line query to a server, by default on port 79,
 * and returns the whole answer.
 * <p>
 ***/

public class WhoisClient2 extends SocketClient
{
    private transient StringBuffer commandBuffer;
    private transient char readBuffer[];

    public WhoisClient2() {
	commandBuffer = new StringBuffer(64);
	readBuffer = new char[1024];
	// connect(String) uses this port.
	setDefaultPort(79);
    }


    /***
     * Sends the query followed by a new line and reads the answer until
     * the server closes the stream. The flag is not used.
     ***/
    public final String query(boolean includePersonList, String nic_hdl)
	throws IOException
    {
	StringBuffer result;

	commandBuffer.setLength(0);

	commandBuffer.append(nic_hdl);
	// The query line ends with CR LF.
	commandBuffer.append("\r\n");

	DataOutputStream output =
	    new DataOutputStream(new BufferedOutputStream(this.output, 1024));
	output.writeBytes(commandBuffer.toString());
	// The flush is needed because the bytes sit in a 1024-byte buffer.
	output.flush();

	int ch;

	BufferedReader input =
	    new BufferedReader(new InputStreamReader(this.input));

	result = new StringBuffer(readBuffer.length);

	// Reads until the server closes the stream, when read returns -1. Text is decoded with the
	// platform default charset.
	while ((ch = input.read(readBuffer, 0, readBuffer.length)) > 0) {
	    result.append(readBuffer, 0, ch);
    	}

	// Closing the reader closes the socket's input stream, so a second query needs a new
	// connection.
	input.close();

	return result.toString();
    }
}
