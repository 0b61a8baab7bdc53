package com.velronia.syncrify.bean;

/**
 * Identifies one repository path exception by login, profile and path.
 */
public class RepositoryPathExceptionBean {
	private String loginEmail;
	private String profileName;
	private String path;

	public RepositoryPathExceptionBean(){
	}
	public RepositoryPathExceptionBean(String loginEmail, String profileName, String path){
		this.loginEmail = loginEmail;
		this.profileName = profileName;
		this.path = path;
	}
	/**
	 * Hash of the three fields joined with no separator, so "ab"+"c" and "a"+"bc" collide; null
	 * fields join as "null". This does not override hashCode.
	 */
	public int getHashCode(){
		String pattern = this.loginEmail + this.profileName + this.path;
		return pattern.hashCode();
	}
	/**
	 * @return Returns the loginEmail.
	 */
	public String getLoginEmail() {
		return loginEmail;
	}
	/**
	 * @return Returns the path.
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @return Returns the profileName.
	 */
	public String getProfileName() {
		return profileName;
	}
	/**
	 * @param loginEmail The loginEmail to set.
	 */
	public void setLoginEmail(String loginEmail) {
		this.loginEmail = loginEmail;
	}
	/**
	 * @param path The path to set.
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @param profileName The profileName to set.
	 */
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
}
