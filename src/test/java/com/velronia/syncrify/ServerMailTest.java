package com.velronia.syncrify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.LoginAttemptTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's mail jobs, each through its handler, with the SMTP server set on the admin page to
 * a small SMTP sink in this test (127.0.0.1, test port + 50) that keeps every message it is given.
 */
public class ServerMailTest {

	private static final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServerAndSink() throws Exception {
		TestServer.start();
		final ServerSocket sink = new ServerSocket(TestServer.PORT + 50, 5, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = sink.accept();
					new Thread(() -> {
						try (Socket c = s) {
							receive(c);
						} catch (Exception e) {
							// the client went away
						}
					}).start();
				} catch (Exception e) {
					// next connection
				}
			}
		});
		t.setDaemon(true);
		t.start();
		TestServer.call("operation=adminHome", "st=saveSmtp&adminEmail=" + TestServer.ADMIN_EMAIL
				+ "&smtpServer=127.0.0.1&smtpPort=" + (TestServer.PORT + 50) + "&smtpUser=&smtpPassword=&smtpSecurity=None");
	}

	/** One SMTP session: every message after DATA goes to the inbox, headers and body. */
	private static void receive(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		out.print("220 sink\r\n");
		out.flush();
		String line;
		while ((line = in.readLine()) != null) {
			String cmd = line.toUpperCase();
			if (cmd.startsWith("DATA")) {
				out.print("354 go on\r\n");
				out.flush();
				StringBuilder msg = new StringBuilder();
				while (!(line = in.readLine()).equals(".")) {
					msg.append(line).append('\n');
				}
				inbox.add(msg.toString());
				out.print("250 kept\r\n");
			} else if (cmd.startsWith("QUIT")) {
				out.print("221 bye\r\n");
				out.flush();
				return;
			} else {
				out.print("250 ok\r\n");
			}
			out.flush();
		}
	}

	/** The first message in the sink whose text holds the subject, waiting up to 30 seconds. */
	private static String mailWith(String subject) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		String msg;
		while ((msg = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (msg.contains(subject)) {
				return msg;
			}
		}
		throw new AssertionError("no mail with " + subject + " reached the sink");
	}

	private static void setConfig(String name, String value, short type) throws Exception {
		if (!AppConfig.getInstance().setConfigValue(name, value)) {
			AppConfig.getInstance().addConfigValue(name, value, type);
		}
	}

	@Test
	public void troubleshootingSendsTheTestMailFromTheAdminAddress() throws Exception {
		TestServer.call("operation=pscan", "filesize=1");
		String mail = mailWith("Subject: Testing email connectivity in Syncrify");
		assertTrue(mail, mail.contains("From: TS Tester <" + TestServer.ADMIN_EMAIL + ">"));
	}

	@Test
	public void wrongPasswordSendsTheSecurityAlertWithItsDetails() throws Exception {
		setConfig("maxAuthErrorsBeforeEmailSent", "1", (short) 2);
		try {
			TestServer.callWithoutSession("operation=login", "uid=" + TestServer.USER + "&pwd=wrong");
			String mail = mailWith("Subject: A policy violation occurred in Syncrify");
			assertTrue(mail, mail.contains("From: Syncrify Admin <" + TestServer.ADMIN_EMAIL + ">"));
			assertTrue(mail, mail.contains("User Email:                      " + TestServer.USER));
			assertFalse(mail, mail.contains("#"));
		} finally {
			setConfig("maxAuthErrorsBeforeEmailSent", "4", (short) 2);
			LoginAttemptTracker.getInstance().clearAttempts();
		}
	}

	@Test
	public void passwordRecoveryMailsTheUsersPassword() throws Exception {
		TestServer.callWithoutSession("operation=restorePassword", "st=restore&email=" + TestServer.USER);
		String mail = mailWith("Subject: Password for Syncrify");
		assertTrue(mail, mail.contains("\n" + TestServer.PASSWORD + "\n"));
		assertTrue(mail, mail.contains("please contact " + TestServer.ADMIN_EMAIL));
		assertFalse(mail, mail.contains("#"));
	}

	@Test
	public void clientMailCarriesItsAttachment() throws Exception {
		setConfig("allowOTSE", "true", (short) 4);
		String attachment = Base64.getEncoder().encodeToString("profile log +/".getBytes("UTF-8"));
		String reply = TestServer.callWithoutSession("operation=usps", "uid=" + TestServer.USER + "&pwd=" + TestServer.PASSWORD
				+ "&rc=" + TestServer.USER + "&subject=Backup+finished&body=See+the+log&at=" + URLEncoder.encode(attachment, "UTF-8")
				+ "&atfn=backup.log");
		assertEquals("Ok", reply.trim());
		String mail = mailWith("Subject: Backup finished");
		assertTrue(mail, mail.contains("From: Syncrify Backup <" + TestServer.ADMIN_EMAIL + ">"));
		assertTrue(mail, mail.contains("filename=backup.log"));
		assertTrue(mail, mail.contains("profile log +/"));
	}

	@Test
	public void endOfDayTasksDeleteRolledLogsAndSendTheInactivityReport() throws Exception {
		TestServer.call("operation=reports", "st=savee&rbeEnabled=on&rbeInactivityHour=24&rbeRecipient=");
		File old = new File("logs", "Syncrify.2000-01-01.log");
		old.getParentFile().mkdirs();
		old.createNewFile();
		try (Socket console = new Socket("127.0.0.1", TestServer.PORT + 3)) {
			OutputStream out = console.getOutputStream();
			out.write("runeodt\r\nquit\r\n".getBytes("UTF-8"));
			out.flush();
			String mail = mailWith("Subject: Syncrify Daily backup report");
			assertTrue(mail, mail.contains("From: Syncrify Report <" + TestServer.ADMIN_EMAIL + ">"));
			assertTrue(mail, mail.contains("Inactivity Records"));
			assertTrue(mail, mail.contains(TestServer.USER));
		}
		assertFalse(old.exists());
		assertTrue(new File("logs", "Syncrify.log").exists());
	}
}
