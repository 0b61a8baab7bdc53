/*
 * Turns a socket into an Action that handles that connection.
 */
package b;

import com.velronia.commons.callback.Action;

import java.net.Socket;

public interface ConnectionFactory {
	
    public Action create( Socket s );

}
