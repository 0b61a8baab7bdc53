package com.velronia.syncrify.protocol;

/**
 * Shared request fields for subclasses. No wire format is defined here.
 */
public abstract class SyncRequest extends ProtocolMessage {
	protected String name;
	protected String displayName;
	protected String kind;
	protected long size;
	protected String checksum;
	protected long modifiedTime;
	protected String owner;
	protected String comment;

}
