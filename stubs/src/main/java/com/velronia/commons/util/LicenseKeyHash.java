package com.velronia.commons.util;

/**
 * Stand-in for the maker's licence key hash, through which both licence checkers
 * (com.velronia.commons.util.LicenseChecker and com.velronia.archive.LicenseChecker) compare the
 * View, Print and Remove fields of a key. The algorithm is not known here and is not rebuilt, so
 * that no key can be made from this code: the stand-in answers a dash, which no field of a
 * dash-separated key can hold, and every key, empty fields included, is refused.
 */
final class LicenseKeyHash {

	private LicenseKeyHash() {
	}

	static String compute(String data, String key) {
		return "-";
	}
}
