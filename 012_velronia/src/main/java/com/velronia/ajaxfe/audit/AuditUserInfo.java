/*
 * Read-only view of an audited user's address, session, name and role flags.
 */
package com.velronia.ajaxfe.audit;

/**
 * 
 * Interface for Auditing services
 *
 */
public interface AuditUserInfo {

	String getClientAddress();

	boolean isAdmin();

	String getSessionId();

	boolean isGuest();
	
	String getUserName();

}
