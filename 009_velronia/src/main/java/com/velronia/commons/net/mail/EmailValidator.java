package com.velronia.commons.net.mail;

import com.velronia.ajaxfe.netutil.RegexUtil;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.DefaultSmtpClient;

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
 * Sends email through an SMTP server using the JavaMail API.
 */

public final class EmailValidator implements MailService {

	private Session session;
	private String storeUrl = null;
	private String host = null;
	private int port = 25;
	private String username = null;
	private String password = null;
	private boolean auth = false; 
	
	private String personalName;
	private String fromAddress;
	private String adminEmail;

	private boolean addBypassHeader = true;
	
	private boolean reserved = false;

	private boolean startTls = false;
	private boolean useSsl = false;
	private String unusedText = null;
	


	/**
	 * Creates an instance with default settings and no authentication.
	 */
	
	public EmailValidator() {
		this("", null, null, false);
	}

	private EmailValidator(String host, String user, String pwd, boolean bypassServerName) {
		this(host, null, null, false, false, false);
	}

	
	public EmailValidator(String host, String user, String pwd, boolean bypassServerName, boolean useStarTtls, boolean useSsl) {
		new Hashtable();

		if (user == null) {
			user = "";
		}
		if (pwd == null) {
			pwd = "";
		}


		int i;
		// "host:port" is split at the first colon, so "mail.example:587" gives port 587. A
		// non-numeric port keeps 25, and a leading colon (i == 0) leaves the whole string as host.
		if (host != null && (i=host.indexOf(":")) > 0) {
			this.host = host.substring(0, i);
			try {
				port = Integer.parseInt(host.substring(i+1));
			} catch (NumberFormatException ne) {
				// Do nothing
			}
		} else {
			this.host = host;
		}
		this.storeUrl = "";
		this.personalName = "";
		this.fromAddress = "";
		// This flag turns on SMTP AUTH with username and password, which are "" when passed as
		// null.
		this.auth = bypassServerName;
		this.username = user;
		this.password = pwd;
		startTls = useStarTtls;
		this.useSsl = useSsl;
		String protocol = "smtp";
		// Every session key below uses this prefix, and deliver() asks for the same transport
		// name, so the two must stay in step.
		if (this.useSsl) {
			protocol = "smtps";
		}


		Properties props = new Properties();
		props.put("mail." + protocol + ".host", this.host);
		props.put("mail." + protocol + ".port", this.port + "");
		props.put("mail." + protocol + ".connectiontimeout", "60000"); // 1 min
		props.put("mail." + protocol + ".timeout", "60000"); // 1 min
		props.put("mail.pop3.connectiontimeout", "60000"); // 1 min
		props.put("mail.pop3.timeout",           "60000"); // 1 min
		props.put("mail.imap.connectiontimeout", "60000"); // 1 min
		props.put("mail.imap.timeout",           "60000"); // 1 min
		if (startTls) {
			props.put("mail." + protocol +".starttls.enable", "true");	
		}
		// The system property is copied under the chosen prefix so smtps sessions also use it for
		// the greeting name.
		String localhost = System.getProperty("mail.smtp.localhost");
		if (localhost != null && localhost.length() > 0) {
			props.put("mail." + protocol +".localhost", localhost);	
		}

		try {

			if (this.auth) {
				props.put("mail." + protocol +".auth", "true");

				// Session.getInstance gives each instance its own session rather than the shared
				// default one.
				session = Session.getInstance(props, new SmtpAuthenticator(username, password));
			} else {
				session = Session.getInstance(props, null);
			}

			if (storeUrl.length() > 0) {
				LoggingFW.log(LoggingFW.DEBUG, this, "Connecting using URL: " + storeUrl);
				URLName urlName = new URLName(storeUrl);
				session.getStore(urlName);
			}
		} catch (NoSuchProviderException ex) {
			LoggingFW.log(LoggingFW.ERROR, this, ex.getMessage(), ex);
		}

		if (LoggingFW.isDebugEnabled(this)) {
			if (session != null) {
				session.setDebug(true);
			}
		}
	
	}
	
	/**
	 * Connects to the given SMTP server and reports what it supports:
	 * 0 if no greeting succeeded, 1 for HELO, 3 for EHLO and 7 for EHLO with STARTTLS.
	 */
	public static int probeServer(final String host, final int port) {
		// Bits: 1 = HELO or EHLO accepted, 2 = EHLO accepted, 4 = STARTTLS advertised. Any
		// Throwable returns the bits gathered so far, so a failed connect gives 0.
		int ret = 0;
		
		final DefaultSmtpClient smtpClient = new DefaultSmtpClient(); 
		try {
			smtpClient.connect(host, port);
			
			// Check the server greeting
			boolean supportedEhlo = RegexUtil.isPositiveReply(smtpClient.getReplyCode());
			if (!supportedEhlo) {
				smtpClient.disconnect();
			}
			
			String ehloParam = getEhloParam(smtpClient);
			if (ehloParam != null && RegexUtil.isPositiveReply(smtpClient.sendCommand(14, ehloParam))) {
				// Setting 3 rather than 2 lets callers test bit 1 for "some greeting works"
				// whichever command succeeded.
				ret = ret | 3;
				
			// If EHLO failed, then send HELO
			} else {
				// HELO is sent with the same name as EHLO.
				String heloParam = getEhloParam(smtpClient);
				if (heloParam == null || !RegexUtil.isPositiveReply(smtpClient.sendCommand(0, heloParam))) {
					smtpClient.disconnect();
				} else {
					ret = ret | 1;
				}
			}
				
			// Parse the ehlo response to see if STARTTLS is supported
			String ehloResponse = smtpClient.getReplyText();
			// STARTTLS is looked for only after an accepted EHLO. The last response is then the
			// EHLO reply, matched case-insensitively.
			if ((ret & 2) == 2 && ehloResponse != null) {
				ehloResponse = ehloResponse.toLowerCase();
				if (ehloResponse.indexOf("starttls") >= 0) {
					ret = ret | 4;
				}
			}
			
			smtpClient.disconnect();
		} catch (Throwable th) {
			// Do nothing
		}
		return ret;
	}
	
	
	/**
	 * Returns the name sent with EHLO/HELO: the "mail.smtp.localhost" system property,
	 * or the local host name if that is empty.
	 */
	private static String getEhloParam(DefaultSmtpClient smtp) {
		String ehloParam = System.getProperty("mail.smtp.localhost", "");
		// Falls back to the host name of the socket's local address when the property is blank.
		if (ehloParam == null || ehloParam.trim().length() == 0) {
			ehloParam = smtp.getLocalAddress().getHostName();
		}
		return ehloParam;
	}

	/**
	 * Returns the entire domain part of the specfied address. It doesn't do
	 * a validity check of the part preceeding @.
	 * 
	 * This method doesn't enforce context like, domain cannot start with dot nor can it
	 * start with hyphen or that it must be ASCII
	 * 
	 * @param emailAddress
	 * 
	 */

	public static String getDomain(String emailAddress) {
		if (emailAddress == null || emailAddress.trim().length() == 0) {
			return "";
		}
		try {
			InternetAddress internetAddress = new InternetAddress(emailAddress);
			emailAddress = internetAddress.getAddress();
		} catch (AddressException e) {

		}
		int i;
		// Splits at the first @, so "a@b@c" gives "b@c".
		if ((i = emailAddress.indexOf("@")) < 0) {
			return "";
		}
		return emailAddress.substring(i+1, emailAddress.length());
	}

	/**
	 * Returns the first part of delimiter i.e. @ character. If no @ is found, then the
	 * passed parameter is returned as is. On other words, the domain part of the address
	 * is chopped off
	 * 
	 * @param emailaddress
	 */
	public static String getLocalPart(String emailaddress) {
		if (emailaddress == null || emailaddress.trim().length() == 0) {
			return "";
		}
		int i;
		if ((i = emailaddress.indexOf("@")) < 0) {
			return emailaddress;
		}
		return emailaddress.substring(0, i);
	}

	/**
	 * Builds a MimeMessage along with attachments (both artifacts of the MIME protocol)
	 * and returns the MimeMessage object
	 * 
	 * @param to			Recipients list
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 * @param isHtml
	 * @param attachment
	 * @return
	 */
	private MimeMessage buildMessageWithAttachments(String to, String cc, String bcc, String subject, String body, boolean isHtml, List attachment) throws VelroniaException {
		MimeMessage msg = buildMessage(to, cc, bcc, subject, body);

		/*
		 * Unlike plain text emails, Mime messages must be formatted at the content level. You
		 * have (at least) two options. You either create the body part separately and then attach
		 * the body part to the multipart, or use the setContent() method of MimeMessage to wrap the
		 * content and its content-type.
		 */

		if (isHtml) {
			try {
				// The method setContent() of the MimeMessage requires a type for the body to be specified
				// We also know that the content is no longer plain text. Therefore, use the method of that
				// message class instead to set the content
				msg.setContent(body, "text/html");
			} catch (MessagingException me) {
				LoggingFW.log(LoggingFW.ERROR, this, me.getMessage(), me);
			}
		}

		// An empty list still replaces the content with a multipart holding only the body part.
		if (attachment != null) {
			try {
				msg = addAttachments(msg, isHtml, body, attachment);
			} catch (MessagingException me1) {
				throw new VelroniaException(me1.getMessage(), me1);
			}
		}
		return msg;
	}
	
	/**
	 * Checks that the string contains an @ and parses as a strict internet address
	 * 
	 * @param test		address as String
	 * @return
	 */
	public static boolean isValidEmail(String test) {
		if (test == null || test.indexOf("@") == -1) {
			return false;
		}
		try {
			// The parse accepts a comma-separated list, so several addresses in one string also
			// return true.
			InternetAddress.parse(test, true);
			return true;
		} catch (AddressException e) {
			return false;
		}
	}

	/**
	 * Builds a message
	 * 
	 * @param to
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 */
	private MimeMessage buildMessage(String to, String cc, String bcc, String subject, String body) throws VelroniaException {
		if (session == null) {
			throw new VelroniaException("No session available. Must establish connection first");
		}

		MimeMessage msg = new MimeMessage(session);

		// At least one of to, cc or bcc must be non-blank.
		if (
				(to == null || to.trim().equals(""))
				&&
				(cc == null || cc.trim().equals(""))
				&&
				(bcc == null || bcc.trim().equals(""))) {
		
			throw new VelroniaException("No recipient specified");
		}

		try {

			if (to != null) {
				// Non-strict parse, so display-name forms and lists are accepted.
				InternetAddress [] address = InternetAddress.parse(to, false);
				msg.setRecipients(Message.RecipientType.TO, address);
			}

			if (cc != null) {
				InternetAddress [] address = InternetAddress.parse(cc, false);
				msg.setRecipients(Message.RecipientType.CC, address);
			}

			if (bcc != null) {
				InternetAddress [] address = InternetAddress.parse(bcc, false);
				msg.setRecipients(Message.RecipientType.BCC, address);
			}

			if (subject != null) {
				msg.setSubject(subject);
			}
			

			URLName urlName = new URLName(storeUrl);
			LoggingFW.log(LoggingFW.DEBUG, this, "Host name = " + urlName.getHost() + ", user name = " + urlName.getUsername());

			// The From address is the one set, else the admin email. The personal name's charset
			// encoding is what can raise UnsupportedEncodingException.
			InternetAddress myAddress = new InternetAddress(fromAddress == null || fromAddress.length() == 0 ? adminEmail : fromAddress, personalName);
			msg.setFrom(myAddress);
			msg.setSentDate(new Date(System.currentTimeMillis()));
			
			if (body != null) {
				// Plain text is set first. HTML or the multipart content set later replaces it.
				msg.setText(body);
			}
			
			if (addBypassHeader) {
				// The value is a random multiple of MailConstants.bypassMagicNum.
				msg.addHeader("X-BYPSHEADER", (MailConstants.bypassMagicNum * GenericUtils.randomInt(1000, 10000)) + "");
			}
			
		} catch
		(UnsupportedEncodingException ue) {
			throw new VelroniaException(ue.getMessage(), ue);
		} catch
			(AddressException ae) {
			throw new VelroniaException(ae.getMessage());
		} catch
			(MessagingException me) {
			throw new VelroniaException(me.getMessage());
		}
		
		return msg;
	}

	/**
	 * Sends a message, optionally as HTML
	 * 
	 * @param to		Recipients, cc and bcc are typically in the format "Jane Doe <jdoe@mail.example>"
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 * @param bSendAsHtml
	 * @throws VelroniaException
	 */
	public final boolean sendMail(String to, String cc, String bcc, String subject, String body, boolean bSendAsHtml) throws VelroniaException {
		return sendMailWithAttachments(to, cc, bcc, subject, body, bSendAsHtml, null);
	}

	/**
	 * This method takes ready to adopt data for a MIME message and sends it
	 * 
	 * @param to		Recipients, cc and bcc are typically in the format "Jane Doe <jdoe@mail.example>"
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 * @param bSendAsHtml
	 * @param attachments	List of File objects, or String paths
	 * @throws VelroniaException
	 */
	public final boolean sendMailWithAttachments (String to, String cc, String bcc, String subject, String body, boolean bSendAsHtml, List attachments) throws VelroniaException {
		// A null body is rejected up front because both the HTML and multipart paths put it into a
		// part.
		if (null == body) {
			throw new VelroniaException("Email body cannot be null");
		}

		// Build and send the message
		MimeMessage msg = buildMessageWithAttachments(to, cc, bcc, subject, body, bSendAsHtml, attachments);
		sendMessage(msg);
		return true;
	}
	
	/**
	 * Sends a plain text e-mail message.
	 * 
	 * @param to		Recipients, cc and bcc are typically in the format "Jane Doe <jdoe@mail.example>"
	 * @param cc
	 * @param bcc
	 * @param subject
	 * @param body
	 * @throws VelroniaException
	 */
	
	public final boolean sendTextMail(String to, String cc, String bcc, String subject, String body) throws VelroniaException {
		return sendMail(to, cc, bcc, subject, body, false);
	}

	/**
	 * It is a low level send-style method.
	 *
	 * @param msg
	 * @return
	 * @throws VelroniaException
	 */
	private boolean sendMessage(final Message msg) throws VelroniaException {
		try {
			return deliver(msg, msg.getAllRecipients());
		} catch(MessagingException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/**
	 * Connects the transport if needed and sends the message to the given recipients.
	 * 
	 * @param msg
	 * @param recipients
	 * @return
	 */
	private boolean deliver(final Message msg, Address [] recipients) throws VelroniaException {
		try {
			// Must match the protocol prefix used for the session properties in the constructor.
			Transport transport = session.getTransport(useSsl ? "smtps" : "smtp");
			if (!transport.isConnected()) {
				try {
					transport.connect();
				} catch (MessagingException me) {
					// Error code 1 marks a connection failure, distinct from send failures below.
					throw new VelroniaException("Unable to connect to remote SMTP server. " + me.getMessage(), 1);
				}
			}

			// Updates the generated headers before sending.
			msg.saveChanges();
			if (recipients == null) {
				// With no recipients nothing is sent, yet the method still returns true.
				LoggingFW.log(LoggingFW.WARN, this, "Acme mail was asked to send email but the recipient list was null. msg.toString ==> " + msg.toString());
			} else {
	            MailTransportListener listener = new MailTransportListener();
				// The host is set through a static setter, so it is shared by every listener.
				MailTransportListener.setHost(host);
				transport.addTransportListener(listener);
				transport.addConnectionListener(listener);
				try {
					transport.sendMessage(msg, recipients);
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
			StringBuffer sb = new StringBuffer();
			sb.append(me.getMessage());
			// The nested exception, for example per-recipient send failures, is appended to keep
			// its detail in the message.
			if (me.getNextException() != null) {
				sb.append(" - ").append(me.getNextException().getMessage());
			}
			throw new VelroniaException(sb.toString(), me);
		}
		return true;
	}


	/**
	 * Add one or more attachments to the MimeMessage. Use of the MimeBodyPart helper class,
	 * which is a utility class provided for the use of the JAF to reference MIME parts without
	 * having to deal directly with the Message Parts API.
	 *
	 * @param msg
	 * @param bodyIsHtml
	 * @param body
	 * @param attachment
	 * @return
	 */
	private MimeMessage addAttachments(MimeMessage msg, boolean bodyIsHtml, String body, List attachment) throws MessagingException {
		if (attachment == null || msg == null) {
			return msg;
		}

		// Create the message body part and add it to the multi-part
		MimeBodyPart bodyPart = new MimeBodyPart();
		if (bodyIsHtml) {
			// The body is repeated as the first part because setting the multipart replaces any
			// content set earlier.
			bodyPart.setContent(body, "text/html");
		} else {
			bodyPart.setText(body);
		}

		Multipart mp = new MimeMultipart();
		mp.addBodyPart(bodyPart);

		for (int i=0; i<attachment.size(); i++) {
			File file = null;
			// Only File and String entries are used. Other types and paths that do not exist are
			// skipped without error.
			if (attachment.get(i) instanceof File) {
				file = (File)attachment.get(i);
			} else if (attachment.get(i) instanceof String) {
				file = new File(attachment.get(i).toString());
			}

			if (file != null && file.exists()) {
				// Create the file attachment part and add it to the multi-part
				MimeBodyPart fileBodyPart = new MimeBodyPart();
				FileDataSource fds = new FileDataSource(file);
				DataHandler fileDataHandler = new DataHandler(fds);
				fileBodyPart.setDataHandler(fileDataHandler);
				// The attachment name is the file's name only, without its directory.
				fileBodyPart.setFileName(fds.getName());
				mp.addBodyPart(fileBodyPart);
			}
		}

		//  Set the multi-part as the message's content
		msg.setContent(mp);
		return msg;
	}

	/* ----------------------------------------------------------------------------------
	 * Setters
	 * ----------------------------------------------------------------------------------*/
	public final void setPersonalName(String s) {
		personalName = s;
	}

	public final void setFromAddress(String s) {
		fromAddress = s;
	}

	public final void setAdminEmail(String s) {
		adminEmail = s;
	}


}
