package com.velronia.syncrify.client;

/**
 * Subjects of the backup report mails as the server configures them (operation gces). A subject
 * the server leaves blank falls back to the default message; ##PROFILE_NAME## and ##LOGIN## in a
 * subject are replaced with the profile's name and login.
 */
public final class EmailSubjects {

	private String success = "";
	private String successWithErrors = "";
	private String failure = "";

	public void setSuccess(String subject) {
		success = subject == null ? "" : subject;
	}

	public void setSuccessWithErrors(String subject) {
		successWithErrors = subject == null ? "" : subject;
	}

	public void setFailure(String subject) {
		failure = subject == null ? "" : subject;
	}

	/** Subject of a backup that finished with no error. */
	public String getSuccessSubject(ClientProfile profile) {
		return build(success, "LM_BACKUP_EMAIL_SUBJECT_SUCCESS", profile);
	}

	/** Subject of a backup that finished but failed for at least one file. */
	public String getFailureSubject(ClientProfile profile) {
		return build(successWithErrors, "LM_BACKUP_EMAIL_SUBJECT_FAILURE", profile);
	}

	/** Subject of a backup that could not run to its end. */
	public String getErrorSubject(ClientProfile profile) {
		return build(failure, "LM_BACKUP_EMAIL_SUBJECT_FAILURE", profile);
	}

	private static String build(String subject, String defaultKey, ClientProfile profile) {
		String answer = subject.trim().isEmpty() ? Messages.getInstance().getFormatted(defaultKey, profile.getProfileName()) : subject;
		return format(answer, profile.getProfileName(), profile.getUserEmail());
	}

	/** The subject with ##PROFILE_NAME## and ##LOGIN## replaced. */
	public static String format(String subject, String profileName, String login) {
		return subject.replace("##PROFILE_NAME##", profileName).replace("##LOGIN##", login == null ? "" : login);
	}
}
