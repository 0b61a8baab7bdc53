package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FormatUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.velronia.ajaxfe.netutil.RegexUtil;

/**
 * Sends email through an SMTP server using JavaMail, with optional authentication, STARTTLS or SSL, and attachments.
 */
public final class SmtpMailer implements MailConstants {

	private Session session;
	private String url = null;
	private String host = null;
	private int port = 25;
	private String username = null;
	private String password = null;
	private boolean useAuth;
	private boolean bypassHeader = true;
	private String fromName;
	private String fromAddress;	
	private boolean enableLogging = false;
	private boolean startTls = false;
	private boolean useSsl = false;
	
	private String lastError = null;


	/**
	 * Instantiates an SMTP mailer object with empty host, and no user name or password.
	 */
	public SmtpMailer() {
		this("", null, null, false);
	}

	
	private SmtpMailer(String hostName, String userName, String password, boolean useAuth) {
		this(hostName, null, null, false, false, false);
	}


	/**
	 * Accepts "host" or "host:port". For example "mail.example.com:587" gives host
	 * mail.example.com and port 587. A port that does not parse as a number leaves the default 25,
	 * and a leading colon makes the whole string the host.
	 */
	public SmtpMailer(String hostAndPort, String userName, String password, boolean useAuth, boolean startTls, boolean useSsl) {
		
		Hashtable<Object, Object> p = new Hashtable<Object, Object>();
		if (userName == null){
			userName = "";
		}
		if (password == null){
			password = "";
		}
		
		int idxPort;
		if (hostAndPort != null && (idxPort = hostAndPort.indexOf(":")) > 0) {
			// Received host and port together
			host = hostAndPort.substring(0, idxPort);
			try {
				port = Integer.parseInt(hostAndPort.substring(idxPort + 1));
			} catch (NumberFormatException nfe) {
				
			}
		} else {
			host = hostAndPort;
		}
		url = "";
		fromName = "";
		fromAddress = "";
		this.useAuth = useAuth;
		this.username = userName;
		this.password = password;
		this.startTls = startTls;
		this.useSsl = useSsl;
		
		
		Properties properties = new Properties();
		// With SSL every property key uses the "smtps" prefix, and deliver() must ask for the same
		// protocol name or these settings are not picked up.
		String smtpprotocol = useSsl ? "smtps" : "smtp";

		properties.put("mail." + smtpprotocol + ".host", host);
		properties.put("mail." + smtpprotocol + ".port", port + "");
		// All timeouts are 60000 ms, that is 60 seconds. The POP3 and IMAP values only matter for
		// stores opened from this session.
		properties.put("mail." + smtpprotocol + ".connectiontimeout", "60000");
		properties.put("mail." + smtpprotocol + ".timeout", "60000");
		properties.put("mail.pop3.connectiontimeout", "60000");
		properties.put("mail.pop3.timeout", "60000");
		properties.put("mail.imap.connectiontimeout", "60000");
		properties.put("mail.imap.timeout", "60000");

		if (startTls){
			// Only checked when STARTTLS is enabled, and read again each time a mailer is
			// constructed.
			String ignoreFlag = System.getProperty("ignore.certificate.errors.in.smtp", "false");
			if (ignoreFlag.equalsIgnoreCase("true")){
				// Skip the server identity check and trust every certificate
				properties.put("mail.smtp.ssl.checkserveridentity", "false");
				properties.put("mail.smtp.ssl.trust", "*");				
			}
			
			properties.put("mail." + smtpprotocol + ".starttls.enable", "true");
		}
		
		// Lets the name sent in the greeting be overridden. An empty value is ignored so the
		// library default still applies.
		String mailSmtpLocalHost = System.getProperty("mail.smtp.localhost");
		if (mailSmtpLocalHost != null && mailSmtpLocalHost.length() > 0) {
			properties.put("mail." + smtpprotocol + ".localhost", mailSmtpLocalHost);
		}

		// getInstance, not the shared default session, so each mailer keeps its own host, port,
		// credentials and authenticator.
		try {
			if (useAuth) {
				properties.put("mail." + smtpprotocol + ".auth", "true");
				this.session = Session.getInstance(properties, new SmtpAuthenticator(username, password));
			} else {
				this.session = Session.getInstance(properties, null);
			}
			
			if (this.url.length() > 0){
				LoggingFW.log(LoggingFW.DEBUG, this, "Connecting using URL: " + url);
				URLName urln = new URLName(url);
				this.session.getStore(urln);
			}
			
		} catch (NoSuchProviderException e) {
			LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			
		}
		
		// Protocol tracing follows the logger's debug level for this class at construction time.
		if (LoggingFW.isDebugEnabled(this) && this.session != null){
			session.setDebug(true);
		}
		
	}

	/**
	 * Puts the current content and the given parts into one multipart. A plain string body becomes
	 * the first part. An existing multipart, left by an earlier call, is wrapped as the first part
	 * of a new multipart, so an inline "related" group ends up nested inside the outer one.
	 */
	private void attachFiles(MimeMessage msg, String body, List list, boolean isHTML, boolean includeSubtypeRelated) throws MessagingException {

		MimeMultipart mp = new MimeMultipart();

		MimeBodyPart mbp1;
		Object existingContent;
		try {
			existingContent = msg.getContent();
			if (existingContent == null) {
				LoggingFW.log(LoggingFW.INFO, this, "Existing content is null");
			} else {
				if (existingContent instanceof java.lang.String) {
					mbp1 = new MimeBodyPart();
					if (isHTML) {
						mbp1.setContent(body, "text/html");
					} else {
						mbp1.setText(body);
					}
					
					if (includeSubtypeRelated){
						mp.setSubType("related");
					}
					
					mp.addBodyPart(mbp1);
					// The multipart is set before the loop, but parts added below still reach the
					// message because it holds this same multipart object.
					msg.setContent(mp);
				} else if (existingContent instanceof MimeMultipart) {
					MimeMultipart existingMp = (MimeMultipart) existingContent;
					mbp1 = new MimeBodyPart();
					mbp1.setContent(existingMp);
					mp.addBodyPart(mbp1);
					msg.setContent(mp);
				}
			}
		} catch (IOException e1) {
			LoggingFW.log(LoggingFW.ERROR, this, "Inside JavaMailWrapper.attachFiles. " + e1.getMessage());
		}

		
		for (int i = 0; i < list.size(); i++) {
			File f = null;
			
			if (list.get(i) instanceof InlineAttachment){
				MimeBodyPart mimeBodyPart = new MimeBodyPart();

				// Create a data source for the image
				ByteArrayDataSource fds = new ByteArrayDataSource((byte[]) null, null);

				mimeBodyPart.setDataHandler(new DataHandler(fds));
				mimeBodyPart.setFileName(null);

				mimeBodyPart.setContentID(null);
				mimeBodyPart.setDisposition(Part.INLINE);

				// Finally define the relation between the parts
				mp.addBodyPart(mimeBodyPart);
				
			} else {
				if (list.get(i) instanceof File) {
					f = (File) list.get(i);
				} else if (list.get(i) instanceof String) {
					f = new File(list.get(i).toString());
				}
	
				// Strings and Files that do not exist, and entries of any other type, are skipped
				// silently.
				if (f != null && f.exists()) {
					MimeBodyPart mbp2 = new MimeBodyPart();
					FileDataSource ds = new FileDataSource(f);
					mbp2.setDataHandler(new DataHandler(ds));
					mbp2.setFileName(ds.getName());
					mp.addBodyPart(mbp2);					
				}
			}
		}

	}


	/**
	 * Probes the SMTP server. Status bits: 1 = greeting accepted, 2 = extended greeting accepted,
	 * 4 = STARTTLS advertised. Returns the status reached so far if an error occurs.
	 */
	public static int checkServer(String hostName, int port) {
		// Bits only accumulate: 3 means the extended greeting succeeded (bits 1 and 2), 1 means
		// only the plain greeting did, and 7 adds STARTTLS.
		int status = 0;
		SmtpClient smtpClient = new SmtpClient();

		try {
			smtpClient.connect(hostName, port);
			int smtpResponse = smtpClient.getReplyCode();
			if (!RegexUtil.isPositiveReply(smtpResponse)){
				smtpClient.disconnect();
			}
			String localHost = getHostName(smtpClient);
			
			boolean success = localHost != null && RegexUtil.isPositiveReply(smtpClient.sendCommand(14, localHost));
			if (success){
				status = 3;
			}
			
			
			// Fallback greeting, tried only when the first one failed. It can set bit 1 but never
			// bit 2.
			if (!success){
				String localHost2 = getHostName(smtpClient);

				success = localHost2 != null && RegexUtil.isPositiveReply(smtpClient.sendCommand(0, localHost2));
				if (!success){
					smtpClient.disconnect();
				} else {
					status = 1; 
				}
			}
			
			
			
			// Check for STARTTLS support
			String extensions = smtpClient.getReplyText();
			// STARTTLS is looked for only in the reply to the extended greeting, using a
			// case-insensitive substring match.
			if ((status & 2) == 2 && extensions != null) {
				extensions = extensions.toLowerCase();
				if (extensions.indexOf("starttls") >= 0){
					status = 7;
				}
			}
			smtpClient.disconnect();
		} catch (Throwable e) {
			// Keep the status reached before the failure
		}

		return status;
	}
	
	private static String getHostName(SmtpClient smtpClient) {
		// Uses the same system property as the constructor so the probe greets with the name real
		// sends use. Otherwise it falls back to the host name of the local socket address.
		String localHost = System.getProperty("mail.smtp.localhost", "");
		if (localHost != null && localHost.trim().length() != 0){
			return localHost;
		}
		
		return smtpClient.getLocalAddress().getHostName();
	}


	/**
	 * Extracts the domain part of the specified email address. For example if the email address is user@example.com,
	 * then example.com is returned. If the domain cannot be extracted, an empty string is returned.
	 * 
	 * @param emailAddress email address from which the domain must be extracted.
	 * @return the domain part.
	 */
	public static String getDomain(String emailAddress){
		if (emailAddress == null || emailAddress.trim().length() == 0){
			return "";
		}
				
		try {
			InternetAddress address = new InternetAddress(emailAddress);
			
			emailAddress = address.getAddress();
		} catch (AddressException ae){
			
		}
		
		// Extract domain using simple string method
		int idx;
		if ((idx = emailAddress.indexOf("@")) < 0){
			return "";
		}
		
		return emailAddress.substring(idx+1, emailAddress.length());
	}
	
	
	/**
	 * Extracts the local part of the specified email address. For example if the email address is user@example.com,
	 * then user is returned. If there is no '@', the whole string is returned; for a null or blank address an empty
	 * string is returned.
	 * 
	 * @param emailAddress email address from which the local must be extracted.
	 * @return the local part.
	 */
	public static String getLocalPart(String emailAddress){
		if (emailAddress == null || emailAddress.trim().length() == 0){
			return "";
		}
				
		// Extract local part using simple string method
		int idx;
		// Splits the raw string at its first '@' without parsing, so a display name stays in the
		// result.
		if ((idx = emailAddress.indexOf("@")) < 0){
			return emailAddress;
		}
		
		return emailAddress.substring(0, idx);
	}	
	
	private MimeMessage buildMessageWithAttachments(String to, String cc, String bcc, String subject, String body, boolean isHTML, List attachments) throws VelroniaException {

		// The message is always built as plain text here. For HTML the content is replaced just
		// below, and attachFiles later moves the body into a multipart.
		MimeMessage msg = buildMessage(to, cc, bcc, subject, body, false);

		// Warning - the body cannot be used to build message as is. It should be attached to the MultiPart. However the body cannot
		// be reset after the message gets built.
		// Therefore, we set the body of the message with the input body first
		
		if (isHTML){
			try {
				msg.setContent(body, "text/html");
			} catch (MessagingException e) {
				LoggingFW.log(LoggingFW.ERROR, this, e.getMessage(), e);
			} 
		}
		
		try {
			if (msg == null) {
				return null;
			}
			// Inline attachments go in one list and everything else in another. Bit 1 marks inline
			// entries and bit 2 marks the rest.
			if (attachments != null && (attachments != null) && (msg != null) && (attachments.size() != 0)) {
				
				List<Object> uncheckedAttachments = new ArrayList<Object>();
				List<Object> checkedAttachments = new ArrayList<Object>();
				int bf = 0;
				
				// Separate attachments into two groups - inline and normal
				for (int j=0; j<attachments.size(); j++){
					if (attachments.get(j) instanceof InlineAttachment){
						bf |= 1;
						checkedAttachments.add(attachments.get(j));
					} else {
						bf |= 2;
						uncheckedAttachments.add(attachments.get(j));
					}
				}
				
				// The inline parts are attached first under subtype "related". The second call
				// then wraps that multipart and appends the files after it.
				if (bf == 3){
					attachFiles(msg, body, checkedAttachments, isHTML, true);
					attachFiles(msg, body, uncheckedAttachments, isHTML, false);
				} else if (bf == 1){
					attachFiles(msg, body, checkedAttachments, isHTML, true);
				} else {
					attachFiles(msg, body, uncheckedAttachments, isHTML, false);
				}
			}
		} catch (MessagingException mex) {
			throw new VelroniaException(mex.getMessage(), mex);
		}
		return msg;
	}

	public static boolean isValidAddress(String emailAddress){
		// The '@' check rejects domain-less addresses before the strict parse. A comma-separated
		// list still passes if every entry parses.
		if (emailAddress == null || emailAddress.indexOf("@") == -1){
			return false;
		}
		
		try {
			InternetAddress.parse(emailAddress, true);
			return true;
		} catch (AddressException ae){
			return false;
		}
	}
	


	private MimeMessage buildMessage(String to, String cc, String bcc, String subject, String body, boolean isHTML) throws VelroniaException {

		if (session == null) {
			throw new VelroniaException("No session available. Must establish connection first");
		}

		MimeMessage msg = new MimeMessage(session);
		// At least one of to, cc or bcc must be non-blank. Null fields are skipped below.
		if ((to == null || to.trim().equals("")) && (cc == null || cc.trim().equals("")) && (bcc == null || bcc.trim().equals(""))) {
			throw new VelroniaException("No recipient specified");
		}

		try {
			if (to != null) {
				InternetAddress[] toInternetAddressArr = InternetAddress.parse(to, false);
				msg.setRecipients(Message.RecipientType.TO, toInternetAddressArr);
			}
	
			if (cc != null) {
				InternetAddress[] ccInternetAddressArr = InternetAddress.parse(cc, false);
				msg.setRecipients(Message.RecipientType.CC, ccInternetAddressArr);
			}

			if (bcc != null) {
				InternetAddress[] bccInternetAddressArr = InternetAddress.parse(bcc, false);
				msg.setRecipients(Message.RecipientType.BCC, bccInternetAddressArr);
			}
	
			if (subject != null) {
				msg.setSubject(subject);
			}
	
			URLName urln = new URLName(this.url);
			LoggingFW.log(LoggingFW.DEBUG, this, "Host name = " + urln.getHost() + ", user name = " + urln.getUsername());
			// Can throw UnsupportedEncodingException when encoding the display name, which is
			// wrapped below.
			msg.setFrom(new InternetAddress(fromAddress, fromName));

			msg.setSentDate(new Date(System.currentTimeMillis()));
	
			if (body != null){
				msg.setText(body, "UTF-8");
			}			
	
			if (bypassHeader) {
				// The value is bypassMagicNum multiplied by a random int, so it is always a
				// multiple of bypassMagicNum. A new value is chosen for each message.
				msg.addHeader("X-BYPSHEADER", (bypassMagicNum * FormatUtil.randomInt(1000, 10000)) + "");
			}
			
			return msg;
		} catch (UnsupportedEncodingException uee){
			throw new VelroniaException(uee.getMessage(), uee);
			
		} catch (AddressException ae){
			throw new VelroniaException(ae.getMessage());
			
		} catch (MessagingException me){
			throw new VelroniaException(me.getMessage());
			
		}
	}

	public final boolean sendEmail(String to, String cc, String bcc, String subject, String body, boolean isHTML) throws VelroniaException {
		return sendEmail(to, cc, bcc, subject, body, isHTML, null);
	}
	
	/**
	 * Sends the email to the specified address
	 * @param to the recipient's address. Multiple recipients must be separated with a comma; single recipient must not have a
	 * comma
	 * @param cc the "copy to" address. Multiple addresses must be separated by a comma; single address must not have a comma
	 * @param bcc the "Blind copy to" address. Multiple addresses must be separated by a comma; single address must not have a comma
	 * @param subject the subject of the message
	 * @param body the contents of the message
	 * @param isHTML whether the content must be treated as HTML
	 * @param attachments the list of attachments. This is a list of objects. The object may be of type File, String or
	 * InlineAttachment. String argument will be converted to File for processing
	 * @return true if the email was sent successfully.
	 * @throws VelroniaException if an error occurs
	 */
	public final boolean sendEmail(String to, String cc, String bcc, String subject, String body, boolean isHTML, List attachments) throws VelroniaException {

		// Checked here because buildMessage accepts a null body and would produce a message
		// without text.
		if (body == null){
			throw new VelroniaException("Email body cannot be null");
		}
		
		Message msg = buildMessageWithAttachments(to, cc, bcc, subject, body, isHTML, attachments);
		return sendMessage(msg);
	}

	public final boolean sendEmail(String to, String cc, String bcc, String subject, String body)
			throws VelroniaException {
		
		return sendEmail(to, cc, bcc, subject, body, false);
	}

	private boolean sendMessage(Message msg) throws VelroniaException {
		try {
			return deliver(msg, msg.getAllRecipients());
		} catch (MessagingException mex) {
			throw new VelroniaException(mex.getMessage(), mex);
		}
	}

	private boolean deliver(Message msg, Address[] addresses) throws VelroniaException {
		
		try {
			Transport trans;
			
			trans = this.session.getTransport(useSsl ? "smtps" : "smtp");
			if (!trans.isConnected()) {
				try {
					trans.connect();
				} catch (MessagingException me) {
					throw new VelroniaException("Unable to connect to remote SMTP server. " + me.getMessage(), 1);
				}
			}
			
			// Updates the MIME headers to match the final multipart before sending.
			msg.saveChanges();

			// With no recipients, nothing is sent, yet the method still returns true.
			if (addresses == null) {
				LoggingFW.log(LoggingFW.WARN, this, "Velronia mail was asked to send email but the recipient list was null. msg.toString ==> " + msg.toString());
			} else {
				// A fresh logger is registered for every delivery, on the transport obtained for
				// this send.
				SmtpTransportLogger transportLogger = new SmtpTransportLogger();
				SmtpTransportLogger.logNewSession(host);
				trans.addTransportListener(transportLogger);
				trans.addConnectionListener(transportLogger);				

				try {
					trans.sendMessage(msg, addresses);
				} catch (MessagingException sendEx) {
					// The transport is closed before rethrowing, so a failed send does not keep
					// the connection open. The outer catch then adds the nested cause to the error
					// text.
					try {
						trans.close();
					} catch (MessagingException closeEx) {
						LoggingFW.log(LoggingFW.WARN, this, "Unable to close SMTP transport. " + closeEx.getMessage());
					}
					throw sendEx;
				}
			}
			
			trans.close();
			return true;

		} catch (MessagingException mex) {
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append(mex.getMessage());
			// JavaMail often puts the server's reason in the nested exception, so its message is
			// appended after " - ".
			if (mex.getNextException() != null){
				errorMsg.append(" - ").append(mex.getNextException().getMessage());
			}
			
			throw new VelroniaException(errorMsg.toString(), mex);

		}
	}

	public final void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public final void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

}
