package model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A package shared through a public link: the files to send (or, for a request, the wish to
 * receive files), its recipient, password and how many days the link stays valid.
 */
public final class SharePackage {

	private boolean receive;
	private String password;
	private String email;
	private String recipientName;
	private boolean sendEmail;
	private String serverUrl;
	private boolean saveToHomeFolder;
	private int expirationDays;
	private final List<String> files = new ArrayList<String>();

	/**
	 * @return the name a folder is sent under once zipped: its own name with .zip added
	 */
	public static File zipDirectory(File folder) {
		return new File(folder.getParentFile(), folder.getName() + ".zip");
	}

	public final boolean isDirectionReceive() {
		return receive;
	}

	public final void setReceive(boolean receive) {
		this.receive = receive;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getRecipientEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getRecipientName() {
		return recipientName;
	}

	public final void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public final boolean isSendEmail() {
		return sendEmail;
	}

	public final void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}

	public final String getServerUrl() {
		return serverUrl;
	}

	public final void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public final boolean isUploadToHomeDir() {
		return saveToHomeFolder;
	}

	public final void setSaveToHomeFolder(boolean saveToHomeFolder) {
		this.saveToHomeFolder = saveToHomeFolder;
	}

	public final void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	/**
	 * @return the time the public link stops working, in milliseconds
	 */
	public final long getEndDate() {
		return System.currentTimeMillis() + expirationDays * 24L * 60L * 60L * 1000L;
	}

	/**
	 * @return the paths of the files and folders to send; callers add to it
	 */
	public final List<String> getFiles() {
		return files;
	}
}
