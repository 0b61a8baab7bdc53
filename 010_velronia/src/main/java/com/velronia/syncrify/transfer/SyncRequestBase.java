/*
 * Request fields that FirstSyncRequest reads in readBody, writes in writeBody and checks in
 * handle.
 */
package com.velronia.syncrify.transfer;

public abstract class SyncRequestBase extends ProtocolMessage {

	protected String userId;

	protected String password;

	protected String fileName;

	protected long fileDate;

	protected String md5Signature;

	protected long fileSize;

	protected String path;

	protected String profileName;

}
