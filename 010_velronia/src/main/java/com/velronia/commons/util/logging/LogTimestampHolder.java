package com.velronia.commons.util.logging;

/**
 * Holds a timestamp value.
 */
final class LogTimestampHolder {
	/**
	 * Starts at zero; package-private and mutable, so classes in this package read and update it
	 * directly.
	 */
	long timestamp = 0;
}
