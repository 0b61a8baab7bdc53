/*
 * Handles a disaster-recovery delete message: the sender names a path and the receiving server
 * deletes that file or folder and answers with a response. `readPayload` fills the target path and
 * mode from the stream, and `writePayload` (with the setters) builds the same payload on the
 * sending side. `process` first checks the server's DR type, then confines deletion to user
 * repositories and repository exception folders before deleting. Every outcome, success or
 * failure, is reported through a `StringResponse` or `ErrorResponse` written to the output stream.
 */
package com.velronia.syncrify.protocol;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.bean.RepositoryPathExceptionBean;
import com.velronia.syncrify.cache.RepositoryExceptions;
import com.velronia.syncrify.dr.DrBackupManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public final class DRDeleteRequest extends ProtocolMessage {

	private String targetPath;
	private int mode;
	
	public DRDeleteRequest(int clientVersion, long syncToken){
		super(clientVersion, syncToken);
	}
	
	@Override
	protected final String getExtraInfo() {
		return "";
	}

	@Override
	public final int getOperationCode() {
		return 32;
	}

	@Override
	public final void writeStatus(OutputStream out, int statusCode, String statusMessage){}

	@Override
	public final void process(HttpServletRequest req, InputStream in, OutputStream out) throws IOException {
		DrBackupManager.getInstance();
		// Only DR type 1 may delete; any other type gets error code 3, and the message names this
		// server as not being a DR slave.
		if (DrBackupManager.getDrType() == 1){
			// `targetPath` must already be set by `readPayload` or `setTargetPath`, because a null
			// path makes the `File` constructor throw.
			File deleteTarget = new File(targetPath);
			// Only what lies in this server's repositories is deleted; anything else is not found
			if (!deleteTarget.exists() || !isInsideRepositories(deleteTarget)){
				ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
				err.setCodeAndMessage(2, "DR-delete request - Cannot delete. " + targetPath + " not found.");
				err.send(out);
				return;
			}
			
			// Folders are deleted recursively, files directly
			boolean deleteResult = false;
			if (deleteTarget.isDirectory()){
				// A false result from either branch becomes error code 2 below, the same code used
				// for "not found".
				deleteResult = FileCipher.deleteRecursively(deleteTarget);
			}else{
				deleteResult = deleteTarget.delete();
			}
			
			// Return response
			if (deleteResult){
				StringResponse resp = new StringResponse(jobNumber, syncToken);
				resp.setMessage("Ok");
				resp.send(out);
			}else{
				LoggingFW.log(LoggingFW.WARN, this, "Wanted to delete " + targetPath + " but could not do it during a DR-delete operation.");
				ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
				err.setCodeAndMessage(2, "DR-delete request - Unable to delete " + targetPath);
				err.send(out);
			}
		}else{
			ErrorResponse err = new ErrorResponse(jobNumber, syncToken);
			String msg = "This server is not designated as DR slave. An attempt was made from " + req.getRemoteAddr() + " to backup data.";
			LoggingFW.log(LoggingFW.ERROR, this, msg);
			err.setCodeAndMessage(3, msg);
			err.send(out);
		}
	}
	
	/**
	 * Is the target inside a user's repository folder, or a path exception folder or inside one?
	 * The master deletes only these: profile folders and files of its users and their exception folders.
	 */
	private static boolean isInsideRepositories(File target) throws IOException {
		// Canonical paths resolve `..` and links before comparing, so `/data/u1/../u2/x` becomes
		// `/data/u2/x` and is tested against `/data/u2`, not `/data/u1`.
		String path = target.getCanonicalPath();
		Set repositories = UserManagerFactory.getInstance().createUserManager().getAllRepositories();
		if (repositories != null) {
			for (Iterator it = repositories.iterator(); it.hasNext();) {
				// The appended separator means only entries strictly inside a repository match.
				// The repository root itself is rejected, and `/data/u10/f` does not match
				// `/data/u1`.
				if (path.startsWith(new File((String) it.next()).getCanonicalPath() + File.separator)) {
					return true;
				}
			}
		}
		for (Iterator it = RepositoryExceptions.getInstance().getAllExceptions().iterator(); it.hasNext();) {
			// The bean's path holds the exception folder
			String folder = new File(((RepositoryPathExceptionBean) it.next()).getPath()).getCanonicalPath();
			// Unlike repositories, an exception folder matches itself as well as anything inside
			// it.
			if (path.equals(folder) || path.startsWith(folder + File.separator)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads remaining information from the incoming stream.
	 * @param in
	 */	
	@Override
	protected final void readPayload(InputStream in) throws VelroniaException, IOException{
		// The field order here, path then mode, must stay the same as in `writePayload`.
		targetPath = readString (in, 1048576);
		mode = readInt (in);
	}

	@Override
	protected final void setPayload(String payload){}

	@Override
	protected final void writePayload(OutputStream out) throws IOException {
		writeString(out, targetPath);
		writeInt(out, mode);
	}

	public final void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public final void setMode(int mode){
		this.mode = mode;
	}
}
