/*
 * Serializable bean of feature switches, URLs and display texts that
 * FileManService.getConfigParameters returns to the client. Each field has a plain getter and
 * setter with no checks, and the implicit no-argument constructor leaves the defaults below in
 * place. Most allow flags start true; file notes, drag-and-drop upload and the download question
 * start false. String fields without an initializer stay null until set, so readers must allow for
 * null.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Some configuration parameters that controls what capabilities are available.
 */
public class ConfigParamHolder implements Serializable {

	/**
	 * False by default; the accessors are isProfessional and setProfessional.
	 */
	private boolean isProfessional;
	/**
	 * An int, not a flag; it defaults to 0 and is stored as given.
	 */
	private int trialPeriodOver;
	/**
	 * Null until set, like the download subject below.
	 */
	private String defaultSubjectUpload;
	private String defaultSubjectDownload;
	/**
	 * Off by default, unlike deletion, rename, folder creation and the remote copy, cut, paste,
	 * zip and unzip switches that follow.
	 */
	private boolean allowFileNote = false;
	private boolean allowFileDeletion = true;
	private boolean allowNewFolderCreation = true;
	/**
	 * Off by default; the two message texts further down each get their own default.
	 */
	private boolean allowDragDropUpload = false;
	private boolean allowFileRename = true;
	private boolean allowRemoteCopy = true;
	private boolean allowRemotePaste = true;
	private boolean allowRemoteCut = true;
	private boolean allowRemoteZipping = true;
	private boolean allowRemoteUnzipping = true;
	/**
	 * False by default, so no question is asked unless it is switched on.
	 */
	private boolean questionBeforeDownload=false;
	private boolean allowPublicLinks=true;
	/**
	 * These five strings have no initializer and are null until a setter runs.
	 */
	private String uploadUrl;
	private String downloadUrl;
	private String previewUrl;
	private String windowTitle;
	private String usageTip;
	/**
	 * Unlike the URL and title fields, both upload messages start with non-null default text.
	 */
	private String uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";
	private String uploadMessageWhenDndNotSupported = "Click the button on right to upload files";
	/**
	 * Defaults to 6 and is never checked against a range; FileManService.generatePublicLink takes
	 * a pubLinkExpIdx int alongside.
	 */
	private int pubLinkExpIndex = 6;
	/**
	 * True by default; FileManService offers fetchFileVersions for listing versions.
	 */
	private boolean allowVersioning = true;
	
	
	public String getDefaultSubjectDownload() {
		return defaultSubjectDownload;
	}
	
	public String getDefaultSubjectUpload() {
		return defaultSubjectUpload;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public String getPreviewUrl() {
		return previewUrl;
	}

	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}
	
	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}
	
	
	public String getUploadMessage() {
		return uploadMessage;
	}
	
	
	public String getUploadMessageWhenDndNotSupported() {
		return uploadMessageWhenDndNotSupported;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public String getUsageTip() {
		return usageTip;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public boolean isAllowDragDropUpload() {
		return allowDragDropUpload;
	}
	
	public boolean isAllowFileDeletion() {
		return allowFileDeletion;
	}

	public boolean isAllowFileNote() {
		return allowFileNote;
	}

	
	public boolean isAllowFileRename() {
		return allowFileRename;
	}
	
	public boolean isAllowNewFolderCreation() {
		return allowNewFolderCreation;
	}
	
	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}

	public boolean isAllowRemoteCopy() {
		return allowRemoteCopy;
	}

	public boolean isAllowRemoteCut() {
		return allowRemoteCut;
	}

	public boolean isAllowRemotePaste() {
		return allowRemotePaste;
	}

	public boolean isAllowRemoteUnzipping() {
		return allowRemoteUnzipping;
	}

	public boolean isAllowRemoteZipping() {
		return allowRemoteZipping;
	}

	public boolean isProfessional() {
		return isProfessional;
	}
	
	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
	}

	public void setAllowDragDropUpload(boolean allowDragDropUpload) {
		this.allowDragDropUpload = allowDragDropUpload;
	}

	public void setAllowFileDeletion(boolean allowFileDeletion) {
		this.allowFileDeletion = allowFileDeletion;
	}

	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}

	public void setAllowFileRename(boolean allowFileRename) {
		this.allowFileRename = allowFileRename;
	}

	public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
		this.allowNewFolderCreation = allowNewFolderCreation;
	}

	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}

	public void setAllowRemoteCopy(boolean allowRemoteCopy) {
		this.allowRemoteCopy = allowRemoteCopy;
	}

	public void setAllowRemoteCut(boolean allowRemoteCut) {
		this.allowRemoteCut = allowRemoteCut;
	}

	public void setAllowRemotePaste(boolean allowRemotePaste) {
		this.allowRemotePaste = allowRemotePaste;
	}

	public void setAllowRemoteUnzipping(boolean allowRemoteUnzipping) {
		this.allowRemoteUnzipping = allowRemoteUnzipping;
	}

	public void setAllowRemoteZipping(boolean allowRemoteZipping) {
		this.allowRemoteZipping = allowRemoteZipping;
	}
	
	public void setDefaultSubjectDownload(String downloadSubject) {
		this.defaultSubjectDownload = downloadSubject;
	}

	public void setDefaultSubjectUpload(String uploadSubject) {
		this.defaultSubjectUpload = uploadSubject;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setProfessional(boolean isProfessional) {
		this.isProfessional = isProfessional;
	}

   /**
    * Accepts any int, including negative values, with no bounds check.
    */
   public void setPubLinkExpIndex(int pubLinkExpIndex) {
   	this.pubLinkExpIndex = pubLinkExpIndex;
   }
   
	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}

	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}
	
	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}
	
	public void setUploadMessageWhenDndNotSupported(String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}
	
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	public boolean isAllowVersioning() {
		return allowVersioning;
	}

	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}
}
