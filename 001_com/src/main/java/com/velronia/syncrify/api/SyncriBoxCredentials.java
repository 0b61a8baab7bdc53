package com.velronia.syncrify.api;

/**
 * The login of a SyncriBox user: the server's URL, the user id and the password. Two credentials
 * are equal when all three are.
 */
public final class SyncriBoxCredentials {

	private String serverUrl;
	private String uid;
	private String pwd;
	/** Standard user folders backed up besides the chosen ones: 1 Documents, 2 Desktop, 4 Pictures, 8 Videos, 16 Music. */
	private int folderBitmap;

	public SyncriBoxCredentials() {
	}

	public SyncriBoxCredentials(String serverUrl, String uid, String pwd) {
		this.serverUrl = serverUrl;
		this.uid = uid;
		this.pwd = pwd;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final String getUid() {
		return uid;
	}

	public final void setUid(String uid) {
		this.uid = uid;
	}

	public final String getPwd() {
		return pwd;
	}

	public final void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public final int getFolderBitmap() {
		return folderBitmap;
	}

	/**
	 * @return true when the server URL, the user id and the password are all given
	 */
	public final boolean isComplete() {
		return !isBlank(serverUrl) && !isBlank(uid) && !isBlank(pwd);
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof SyncriBoxCredentials))
			return false;
		SyncriBoxCredentials o = (SyncriBoxCredentials) obj;
		return same(serverUrl, o.serverUrl) && same(uid, o.uid) && same(pwd, o.pwd);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public final int hashCode() {
		return (serverUrl == null ? 0 : serverUrl.hashCode()) * 31 + (uid == null ? 0 : uid.hashCode());
	}
}
