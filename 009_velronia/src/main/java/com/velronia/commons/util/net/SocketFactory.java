package com.velronia.commons.util.net;

import java.io.IOException;
import java.net.Socket;

/***
 * This is the default factory used by {@link com.velronia.commons.util.net.SocketClient} for acquiring
 * sockets.  Supports plain sockets.
 * <p>
 */

public class SocketFactory
{
    /**
     * @see java.net.Socket#Socket(java.lang.String, int)
     * 
     * @param host the host to connect to
     * @param port the port to connect to
     * @return new Socket()
     * @throws IOException if the socket cannot be created
     */
    public Socket createSocket(String host, int port) throws IOException {
        // Connects as part of construction. An unresolvable host throws UnknownHostException,
        // which is an IOException.
        return new Socket(host, port);
    }
}
