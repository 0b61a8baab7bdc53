/*
 * Contract for the backend that carries out file manager operations for FileManager, which
 * forwards each call to one implementation at a time. Apart from decommission, every method
 * receives the current HTTP request, and most also take desiredSafeRoot and path to name the
 * folder to act on, plus file names within it. Most operations report back as a String, while the
 * listing calls return arrays of holder objects.
 */
package com.velronia.ajaxfe.contract;

import com.velronia.ajaxfe.client.ConfigParamHolder;
import com.velronia.ajaxfe.client.FileHolder;
import com.velronia.ajaxfe.client.FileNoteHolder;
import com.velronia.ajaxfe.client.FolderHolder;
import com.velronia.ajaxfe.client.MountingPoint;
import com.velronia.ajaxfe.client.PasteOptions;
import com.velronia.ajaxfe.client.UploadingFileStatus;

import javax.servlet.http.HttpServletRequest;

public interface FileManagerServer {
	void abortUpload(HttpServletRequest request, String desiredSafeRoot, String path, String uploadId);
	/**
	 * forCopy comes before the request here, unlike the other methods, and FileManager keeps the
	 * same order.
	 */
	String cutOrCopy(boolean forCopy, HttpServletRequest request, String desiredSafeRoot, String path, String[] fileNames);
	String deleteFile(HttpServletRequest request, String desiredSafeRoot, String path, String[] fileName);
	String downloadPreReqAnswer(HttpServletRequest request, String answer);
	String downloadPreReqQuestion(HttpServletRequest request, String desiredSafeRoot, String path, String fileName[]);
	FileNoteHolder fetchFileNote(HttpServletRequest request, String desiredSafeRoot, String path, String fileName, boolean forFile);
	/**
	 * Takes thirteen parameters; FileManager and FileManServiceImpl pass them in exactly this
	 * order, so reordering them here means changing both callers.
	 */
	String generatePublicLink(HttpServletRequest request, String desiredSafeRoot, String path, String[] fileName, boolean hasPassword, int hours, boolean saveEmail, String password, String toEmail, String subject, String fromName, String fromEmail, boolean emailIt);
	ConfigParamHolder getConfigParameters(HttpServletRequest request);
	FileHolder[] getFiles(HttpServletRequest request, String desiredSafeRoot, String path, String fileNameStartsWith);
	FolderHolder[] getFolders(HttpServletRequest request, String desiredSafeRoot, String path);
	MountingPoint[] getMountingPoints(HttpServletRequest request);
	UploadingFileStatus getUploadingFileStatus(HttpServletRequest request);
	String newFolder(HttpServletRequest request, String desiredSafeRoot, String path, String safeName);
	/**
	 * PasteOptions goes in and a PasteOptions comes back, so one type carries both the request and
	 * the reply.
	 */
	PasteOptions paste(HttpServletRequest request, String desiredSafeRoot, String path, PasteOptions options);
	String rename(HttpServletRequest request, String desiredSafeRoot, String path, String origFName, String newFName);
	String setFileNote(HttpServletRequest request, String desiredSafeRoot, String path, String fileName, String text);
	String unzipFiles(HttpServletRequest request, String desiredSafeRoot, String path, String fileName);
	public String verifyPath(HttpServletRequest request, String desiredSafeRoot, String path);
	String zipFiles(HttpServletRequest request, String desiredSafeRoot, String path, String newFileName, String[] fileName);
	/**
	 * FileManager.setServer calls this on the backend it is replacing, just before it stores the
	 * new one.
	 */
	public void decommission();

}
