package com.velronia.commons.util;

/**
 * The time the trial period ends; TrialPeriod sets it to 90 days after the first run.
 */
public final class TrialExpiry {

	public static long expiryTime = -1;

	private TrialExpiry() {
	}
}
