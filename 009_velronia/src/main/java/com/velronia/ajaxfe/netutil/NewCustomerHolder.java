package com.velronia.ajaxfe.netutil;

/**
 * Contains login assigned by the server along with the status (whether he is logged in successfully or not)
 */
public interface NewCustomerHolder {

	/**
	 * Returns the login
	 */
	String getUserName();
	
	/**
	 * If user logged in, then returns true; false otherwise
	 */
	boolean isLoggedIn();

	/**
	 * Returns the role of the user
	 */
	String getUserRole();
	
	/**
	 * Returns the email address of the user
	 */
	String getUserEmail();

	/**
	 * Returns the operation to perform; read through the operationFilter class that StaticConfig names
	 */
	String getOperation();

}
