package mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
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
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import d.MailException;
import H.RegexHelper;
import x.RandomUtil;
import z.CharsetConverter;

/**
 * This class is a wrapper class around java mail.
 */
public class JavaMailWrapper implements MailService {

   /**
    * Returns everything on the left side of '@' sign. If '@' sign cannot be located the same
    * string is returned without any change. If the string is null or blank, an empty string is returned.
    */
   public static String localPart (String email) {

      if (email == null || email.trim().length() == 0) return "";

      int pos = email.indexOf("@");

      if (pos < 0) return email;

      return email.substring(0, pos);
   }

   public static String generateMessageId () {

      int random = RandomUtil.nextInt(1000, 10000);
      // The id is the current time in milliseconds multiplied by the random number, then a dot and
      // the same number. For example, a time of 1000 and a random value of 4321 give
      // "4321000.4321".
      String answer = System.currentTimeMillis() * random + "." + random;

      return answer;
   }

   /**
    * Returns character set ("charset") from the content type parameter.
    */
   public static String getCharset(String contentType) {

      return parseCharset(contentType, true);
   }

   /**
    * This method parses the content type parameter and identifies the charset from it. If
    * the charset cannot be identified then an empty string is returned. Passing null will
    * return an empty string.  If convertToJava=true, then it would attempt to replace
    * the identified value with its equivalent java value.
    */

   public static String parseCharset(String contentType, boolean convertToJava) {

      if (contentType == null) return "";

      try {
         // Matches charset=value with at most one space on either side of '=' and an optional
         // opening quote. The value stops at whitespace, ';' or a quote, so 'text/plain;
         // charset="ISO-8859-1"' yields ISO-8859-1.
         String regex = "charset[\\s]?=[\\s]?['\"]?(([^\\s;'\"]*))";
         String charset = RegexHelper.findGroup(contentType, regex, 1, 2);
         if (charset != null && charset.length() > 0) {
            String answer;
            if (convertToJava) answer = CharsetConverter.toJavaCharset(charset);
            else answer = charset;
            return answer;
         } else return "";
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Translates message to a String.
    */
   public static String toRawString (MimeMessage message) {

      ByteArrayOutputStream output = new ByteArrayOutputStream(2048);

      try {
         message.writeTo(output);
         byte[] messageBytes = output.toByteArray();
         try {
            String mimeType = null;
            String contentType = message.getContentType();
            mimeType = getCharset(contentType);

            // With no charset in the content type, the bytes are decoded with the platform default
            // encoding.
            if (mimeType == null || mimeType.trim().length() == 0) {
               // If we can't find the character set then go with the default character encoding
               LoggingFW.log(10000, "JavaMailWrapper", "Charset could not be parsed. "+message.getContentType());
               return new String(messageBytes);
            } else return new String(messageBytes, mimeType);
         } catch (Exception e) {
            LoggingFW.log(30000, "JavaMailWrapper", "No character encoding found for "+message.getEncoding() +
                  " will replace it will default encoding. Content type: "+message.getContentType());
            return new String(messageBytes);
         }
      } catch (MessagingException ex) {
         LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
         return "";
      } catch (IOException ex) {
         LoggingFW.log(30000, "JavaMailWrapper", ex.getMessage());
         return "";
      }
   }
   public static boolean isValidEmail (String candidate) {

      // A candidate without '@' is rejected before parsing. The parse uses strict mode, so lenient
      // forms are not accepted.
      if (candidate == null || candidate.indexOf("@") == -1) return false;
      try {
         InternetAddress.parse(candidate, true);
         return true;
      } catch (AddressException e) {
         return false;
      }
   }

   protected String account;
   protected Session session;
   protected Store store;
   protected String url = null;
   protected String smtpHost = null;
   protected int smtpPort = 25;
   protected String smtpUser = null;
   protected String smtpPassword = null;
   protected boolean isEnabled = true;
   protected boolean smtpAuthRequired;
   protected boolean addBypassHeader = true;
   protected String fromPersonal;
   protected String fromAddress;
   protected String replyTo;
   protected boolean saveMessageBeforeSend = false;
   protected String savedMessage = null;
   protected MimeMessage lastMessage = null;
   protected boolean useTls = false;
   protected boolean useSslForPop = false;
   protected boolean useSmtps = false;
   protected String charset = null;
   protected int popImapPort = 110;
   protected Hashtable<String, Folder> folders = new Hashtable<String, Folder>();

   /**
    * Creates an instance of this class.
    */
   public JavaMailWrapper () {

      this("", null, null, false);
   }

   /**
    * Creates an instance of this class.
    * Note: smtpHost could be in the form "host:port"
    */
   public JavaMailWrapper (String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth) {

      this(smtpHost, smtpUser, smtpPassword, requiresSmtpAuth, false, false);
   }

   /**
    * Creates an instance of this class.
    * Note: smtpHost could be in the form "host:port"
    */
   public JavaMailWrapper (String smtpHost, String smtpUser, String smtpPassword, boolean requiresSmtpAuth, boolean useTLSForSmtp,
                           boolean useSSLForSmtp) {

      // Null credentials become empty strings, so the authenticator and the connection info always
      // get non-null values.
      if (smtpUser == null) smtpUser = "";
      if (smtpPassword == null) smtpPassword = "";

      int pos = -1;
      // A port is split off only when ':' appears after at least one character. "relay:587" gives
      // host "relay" and port 587, while ":587" is kept whole as the host. A port that is not a
      // number leaves the default 25.
      if (smtpHost != null && (pos = smtpHost.indexOf(":")) > 0) {
         this.smtpHost = smtpHost.substring(0, pos);
         try {
            this.smtpPort = Integer.parseInt(smtpHost.substring(pos+1));
         } catch (NumberFormatException e) {}
      } else {
         this.smtpHost = smtpHost;
      }

      // An empty url means initSession creates no Store.
      url = "";
      account = "";
      fromPersonal = "";
      fromAddress = "";
      replyTo = "";

      smtpAuthRequired = requiresSmtpAuth;
      this.smtpUser = smtpUser;
      this.smtpPassword = smtpPassword;
      useTls = useTLSForSmtp;
      useSmtps = useSSLForSmtp;

      // This must run last because it reads the fields set above. Since it is overridable and
      // called from the constructor, an override runs before the subclass's own field
      // initializers.
      configureProperties();
   }

   /**
    * Attaches the list of attachments to a message object. The list attachedResources can contain a combination of
    * Attachment, File or String objects.  Message object passed could contain just body parts or just attachments.
    * @param msg MimeMessage object.
    * @param originalBody This message body.  If set to null and the content of msg is a String, then it will just use the body from msg.
    * @param attachedResources A mixed list of Attachment, File or String objects (if String then it is considered as the file path).
    * @param isHtml true if body passed, or msg, is html.
    * @param isRelated Not used; Attachment objects are always added as a related block.
    * @return number of attachments added
    */

   public int attachFiles (MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated)  throws MessagingException {

      // Returns 0 and leaves msg unchanged when there is nothing to attach.
      if (attachedResources == null || msg == null || attachedResources.size() == 0) return 0;

      List<Object> attachedResourcesMixed = new ArrayList<Object>();
      List<Object> attachedResourcesRelated = new ArrayList<Object>();

      // 0x0001 = Attachment objects to be attached
      // 0x0002 = File objects to be attached
      int attType = 0;

      // Separate out the attachments into two lists - one mixed and the other related.  Separate or related attachments
      // will be added as separate MimeMultipart objects to the parent Mime Multipart.
      for (int i=0; i<attachedResources.size(); i++) {

         if (attachedResources.get(i) instanceof Attachment) {
            attType |= 0x0001;
            attachedResourcesRelated.add(attachedResources.get(i));
         } else {
            attType |= 0x0002;
            attachedResourcesMixed.add(attachedResources.get(i));
         }
      }

      // Attachment objects set bit 1 and every other resource sets bit 2. For example,
      // [Attachment, File] gives 1|2 = 3. Because the list is non-empty here, attType is never 0,
      // so the final else only handles the case where every entry is a File or path.
      if (attType == 0x0003) {
         // The related block must be built first. The second call then finds a multipart as the
         // content and nests it as one part of the outer mixed multipart.
         addAttachmentParts(msg, originalBody, attachedResourcesRelated, isHtml, true);
         addAttachmentParts(msg, originalBody, attachedResourcesMixed, isHtml, false);
         // The count includes File or path entries that were skipped because the file does not
         // exist.
         return attachedResources.size();
      } else if (attType == 0x0001) {
         addAttachmentParts(msg, originalBody, attachedResourcesRelated, isHtml, true);
         return attachedResources.size();
      } else {
         addAttachmentParts(msg, originalBody, attachedResourcesMixed, isHtml, false);
         return attachedResources.size();
      }
   }

   /**
    * Builds a fresh multipart and moves the current content into it. String content becomes a text
    * first part, and an existing multipart is nested whole as a single part. The "related" subtype
    * is applied only in the String case. The resources that follow are appended to this new
    * multipart.
    */
   private void addAttachmentParts (MimeMessage msg, String originalBody, List<?> attachedResources, boolean isHtml, boolean isRelated) throws MessagingException {

      MimeMultipart mp = new MimeMultipart();

      try {
         Object existingContents = msg.getContent();
         if (existingContents != null) {
            if (existingContents instanceof String) {
               // Read the message contents and place them in the first bodyPart
               if (originalBody == null) {
                  originalBody = (String)existingContents;
                  isHtml = msg.getContentType() != null && msg.getContentType().toLowerCase().contains("html");
               }

               MimeBodyPart mbp1 = new MimeBodyPart();
               if (isHtml) mbp1.setText(originalBody, "UTF-8", "html");
               else mbp1.setText(originalBody, "UTF-8");

               // If multiple MimeMultipart blocks are being added then we might need to add them as Related MIME type
               // However if they are only one block then it can be done as mixed.
               if (isRelated) mp.setSubType("related");
               mp.addBodyPart(mbp1);
               msg.setContent(mp);
            } else if (existingContents instanceof MimeMultipart) {
               // This is a multi part message.
               MimeMultipart ep = (MimeMultipart)existingContents;
               MimeBodyPart theNewPart = new MimeBodyPart();
               theNewPart.setContent(ep);
               mp.addBodyPart(theNewPart);
               msg.setContent(mp);
            }
         } else LoggingFW.log(20000, this, "Existing content is null");
      } catch (IOException e) {
         LoggingFW.log(40000, this, "Inside JavaMailWrapper.attachFiles. "+e.getMessage());
      }

      MimeBodyPart mbp2;
      FileDataSource fds;
      Attachment iad;
      File attachedFile;

      for (int i=0; i<attachedResources.size(); i++) {

         attachedFile = null;

         if (attachedResources.get(i) instanceof Attachment) {
            iad = (Attachment)attachedResources.get(i);
            mbp2 = new MimeBodyPart();
            // Attachment objects go in as inline parts with a Content-ID, so HTML in the same
            // related block can refer to them.
            ByteArrayDataSource bads = new ByteArrayDataSource(iad.getContent(), iad.getContentType());
            mbp2.setDataHandler(new DataHandler(bads));
            mbp2.setFileName(iad.getFileName());
            mbp2.setContentID(iad.getContentID());
            mbp2.setDisposition("inline");
            mp.addBodyPart(mbp2);

         } else {

            // Entries that are neither File nor String are ignored, as are paths that do not
            // exist.
            if (attachedResources.get(i) instanceof File) attachedFile = (File)attachedResources.get(i);
            else if (attachedResources.get(i) instanceof String) attachedFile = new File(attachedResources.get(i).toString());

            if (attachedFile != null && attachedFile.exists()) {
               mbp2 = new MimeBodyPart();

               fds = new FileDataSource(attachedFile);
               mbp2.setDataHandler(new DataHandler(fds));
               // The part's file name is the file's own name, not the full path.
               mbp2.setFileName(fds.getName());
               mp.addBodyPart(mbp2);
            }
         }
      }
   }
   
   private void initSession (Properties props) {
      try {
         // An authenticator is passed only when SMTP auth is required. Otherwise the session has
         // no credentials to offer.
         if (smtpAuthRequired) session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPassword));
         else session = Session.getInstance(props, null);

         // A Store is created only when a url has been set; an empty url leaves store unchanged.
         if (url.length() > 0) {
            LoggingFW.log(10000, this, "Connecting using URL: " + url);
            URLName urln = new URLName(url);
            store = session.getStore(urln);
         }
      } catch (NoSuchProviderException nspe) {
         // A provider failure is logged and not thrown. The session is still set, so sending can
         // proceed.
         LoggingFW.log(40000, this, nspe.getMessage(), nspe);
      }
      // JavaMail protocol tracing follows the logging framework's debug flag for this class.
      if (LoggingFW.isDebugEnabled("JavaMailWrapper") && session != null)
         session.setDebug(true);
   }

   /**
    * Creates a MimeMessage and adds to it various parameters.
    */
   public MimeMessage createMessage (String to, String cc, String bcc, String subject, String body, boolean html, List<?> files) throws MailException {

      MimeMessage msg = buildMessage(to, cc, bcc, subject, body);
      if (msg == null) return null;

      if (html) {
         try {
            // A configured charset overrides the default UTF-8 for HTML bodies.
            if (charset != null) msg.setContent(body, "text/html; charset=" + charset);
            else msg.setText(body, "UTF-8", "html");
         } catch (MessagingException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
         }
      }

      if (files != null) {
         try {
            // The body is passed again so the attachment step rebuilds the text part from it.
            // isRelated is passed but is not read by attachFiles.
            attachFiles(msg, body, files, html, false);
         } catch (MessagingException ex1) {
            throw new MailException (ex1.getMessage(), ex1);
         }
      }
      return msg;
   }

   /**
    * Overriding classes could overwrite this method with an implimentation whereby they could override a variety of properties
    */
   protected void configureProperties() {
      Properties props = new Properties();
      // The property prefix must match the transport protocol chosen in sendToRecipients, or the
      // host, port and timeouts would not be picked up.
      String smtpProtocol = useSmtps ? "smtps" : "smtp";

      props.put("mail."+smtpProtocol+".host", smtpHost);
      props.put("mail."+smtpProtocol+".port", ""+smtpPort);

      // Use these properties to enforce the timeouts at the java mail layer.
      props.put("mail." +smtpProtocol+ ".connectiontimeout", "60000");
      // Both the connection and the read timeouts are 60000 ms.
      props.put("mail." +smtpProtocol+ ".timeout", "60000");

      String pop3Protocol = useSslForPop ? "pop3s" : "pop3";
      String imap3Protocol = useSslForPop ? "imaps" : "imap";

      props.put("mail." +pop3Protocol+ ".connectiontimeout", "60000");
      props.put("mail." +pop3Protocol+ ".timeout", "60000");
      props.put("mail." +imap3Protocol+ ".connectiontimeout", "60000");
      props.put("mail." +imap3Protocol+ ".timeout", "60000");
      // POP3 and IMAP share the single port value popImapPort.
      props.put("mail." + imap3Protocol + ".port", ""+popImapPort);
      props.put("mail." + pop3Protocol + ".port", ""+popImapPort);

      // Enable STARTTLS for plain POP3 and IMAP connections.
      props.put("mail.pop3.starttls.enable", "true");
      props.put("mail.imap.starttls.enable", "true");

      // Restrict the SMTP SSL protocols when a preferred TLS version is configured.
      if (System.getProperty("syn.preferred.tls.version") != null && System.getProperty("syn.preferred.tls.version").trim().length() > 0) {
         props.put("mail.smtp.ssl.protocols", System.getProperty("syn.preferred.tls.version"));
      }

      if (useTls || useSmtps) {
         if (System.getProperty("ignore.certificate.errors.in.smtp", "false").equalsIgnoreCase("true")) {
            props.put("mail.smtp.ssl.checkserveridentity", "false");
            props.put("mail.smtp.ssl.trust", "*");
            props.put("mail.smtps.ssl.checkserveridentity", "false");
            props.put("mail.smtps.ssl.trust", "*");
         }
         // STARTTLS is keyed on the active protocol prefix. It applies only when useTls is set.
         if (useTls) props.put("mail."+smtpProtocol+".starttls.enable", "true");
      }

      // if useSslForPop = true then it means we are going to use either IMAPs or POP3s (i.e. SSL/TLS enabled connections).
      // If useSslForPop = false then the property "trust.server.for.starttls" can still enable these settings.
      if (useSslForPop || System.getProperty("trust.server.for.starttls", "false").equals("true")) {
         if (System.getProperty("ignore.certificate.errors.in.popimap", "false").equalsIgnoreCase("true")) {
            props.put("mail.pop3.ssl.checkserveridentity", "false");
            props.put("mail.pop3.ssl.trust", "*");
            props.put("mail.imap.ssl.checkserveridentity", "false");
            props.put("mail.imap.ssl.trust", "*");
            props.put("mail.pop3s.ssl.checkserveridentity", "false");
            props.put("mail.pop3s.ssl.trust", "*");
            props.put("mail.imaps.ssl.checkserveridentity", "false");
            props.put("mail.imaps.ssl.trust", "*");
         }
         // STARTTLS is enabled for whichever POP3/IMAP protocol names the SSL flag selected.
         props.put("mail."+pop3Protocol+".starttls.enable", "true");
         props.put("mail."+imap3Protocol+".starttls.enable", "true");
      }

      String heloHost = System.getProperty("mail.smtp.localhost");
      // Sets the name announced in HELO/EHLO when the system property is non-empty.
      if (heloHost != null && heloHost.length() > 0)
         props.put("mail."+smtpProtocol+".localhost", heloHost);

      // Without this property JavaMail would not attempt authentication even with an authenticator
      // present.
      if (smtpAuthRequired) props.put("mail."+smtpProtocol+".auth", "true");

      // Modify the envelope sender ONLY if told to do so.
      String forgedEnvelopeFrom = System.getProperty("global.envelope.sender.for.emails");
      // The envelope sender is overridden only when the system property is non-empty. The From
      // header is left unchanged.
      if (forgedEnvelopeFrom != null && !forgedEnvelopeFrom.isEmpty())
         props.put("mail."+smtpProtocol+".from",	forgedEnvelopeFrom);

      // Each call replaces the session, and possibly the store, with ones built from these
      // properties.
      initSession(props);
   }

   protected MimeMessage buildMessage (String to, String cc, String bcc, String subject, String body) throws MailException {
      return buildMessage (to, cc, bcc, subject, body, false);
   }
   
   /**
    * Builds a MimeMessage object with the recipients, subject and the body. This method does not send the message.
    * @param to
    * @param cc
    * @param bcc
    * @param subject
    * @param body
    * @param isHtml
    * @return the MimeMessage object
    * @throws MailException
    */
   protected MimeMessage buildMessage (String to, String cc, String bcc, String subject, String body, boolean isHtml) throws MailException {

      // Messages need a session, so this fails when no session could be created.
      if (session == null) throw new MailException("No session available. Must establish connection first");

      MimeMessage msg = new MimeMessage(session);
      InternetAddress[] toAddrs = null, ccAddrs = null, bccAddrs = null;

      // At least one of to, cc or bcc must be non-blank. Blank fields that are still non-null are
      // parsed and set below.
      if ((to == null || to.trim().equals("")) && (cc == null || cc.trim().equals("")) && (bcc == null || bcc.trim().equals(""))) {
         throw new MailException("No recipient specified");
      }

      try {
         // parsing To list here will allow us to verify addresses
         if (to != null) {
            // The non-strict parse accepts a comma-separated list and reports malformed addresses
            // as AddressException.
            toAddrs = InternetAddress.parse(to, false);
            msg.setRecipients(Message.RecipientType.TO, toAddrs);
         }

         if (cc != null) {
            ccAddrs = InternetAddress.parse(cc, false);
            msg.setRecipients(Message.RecipientType.CC, ccAddrs);
         }
         if (bcc != null) {
            bccAddrs = InternetAddress.parse(bcc, false);
            msg.setRecipients(Message.RecipientType.BCC, bccAddrs);
         }
         if (subject != null) {
            msg.setSubject(subject, "UTF-8");
         }
         URLName u = new URLName(url);
         LoggingFW.log(10000, this,"Host name = "+ u.getHost()+", user name = "+u.getUsername());

         // With the defaults this builds a From of empty address and personal name. An encoding
         // failure surfaces as UnsupportedEncodingException.
         msg.setFrom(new InternetAddress(fromAddress, fromPersonal));
         msg.setSentDate(new java.util.Date(System.currentTimeMillis()));
         if (body != null) {
            if (isHtml) msg.setText(body, "UTF-8", "html");
            else msg.setText(body, "UTF-8");
         }
         // Each message gets a new value from generateMessageId.
         if (addBypassHeader)
            msg.addHeader("X-BYPSHEADER", generateMessageId());
      } catch (java.io.UnsupportedEncodingException uee) {
         throw new MailException (uee.getMessage(), uee);
      } catch (AddressException ae) {
         throw new MailException (ae.getMessage());
      } catch (MessagingException me) {
         throw new MailException (me.getMessage());
      }
      return msg;
   }

   public boolean sendMessage (Message msg) throws MailException {
      try {
         return sendToRecipients (msg, msg.getAllRecipients());
      } catch (MessagingException e) {
         throw new MailException(e.getMessage(), e);
      }
   }

   public boolean sendToRecipients (Message msg, Address[] recipientList) throws MailException {

      // A raw copy is kept before sending. A failure to save it is logged and does not stop the
      // send.
      if (saveMessageBeforeSend) {
         try{
            savedMessage = toRawString((MimeMessage)msg);
         } catch (Exception e) {
            LoggingFW.log(40000, this, "Unable to save RFC822 compliant message before sending message out. "+e.getMessage());
         }
      }

      try {
         Transport tran = session.getTransport(useSmtps ? "smtps" : "smtp");

         if (!tran.isConnected()) {
            try {
               // Connect failures are rethrown with code 1 so callers can tell them apart from
               // send failures.
               tran.connect();
            } catch (MessagingException me) {
               throw new MailException(
                     "Unable to connect to remote SMTP server. " + me.getMessage(),
                     1);
            }
         }

         // Updates the headers so they match the content before the message is sent.
         msg.saveChanges();

         lastMessage = (MimeMessage) msg;

         // A null recipient list sends nothing but still closes and returns true.
         if (recipientList == null) {
            LoggingFW.log(30000, this, "Sample Mail was asked to send email but the recipient list was null. msg.toString ==> " + msg.toString());
         } else {
            // Send to the given address list, which may be a subset of the message's recipients
            SendListener catcher = new SendListener();
            catcher.setConnectionInfo(smtpHost, smtpUser);
            tran.addTransportListener(catcher);
            tran.addConnectionListener(catcher);
            try {
               tran.sendMessage(msg, recipientList);
            } catch (MessagingException sendEx) {
               try {
                  tran.close();
               } catch (MessagingException closeEx) {
                  LoggingFW.log(30000, this, "Unable to close SMTP transport. " + closeEx.getMessage());
               }
               throw sendEx;
            }
         }
         // A failed send has closed the transport above; here it is closed after a successful one.
         tran.close();
         return true;
      } catch (MessagingException me) {
         StringBuffer errorMessage = new StringBuffer();
         errorMessage.append(me.getMessage());
         // The nested exception often holds the server's reply, so its text is appended to the
         // error.
         if (me.getNextException() != null) {
            errorMessage.append(" - " + me.getNextException().getMessage());
         }
         throw new MailException(errorMessage.toString(), me);
      }
   }

   /**
    * Sends an email.
    */
   public boolean sendEmail (String to, String cc, String bcc, String subject, String body) throws MailException {

      return sendEmail(to, cc, bcc, subject, body, false);
   }

   /**
    * Sends an email.
    */
   public boolean sendEmail (String to, String cc, String bcc, String subject, String body, boolean html) throws MailException {

      return sendEmail(to, cc, bcc, subject, body, html, null);
   }

   /**
    * Sends an email.
    */
   public boolean sendEmail (String to, String cc, String bcc, String subject, String body, boolean html, List<?> files) throws MailException {

      // Only the body is checked here. Recipient checks happen in buildMessage.
      if (body == null) throw new MailException("Email body cannot be null");

      MimeMessage msg = createMessage(to, cc, bcc, subject, body, html, files);
      sendMessage(msg);
      return true;
   }

   public void setFromPersonal(String s) {
      fromPersonal = s;
   }

   public void setFromAddress(String s) {
      fromAddress = s;
   }

}
