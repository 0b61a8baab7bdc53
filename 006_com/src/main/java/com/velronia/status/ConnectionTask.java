package com.velronia.status;

/**
 * <P>
 * This task handles a connection from a status client. It is executed on its own thread.
 */

final class ConnectionTask implements Runnable {

	private StatusClient			client;

	//	________________________________________________________ ConnectionTask(StatusClient client)
	ConnectionTask(StatusClient client) {
		this.client = client;
	}//End: ConnectionTask(StatusClient client)

	//	____________________________________________________________________________________ run ()
	/**
	 * Handles the client connection.
	 */
	public final void run() {
		// handle() returns only when the session ends: the client quits, input ends, or a write
		// fails and closes the connection.
		client.handle();
	}//END: public final void run ()
}
