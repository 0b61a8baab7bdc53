package com.velronia.commons.util.net.smtp;

import java.io.IOException;

/**
 *
 * This exception is thrown when the SMTP server has closed the connection,
 * either by sending response code 421 or by ending the stream without
 * any indication.
 *
 */
public final class SMTPConnectionClosedException extends IOException {
    /**
     * Default constructor for SMTPConnectionClosedException.
     */
    public SMTPConnectionClosedException() { super(); }

    /**
     * Constructor for SMTPConnectionClosedException.
     * @param message The detail message describing why the connection
     *                was closed.
     */
    public SMTPConnectionClosedException(final String message) { super(message); }
}
