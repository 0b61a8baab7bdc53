/*
 * Serializable bean that carries the server's configuration to the client, returned by
 * getConfigParameters in FileManService, so it keeps the implicit no-argument constructor and
 * plain fields that GWT RPC serialization needs. Each field has one getter and one setter that
 * store and return the value unchanged, with no checks. The field initializers act as defaults for
 * any value the server never sets: most permission flags start true, while file notes and the
 * question before download start false.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 * Holder of configuration parameters retrieved from the server
 */
public class ConfigParamHolder implements Serializable {

	/**
	 * Default email subjects for download and upload links; they stay null until set.
	 */
	private String defaultSubjectDownload;
	private String defaultSubjectUpload;
	/**
	 * URLs that the client is given for downloading, uploading and previewing files; no format is
	 * checked here.
	 */
	private String downloadUrl;
	private String uploadUrl;
	private String previewUrl;
	/**
	 * Stored as an int, not a boolean, so any range or meaning comes from whoever sets it.
	 */
	private int trialPeriodOver;
	private String windowTitle;
	/**
	 * Permission flags: those initialized to true allow the action unless the server turns them
	 * off.
	 */
	private boolean allowFileDeletion = true;
	/**
	 * File notes are off by default, unlike the other allow flags.
	 */
	private boolean allowFileNote = false;
	private boolean allowFileRename = true;
	private boolean allowNewFolderCreation = true;
	private boolean allowPublicLinks = true;
	private boolean allowRemoteCopy = true;
	private boolean allowRemoteCut = true;
	private boolean allowRemotePaste = true;
	private boolean allowRemoteUnzipping = true;
	private boolean allowRemoteZipping = true;
	/**
	 * No initializer, so it is false until setProfessional is called.
	 */
	private boolean isProfessional;
	/**
	 * False by default, so a download goes ahead without a prior question unless the server
	 * enables it.
	 */
	private boolean questionBeforeDownload = false;
	private String usageTip;
	/**
	 * Index into a list of expiry choices, not a number of days; in PublicLinkDialog's expiry
	 * list, index 6 is "1 Week", whose value is 7.
	 */
	private int pubLinkExpIndex = 6;
	
	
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
	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}
	public String getUploadUrl() {
		return uploadUrl;
	}
	public String getWindowTitle() {
		return windowTitle;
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
	/**
	 * Reads the field isProfessional; the setter pairing with it is setProfessional.
	 */
	public boolean isProfessional() {
		return isProfessional;
	}
	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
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
	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}
	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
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
	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}
	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}
	public String getUsageTip() {
		return usageTip;
	}
	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}
	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}
	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}

	
	
	
}
