package com.velronia.syncrify.transfer;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.core.ActiveFileHolders;
import com.velronia.syncrify.core.Job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a list of file stats from the client and sets the last modified time of each
 * matching file on the server that has the same size.
 */
public final class SeedingRequest extends ProtocolMessage {

	private String userId;
	private String profileName;
	private String path;
	private String fileName;
	private List excludedPaths = new ArrayList();

	/**
	 * Constructor
	 */
	public SeedingRequest(final int jobNumber) {
		// This message uses no sync token; the timestamp is 0.
		super(jobNumber, 0);
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getPayload()
	 */
	@Override
	protected final String getPayload() {
		return "";
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#getProtocolId()
	 */
	@Override
	public final int getProtocolId() {
		return 15;
	}

	/**
	 * Updates the last modified time of the matching files on the server
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#handle(HttpServletRequest,
	 *      InputStream, OutputStream)
	 */
	@Override
	public final void handle(final HttpServletRequest hsr, final InputStream is, final OutputStream os) {
		// Locate the job in active job collection
		Job job = ActiveFileHolders.getInstance().getJob(super.jobNumber);
		if (job == null) {
			StatusResponse sr = new StatusResponse(super.jobNumber, 0);
			sr.setStatus(3, "Invalid Job ID");
			sr.writeHeader(os);
			return;
		}

		StringResponse sr = new StringResponse(super.jobNumber, 0);

		String storageHomePath = job.getStorageHomePath();
		job.touch();
		// trim is passed to FileStat.readFrom. It is false only when the storage home path equals
		// the separator.
		boolean trim = !GenericUtils.SEPARATOR.equals(storageHomePath);

		long x = 0;
		FileStat fs;
		while (true) {
			fs = new FileStat();
			fs.readFrom(is, trim);

			// Matches the last entry of writeBody. A real entry never has size -1, because it
			// comes from File.length().
			if (fs.getSize() == -1 && fs.getLastModified() == 0) {
				// A dummy object indicates that we have reached the end of the list
				break;
			}

			ServerToClientFileInfo stcfi = new ServerToClientFileInfo();
			stcfi.setRelativePath(fs.getName());

			// getAbsoluteFile returns null for unknown users and for paths outside the repository;
			// such entries are skipped.
			File targetFile = RegexUtil.createSyncManager().getAbsoluteFile(userId, path, fileName, fs.getName());

			// Only files that exist and have the same size get the client's time. Others are
			// skipped and not counted.
			if (targetFile == null || !targetFile.exists() || targetFile.length() != fs.getSize()) {
				continue;
			}

			// The file exists and the sizes match, take over the client's time
			long adjustedTime = adjustForQuota(fs.getLastModified(), 1);

			if (LoggingFW.isDebugEnabled("SeedingRequest")) {
				LoggingFW.log(10000, "SeedingRequest", "Changing LMD for: " + targetFile.getName() +
					" from " + GenericUtils.formatTime(targetFile.lastModified()) +
					" to " + GenericUtils.formatTime(adjustedTime));
			}

			targetFile.setLastModified(adjustedTime);
			x++;

		}

		// x counts only the entries whose time was changed, not all entries received.
		sr.parseFileNumber(x + " file(s) were updated.");
		sr.writeHeader(os);

	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#readBody(InputStream)
	 */
	@Override
	protected final void readBody(final InputStream is) throws VelroniaException, IOException {
		userId = readString(is);
		profileName = readString(is);
		path = readString(is);
		fileName = readString(is);
	}

	/**
	 * Does nothing.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#setPayload(java.lang.String)
	 */
	@Override
	protected final void setPayload(final String thr) {
	}

	/**
	 * Does nothing.
	 *
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeResponse(java.io.OutputStream,
	 *      int, java.lang.String)
	 */
	@Override
	public final void writeResponse(final OutputStream os, final int status, final String message) {
	}

	/**
	 * @see com.velronia.syncrify.transfer.ProtocolMessage#writeBody(java.io.OutputStream)
	 */
	@Override
	protected final void writeBody(final OutputStream os) {
		writeString(os, userId);
		writeString(os, profileName);
		writeString(os, path);
		writeString(os, fileName);

		int startIndex;
		File tmp = null;
		if (GenericUtils.endsWithSeparator(tmp)) {
			startIndex = tmp.getAbsolutePath().length() - 1;
		} else {
			startIndex = tmp.getAbsolutePath().length();
		}

		writeFileList(startIndex, os, null);

		// Add a dummy file stat to indicate that the list is complete
		FileStat fs = new FileStat();
		fs.setName("");
		// Size -1 with time 0 is the end marker that handle checks for. Both sides must keep it
		// unchanged.
		fs.setSize(-1);
		fs.setLastModified(0);
		fs.writeTo(os);

	}

	/**
	 * This helper method recursively writes file data to the output stream
	 *
	 * @param startIndex The length of the parent folder path that is not sent
	 * @param os The output stream
	 * @param file The current folder
	 */
	private void writeFileList(final int startIndex, final OutputStream os, final File file) {
		LoggingFW.log(10000, "SeedingRequest", "Handing " + file.getAbsolutePath());

		File[] files = file.listFiles();
		// listFiles returns null when a folder cannot be read. That folder is skipped instead of
		// ending the whole list.
		if (files == null) {
			// The folder could not be listed
			LoggingFW.log(20000, this, "Ignore files/folders in " + file.getAbsolutePath());
			return;
		}
		for (int i = 0; i < files.length; i++) {

			// Exclusions match exact absolute paths. Children of an excluded folder are skipped
			// only because the folder itself is never entered.
			if (this.excludedPaths.contains(files[i].getAbsolutePath())) {
				LoggingFW.log(10000, "SeedingRequest", "Excluding " + files[i].getAbsolutePath());
				continue;
			}

			if (files[i].isDirectory()) {
				// Recursion depth equals folder depth.
				writeFileList(startIndex, os, files[i]);
			} else {

				String absPath = files[i].getAbsolutePath();
				FileStat fs = new FileStat();
				// The + 1 also drops the separator after the parent. With parent /home/u
				// (startIndex 7) or /home/u/ (startIndex 7), the file /home/u/a/b.txt is sent as
				// a/b.txt.
				fs.setName(absPath.substring(startIndex + 1));
				fs.setSize(files[i].length());
				fs.setLastModified(files[i].lastModified());
				fs.writeTo(os);

			}

		}

	}

}
