package com.velronia.sradef.apps;

import com.velronia.ajaxfe.common.NewCustomerHolder;

/**
 * One loaded custom application of the registry.
 */
final class ClientAppEntry {
	private NewCustomerHolder application;

	final void setApplication(NewCustomerHolder application) {
		this.application = application;
	}

	final NewCustomerHolder getHandle() {
		return application;
	}
}
