package com.velronia.mail.smtp;

import com.velronia.archive.CommonUtils;
import com.velronia.logging.Logger2;
import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 *
 *
 * @summary Sends email over a SMTP server using the javax.mail package.
 *          Allows for sending to multiple recipients with HTML message body
 *          and/or file attachments.
 *
 */
public final class SmtpMailSender implements SmtpBypassConfig {
	private Session session;

	private String connectionUrl = null, host = null;
	private int port = 25;
	private String username = null, password = null;
	private boolean useAuth;
	private boolean addBypassHeader = true;
	private String fromName, fromAddress;
	private boolean verbose = false;

	private boolean useStartTls = false, useSsl = false;

	private String note = null;

	public SmtpMailSender() {
		// Builds a sender with an empty host, no credentials, no authentication and no TLS or SSL.
		this("", null, null, false);
	}

	/**
	 * Only the host is used; the remaining arguments are ignored.
	 */
	private SmtpMailSender(String host, String username, String password, boolean useAuth) {
		// Always passes null credentials and false flags, so the public constructor stores empty
		// credentials with authentication off.
		this(host, null, null, false, false, false);
	}

	/**
	 * Constructor. Use this constructor to use a specific security protocol
	 * (SSL or STARTTLS) and optional authentication.
	 *
	 * @param host
	 *            SMTP server name, optionally followed by a colon and a port
	 * @param username
	 *            user name used when authentication is enabled
	 * @param password
	 *            password used when authentication is enabled
	 */
	public SmtpMailSender(String host, String username, String password, boolean useAuth, boolean useStartTls, boolean useSsl) {
		// Null credentials become empty strings, so the authenticator never receives null.
		Hashtable connectors = new Hashtable();

		if (username == null) {
			username = "";
		}
		if (password == null) {
			password = "";
		}

		/*
		 * If the host name contains colon (e.g. mail.example:1114), then the
		 * port number is taken from it.
		 */
		int i;

		// A split happens only when the colon is past position 0. A port that does not parse keeps
		// the default 25.
		if (host != null && (i = host.indexOf(":")) > 0) {
			this.host = host.substring(0, i);
			try {
				port = Integer.parseInt(host.substring(i + 1));
			} catch (NumberFormatException e) {
			}
		} else {
			this.host = host;
		}

		connectionUrl = "";
		fromName = "";
		fromAddress = "";
		this.useAuth = useAuth;
		this.username = username;
		this.password = password;
		this.useStartTls = useStartTls;
		this.useSsl = useSsl;

		Properties props = new Properties();
		String protocol;

		// Property keys use the protocol name, so SSL settings go under "mail.smtps.*" and plain
		// or STARTTLS settings under "mail.smtp.*".
		protocol = useSsl ? "smtps" : "smtp";

		props.put("mail." + protocol + ".host", this.host);

		props.put("mail." + protocol + ".port", "" + port);

		// 60 second connection and read timeouts
		props.put("mail." + protocol + ".connectiontimeout", "60000");
		props.put("mail." + protocol + ".timeout", "60000");
		props.put("mail.pop3.connectiontimeout", "60000");
		props.put("mail.pop3.timeout", "60000");
		props.put("mail.imap.connectiontimeout", "60000");
		props.put("mail.imap.timeout", "60000");

		// Must run last: it builds the session from the properties and fields set above.
		enableTls(protocol, props);
	}

	/**
	 * Builds a message, optionally with an HTML body and file attachments
	 * (given as File objects or path strings).
	 */
	public final MimeMessage buildMessage(String to, String cc, String bcc, String subject, String content, boolean isHtml, List attachmentList) throws VelroniaException {
		// Throws VelroniaException if there is no session or no recipient at all.
		MimeMessage mime = buildBaseMessage(to, cc, bcc, subject, content);

		// If you are sending a messge in HTML format then you will need to set
		// the MIME type.
		if (isHtml) {
			try {
				mime.setContent(content, "text/html");
			} catch (MessagingException me) {
				Logger2.logException(Logger2.ERROR, this, me.getMessage(), me);
			}
		}

		// Without attachments the message keeps its plain or HTML body as set above.
		if (mime == null) {
			return null;
		}

		// add attachment
		List attachments = attachmentList;

		if (attachments == null) {
			return mime;
		}

		try {
			if (attachments != null && mime != null) {
				// Create the message part
				MimeBodyPart messageBodyPart = new MimeBodyPart();

				String messageText = content;
				String contentType = "text/html";

				// Fill the message
				if (isHtml) {
					// With attachments, the body is the first part of a multipart that replaces
					// the earlier content.
					messageBodyPart.setContent(messageText, contentType);
				} else {
					messageBodyPart.setText(messageText);
				}

				// Create MultiPart object and add MimeBodyPart objects to this
				// object
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(messageBodyPart);

				int length = attachments.size();

				// If attachment is a file, load the file and link it to the
				// message.
				File file = null;

				for (int i = 0; i < length; i++) {
					file = null;
					// Entries that are neither File nor String, or that name a missing file, are
					// skipped without error.
					if (attachments.get(i) instanceof File) {
						file = ((File) attachments.get(i));
					} else if (attachments.get(i) instanceof String) {
						file = new File(attachments.get(i).toString());
					}
					if (file != null && file.exists()) {
						messageBodyPart = new MimeBodyPart();

						// Copy file to DataHandler
						FileDataSource fds = new FileDataSource(file);

						// Attach DataHandler to the message BodyPart
						messageBodyPart.setDataHandler(new DataHandler(fds));

						// Associate the file name of the attachment to message
						// BodyPart
						messageBodyPart.setFileName(fds.getName());

						// Add messge BodyPart to MultiPart object
						mp.addBodyPart(messageBodyPart);
					}
				}
				// Link MultiPart object to message
				mime.setContent(mp);
			}
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}

		return mime;
	}

	private MimeMessage buildBaseMessage(String to, String cc, String bcc, String subject, String content) throws VelroniaException {
		if (session == null) {
			throw new VelroniaException("No session available. Must establish connection first");
		}

		MimeMessage mime = new MimeMessage(session);

		// At least one of to, cc or bcc must contain non-blank text.
		if ((to == null || to.trim().equals("")) && (cc == null || cc.trim().equals("")) && (bcc == null || bcc.trim().equals(""))) {
			throw new VelroniaException("No recipient specified");
		}

		try {
			if (to != null) {
				InternetAddress parsedAddress[];
				// Strict parsing is off. An AddressException is rethrown as VelroniaException
				// without its cause.
				parsedAddress = InternetAddress.parse(to, false);
				mime.setRecipients(Message.RecipientType.TO, parsedAddress);
			}
			if (cc != null) {
				InternetAddress parsedAddress[];
				parsedAddress = InternetAddress.parse(cc, false);
				mime.setRecipients(Message.RecipientType.CC, parsedAddress);
			}
			if (bcc != null) {
				InternetAddress parsedAddress[];
				parsedAddress = InternetAddress.parse(bcc, false);
				mime.setRecipients(Message.RecipientType.BCC, parsedAddress);
			}

			if (subject != null) {
				mime.setSubject(subject);
			}

			URLName url = new URLName(connectionUrl);

			Logger2.log(Logger2.DEBUG, this, "Host name = " + url.getHost() + ", user name = " + url.getUsername());

			mime.setFrom(new InternetAddress(fromAddress, fromName));

			mime.setSentDate(new Date(System.currentTimeMillis()));

			if (content != null) {
				mime.setText(content);
			}

			if (addBypassHeader) {
				// header value is the bypass magic number times a random factor
				mime.addHeader("X-BYPSHEADER", "" + (bypassMagicNum * CommonUtils.randomInRange(1000, 10000)));
			}

		} catch (UnsupportedEncodingException uee) {
			throw new VelroniaException(uee.getMessage(), uee);
		} catch (AddressException ae) {
			throw new VelroniaException(ae.getMessage());
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}

		return mime;
	}

	public final boolean send(Message msg) throws VelroniaException {
		Address adds[];
		try {
			// Returns false if the recipient list cannot be read. Send failures throw
			// VelroniaException instead.
			adds = msg.getAllRecipients();
		} catch (MessagingException me) {
			return false;
		}

		return sendMessage(msg, adds);
	}

	private boolean sendMessage(Message message, Address[] addresses) throws VelroniaException {
		Transport transport;

		try {
			// The transport protocol must match the one whose properties were set in the
			// constructor.
			transport = session.getTransport(useSsl ? "smtps" : "smtp");

			if (!transport.isConnected()) {
				try {
					transport.connect();
				} catch (MessagingException mex) {
					throw new VelroniaException("Unable to connect to remote SMTP server. " + mex.getMessage());
				}
			}

			// Saves headers such as Message-ID before sending.
			message.saveChanges();

			// A null recipient list is only logged, and the method still returns true.
			if (addresses == null) {
				Logger2.log(Logger2.WARN, this, "Examplesoft mail was asked to send email but the recipient list was null. msg.toString ==> " + message.toString());
			} else {
				SmtpEventLogger el = new SmtpEventLogger();
				String hostName = host;

				Logger2.log(Logger2.DEBUG, "SMTP_TRANSPORT", "----------- New session to " + hostName + " -----------");

				// A fresh logger is attached on each send so delivery results are written under
				// SMTP_TRANSPORT.
				transport.addTransportListener(el);
				transport.addConnectionListener(el);
				try {
					transport.sendMessage(message, addresses);
				} catch (MessagingException sme) {
					try {
						transport.close();
					} catch (MessagingException ce) {
					}
					throw sme;
				}
			}
			transport.close();
		} catch (MessagingException me) {
			throw new VelroniaException(me.getMessage(), me);
		}

		return true;
	}

	public final void setFromName(String name) {
		fromName = name;
	}

	public final void setFromAddress(String address) {
		fromAddress = address;
	}

	private void enableTls(String protocol, Properties props) {
		if (useStartTls) {
			props.put("mail." + protocol + ".starttls.enable", "true");
		}
		String localhost;
		// The local host name sent to the server can be overridden by a non-empty system property.
		if ((localhost = System.getProperty("mail.smtp.localhost")) != null) {
			if (localhost.length() > 0) {
				props.put("mail." + protocol + ".localhost", localhost);
			}
		}
		try {
			// When authentication is on, the session authenticator returns the stored credentials.
			if (useAuth) {
				props.put("mail." + protocol + ".auth", "true");
				SmtpAuthenticator auth = new SmtpAuthenticator(username, password);
				session = Session.getInstance(props, auth);
			} else {
				session = Session.getInstance(props, null);
			}

			// This runs only when a connection URL is set.
			if (connectionUrl.length() > 0) {
				Logger2.log(Logger2.DEBUG, this, "Connecting using URL: " + connectionUrl);
				URLName smtpUrl = new URLName(connectionUrl);
				session.getStore(smtpUrl);
			}
		} catch (NoSuchProviderException e) {
			Logger2.logException(Logger2.ERROR, this, e.getMessage(), e);
		}
		// When debug logging is on, the session's protocol trace is turned on too.
		if (Logger2.isDebugEnabled(this)) {
			if (session != null) {
				session.setDebug(true);
			}
		}
	}

}
