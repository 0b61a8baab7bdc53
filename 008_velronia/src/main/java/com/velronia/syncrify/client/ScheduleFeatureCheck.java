package com.velronia.syncrify.client;

import com.velronia.archive.features.FeatureCheck;
import com.velronia.syncrify.support2.Branding;

/**
 * Feature check whose state follows the client's Windows event logging setting.
 *
 */
 
public final class ScheduleFeatureCheck extends FeatureCheck {
	
	public ScheduleFeatureCheck() {
		this.appName = Branding.getInstance().getAppName();
	}

	@Override
	public final boolean isEnabled() {
		// Reflects the Windows event logging setting of the client profile.
		return com.velronia.syncrify.common.ClientProfile.getInstance().isEventLoggingEnabledOnWindows();
	}
}
