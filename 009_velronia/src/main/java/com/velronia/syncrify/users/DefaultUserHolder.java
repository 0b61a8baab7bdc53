package com.velronia.syncrify.users;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.cache.DiskUsageCalculator;
import com.velronia.syncrify.cache.RepositoryExceptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-user settings as read from and written to the user config file. The login is always stored
 * lower-cased.
 */
public class DefaultUserHolder {

	
	private String fullName;
	private String login;
	private String password;
	private String repositoryPath;
	private String allowedIPAddresses;
	private int numVersionsToKeep;		/* How many different versions of the file to keep */
	private long creationDate;
	private String diskQuota;
	private int daysForDeleteRetention;
	private int requiredBandwidthInKBPS;
	private boolean active;
	private String selFilter;
	
	private String reportRecipient;		/* Recipient of the reports */
	

	
	/**
	 * Compute the disk usage and return a more readable string like 3.4GB
	 * 
	 * @return Formatted disk usage string
	 */
	public String computeDiskUsage() {
		DiskUsageCalculator duc = new DiskUsageCalculator();
		long diskUsage = duc.calculateDiskUsage(this);
		return GenericUtils.formatFileSize(diskUsage);
	}
	
	
	public String getAllowedIPAddresses() {
		return allowedIPAddresses;
	}
	
	public long getCreationDate() {
		return creationDate;
	}

	public int getDaysForDeleteRetention() {
		return daysForDeleteRetention;
	}
	
	public String getDiskQuota() {
		return diskQuota;
	}
	
	/**
	 * The quota string is parsed on every call. An unassigned quota is stored as "-1" by
	 * setDiskQuota.
	 */
	public long getDiskQuotaAsFileSize() {
		return GenericUtils.parseDiskSize(diskQuota);
	}
	
	public String getFullName() {
		return fullName;
	}
	
	/**
	 * The login is appended to the repository root, so each user gets their own folder. For
	 * example, "/data" and "alice" give "/data", the separator, then "alice".
	 */
	public File getFullRepositoryPath() {
		return new File(repositoryPath + GenericUtils.FILE_SEPARATOR + this.getLogin());
	}
	
	public String getLogin() {
		return login;
	}
	
	public int getNumVersionsToKeep() {
		return numVersionsToKeep;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * An exception folder wins over a repository folder of the same name. Returns null when
	 * neither is found.
	 */
	public File getProfileFolder(String profileName) {
		
		/* Check if we have a repository exception for this user */
		File f = RepositoryExceptions.getInstance().getExceptionFolder(this.login, profileName);
		if ( f != null ) {
			return f;
		}
		

		/* Not a repository exception, check if this is a folder in the user's repository */
		f = new File(getFullRepositoryPath(), profileName);		
		if ( f.exists() == true) {
			return f;
		}
		
		return null;
	}
	

	/**
	 * Return a list of all profile folders
	 * @param includeExceptions true will include the exceptions in the list
	 * @return List of File objects
	 */
	public List getProfileFolders(boolean includeExceptions) {
		
		File reposRoot = getFullRepositoryPath(); 	/* returns the full user repository */
		File[] srList = reposRoot.listFiles();
		List list = new ArrayList(10);
		
		// listFiles returns null when the path is not a readable directory. The list then holds
		// only exception folders, if those were requested.
		if ( srList != null ) {
			for (int i=0; i<srList.length; i++) {
				// Only directories count as profiles; plain files in the repository root are
				// skipped.
				if ( srList[i].isDirectory() ) {
					list.add(srList[i]);	

				}
			}
			
		} else {
			LoggingFW.log(10000,	this, "No sub folders founds under " + reposRoot.getAbsolutePath());
		}
		
		if ( includeExceptions == true ) {
			List exceptionList = RepositoryExceptions.getInstance().getExceptionKeys(getLogin());
			for (int i=0; i<exceptionList.size(); i++) {
				File exceptionFolder = RepositoryExceptions.getInstance().getExceptionFolder(getLogin(), (String) exceptionList.get(i));
				// Exception keys whose folder lookup returns null are left out here, although
				// getProfiles still lists them by key.
				if ( exceptionFolder != null ) {
					list.add(exceptionFolder);
				}
			}
			
			return list;
			
		} else {
			return list;
		}
	}
		
		
	/**
	 * Return a list of all profile names
	 * @param includeExceptions true will include the exceptions in the list
	 * @return List of strings
	 */
	public List getProfiles(boolean includeExceptions) {
		
		List list = new ArrayList();
		// Folders are fetched without exceptions because exception names come from the keys below.
		// A key that matches a repository folder name appears twice.
		List pFolders = getProfileFolders(false);
		for (int i=0; i<pFolders.size(); i++) {
			list.add(((File)pFolders.get(i)).getName());
		}
		
		if (includeExceptions == true) {
			list.addAll(RepositoryExceptions.getInstance().getExceptionKeys(getLogin()));
		}
		
		/* Sort the list by name after adding the exception names */
		Collections.sort(list);
		return list;
	}
	
	public String getReportRecipient() {
		return reportRecipient;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}


	public int getRequiredBandwidthInKBPS() {
		return requiredBandwidthInKBPS;
	}

	public String getSelFilter() {
		return selFilter;
	}


	public String getSelFilterWithGlobalValue( boolean buildExclusivePattern ) {
		
		String s = null;
		
		// A null, empty or whitespace-only filter falls back to the global "globalSelFilter"
		// config value.
		if ( this.selFilter == null ||  this.selFilter.trim().length() == 0) {
			s = AppConfig.getInstance().getStringValue("globalSelFilter");
		} else {
			s = (String) this.selFilter;
		}
		
		/* Convert the filter's separators when an exclusive pattern is requested */
		if ( buildExclusivePattern == true ) {
			// Every "|" in the filter is replaced by "```" only when an exclusive pattern is
			// requested.
			return GenericUtils.replaceAll3(s, "|", "```", true);
			
		} else {
			return s;
		}
	}


	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setAllowedIPAddresses(String allowedIPAddresses) {
		this.allowedIPAddresses = allowedIPAddresses;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	public void setDaysForDeleteRetention(int daysForDeleteRetention) {
		this.daysForDeleteRetention = daysForDeleteRetention;
	}

	public void setDiskQuota(String diskQuota) {
		
		/* If the quota is not assigned, assume -1 */
		if ( diskQuota == null ) diskQuota = "-1";
		this.diskQuota = diskQuota;		
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setLogin(String login) {
		// Lower-casing here lets the duplicate check in loadUsersFromConfig catch logins that
		// differ only in case. A null login throws NullPointerException.
		this.login = login.toLowerCase();
	}

	public void setNumVersionsToKeep(int numVersionsToKeep) {
		this.numVersionsToKeep = numVersionsToKeep;
	}

	
	public void setPassword(String password) {
		this.password = password;
	}
	public void setReportRecipient(String reportRecipient) {
		this.reportRecipient = reportRecipient;
	}
	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}
	public void setRequiredBandwidthInKBPS(int requiredBandwidthInKBPS) {
		this.requiredBandwidthInKBPS = requiredBandwidthInKBPS;
	}
	public void setSelFilter(String selFilter) {
		this.selFilter = selFilter;
	}
}
