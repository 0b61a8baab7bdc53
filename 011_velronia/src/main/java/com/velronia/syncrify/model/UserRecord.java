/*
 * Empty final record type with only a public no-argument constructor.
 */
package com.velronia.syncrify.model;

public final class UserRecord {
	public UserRecord() {
	}
}
