/*
 * Single process-wide entry point that hands every file manager operation to a pluggable
 * FileManagerServer backend. The instance is created lazily on the first getInstance call and
 * starts with a DefaultFileManagerServer; setServer swaps in another backend after calling
 * decommission on the current one. Every operation method is a plain pass-through: arguments and
 * results go to and from the current backend unchanged, so behaviour, errors and null handling all
 * come from the backend.
 */
package com.velronia.ajaxfe.server;

import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;
import com.velronia.ajaxfe.contract.FileManagerServer;

import javax.servlet.http.HttpServletRequest;

public class FileManager {
	
	/**
	 * Null until the first getInstance call; from then on the same object is returned for every
	 * call.
	 */
	private static FileManager instance = null;
	
	/**
	 * Lazy creation; synchronized so that two threads arriving together share one instance.
	 */
	public static synchronized FileManager getInstance() {
		if(instance == null)
			instance = new FileManager();
		return instance;
	}

	/**
	 * Backend that every operation forwards to; it changes only through setServer.
	 */
	private FileManagerServer server;
	
	/**
	 * Private, so getInstance is the only way to obtain the manager; the default backend is built
	 * here, before any call can be forwarded.
	 */
	private FileManager() {
		this.server = new DefaultFileManagerServer();
	}
	
	public void abortUpload(HttpServletRequest request, String desiredSafeRoot, String path, String uploadId) {
		// No result comes back; any outcome of the abort stays inside the backend.
		server.abortUpload(request, desiredSafeRoot, path, uploadId);
	}

	public String cutOrCopy(boolean forCopy, HttpServletRequest request, String desiredRootFName, String path, String[] fileNames) {
		// The request comes second here, after forCopy, matching the backend contract.
		return server.cutOrCopy(forCopy, request, desiredRootFName, path, fileNames);
	}
	
	public String deleteFile(HttpServletRequest request, String desiredSafRoot, String path, String[] fileName) {
		return server.deleteFile(request, desiredSafRoot, path, fileName);
	}

	public String downloadPreReqAnswer(HttpServletRequest request, String answer) { 
		return server.downloadPreReqAnswer(request, answer);
	}

	public String downloadPreReqQuestion(HttpServletRequest request, String desiredSafeRoot, String path, String fileName[]) {
		return server.downloadPreReqQuestion(request, desiredSafeRoot, path, fileName);
	}
	
	public FileNoteHolder fetchFileNote(HttpServletRequest request, String desiredSafeRoot, String path, String fileName, boolean forFile) {
		return server.fetchFileNote(request, desiredSafeRoot, path, fileName, forFile);
	}
	
	public String generatePublicLink(HttpServletRequest request, String desiredSafeRoot, String path, String[] fileName, boolean hasPassword, int hours, boolean saveEmail, String password, String toEmail, String subject, String fromName, String fromEmail, boolean emailIt) {
		return server.generatePublicLink(request, desiredSafeRoot, path, fileName, hasPassword, hours, saveEmail, password, toEmail, subject, fromName, fromEmail, emailIt);
	}
	
	public ConfigParamHolder getConfigParameters(HttpServletRequest request) {
		return server.getConfigParameters(request);
	}
	
	public FileHolder[] getFiles(HttpServletRequest request, String desiredSafeRoot, String path, String fileNameStartsWith) {
		// fileNameStartsWith is passed through as given; its filtering is done by the backend.
		return server.getFiles(request, desiredSafeRoot, path, fileNameStartsWith);
	}

	public FolderHolder[] getFolders(HttpServletRequest request, String desiredSafeRoot, String path) {
		return server.getFolders(request, desiredSafeRoot, path);
	}

	public MountingPoint[] getMountingPoints(HttpServletRequest request) {
		return server.getMountingPoints(request);
	}
	
	public UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {
		return server.getUploadingFileStatus(request);
	}
	
	public String newFolder(HttpServletRequest request, String desiredSafeRoot, String path, String safeName) {
		return server.newFolder(request, desiredSafeRoot, path, safeName);
	}

	public PasteOptions paste(HttpServletRequest request, String desiredSafeRoot, String path, PasteOptions options) {
		return server.paste(request, desiredSafeRoot, path, options);
	}

	public String rename(HttpServletRequest request, String desiredSafeRoot, String path, String origFName, String newFName) {
		return server.rename(request, desiredSafeRoot, path, origFName, newFName);
	}

	public String setFileNote(HttpServletRequest request, String desiredSafeRoot, String path, String fileName, String text) {
		return server.setFileNote(request, desiredSafeRoot, path, fileName, text);
	}

	/**
	 * The outgoing backend is decommissioned first, then replaced. Passing null stores null, after
	 * which every forwarded operation throws a NullPointerException until another backend is set.
	 */
	public void setServer(FileManagerServer server) {
		// Skipped when the current backend is null, for example after an earlier setServer(null).
		if(this.server != null)
			this.server.decommission();
		this.server = server;
	}

	public String unzipFiles(HttpServletRequest request, String desiredSafeRoot, String path, String fileName) {
		return server.unzipFiles(request, desiredSafeRoot, path, fileName);
	}

	public String verifyPath(HttpServletRequest request, String desiredSafeRoot, String path) {
		return server.verifyPath(request, desiredSafeRoot, path);
	}

	public String zipFiles(HttpServletRequest request, String desiredSafeRoot, String path, String newFileName, String[] fileName) {
		return server.zipFiles(request, desiredSafeRoot, path, newFileName, fileName);
	}
	
}
