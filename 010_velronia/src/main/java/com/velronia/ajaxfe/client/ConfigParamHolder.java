/*
 * Serializable carrier of client-side settings. It holds permission flags for each file operation,
 * the window title, the download, preview and upload URLs, trial and edition state, and default
 * upload and download subjects. It stores values only, through plain getters and setters with no
 * checks, so whoever fills it decides what each value means. FileManService.getConfigParameters
 * returns an instance, and the public no-argument constructor lets GWT RPC create it on the
 * client.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ConfigParamHolder implements Serializable
{
	/**
	 * questionBeforeDownload and allowFileNote start false and every other permission flag starts
	 * true, so a fresh instance permits all operations except notes and asks no download question.
	 */
	private boolean questionBeforeDownload 		= false;
	private boolean allowFileDeletion	  		= true;
	private boolean allowFileRename		  		= true;
	private boolean allowFileNote		  		= false;
	private boolean allowRemoteCopy		  		= true;
	private boolean allowRemotePaste	  		= true;
	private boolean allowRemoteCut		  		= true;
	private boolean allowRemoteUnzipping  		= true;
	private boolean allowRemoteZipping    		= true;
	private boolean allowNewFolderCreation		= true;
	private boolean allowPublicLinks			= true;
	
	/**
	 * These strings stay null until set; no getter substitutes a default.
	 */
	private String windowTitle;
	private String downloadUrl;
	private String previewUrl;
	private String uploadUrl;
	/**
	 * A plain int with no range enforced here; it reads 0 until setTrialPeriodOver is called.
	 */
	private int trialPeriodOver;
	/**
	 * Exposed through isProfessional and setProfessional, so bean introspection sees the property
	 * as "professional".
	 */
	private boolean isProfessional;
	
	private String defaultSubjectUpload;
	private String defaultSubjectDownload;
	
	/**
	 * Needed for serialization; it leaves every field at the defaults above.
	 */
	public ConfigParamHolder(){}

	public String getDefaultSubjectDownload()
	{
		return defaultSubjectDownload;
	}

	public String getDefaultSubjectUpload()
	{
		return defaultSubjectUpload;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public String getPreviewUrl()
	{
		return previewUrl;
	}

	public int getTrialPeriodOver()
	{
		return trialPeriodOver;
	}

	public String getUploadUrl()
	{
		return uploadUrl;
	}

	public String getWindowTitle()
	{
		return windowTitle;
	}

	public boolean isAllowFileDeletion()
	{
		return allowFileDeletion;
	}

	public boolean isAllowFileNote()
	{
		return allowFileNote;
	}

	public boolean isAllowFileRename()
	{
		return allowFileRename;
	}

	public boolean isAllowNewFolderCreation()
	{
		return allowNewFolderCreation;
	}

	public boolean isAllowPublicLinks()
	{
		return allowPublicLinks;
	}

	public boolean isAllowRemoteCopy()
	{
		return allowRemoteCopy;
	}

	public boolean isAllowRemoteCut()
	{
		return allowRemoteCut;
	}

	public boolean isAllowRemotePaste()
	{
		return allowRemotePaste;
	}

	public boolean isAllowRemoteUnzipping()
	{
		return allowRemoteUnzipping;
	}

	public boolean isAllowRemoteZipping()
	{
		return allowRemoteZipping;
	}

	/**
	 * False until setProfessional(true) is called.
	 */
	public boolean isProfessional()
	{
		return isProfessional;
	}

	public boolean isQuestionBeforeDownload()
	{
		return questionBeforeDownload;
	}

	/**
	 * Setters only store the value; nothing else in this class reacts to a change.
	 */
	public void setAllowFileDeletion(boolean allowFileDeletion)
	{
		this.allowFileDeletion = allowFileDeletion;
	}

	public void setAllowFileNote(boolean allowFileNote)
	{
		this.allowFileNote = allowFileNote;
	}

	public void setAllowFileRename(boolean allowFileRename)
	{
		this.allowFileRename = allowFileRename;
	}

	public void setAllowNewFolderCreation(boolean allowNewFolderCreation)
	{
		this.allowNewFolderCreation = allowNewFolderCreation;
	}

	public void setAllowPublicLinks(boolean allowPublicLinks)
	{
		this.allowPublicLinks = allowPublicLinks;
	}

	public void setAllowRemoteCopy(boolean allowRemoteCopy)
	{
		this.allowRemoteCopy = allowRemoteCopy;
	}

	public void setAllowRemoteCut(boolean allowRemoteCut)
	{
		this.allowRemoteCut = allowRemoteCut;
	}

	public void setAllowRemotePaste(boolean allowRemotePaste)
	{
		this.allowRemotePaste = allowRemotePaste;
	}

	public void setAllowRemoteUnzipping(boolean allowRemoteUnzipping)
	{
		this.allowRemoteUnzipping = allowRemoteUnzipping;
	}

	public void setAllowRemoteZipping(boolean allowRemoteZipping)
	{
		this.allowRemoteZipping = allowRemoteZipping;
	}

	public void setDefaultSubjectDownload(String defaultSubjectDownload)
	{
		this.defaultSubjectDownload = defaultSubjectDownload;
	}

	public void setDefaultSubjectUpload(String defaultSubjectUpload)
	{
		this.defaultSubjectUpload = defaultSubjectUpload;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public void setPreviewUrl(String previewUrl)
	{
		this.previewUrl = previewUrl;
	}

	public void setProfessional(boolean isProfessional)
	{
		this.isProfessional = isProfessional;
	}

	public void setQuestionBeforeDownload(boolean questionBeforeDownload)
	{
		this.questionBeforeDownload = questionBeforeDownload;
	}

	public void setTrialPeriodOver(int trialPeriodOver)
	{
		this.trialPeriodOver = trialPeriodOver;
	}

	public void setUploadUrl(String uploadUrl)
	{
		this.uploadUrl = uploadUrl;
	}

	/**
	 * Null is accepted and later returned unchanged by getWindowTitle.
	 */
	public void setWindowTitle(String windowTitle)
	{
		this.windowTitle = windowTitle;
	}
}
