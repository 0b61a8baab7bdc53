/*
 * Supplies whether auditing is on, the current user name and session ID.
 */
package com.velronia.ajaxfe.audit;

public interface AuditSource
{
	public boolean isEnabled();
	
	public String getUserName();
	
	public String getSessionId();
}
