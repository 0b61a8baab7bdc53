package com.velronia.syncrify.client;

/**
 * The state of the Swing client's session with the server, as the window creates it at start.
 */
final class SessionState {
}
