/*
 * Holds shared request fields, with no methods, for subclasses that extend ProtocolMessage and set
 * them.
 */
package com.velronia.syncrify.protocol;

public abstract class SyncRequest extends ProtocolMessage {
	protected String fileName;
	protected String path;
	protected String profileName;
	protected long fileSize;
	protected String md5Signature;
	protected long lastModified;
	protected String userId;
	protected String password;

}
