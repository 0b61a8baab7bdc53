package com.velronia.commons.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

// Supplies a fixed user name and password when authentication is requested
final class CredentialAuthenticator extends Authenticator {
	private final String username;
	private final String password;

	CredentialAuthenticator(String username, String password){
		this.username = username;
		this.password = password;
	}

	
	@Override
	protected final PasswordAuthentication getPasswordAuthentication(){
		// A new char array is built on each request. The password must not be null or this throws.
		return new PasswordAuthentication(username, password.toCharArray());
	}
}
