package app.sync.support;

/**
 * Holds build and license related settings.
 */
public final class LicenseInfo {
	
	/**
	 * A plain settings holder with no validation. Every field stays zero or false until it is set.
	 */
	private int buildNumber;
	private boolean disableServerToClient;
	private boolean saveClientBackupLog;
	
	/**
	 * The last date of support offered to the user.
	 */
	private long supportExpirationDate;

	/**
	 * The signature the server presented, and whether mail goes through its web relay.
	 */
	private String signature;
	private boolean useWebSmtp;
	
	/**
	 * The last build number allowed.
	 */
	private int lastBuildAllowed;

	/**
	 * What the server reported of itself: support for file versions and encryption, its licence
	 * expiry and count (-4 when not sent, -3 when not readable), its time, the build of its
	 * patch and whether it is still processing an earlier job.
	 */
	private boolean versionsSupported;
	private boolean encryptionSupported;
	private long licenseExpiry;
	private int licenseCount;
	private long serverTime;
	private int patchBuildNumber;
	private boolean processing;

	public final int getBuildNumber(){
		return buildNumber;
	}
	
	public final boolean isDisableServerToClient(){
		return disableServerToClient;
	}
	
	public final boolean isSaveClientBackupLog(){
		return saveClientBackupLog;
	}

	public final void setBuildNumber( final int buildNum ){
		this.buildNumber = buildNum;
	}

	public final void setVersionsSupported( final boolean versionsSupported ){
		this.versionsSupported = versionsSupported;
	}

	public final void setEncryptionSupported( final boolean encryptionSupported ){
		this.encryptionSupported = encryptionSupported;
	}

	public final void setLicenseExpiry( final long licenseExpiry ){
		this.licenseExpiry = licenseExpiry;
	}

	public final void setLicenseCount( final int licenseCount ){
		this.licenseCount = licenseCount;
	}

	public final long getServerTime(){
		return serverTime;
	}

	public final int getPatchBuildNumber(){
		return patchBuildNumber;
	}

	public final boolean isProcessing(){
		return processing;
	}
	
	public final void setDisableServerToClient( final boolean disableServerToClient ){
		this.disableServerToClient = disableServerToClient;
	}
	
	public final void setSaveClientBackupLog( final boolean saveClientBackupLog ){
		this.saveClientBackupLog = saveClientBackupLog;
	}
	
	public final long getSupportExpirationDate() {
		return supportExpirationDate;
	}
	
	public final void setSupportExpirationDate(final long supportExpirationDate) {
		this.supportExpirationDate = supportExpirationDate;
	}

	public final void setSignature(final String signature) {
		this.signature = signature;
	}

	public final void setUseWebSmtp(final boolean useWebSmtp) {
		this.useWebSmtp = useWebSmtp;
	}
	
	public final int getLastBuildAllowed() {
		return lastBuildAllowed;
	}
	
	public final void setLastBuildAllowed(final int lastBuildAllowed) {
		this.lastBuildAllowed = lastBuildAllowed;
	}
	

}
