package com.velronia.syncrify.client;

import java.io.File;
import java.nio.file.Files;

import com.velronia.crypto.Base64Codec;
import com.velronia.logging.ActivityLog;

/**
 * Mails the logs that ClientService.collectLogs packed (logs.zip in the config folder) to the
 * recipient the server's administrator named, through the server's mail relay (operation usps).
 * The server asked for them, so the request signs itself as the relay accepts a message the server
 * asked for: the password is the hash of the sender followed by "_" and the hash of the subject.
 */
final class LogSubmitter {

	void submit(String recipient, String serverUrl) {
		String sender = ClientConfig.getInstance().getClientId();
		String subject = "Client logs from " + sender;
		try {
			File zip = new File(ClientEnvironment.getInstance().getConfigFolder(), "logs.zip");
			String attachment = new String(Base64Codec.encode(Files.readAllBytes(zip.toPath())));
			boolean sent = new BackupRunner(null).sendEmailWithAttachment(FileListFetcher.buildOperationUrl(serverUrl, "usps"), sender,
					sender.trim().hashCode() + "_" + subject.trim().hashCode(), recipient, subject, subject, attachment, zip.getName(), false, false);
			ActivityLog.log(sent ? ActivityLog.INFO : ActivityLog.ERROR, "LogSubmitter", (sent ? "Logs sent to " : "Unable to send the logs to ") + recipient);
		} catch (Exception e) {
			ActivityLog.log(ActivityLog.ERROR, "LogSubmitter", "Unable to send the logs. " + e.getMessage());
		}
	}
}
