package com.velronia.commons.net.mail;

/**
 * Marks a class that sends the server's email.
 */
public interface MailService {
}
