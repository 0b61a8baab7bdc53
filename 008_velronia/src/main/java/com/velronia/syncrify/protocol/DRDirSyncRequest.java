package com.velronia.syncrify.protocol;

import com.velronia.archive.exception.ArchiveException;
import com.velronia.logging.ActivityLog;
import com.velronia.syncrify.dr.DRBackupJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final public class DRDirSyncRequest extends ProtocolMessage {
	/**
	 * Path of the directory currently being read
	 */
	private String dirPath;
	private int status = 0;
	/**
	 * List of FileStatInfo
	 */
	private List entries = new ArrayList();
	/**
	 * Whether the number of entries read matched the announced count
	 */
	private boolean complete;

	/**
	 * Construct an instance with the specified protocol version and session ID.
	 * 
	 * @param protocolVersion
	 * @param sessionId
	 */
	public DRDirSyncRequest(int protocolVersion, long sessionId) {
		super(protocolVersion, sessionId);
	}

	@Override
	protected final String getRequestName() {
		return "";
	}

	/**
	 * Returns the request type of this message.
	 */
	@Override
	public final int getRequestType() {
		return 30;
	}

	/**
	 * This API is invoked on the slave server. Reads the entries sent by the
	 * primary until the end marker arrives.
	 */
	@Override
	protected final void readFrom(InputStream inputStream) throws ArchiveException, IOException {
		dirPath = readString(inputStream);
		status = readInt(inputStream);
		int totalChildren = readInt(inputStream);

		DRBackupJob.getInstance();
		if (DRBackupJob.getDrType() != 1) {
			return;
		}

		int myCount = 0;
		while (true) {
			FileStatInfo fileStatInfo = new FileStatInfo();
			fileStatInfo.readFrom(inputStream, false);
			if (fileStatInfo.getLastModified() == -1 && fileStatInfo.getSize() == 0) {
				// last file received
				break;
			}
			if (myCount > totalChildren) {
				ActivityLog.log(30000, this, "Read more than expected. Possible BUG.");
				break;
			}
			myCount++;
			entries.add(fileStatInfo);
		}
		complete = totalChildren == myCount;

		if (!complete) {
			new StringBuilder("Unable to read entire data from primary to slave. Expected: ").append(totalChildren).append(", actual: ").append(myCount);
		}
	}

	/**
	 * Does nothing for this request.
	 */
	@Override
	protected final void setSource(String source) {
	}

	/**
	 * Invoked on the primary server. Send all immediate files/folders under the
	 * given path to the slave.
	 */
	@Override
	protected final void writeTo(OutputStream outputStream) throws IOException {
		writeString(outputStream, dirPath);
		writeInt(outputStream, status);

		File file = new File(dirPath);
		ActivityLog.log(10000, "DRDirSyncRequest", "Handling " + file.getAbsolutePath());

		File[] children = file.listFiles();

		if (children != null) {
			writeInt(outputStream, children.length);
			ActivityLog.log(10000, "DRDirSyncRequest", "Total children: " + children.length);
			for (int i = 0; i < children.length; i++) {
				File childFile = children[i];
				FileStatInfo fileStatInfo = new FileStatInfo();
				fileStatInfo.setName(childFile.getName());
				if (childFile.isDirectory()) {
					// -2 marks a folder
					fileStatInfo.setSize(-2L);
					ActivityLog.log(10000, "DRDirSyncRequest", childFile.getAbsolutePath() + " is a folder");
				} else if (childFile.isFile()) {
					fileStatInfo.setSize(childFile.length());
					ActivityLog.log(10000, "DRDirSyncRequest", childFile.getAbsolutePath() + " is a file");
				} else {
					ActivityLog.log(10000, "DRDirSyncRequest", childFile.getAbsolutePath() + " is something weird");
					continue;
				}
				long lmd = childFile.lastModified();
				if (lmd < 0) {
					lmd = System.currentTimeMillis();
					childFile.setLastModified(lmd);
					ActivityLog.log(30000, this, "File: " + childFile.getAbsolutePath() + " had an invalid last modified date.");
				}
				fileStatInfo.setLastModified(lmd);
				ActivityLog.log(10000, "DRDirSyncRequest", "Writing " + childFile.getAbsolutePath() + " to the server.");
				fileStatInfo.writeTo(outputStream);
				entries.add(fileStatInfo);
			}
		} else {
			ActivityLog.log(40000, "DRDirSyncRequest", "Unable to get sub folders for " + dirPath + ". This path will be ignored.");
			writeInt(outputStream, 0);
		}
		FileStatInfo fileStatInfo = new FileStatInfo();
		fileStatInfo.setName("");
		fileStatInfo.setLastModified(-1);
		fileStatInfo.setSize(0);
		fileStatInfo.writeTo(outputStream);
	}
}
