package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.GenericUtils;
import com.velronia.commons.util.SequenceGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SMTP client on default port 25 that sends one command at a time and reads the full, possibly
 * multi-line, reply after each.
 */
public class SmtpClient extends SocketClient {
    // <p>Used to read the server's response via method readReply().</p>
	private BufferedReader reader;

	// <p>Used to send commands to the server via method sendCommand().</p>
	private BufferedWriter writer;

	// <p>An internal strinbuffer used as a workspace to build commands that
	//  are sent to the server.</p>
	private StringBuffer commandBuffer;

	private int replyCode;
	private Vector<String> replyLines;
	private boolean replyDirty;
	private String replyText;
	private ProtocolCommandSupport commandSupport;
	/**
	 * Charset for both reader and writer, read once per JVM from a system property; defaults to
	 * UTF-8.
	 */
	private static String encoding = System.getProperty("velronia.smtp.client.encoding", "UTF-8");

	/**
	 * Stays 0 when none of the three debug categories is on, and every log call checks logId > 0
	 * first.
	 */
	private int logId = 0;

    public SmtpClient() {
       setDefaultPort(25);

		/* For logging purpose;
		 *
		 * 'logId' is used to combine the log entries for a particular session.
		 * Without this, entries from different sessions will mix up and become
		 * unreadable.
		 *
		 * To avoid creating logId if log tracing is not enabled, only create one
		 * if logger is enabled for one of the levels.
		 */
		if (LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION") || 
            LoggingFW.isDebugEnabled("SMTP_SUCCESS_AUDIT_TRAIL") ||
            LoggingFW.isDebugEnabled("SMTP_FAILURE_AUDIT_TRAIL"))
             logId = SequenceGenerator.getInstance().nextSequence("SmtpClientLog");

        commandBuffer = new StringBuffer();
		replyLines = new Vector<String>();
		replyDirty = false;
		replyText = null;
		commandSupport = new ProtocolCommandSupport(this);
    }

	private final void readReply() throws IOException
	{
		// Marks the cached reply text stale so getReplyText rebuilds it from the lines read here.
		replyDirty = true;
		replyLines.setSize(0);
		String line = null;

		line = reader.readLine();
		if (line == null)
			throw new SMTPConnectionClosedException("Connection closed without indication.");

		if (logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_OUTBOUND_CONVERSATION", new StringBuilder().append("[").append(GenericUtils.padLeft(new StringBuilder().append(logId).toString(), 10, ' ')).append("] C --> ").append(line).toString());

		int length = line.length();
		// A reply needs at least the three-digit code; anything shorter is rejected before
		// parsing.
		if (length < 3)
			throw new MalformedServerReplyException(new StringBuilder("Truncated server reply: ").append(line).toString());

		try
		{
			replyCode = Integer.parseInt(line.substring(0, 3));
		}
      	catch (NumberFormatException e)
      	{
          throw new MalformedServerReplyException(new StringBuilder("Could not parse response code.\nServer Reply: ").append(line).toString()); }

     	replyLines.addElement(line);

	    // A hyphen in the fourth column marks a multi-line reply; reading goes on until a line
	    // that starts with a digit and has no hyphen there, e.g. "250-SIZE" then "250 OK".
	    if (length > 3 && line.charAt(3) == '-')
		  do
		  {
     		  line = reader.readLine();
			  if (line == null)
                throw new SMTPConnectionClosedException("Connection closed without indication.");

			  if (logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
				  LoggingFW.log(LoggingFW.DEBUG, "SMTP_OUTBOUND_CONVERSATION", new StringBuilder().append("[").append(GenericUtils.padLeft(new StringBuilder().append(logId).toString(), 10, ' ')).append("] C --> ").append(line).toString());

			  replyLines.addElement(line);
		  }
		  while (line.length() < 4 || line.charAt(3) == '-' || !Character.isDigit(line.charAt(0)));

	    if (commandSupport.getListenerCount() > 0) 
			commandSupport.fireReplyReceived(replyCode, this.getReplyText());

		// The reply is still stored and listeners have been told before 421 is raised as a closed
		// connection.
		if (replyCode == 421)
			throw new SMTPConnectionClosedException("SMTP response 421 received.  Server closed connection.");
  	}

	@Override
	final protected void openStreams() throws IOException
  	{
      super.openStreams();

	  if (logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
		  LoggingFW.log(LoggingFW.DEBUG, "SMTP_OUTBOUND_CONVERSATION", new StringBuilder().append("[").append(GenericUtils.padLeft(new StringBuilder().append(logId).toString(), 10, ' ')).append("] ************ New connection to: ").append(hostname).toString());

		// The reply streams must exist before the greeting is read, and the greeting sets the
		// first reply code.
		reader = new BufferedReader(new InputStreamReader(input, encoding));
		writer = new BufferedWriter(new OutputStreamWriter(output, encoding));

     	readReply();
  	}

	@Override
	public final void disconnect() throws IOException
  	{
      super.disconnect();
      // Dropping the streams means any later command fails until the next connect.
      reader = null;
      writer = null;

	    replyText = null;
	    replyLines.setSize(0);
	    replyDirty = false;

		if (logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_OUTBOUND_CONVERSATION", new StringBuilder().append("[").append(GenericUtils.padLeft(new StringBuilder().append(logId).toString(), 10, ' ')).append("] ~~~~~~~~~~~~ Connection Terminated ( ").append(System.currentTimeMillis() - connectTime).append(")").toString());
  	}

	public final int sendCommand(int smtpCodeConstant, String argument) throws IOException
	{
		// The constant indexes SMTPCommand.commands directly, so a value outside that array
		// throws.
		String command = SMTPCommand.commands[smtpCodeConstant];
		commandBuffer.setLength(0);
		commandBuffer.append(command);
		String request;

		if (argument != null)
		{
			commandBuffer.append(' ');
			commandBuffer.append(argument);
		}
		// SMTP requires CRLF at the end of every command line.
		commandBuffer.append("\r\n");

		request = commandBuffer.toString();
		if (logId > 0 && LoggingFW.isDebugEnabled("SMTP_OUTBOUND_CONVERSATION"))
			LoggingFW.log(LoggingFW.DEBUG, "SMTP_OUTBOUND_CONVERSATION", new StringBuilder().append("[").append(GenericUtils.padLeft(new StringBuilder().append(logId).toString(), 10, ' ')).append("] S <-- ").append(request.trim()).toString());
		writer.write(request);
		// Flushing before readReply is required; otherwise the command sits in the buffer and the
		// read blocks.
		writer.flush();

		if (commandSupport.getListenerCount() > 0)
			commandSupport.fireCommandSent(command, request);

		readReply();
		return replyCode;
	}

	// <p>The function returns the integer value of SMTP command code returned by the
    //  server. This can mean success, failure, etc. The method should be invoked AFTER
    //  each command is executed in order to get the status of the requested operation
    //  (that is what the order should. After executing MAIL FROM command, get the code.
    //  After executing RCPT TO command, get the code. After executing RSET, get the code.)</p>
	public final int getReplyCode()   { return replyCode;  }

	// <p>The function returns the text of SMTP command reply sent by the server. This can
   	//  be either successful or failed such as block listing, etc. The method should be
	//  invoked AFTER each command is executed in order to get the status of the requested
	//  operation (that is what the order should. After executing MAIL FROM command, get
	//  the text. After executing RCPT TO command, get the text. After executing RSET,
	//  get the text.)</p>
  	public final String getReplyText()
	{
		// Returns the cached text until a new reply arrives; each line ends in CRLF.
		if (!replyDirty) return replyText;

	  StringBuffer buffer = new StringBuffer(256);
	  Enumeration<String> _enum = replyLines.elements();
	  while (_enum.hasMoreElements())
	  {
		buffer.append(_enum.nextElement());
		buffer.append("\r\n");
	  }
	  replyDirty = false;
	  replyText = buffer.toString();
	  return replyText;
    }


}
