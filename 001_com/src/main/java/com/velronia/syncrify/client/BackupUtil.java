package com.velronia.syncrify.client;

/**
 * STR_JARGON is the prefix of a server address that stands for a shared folder rather than a
 * backup server (SyncrifyClient disables "run backup" for such a folder). No part of the program
 * says what that prefix is, so it is given as "shared:", which no http or https server address
 * starts with: an entry is then never taken for a shared folder by its address.
 */
final class BackupUtil {

	static final String STR_JARGON = "shared:";

	private BackupUtil() {
	}
}
