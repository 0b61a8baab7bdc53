package com.velronia.a.error;

/**
 * Thrown when a configuration value, a profile or a serialized setting is not valid.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
