package com.velronia.sradef.c;

import com.velronia.ajaxfe.audit.AuditSource;

/**
 * Wraps one AuditSource so CustomAppRegistry can keep it in a list.
 */
public final class AppHolder {
	private AuditSource app;

	/*
	 * Returns the app.
	 * @return AuditSource
	 */
	public final AuditSource getApp() {
		return app;
	}

	/*
	 * Sets the app.
	 * @param app The app to set
	 */
	public final void setApp(AuditSource app) {
		this.app = app;
	}

}
