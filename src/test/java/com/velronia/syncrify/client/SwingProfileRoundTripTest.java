package com.velronia.syncrify.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import com.velronia.sradef.TestServer;

/**
 * The Swing window's profile round trip (needs a display): the window started as main starts it
 * with useOldGui.txt in the config folder, a profile created through its new-profile dialog,
 * two folders dropped on its tree, e-mail and encryption options set, saved with its Save button,
 * shown again by a restarted window, then deleted through its delete.
 */
public class SwingProfileRoundTripTest {

	@Test(timeout = 120000)
	public void profileSavedInTheWindowShowsAfterRestartAndDeletes() throws Exception {
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		TestServer.start();
		File home = Files.createTempDirectory("swinghome").toFile();
		String before = System.getProperty("syncrify.custom.home");
		System.setProperty("syncrify.custom.home", home.getAbsolutePath());
		try {
			File docs = Files.createDirectory(home.toPath().resolve("Docs")).toFile();
			File music = Files.createDirectory(home.toPath().resolve("Music")).toFile();
			new File(ClientEnvironment.getInstance().getConfigFolder(), "useOldGui.txt").createNewFile();
			final SyncrifyClient w = start(null);

			// New profile: its dialog takes the name, server URL, login and password
			SwingUtilities.invokeLater(() -> SyncrifyClient.createProfile(w));
			final NewProfileDialog d = (NewProfileDialog) dialog();
			SwingUtilities.invokeAndWait(() -> {
				d.profileNameField.setText("Work_PC");
				d.urlField.setText(TestServer.URL);
				d.emailField.setText(TestServer.USER);
				d.passwordField.setText(TestServer.PASSWORD);
				button(d, Messages.getInstance().getString("BTN_CREATE_PROFILE")).doClick();
			});
			assertEquals(Messages.getInstance().getString("MSG_PROFILE_CREATED"), answer(0));

			SwingUtilities.invokeAndWait(() -> {
				w.onFileDropped(docs);
				w.onFileDropped(music);
				((JTextField) control(w, "emailAddressField")).setText("ops@example.com");
				((JCheckBox) control(w, "sendEmailBox")).doClick();
			});
			// Encryption on; its question (open the help page?) answered No
			SwingUtilities.invokeLater(() -> w.encryptCheckBox.doClick());
			assertEquals(Messages.getInstance().getString("PROMPT_ENC_QUESTION"), answer(1));
			SwingUtilities.invokeAndWait(() -> {
				w.encPasswordField.setText("EncPw123");
				w.confirmPasswordField.setText("EncPw123");
				w.applyButton.doClick();
			});

			// Restart: the new window lists the saved profile and shows its values
			SwingUtilities.invokeAndWait(() -> w.dispose());
			final SyncrifyClient r = start(w);
			SwingUtilities.invokeAndWait(() -> {
				assertEquals("Work_PC", r.getSelectedProfile());
				assertEquals(TestServer.URL, r.destinationField.getText());
				assertEquals(TestServer.USER, r.emailField.getText());
				assertEquals(TestServer.PASSWORD, new String(r.passwordField.getPassword()));
				assertEquals(2, r.includedFileHolders.size());
				assertEquals(docs.getAbsolutePath(), r.includedFileHolders.get(0).getPath());
				assertEquals(music.getAbsolutePath(), r.includedFileHolders.get(1).getPath());
				assertEquals("ops@example.com", ((JTextField) control(r, "emailAddressField")).getText());
				assertFalse(((JCheckBox) control(r, "sendEmailBox")).isSelected());
				assertTrue(r.encryptCheckBox.isSelected());
				assertEquals("EncPw123", new String(r.encPasswordField.getPassword()));
			});

			// Restore: its question page with Yes and No, answered No
			SwingUtilities.invokeLater(() -> r.restoreButton.doClick());
			final HtmlDialog q = (HtmlDialog) dialog();
			JEditorPane page = (JEditorPane) find(q, JEditorPane.class, null);
			for (int i = 0; i < 100 && !page.getText().contains("Do you want to restore?"); i++) {
				Thread.sleep(100);
			}
			assertTrue(page.getText().contains("Do you want to restore?"));
			assertTrue(button(q, Messages.getInstance().getString("BTN_YES")) != null);
			SwingUtilities.invokeAndWait(() -> button(q, Messages.getInstance().getString("BTN_NO")).doClick());

			// Delete, confirmed
			SwingUtilities.invokeLater(() -> SyncrifyClient.deleteProfile(r));
			answer(0);
			for (int i = 0; i < 100 && r.profileComboModel.getSize() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, r.profileComboModel.getSize());
			assertFalse(ClientProfile.listProfiles(true).contains("Work_PC"));
			SwingUtilities.invokeAndWait(() -> r.dispose());
		} finally {
			if (before == null) {
				System.clearProperty("syncrify.custom.home");
			} else {
				System.setProperty("syncrify.custom.home", before);
			}
		}
	}

	/** Starts the client as a user does (its main, no stream redirection) and waits for its window. */
	private static SyncrifyClient start(SyncrifyClient previous) throws Exception {
		SyncrifyClient.main(new String[] { "-skipRedir" });
		for (int i = 0; i < 300; i++) {
			SyncrifyClient w = SyncrifyClient.getInstance();
			if (w != null && w != previous && w.isShowing()) {
				return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the window did not open");
	}

	/** The modal dialog the window shows next. */
	private static JDialog dialog() throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Answers the next question or message with its option (0: Yes or OK, 1: No); returns its text. */
	private static String answer(int option) throws Exception {
		final JOptionPane pane = (JOptionPane) find(dialog(), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(pane.getOptions() == null ? (Object) option : pane.getOptions()[option]));
		return String.valueOf(pane.getMessage());
	}

	private static JButton button(JDialog d, String text) {
		return (JButton) find(d.getContentPane(), JButton.class, text);
	}

	private static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A private control of the window, under the name the window builds it with. */
	private static JComponent control(SyncrifyClient w, String name) {
		try {
			Field f = SyncrifyClient.class.getDeclaredField(name);
			f.setAccessible(true);
			return (JComponent) f.get(w);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
