package com.velronia.commons.util.net;

import java.io.IOException;

/***
 * A MalformedServerReplyException is thrown
 * when a reply from a server is malformed.
 * <p>
 ***/

public class MalformedServerReplyException extends IOException
{

    /*** Creates a MalformedServerReplyException with no message. ***/
    public MalformedServerReplyException() {
	// As an IOException, it reaches any handler written for I/O errors on the connection.
	super();
    }

    /***
     * Creates a MalformedServerReplyException with message.
     * @param message The exception message.
     ***/
    public MalformedServerReplyException(String message) {
	super(message);
    }

}
