package com.velronia.syncrify.client.syncribox;

/**
 * One top-level folder of the settings view: kind 1 is a folder the user added, kind 2 a
 * shared project folder from the server.
 */
public class FolderEntry {
	final String path;
	final int kind;

	public FolderEntry(String path, int kind) {
		this.path = path;
		this.kind = kind;
	}

	@Override
	public String toString() {
		return path;
	}
}
