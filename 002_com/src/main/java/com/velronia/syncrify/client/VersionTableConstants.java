package com.velronia.syncrify.client;

/**
 * Texts of the versions table: the column headers, and the label shown in the version column for
 * the current file.
 */
public final class VersionTableConstants {

	public static final String CURRENT_LABEL = ClientConstants.NO_VERSION;

	public static final String VERSION_HEADER = "Version";

	public static final String LMD_HEADER = "Last Modified";

	public static final String SIZE_HEADER = "Size";

	private VersionTableConstants() {
	}
}
